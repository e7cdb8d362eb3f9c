/*
 * Carries the parameters of a request to acknowledge several tasks at once. The request gives the
 * credentials, the list of task references, a timestamp and the kind of acknowledgement. Every
 * field is a plain mutable property, and toString prints all of them except the credentials.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.task.AcknowledgeType;

import java.util.Date;

public class AcknowledgeTasksRequest {

    protected Credentials credentials;
    protected ArrayOfRecordRef taskRefs;
    protected Date datetime;
    /**
     * Kind of acknowledgement applied to every task in taskRefs.
     */
    protected AcknowledgeType acknowledgeType;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public ArrayOfRecordRef getTaskRefs() {
        return taskRefs;
    }

    public void setTaskRefs(ArrayOfRecordRef taskRefs) {
        this.taskRefs = taskRefs;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public AcknowledgeType getAcknowledgeType() {
        return acknowledgeType;
    }

    public void setAcknowledgeType(AcknowledgeType acknowledgeType) {
        this.acknowledgeType = acknowledgeType;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("");
        buffer.append("AcknowledgeTasksRequest{");
        buffer.append("{acknowledgeType='").append(acknowledgeType).append("',");
        buffer.append("taskRefs=");
        // When taskRefs is null, nothing follows the "taskRefs=" label.
        if (taskRefs != null) buffer.append(taskRefs.toString());
        buffer.append(", datetime=").append(datetime).append('}');
        return buffer.toString();
    }

}
