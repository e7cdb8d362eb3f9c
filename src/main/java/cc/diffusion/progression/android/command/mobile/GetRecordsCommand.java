/*
 * Fetches a batch of records by ref and, when save is set, stores them locally, leaving the list
 * readable through getRecords. Typed records go through ProgressionService.saveTypedRecord; other
 * records go to the DAO. Saving happens in a finally block, so it also runs when the server call
 * throws. In that case records still holds whatever an earlier execute left, and the exception
 * propagates once saving ends. execute itself always returns null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.message.GetRecordsRequest;

import java.util.List;

import org.apache.log4j.Logger;

public class GetRecordsCommand extends BaseCommand {
	private static final long serialVersionUID = 8621656018337138057L;

	private static final Logger log = Logger.getLogger(GetRecordsCommand.class);

	private boolean save;
	private List<Record> records;
	private ArrayOfRecordRef arrayOfRecordRef;

	/**
	 * Wraps the single ref in a one-element list.
	 */
	public GetRecordsCommand(RecordRef recordRef, boolean save) {
		this.arrayOfRecordRef = new ArrayOfRecordRef();
		this.arrayOfRecordRef.getRecordRef().add(recordRef);
		this.save = save;
	}

	public GetRecordsCommand(ArrayOfRecordRef arrayOfRecordRef, boolean save) {
		this.arrayOfRecordRef = arrayOfRecordRef;
		this.save = save;
	}

	public Intent[] execute(ProgressionDao dao, ProgressionPortType proxy, Credentials credentials) throws Exception {
		GetRecordsRequest request = new GetRecordsRequest();
		request.setCredentials(credentials);
		request.setRecordRefs(arrayOfRecordRef);

		try {
			records = proxy.getRecords(request).getRecords().getRecord();
		} finally {
			// records is null when the first call fails, so nothing is saved in that case.
			if (save && records != null) {
				for (Record record : records) {
					if((record instanceof TypedRecord)){
						ProgressionService.saveTypedRecord(dao, proxy, credentials, (TypedRecord) record);
					}else{
						dao.saveRecords(records);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Raw List return type: callers must cast the elements to Record.
	 */
	public List getRecords() {
		return records;
	}
}
