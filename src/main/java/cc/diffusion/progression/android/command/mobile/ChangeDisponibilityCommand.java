/*
 * Sends the user's change of disponibility to the web service. The caller supplies both the
 * timestamp and the id of the chosen disponibility record. execute turns the id into a record
 * reference of type DISPONIBILITY and sends it with the timestamp and credentials through
 * updateMyDisponibility, returning null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.UpdateMyDisponibilityRequest;

import java.util.Date;

import org.apache.log4j.Logger;

public class ChangeDisponibilityCommand extends AbstractCommand {

    private static final long   serialVersionUID = -1957974044552451572L;
    private static final Logger LOG              = Logger.getLogger(ChangeDisponibilityCommand.class);
    /**
     * Supplied by the caller, unlike the acknowledge commands, which stamp their own time at
     * construction.
     */
    public Date                 timestamp;
    public Long                 disponibilityId;

    public ChangeDisponibilityCommand(Date timestamp, Long disponibilityId) {
        this.timestamp = timestamp;
        this.disponibilityId = disponibilityId;
    }

    @Override
    public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials)
            throws Exception {
        UpdateMyDisponibilityRequest request = new UpdateMyDisponibilityRequest();
        request.setCredentials(credentials);
        RecordRef disponibilityRef = new RecordRef();
        // Only the id and type are set on the reference; a null disponibilityId is passed through
        // unchanged.
        disponibilityRef.setId(disponibilityId);
        disponibilityRef.setType(RecordType.DISPONIBILITY);
        request.setDisponibilityRef(disponibilityRef);
        request.setTimestamp(timestamp);

        port.updateMyDisponibility(request);

        return null;
    }
}
