/*
 * Carries the client identity fields sent with requests: session ID, username, password, device
 * ID, client version and an int outbox counter. The request classes in the message package each
 * hold one of these.
 */
package cc.diffusion.progression.ws.mobile.auth;

import java.io.Serializable;

public class Credentials implements Serializable {

    private static final long serialVersionUID = -4409261547623376911L;

    protected String sessionID;
    protected String username;
    protected String password;
    protected String deviceID;
    protected String clientVersion;
    protected int outbox;

    public Credentials() {
    }

    /**
     * Sets only the session ID. The other strings stay null and outbox stays 0.
     */
    public Credentials(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String value) {
        this.sessionID = value;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String value) {
        this.deviceID = value;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String value) {
        this.clientVersion = value;
    }

    public int getOutbox() {
        return outbox;
    }

    public void setOutbox(int value) {
        this.outbox = value;
    }

    @Override
    public String toString() {
        // Leaves the password out, so logging a Credentials does not print it. Every other field
        // is printed, including nulls as "null".
        return "Credentials{sessionID=" + sessionID + ", username=" + username + ", deviceID=" + deviceID
                + ", clientVersion=" + clientVersion + ", outbox=" + outbox + "}";
    }
}
