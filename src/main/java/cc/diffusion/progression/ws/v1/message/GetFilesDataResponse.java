/*
 * Wraps the list of records returned by a file-data request.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;

public class GetFilesDataResponse {

    protected ArrayOfRecord records;

    public ArrayOfRecord getRecords() {
        return records;
    }

    public void setRecords(ArrayOfRecord records) {
        this.records = records;
    }

}
