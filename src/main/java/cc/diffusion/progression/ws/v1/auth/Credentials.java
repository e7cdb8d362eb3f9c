/*
 * Serializable class with no fields besides its serialization version id.
 */
package cc.diffusion.progression.ws.v1.auth;

import java.io.Serializable;

public class Credentials implements Serializable {

    private static final long serialVersionUID = 5075241900244737534L;

}
