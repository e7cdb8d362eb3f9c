/*
 * Wraps the single reference returned for a newly created record. Its toString prints only that
 * reference.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.RecordRef;

public class CreateRecordResponse {

    protected RecordRef recordRef;

    public RecordRef getRecordRef() {
        return recordRef;
    }

    public void setRecordRef(RecordRef recordRef) {
        this.recordRef = recordRef;
    }

    @Override
    public String toString() {
        return "CreateRecordResponse{" +
                "recordRef=" + recordRef +
                '}';
    }

}
