/*
 * Searches the server for record references by entity name, limit and text, and passes the results
 * to a subclass. The constructor fixes the entity name and search text, while the limit can still
 * be replaced through setLimit before execute runs. execute builds the request, logs a JSON copy
 * without credentials, calls the client and hands the reference list to processResponse. When it
 * completes, it returns null, so it never yields intents.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchRecordRefsRequest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class SearchRecordRefsCommand extends BaseCommand implements
		Serializable {

	private static final long serialVersionUID = -1240643250682646740L;

	private static final Logger LOG = Logger
			.getLogger(SearchRecordRefsCommand.class);

	private String entityName;

	private String searchText;

	private SearchLimit limit;

	public SearchRecordRefsCommand(String entityName, SearchLimit limit,
			String text) {
		super();
		this.limit = limit;
		this.entityName = entityName;
		this.searchText = text;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType client,
			Credentials c) throws Exception {
		SearchRecordRefsRequest req = new SearchRecordRefsRequest(c,
				entityName, limit, searchText);
		try {
			Gson gson = new GsonBuilder().create();
			// The logged copy is built with null credentials so the login details carried by req
			// stay out of the log; a serialization failure is caught here so that logging can
			// never stop the search.
			LOG.info(gson.toJson(new SearchRecordRefsRequest(null, entityName,
					limit, searchText)));
		} catch (Exception e) {
			LOG.error("Unable to log request", e);
		}

		// Only the credentialed request goes to the server. The reference list is unwrapped from
		// the response and processed before execute returns, and exceptions from the remote call
		// propagate to the caller.
		this.processResponse(client.searchRecordRefs(req).getRecordRefs()
				.getRecordRef());

		return null;
	}

	public SearchLimit getLimit() {
		return limit;
	}

	public void setLimit(SearchLimit limit) {
		this.limit = limit;
	}

	/**
	 * Invoked once per execute with the references the server returned; the subclass supplies what
	 * is done with them.
	 */
	public abstract void processResponse(List<RecordRef> recordRef);

}
