/*
 * Carries a request to dispatch a list of tasks to one human resource, along with the caller's
 * credentials. Each field is a plain mutable property.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.base.RecordRef;

public class DispatchTasksRequest {

    protected Credentials credentials;
    protected ArrayOfRecordRef taskRefs;
    /**
     * Single reference naming who receives every task listed in taskRefs.
     */
    protected RecordRef humanResourceRef;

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

    public RecordRef getHumanResourceRef() {
        return humanResourceRef;
    }

    public void setHumanResourceRef(RecordRef humanResourceRef) {
        this.humanResourceRef = humanResourceRef;
    }

    @Override
    public String toString() {
        // Credentials are left out of this text.
        return "DispatchTasksRequest" + "{" + "taskRefs=" + taskRefs + ", humanResourceRef=" +
                humanResourceRef + '}';
    }

}
