/*
 * Performs a full refresh of one record type's static data. The search is set up by
 * SearchRecordsCommand with the given type and query, and its result is passed to processResponse.
 * processResponse clears every local record of that type and stores the response in FULL sync
 * mode. Because processResponse takes no DAO parameter, it uses the DAO held from construction.
 */
package cc.diffusion.progression.android.command.mobile;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.SyncMode;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.List;

import org.apache.log4j.Logger;

public class GetStaticDataCommand extends SearchRecordsCommand {
	private static final long serialVersionUID = -7749834645530206327L;

	private static final Logger log = Logger.getLogger(GetStaticDataCommand.class);

	private ProgressionDao dao;
	private RecordType recordType;

	public GetStaticDataCommand(ProgressionDao dao, RecordType recordType, String query) {
		super(recordType, query, null);

		if (log.isDebugEnabled()) {
			log.debug(recordType);
		}

		this.dao = dao;
		this.recordType = recordType;
	}

	public void processResponse(List<Record> response) {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("Read ").append(response != null ? response.size() : 0).append(" ").append(recordType).toString());
			log.debug(response);
		}
		
		// Old records are removed first so records deleted on the server do not linger. An empty
		// response therefore leaves no local records of this type.
		dao.removeAll(recordType);
		dao.saveRecords(recordType, SyncMode.FULL, response);
	}
}
