/*
 * Describes fetching file data for one or more record references, with a save flag and a size
 * limit. The single-reference constructors wrap the reference in a new list. Constructors that
 * take no size pass 1 as maxSize. Fetched records are read through getRecords.
 */
package cc.diffusion.progression.android.command;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.base.RecordRef;

import org.apache.log4j.Logger;

@Deprecated
public class GetFilesDataCommand extends BaseCommand
{
	private static final long serialVersionUID = 2410088280409089177L;

	private static final Logger log = Logger.getLogger(GetFilesDataCommand.class);

	private ArrayOfRecordRef recordRefs;
	private boolean save;
	private ArrayOfRecord records;
	private long maxSize;
	/**
	 * Evaluates to 2,097,152.
	 */
	public static final long MAX_SIZE = 1024 * 1024 * 2;

	public ArrayOfRecord getRecords()
	{
		return records;
	}

	public GetFilesDataCommand(RecordRef ref, boolean save)
	{
		this(ref, save, 1);
	}

	public GetFilesDataCommand(RecordRef ref, boolean save, long maxSize)
	{
		// Delegates with a null list first and then replaces it, because this(...) must be the
		// first statement of a constructor.
		this((ArrayOfRecordRef) null, save, maxSize);
		recordRefs = new ArrayOfRecordRef();
		recordRefs.getRecordRef().add(ref);
	}

	public GetFilesDataCommand(ArrayOfRecordRef ref, boolean save)
	{
		this(ref, save, 1);
	}

	public GetFilesDataCommand(ArrayOfRecordRef refs, boolean save, long maxSize)
	{
		super();
		this.maxSize = maxSize;
		recordRefs = refs;
		this.save = save;
	}

}
