/*
 * Carries a request to delete the record identified by one reference, along with the caller's
 * credentials.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.RecordRef;

public class DeleteRecordRequest {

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
        // Unlike the other request types here, this text includes the credentials.
        return "DeleteRecordRequest" + "{" + "credentials=" + credentials +
                ", recordRef=" + recordRef + '}';
    }

}
