/*
 * Carries a search for records of one type. It holds a query string, named parameters, an optional
 * result limit, an optional search area and the caller's credentials. All fields are plain mutable
 * properties that stay null until set, and toString prints every field except the credentials and
 * the location.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.ArrayOfProperty;
import cc.diffusion.progression.ws.v1.base.RecordType;

public class SearchRecordsRequest {

    protected Credentials credentials;
    protected RecordType recordType;
    /**
     * Query text to be run, with its values supplied through parameters.
     */
    protected String query;
    /**
     * Named values that go with the query.
     */
    protected ArrayOfProperty parameters;
    protected SearchLimit limit;
    /**
     * Optional search area; null means no area is set on the request.
     */
    protected SearchLocation location;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public void setRecordType(RecordType recordType) {
        this.recordType = recordType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public ArrayOfProperty getParameters() {
        return parameters;
    }

    public void setParameters(ArrayOfProperty parameters) {
        this.parameters = parameters;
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
        // The query is wrapped in single quotes, so a null query prints as 'null'.
        return "SearchRecordsRequest{" + "recordType=" + recordType + ", query='" + query + '\'' +
                ", parameters=" + parameters + ", limit=" + limit + '}';
    }

}
