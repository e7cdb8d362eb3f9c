/*
 * Base for record searches. The constructor stores a record type, a query, and an optional limit
 * and location. Execute builds a SearchRecordsRequest from them plus the caller's credentials,
 * logs it, calls searchRecords on the port and hands the returned record list to the subclass's
 * processResponse. Execute always returns null, so no Intents are launched. Limit and location can
 * be changed through setters between construction and execute.
 */
package cc.diffusion.progression.android.command;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.v1.ProgressionPortType;
import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.message.SearchLimit;
import cc.diffusion.progression.ws.v1.message.SearchLocation;
import cc.diffusion.progression.ws.v1.message.SearchRecordsRequest;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

@Deprecated
public abstract class SearchRecordsCommand extends BaseCommand implements Serializable {

	private static final long serialVersionUID = 6282177740163917177L;

	private static final Logger log = Logger
			.getLogger(SearchRecordsCommand.class);

	private RecordType recordType;

	private String query;

	private SearchLimit limit;
	
	private SearchLocation location;

	public SearchRecordsCommand(RecordType recordType, String query,
			SearchLimit limit) {
		// The three-argument form leaves location null.
		this(recordType, query, limit, null);
	}

	public SearchRecordsCommand(RecordType recordType, String query,
			SearchLimit limit, SearchLocation location) {
		this.recordType = recordType;
		this.query = query;
		this.limit = limit;
		this.location = location;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port,
			Credentials credentials) throws Exception {
		// Prepare the request
		SearchRecordsRequest request = new SearchRecordsRequest();
		request.setCredentials(credentials);
		request.setRecordType(recordType);
		request.setQuery(query);
		request.setLimit(limit);
		// No extra search parameters are sent.
		request.setParameters(null);
		request.setLocation(location);

		log.info("Execute: " + request);

		// Passes response.getRecords().getRecord() straight through, so a response without a
		// records wrapper throws NullPointerException before processResponse runs.
		processResponse(port.searchRecords(request).getRecords()
				.getRecord());

		return null;
	}

	/**
	 * Called once per execute, on the same thread, with the records from the response.
	 */
	public abstract void processResponse(List<Record> records);

	public RecordType getRecordType() {
		return recordType;
	}

	public String getQuery() {
		return query;
	}

	public SearchLimit getLimit() {
		return limit;
	}

	public void setLimit(SearchLimit limit) {
		this.limit = limit;
	}
	
	public SearchLocation getLocation() {
		return location;
	}
	
	public void setLocation(SearchLocation location) {
		this.location = location;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SearchRecordsRequest{");
		sb.append("recordType=");
		sb.append(recordType);
		sb.append(", query='");
		sb.append(query);
		sb.append("', location='");
		sb.append(location);
		sb.append("\", limit=");
		sb.append(limit);
		sb.append("}");
		return sb.toString();
	}
}
