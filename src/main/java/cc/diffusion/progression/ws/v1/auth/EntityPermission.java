/*
 * Serializable, but holds nothing other than its serialization version id.
 */
package cc.diffusion.progression.ws.v1.auth;

import java.io.Serializable;

public class EntityPermission implements Serializable {

    private static final long serialVersionUID = 3778266015340263256L;

}
