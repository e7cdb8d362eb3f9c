/*
 * Carries a password change to the web service. The old and new passwords are held from
 * construction until execute copies them, with the credentials, into a ChangePasswordRequest and
 * calls changePassword. The DAO is not used and the method returns null, so a failed change
 * reaches the caller only as the exception thrown by the port.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.message.ChangePasswordRequest;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class ChangePasswordCommand extends BaseCommand implements Serializable {

    public static final long        serialVersionUID = -4936867914482467595L;

    private static final Logger     LOG              = Logger.getLogger(ProgressTaskCommand.class);
    /**
     * Set once in the constructor; there are no setters.
     */
    private String                  newPassword;
    private String                  oldPassword;

    public ChangePasswordCommand(String newPassword, String oldPassword) {
        super();
        this.newPassword = newPassword;
        this.oldPassword = oldPassword;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    @Override
    public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials)
            throws Exception {

        ChangePasswordRequest request = new ChangePasswordRequest();
        request.setCredentials(credentials);
        request.setNewPassword(this.newPassword);
        request.setOldPassword(this.oldPassword);

        port.changePassword(request);

        return null;
    }

}
