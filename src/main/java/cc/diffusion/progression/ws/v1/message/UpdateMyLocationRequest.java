/*
 * Request pairing credentials with a location. Both fields start null and can only be written
 * through the setters, since the class has no getters.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.location.Location;

public class UpdateMyLocationRequest {

    protected Credentials credentials;
    protected Location location;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * An unset location prints as location=null.
     */
    @Override
    public String toString() {
        // Credentials are left out of this text.
        return "UpdateMyLocationRequest{" + "location=" + location + '}';
    }

}
