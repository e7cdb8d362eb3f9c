/*
 * Holds a record to update and an optional parent reference, both readable through getters. The
 * one-argument constructor passes a null parent. Execute is inherited from BaseCommand and returns
 * null.
 */
package cc.diffusion.progression.android.command;

import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;

import java.io.Serializable;

import org.apache.log4j.Logger;

@Deprecated
public class UpdateRecordCommand extends BaseCommand implements Serializable
{
	private static final long serialVersionUID = 4401489969353597761L;

	private static final Logger log = Logger.getLogger(UpdateRecordCommand.class);

	private Record record;

	private RecordRef parentRecordRef;

	public UpdateRecordCommand(Record record)
	{
		this(record, null);
	}

	public UpdateRecordCommand(Record record, RecordRef parentRecordRef)
	{
		super();
		this.record = record;
		this.parentRecordRef = parentRecordRef;
	}

	public RecordRef getParentRecordRef()
	{
		return parentRecordRef;
	}

	public Record getRecord()
	{
		return record;
	}

	@Override
	public String toString()
	{
		// Leaves out the parent reference.
		return "UpdateRecordRequest{" + "record=" + record + "}";
	}

}
