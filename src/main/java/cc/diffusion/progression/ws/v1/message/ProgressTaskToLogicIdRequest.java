/*
 * Carries a request to move one task to the state identified by a numeric logic id, with a
 * timestamp and the caller's credentials.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.RecordRef;

import java.util.Date;

public class ProgressTaskToLogicIdRequest {

    protected Credentials credentials;
    protected RecordRef taskRef;
    /**
     * Primitive int, so it reads 0 when the setter is never called.
     */
    protected int logicId;
    protected Date datetime;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public RecordRef getTaskRef() {
        return taskRef;
    }

    public void setTaskRef(RecordRef taskRef) {
        this.taskRef = taskRef;
    }

    public int getLogicId() {
        return logicId;
    }

    public void setLogicId(int logicId) {
        this.logicId = logicId;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    @Override
    public String toString() {
        // Credentials are left out of this text.
        return "ProgressTaskToLogicIdRequest{" + "taskRef=" + taskRef + ", logicId=" + logicId +
                ", datetime=" + datetime + '}';
    }
}
