/*
 * Wraps the list of references returned by a record search.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;

public class SearchRecordRefsResponse {

    protected ArrayOfRecordRef recordRefs;

    public ArrayOfRecordRef getRecordRefs() {
        return recordRefs;
    }

    public void setRecordRefs(ArrayOfRecordRef recordRefs) {
        this.recordRefs = recordRefs;
    }

}
