/*
 * Request holder asking for file data of the referenced records, with credentials and a size
 * limit. Values pass through plain accessors without checks, and toString prints the references
 * and maxSize but not credentials.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;

public class GetFilesDataRequest {

    protected Credentials credentials;

    protected ArrayOfRecordRef recordRefs;

    /**
     * A primitive long, so it reads 0 until setMaxSize is called; no range is enforced here.
     */
    protected long maxSize;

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

    public long getMaxSize() {
        return this.maxSize;
    }

    public void setMaxSize(final long value) {
        this.maxSize = value;
    }

    @Override
    public String toString() {
        return "GetFilesDataRequest{" + "recordRefs=" + recordRefs + ", maxSize=" + maxSize + '}';
    }
}
