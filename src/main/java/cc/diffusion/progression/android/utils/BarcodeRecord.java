/*
 * Pairs a task identifier with a record reference as a fixed serializable value; serializing it
 * succeeds only if the held RecordRef is itself serializable.
 */
package cc.diffusion.progression.android.utils;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

import java.io.Serializable;

public class BarcodeRecord implements Serializable {
    private String taskUid;
    private RecordRef recordRef;

    public BarcodeRecord(String taskUid, RecordRef recordRef) {
        this.taskUid = taskUid;
        this.recordRef = recordRef;
    }

    public String getTaskUid() {
        return taskUid;
    }

    public RecordRef getRecordRef() {
        return recordRef;
    }
}
