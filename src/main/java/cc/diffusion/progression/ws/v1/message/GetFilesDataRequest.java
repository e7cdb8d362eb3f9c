/*
 * Carries a request for file data of several records, with a size cap and the caller's
 * credentials.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;

public class GetFilesDataRequest {

    protected Credentials credentials;
    protected ArrayOfRecordRef recordRefs;
    /**
     * Primitive long, so it reads 0 when it is never set; the field cannot express "unset".
     */
    protected long maxSize;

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

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public String toString() {
        // Credentials are left out of this text.
        return "GetFilesDataRequest{" + "recordRefs=" + recordRefs + ", maxSize=" + maxSize + '}';
    }

}
