/*
 * Updates fields on several records in one remote call. execute converts the field names of each
 * RecordFields entry through RecordsUtils, then sends the whole list with the credentials in a
 * single UpdateRecordsFieldsRequest and returns null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordsFieldsRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordsFieldsRequest.RecordFields;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class UpdateRecordsFieldsCommand extends BaseCommand implements Serializable {

	private static final long serialVersionUID = 7573146035268981293L;

	private static final Logger log = Logger.getLogger(UpdateRecordsFieldsCommand.class);

	private List<RecordFields> recordsFields;

	public UpdateRecordsFieldsCommand(List<RecordFields> recordsFields) {
		super();
		this.recordsFields = recordsFields;
	}

	public List<RecordFields> getRecordsFields() {
		return recordsFields;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType client, Credentials c) throws Exception {

		// Every entry is converted before anything is sent; an empty list still leads to a
		// request, and a null list fails here before any call is made.
		for (RecordFields recordFields : recordsFields) {
			RecordsUtils.convertFieldsNameToEntityFieldName(recordFields.getRecordFields());
		}
		
		// One request carries all records, and its response is not read, so failures surface only
		// as exceptions.
		client.updateRecordsFields(new UpdateRecordsFieldsRequest(c, recordsFields));
		return null;
	}


}
