/*
 * Request body reporting the caller's current Location along with their Credentials.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.location.Location;

public class UpdateMyLocationRequest {

    protected Credentials credentials;

    /**
     * Null until set; nothing here checks that a location was given.
     */
    protected Location location;

    public Credentials getCredentials() {
        return this.credentials;
    }

    public void setCredentials(final Credentials value) {
        this.credentials = value;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(final Location value) {
        this.location = value;
    }
}
