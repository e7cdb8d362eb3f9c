/*
 * Describes fetching several records by reference, with a save flag. The single-reference
 * constructor wraps the reference in a new list, while the list constructor keeps the caller's
 * list. Execute is inherited from BaseCommand and returns null.
 */
package cc.diffusion.progression.android.command;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;

import java.util.List;

import org.apache.log4j.Logger;

@Deprecated
public class GetRecordsCommand extends BaseCommand
{
	private static final long serialVersionUID = -7042870534601087611L;

	private static final Logger log = Logger.getLogger(GetRecordsCommand.class);

	private  ArrayOfRecordRef arrayOfRecordRef;

	private boolean save;

	private List<Record> records;

	public GetRecordsCommand(ArrayOfRecordRef refs, boolean save)
	{
		super();
		arrayOfRecordRef = refs;
		this.save = save;
	}

	public GetRecordsCommand(RecordRef ref, boolean save)
	{
		super();
		arrayOfRecordRef = new ArrayOfRecordRef();
		arrayOfRecordRef.getRecordRef().add(ref);
		this.save = save;
	}

	/**
	 * Getter of the property <tt>records</tt>
	 * @return  Returns the records.
	 */
	public List getRecords()
	{
		return records;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("GetRecordsCommand");
		sb.append("{");
		sb.append("recordRefs=");
		sb.append(arrayOfRecordRef);
		sb.append("}");
		return sb.toString();
	}
}
