/*
 * Response body carrying the caller's Profile; the profile is null until set.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Profile;

public class GetMyProfileResponse {

    protected Profile profile;

    public Profile getProfile() {
        return this.profile;
    }

    public void setProfile(final Profile value) {
        this.profile = value;
    }
}
