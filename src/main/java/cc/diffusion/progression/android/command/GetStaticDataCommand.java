/*
 * Runs a search over one record type with the given field as query and no limit, using
 * SearchRecordsCommand's execute. processResponse discards the results. The DAO and record type
 * are stored as given.
 */
package cc.diffusion.progression.android.command;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;

import java.util.List;

import org.apache.log4j.Logger;

@Deprecated
public class GetStaticDataCommand extends SearchRecordsCommand
{
	private static final long serialVersionUID = -4225497728768111377L;

	private static final Logger log = Logger.getLogger(GetStaticDataCommand.class);

	private ProgressionDao dao;

	private RecordType recordType;

	public GetStaticDataCommand(ProgressionDao dao, RecordType recordType, String field)
	{
		super(recordType, field, null);
		// The guard skips the debug call entirely when debug logging is off.
		if (log.isDebugEnabled())
			log.debug(recordType);
		this.dao = dao;
		this.recordType = recordType;
	}

	@Override
	public void processResponse(List<Record> records)
	{
	}

}
