/*
 * Request holder for fetching several records by reference, with credentials and a JSON-style
 * toString.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class GetRecordsRequest {

    protected Credentials credentials;

    protected ArrayOfRecordRef recordRefs;

    public Credentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(final Credentials value) {
        this.credentials = value;
    }

    public ArrayOfRecordRef getRecordRefs() {
        return this.recordRefs;
    }

    public void setRecordRefs(final ArrayOfRecordRef value) {
        this.recordRefs = value;
    }

    @Override
    public String toString() {
        try {
            // Gson builds a JSON tree of this object, then the credentials member is dropped; Gson
            // skips null fields by default, so with no recordRefs the text is "{}".
            final JsonObject json = new GsonBuilder().create().toJsonTree(this).getAsJsonObject();
            json.remove("credentials");
            return json.toString();
        } catch (final Exception e) {
            // fall back to the plain representation below
        }

        // Reached only when the Gson step throws, giving a plain text form with recordRefs.
        return "GetRecordsRequest{" + "recordRefs=" + recordRefs + '}';
    }
}
