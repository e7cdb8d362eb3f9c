/*
 * Request holder pairing credentials with an acknowledge type, a set of task references and a
 * timestamp. The plain accessors store and return values without checks or copies, so any field
 * may be null. toString builds a log line without credentials.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;

import java.util.Date;

public class AcknowledgeTasksRequest {

    protected Credentials credentials;

    protected AcknowledgeType acknowledgeType;

    /**
     * References of the tasks the acknowledgement applies to; unset it stays null.
     */
    protected ArrayOfRecordRef taskRefs;

    protected Date datetime;

    public Credentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(final Credentials value) {
        this.credentials = value;
    }

    public ArrayOfRecordRef getTaskRefs() {
        return this.taskRefs;
    }

    public void setTaskRefs(final ArrayOfRecordRef value) {
        this.taskRefs = value;
    }

    public Date getDatetime() {
        return this.datetime;
    }

    public void setDatetime(final Date value) {
        this.datetime = value;
    }

    public AcknowledgeType getAcknowledgeType() {
        return this.acknowledgeType;
    }

    public void setAcknowledgeType(final AcknowledgeType value) {
        this.acknowledgeType = value;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AcknowledgeTasksRequest{{");
        sb.append("acknowledgeType='").append(acknowledgeType).append('\'');
        sb.append(",taskRefs=");
        // With no taskRefs nothing follows the label, giving ",taskRefs=, datetime=..." instead of
        // "null".
        if (null != this.taskRefs) {
            sb.append(this.taskRefs.toString());
        }
        sb.append(", datetime=").append(datetime);
        sb.append('}');
        return sb.toString();
    }
}
