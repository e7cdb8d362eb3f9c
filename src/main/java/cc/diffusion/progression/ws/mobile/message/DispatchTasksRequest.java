/*
 * Request holder for dispatching tasks: credentials, the references of the tasks and the reference
 * of a human resource record. The setters keep whatever they are given, null included, and
 * toString prints only the task and human resource references.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class DispatchTasksRequest {

    protected Credentials credentials;
    /**
     * References of the tasks to dispatch; unset it stays null.
     */
    protected ArrayOfRecordRef taskRefs;
    /**
     * Reference of the human resource record the tasks are paired with in this request.
     */
    protected RecordRef humanResourceRef;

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

    public RecordRef getHumanResourceRef() {
        return this.humanResourceRef;
    }

    public void setHumanResourceRef(final RecordRef value) {
        this.humanResourceRef = value;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DispatchTasksRequest{");
        sb.append("taskRefs=").append(this.taskRefs);
        sb.append(", humanResourceRef=").append(this.humanResourceRef);
        sb.append('}');
        return sb.toString();
    }
}
