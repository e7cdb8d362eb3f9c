/*
 * Response body for a record search, holding the page of records and a total.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;

public class SearchRecordsResponse {

    protected ArrayOfRecord records;

    /**
     * A boxed Long, so it can be null when no total was set.
     */
    protected Long total;

    public ArrayOfRecord getRecords() {
        return this.records;
    }

    public void setRecords(final ArrayOfRecord value) {
        this.records = value;
    }

    public Long getTotal() {
        return this.total;
    }

    public void setTotal(final Long value) {
        this.total = value;
    }
}
