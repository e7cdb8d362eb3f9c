/*
 * Wraps the list of strings returned by a dispatch call. It defines no toString.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.base.ArrayOfString;

public class DispatchTasksResponse {

    protected ArrayOfString success;

    public ArrayOfString getSuccess() {
        return success;
    }

    public void setSuccess(ArrayOfString success) {
        this.success = success;
    }

}
