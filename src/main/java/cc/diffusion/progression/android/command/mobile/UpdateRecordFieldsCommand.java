/*
 * Sends several field values for one record in a single remote call. execute first passes the
 * stored fields through RecordsUtils.convertFieldsNameToEntityFieldName, then sends them with the
 * credentials and record reference in an UpdateRecordFieldsRequest, returning null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordFieldsRequest;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class UpdateRecordFieldsCommand extends BaseCommand implements Serializable {

	private static final long serialVersionUID = 7132641995480308668L;

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(UpdateRecordFieldsCommand.class);

	private RecordRef recordRef;

	private ArrayOfRecordField recordFields;

	public UpdateRecordFieldsCommand(RecordRef rr, ArrayOfRecordField recordFields) {
		super();
		this.recordRef = rr;
		this.recordFields = recordFields;
	}

	public RecordRef getRecordRef() {
		return recordRef;
	}

	public ArrayOfRecordField getRecordFields() {
		return recordFields;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType client, Credentials c) throws Exception {
		// The result is not assigned, so any name conversion happens on the stored array, and
		// getRecordFields afterwards returns the converted fields.
		RecordsUtils.convertFieldsNameToEntityFieldName(recordFields);
		// The response is ignored; failures reach the caller only as exceptions.
		client.updateRecordFields(new UpdateRecordFieldsRequest(c, recordRef, recordFields));
		return null;
	}

}
