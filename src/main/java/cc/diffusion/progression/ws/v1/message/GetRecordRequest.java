/*
 * Carries a request to fetch one record by its reference, along with the caller's credentials.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.RecordRef;

public class GetRecordRequest {

    protected Credentials credentials;
    protected RecordRef recordRef;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public RecordRef getRecordRef() {
        return recordRef;
    }

    public void setRecordRef(RecordRef recordRef) {
        this.recordRef = recordRef;
    }

    @Override
    public String toString() {
        // Credentials are left out of this text.
        return "GetRecordRequest" + "{" + "recordRef=" + recordRef + '}';
    }

}
