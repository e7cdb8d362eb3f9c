/*
 * Carries a request to fetch several records by their references, along with the caller's
 * credentials.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;

public class GetRecordsRequest {

    protected Credentials credentials;
    protected ArrayOfRecordRef recordRefs;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public ArrayOfRecordRef getRecordRefs() {
        return recordRefs;
    }

    public void setRecordRefs(ArrayOfRecordRef recordRefs) {
        this.recordRefs = recordRefs;
    }

    @Override
    public String toString() {
        // Credentials are left out of this text.
        return "GetRecordsRequest" + "{" + "recordRefs=" + recordRefs + '}';
    }

}
