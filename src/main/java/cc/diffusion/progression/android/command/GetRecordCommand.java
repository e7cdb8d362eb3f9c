/*
 * Holds a reference to one record to fetch, plus save and rethrowError flags. The record field is
 * readable through getRecord, and toString shows only the reference.
 */
package cc.diffusion.progression.android.command;

import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;

import org.apache.log4j.Logger;

@Deprecated
public class GetRecordCommand extends BaseCommand
{
	private static final long serialVersionUID = 3852278765198924244L;

	private static final Logger log = Logger.getLogger(GetRecordCommand.class);

	private Record record;

	private RecordRef recordRef;

	private boolean save;

	/**
	 * Set only by the constructor, and nothing in this class reads it.
	 */
	private boolean rethrowError;

	/**
	 * Getter of the property <tt>record</tt>
	 * @return Returns the record.
	 *
	 */
	public Record getRecord()
	{
		return record;
	}

	public GetRecordCommand(RecordRef recordRef, boolean save, boolean rethrowError)
	{
		super();
		this.rethrowError = rethrowError;
		this.recordRef = recordRef;
		this.save = save;
	}

	@Override
	public String toString()
	{
		return "GetRecordCommand{recordRef=" + recordRef + "}";
	}
}
