/*
 * Carries a request to create one record. It pairs the record with an optional reference to a
 * parent record and the caller's credentials, all held as plain mutable properties.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;

public class CreateRecordRequest {

    protected Credentials credentials;
    protected Record record;
    /**
     * Reference to the record under which the new one is created. It may stay null, and toString
     * then prints "null".
     */
    protected RecordRef parentRecordRef;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public RecordRef getParentRecordRef() {
        return parentRecordRef;
    }

    public void setParentRecordRef(RecordRef parentRecordRef) {
        this.parentRecordRef = parentRecordRef;
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    @Override
    public String toString() {
        // Credentials are left out of this text.
        return "CreateRecordRequest" + "{" +
                "parentRecordRef=" + parentRecordRef +
                ", record=" + record +
                '}';
    }

}
