/*
 * Fetches file contents for one or more record refs from the server, optionally stores them
 * locally, and keeps the result for the caller to read through getRecords after execute.
 * Constructors that take a single RecordRef wrap it in a one-element ArrayOfRecordRef.
 * Constructors without a size argument pass 1 as the maximum size. Failures are not thrown; they
 * become a sync error intent whose "error" extra holds the exception message.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.GetFilesDataRequest;

import org.apache.log4j.Logger;

public class GetFilesDataCommand extends BaseCommand {

	public static final long MAX_SIZE = 2 * 1024 * 1024; // 2 MB

	private static final long serialVersionUID = -4644294542397632635L;

	private static final Logger LOG = Logger.getLogger(GetFilesDataCommand.class);

	private long maxSize;
	private ArrayOfRecordRef recordRefs;
	private ArrayOfRecord records;
	private boolean save;

	public GetFilesDataCommand(RecordRef recordRefs, boolean save) {
		this(recordRefs, save, 1L);
	}

	public GetFilesDataCommand(RecordRef recordRefs, boolean save, long maxSize) {
		// Delegates with a null list and then replaces it with a new list holding the single ref,
		// so recordRefs ends up non-null on this path.
		this((ArrayOfRecordRef) null, save, maxSize);
		this.recordRefs = new ArrayOfRecordRef();
		this.recordRefs.getRecordRef().add(recordRefs);
	}

	public GetFilesDataCommand(ArrayOfRecordRef recordRefs, boolean save) {
		this(recordRefs, save, 1L);
	}

	public GetFilesDataCommand(ArrayOfRecordRef recordRefs, boolean save, long maxSize) {
		this.maxSize = maxSize;
		this.recordRefs = recordRefs;
		this.save = save;
	}

	public Intent[] execute(ProgressionDao dao, ProgressionPortType proxy, Credentials credentials) throws Exception {
		Intent intent = null;

		GetFilesDataRequest request = new GetFilesDataRequest();
		request.setCredentials(credentials);
		request.setRecordRefs(recordRefs);
		request.setMaxSize(maxSize);

		// Catching Throwable turns even errors into an error intent. When the call fails, records
		// keeps its previous value, which is null on a first run.
		try {
			records = proxy.getFilesData(request).getRecords();

			if (this.save) {
				dao.saveRecords(records.getRecord());
			}
		} catch (Throwable e) {
			intent = new Intent();
			intent.setAction("cc.diffusion.progression.android.ACTION_LOAD_STATIC_DATA");
			intent.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
			intent.putExtra("error", e.getMessage());
		}

		// Returns null on success and one error intent on failure.
		return (intent == null) ? null : new Intent[] { intent };
	}

	public ArrayOfRecord getRecords() {
		return records;
	}
}
