/*
 * Runs a remote record search and feeds the resulting records to a subclass. The constructor
 * captures the record type, query and limit, plus an optional location and extra parameters; the
 * limit and location can still be changed before execution. execute copies these into a
 * SearchRecordsRequest, logs it as JSON while it has no credentials, then attaches the
 * credentials, calls the client and passes the records to processResponse. It returns null when it
 * completes.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchLocation;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Executes a remote search and processes the result list
 */
public abstract class SearchRecordsCommand extends BaseCommand implements
		Serializable {
	private static final long serialVersionUID = -5561607688479748392L;

	private static final Logger LOG = Logger
			.getLogger(SearchRecordsCommand.class);

	private RecordType recordType;

	private String query;

	private SearchLimit limit;

	private SearchLocation location;

	private ArrayOfProperty arrayOfProperty;

	public SearchRecordsCommand(RecordType recordType, String query,
			SearchLimit limit) {
		// Shorthand for searches with no location and no extra parameters; both reach the request
		// as null.
		this(recordType, query, limit, null, null);
	}

	public SearchRecordsCommand(RecordType recordType, String query,
			SearchLimit limit, SearchLocation location,
			ArrayOfProperty arrayOfProperty) {
		super();
		this.recordType = recordType;
		this.query = query;
		this.limit = limit;
		this.location = location;
		this.arrayOfProperty = arrayOfProperty;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType client,
			Credentials c) throws Exception {

		SearchRecordsRequest req = new SearchRecordsRequest();
		req.setRecordType(recordType);
		req.setQuery(query);
		req.setLimit(limit);
		req.setParameters(arrayOfProperty);
		req.setLocation(location);

		try {
			Gson gson = new GsonBuilder().create();
			// The request is serialized before setCredentials is called, so the logged JSON holds
			// no login data; a serialization failure is only logged and the search goes on.
			LOG.info(gson.toJson(req));
		} catch (Exception e) {
			LOG.error("Unable to log searchRecordsRequest", e);
		}
		// Credentials must be attached after the logging step above, or they would appear in the
		// log output.
		req.setCredentials(c);

		SearchRecordsResponse resp = client.searchRecords(req);
		LOG.info("Response received ... calling processResponse");
		// The record list is unwrapped from the response and handed over before execute returns
		// null, so this command produces no intents.
		this.processResponse(resp.getRecords().getRecord());

		return null;
	}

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

	/**
	 * Receives the records from one search call; the subclass decides what to do with them.
	 */
	public abstract void processResponse(List<Record> record);

}
