/*
 * Acknowledges tasks on the web service by building an AcknowledgeTasksRequest and calling the
 * port's acknowledgeTasks operation. Construction fixes the acknowledge type, the acknowledgement
 * time in epoch milliseconds and the list of task references. execute only assembles and sends the
 * request; it does not use the DAO. Nothing comes back to the caller, since the method returns
 * null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.message.AcknowledgeTasksRequest;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Class command used to acknowledge a task.
 *
 */
public class AcknowledgeTasksCommand extends BaseCommand {

    /**
     * Serial ID
     */
    private static final long serialVersionUID = -4494120258770012105L;

    private static final Logger log = Logger.getLogger(AcknowledgeTasksCommand.class);

    /**
     * Type of acknowledge.
     */
    private AcknowledgeType acknowledgeType;

    /**
     * Date of acknowledgement.
     */
    private long datetime;

    /**
     * References of the tasks to acknowledge.
     */
    private ArrayOfRecordRef tasksRef;

    /**
     * @param task             Task to acknowledge
     * @param acknowledgeType  Type of acknowledge
     */
    public AcknowledgeTasksCommand(Task task, AcknowledgeType acknowledgeType) {
        this.acknowledgeType = acknowledgeType;
        // The time is taken here, so a command held and executed later still carries the moment it
        // was created.
        this.datetime = System.currentTimeMillis();
        this.tasksRef = new ArrayOfRecordRef();
        // One-element list holding a reference to the given task, matching the shape the list
        // constructor accepts.
        this.tasksRef.getRecordRef().add(RecordsUtils.createRecordRef(task));
    }

    /**
     * @param tasksRef         Tasks to acknowledge
     * @param acknowledgeType  Type of acknowledge
     */
    public AcknowledgeTasksCommand(ArrayOfRecordRef tasksRef, AcknowledgeType acknowledgeType) {
        this.acknowledgeType = acknowledgeType;
        this.datetime = System.currentTimeMillis();
        // Stored as given rather than copied, so the caller's later changes to the list reach the
        // request.
        this.tasksRef = tasksRef;
    }

    /**
     * @see cc.diffusion.progression.android.command.mobile.ICommand#execute
     *         (cc.diffusion.progression.android.dao.ProgressionDao,
     *          cc.diffusion.progression.ws.mobile.ProgressionPortType,
     *          cc.diffusion.progression.ws.mobile.auth.Credentials)
     */
    @Override
    public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {

        final AcknowledgeTasksRequest request = new AcknowledgeTasksRequest();
        request.setAcknowledgeType(acknowledgeType);
        request.setCredentials(credentials);
        // Converts the stored millis back to a Date only at send time.
        request.setDatetime(new Date(datetime));
        request.setTaskRefs(tasksRef);
        port.acknowledgeTasks(request);

        // Null signals that no follow-up intents are produced.
        return null;
    }

    /**
     * @return the datetime
     */
    public long getDatetime() {
        return datetime;
    }
}
