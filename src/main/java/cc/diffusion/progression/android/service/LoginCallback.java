/*
 * Receives a LoginResponse through its single execute method.
 */
package cc.diffusion.progression.android.service;

import cc.diffusion.progression.ws.mobile.message.LoginResponse;

public interface LoginCallback {

    void execute(LoginResponse resp);

}
