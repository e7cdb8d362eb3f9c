package cc.diffusion.progression.android.command;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.v1.ProgressionPortType;
import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.message.DeleteRecordRequest;

import org.apache.log4j.Logger;

@Deprecated
public class DeleteRecordCommand extends BaseCommand
{
	private static final long serialVersionUID = -8754029748085614442L;

	private static final Logger log = Logger.getLogger(DeleteRecordCommand.class);

	/**
	 * Getter of the property <tt>recordRef</tt>
	 * @return Returns the recordRef.
	 *
	 */
	public RecordRef getRecordRef()
	{
		return recordRef;
	}

	/**
	 * Setter of the property <tt>recordRef</tt>
	 * @param recordRef  The recordRef to set.
	 *
	 */
	public void setRecordRef(RecordRef recordRef)
	{
		this.recordRef = recordRef;
	}

	private RecordRef recordRef;

	public DeleteRecordCommand(RecordRef ref)
	{
		super();
		recordRef = ref;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception
	{
		// Prepare the request
		DeleteRecordRequest request = new DeleteRecordRequest();
		request.setCredentials(credentials);
		request.setRecordRef(recordRef);

		log.info("Execute: " + request);

		// Request
		port.deleteRecord(request);

		// We don't have to show new nor updated data
		return null;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DeleteRecordCommand{");

		sb.append("recordRef=");
		sb.append(recordRef);

		sb.append("}");
		return sb.toString();
	}
}
