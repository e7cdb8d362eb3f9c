/*
 * Deletes one record on the server and mirrors the deletion in the local store. execute sends a
 * DeleteRecordRequest and then removes the record from the DAO. When a human resource signature is
 * deleted, it also clears the signature reference cached on the profile. It returns an update
 * intent only for time entries and returns null for every other type.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.DeleteRecordRequest;

import org.apache.log4j.Logger;

public class DeleteRecordCommand extends BaseCommand {
	private static final long serialVersionUID = 6288857954150126235L;

	private static final Logger log = Logger.getLogger(DeleteRecordCommand.class);

	private RecordRef recordRef;

	public DeleteRecordCommand(RecordRef recordRef) {
		this.recordRef = recordRef;
	}

	public RecordRef getRecordRef() {
		return recordRef;
	}

	public void setRecordRef(RecordRef recordRef) {
		this.recordRef = recordRef;
	}

	public Intent[] execute(ProgressionDao dao, ProgressionPortType proxy, Credentials credentials) throws Exception {
		DeleteRecordRequest request = new DeleteRecordRequest();
		request.setCredentials(credentials);
		request.setRecordRef(recordRef);

		// The server call comes first. If it throws, the local store still holds the record.
		proxy.deleteRecord(request);

		dao.remove(recordRef);

		if (recordRef.getType() == RecordType.HUMAN_RESOURCE_SIGNATURE) {
			// The profile's human resource would otherwise still point at the removed signature,
			// so its reference is set to null.
			dao.getProfile(true).getHumanResource().setSignatureRef(null);
		}

		if ((recordRef.getType() == RecordType.TIME_ENTRY)) {
			Intent intent = new Intent();
			intent.addCategory("cc.diffusion.progression.android.UPDATE");
			intent.setAction("cc.diffusion.progression.android.ACTION_UPDATE_TIME_ENTRY");

			return new Intent[] { intent };
		}

		// Null means there is nothing to broadcast for record types other than time entries.
		return null;
	}
}
