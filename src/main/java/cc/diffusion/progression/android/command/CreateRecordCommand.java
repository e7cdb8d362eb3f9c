package cc.diffusion.progression.android.command;

import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;

import org.apache.log4j.Logger;

@Deprecated
public class CreateRecordCommand extends BaseCommand
{
	private static final long serialVersionUID = 6162011200761032401L;

	private static final Logger log = Logger.getLogger(CreateRecordCommand.class);

	private Record record;

	private RecordRef parentRecordRef;

	/**
	 * Getter of the property <tt>record</tt>
	 * @return Returns the record.
	 *
	 */
	public Record getRecord()
	{
		return record;
	}

	/**
	 * Setter of the property <tt>record</tt>
	 * @param record  The record to set.
	 *
	 */
	public void setRecord(Record record)
	{
		this.record = record;
	}

	/**
	 * Getter of the property <tt>parentRecordRef</tt>
	 * @return Returns the parentRecordRef.
	 *
	 */
	public RecordRef getParentRecordRef()
	{
		return parentRecordRef;
	}

	/**
	 * Setter of the property <tt>parentRecordRef</tt>
	 * @param parentRecordRef  The parentRecordRef to set.
	 *
	 */
	public void setParentRecordRef(RecordRef parentRecordRef)
	{
		this.parentRecordRef = parentRecordRef;
	}

	public CreateRecordCommand(Record record, RecordRef parent)
	{
		super();
		this.record = record;
		parentRecordRef = parent;
	}

	public CreateRecordCommand(Record record)
	{
		super();
		this.record = record;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CreateRecordCommand{");
		sb.append(", parentRecordRef=");
		sb.append(parentRecordRef);
		sb.append(", record=");
		sb.append(record);
		sb.append("}");
		return sb.toString();
	}
}
