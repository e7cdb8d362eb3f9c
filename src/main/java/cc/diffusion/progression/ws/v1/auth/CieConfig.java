/*
 * Serializable holder with no fields beyond its serialization version id.
 */
package cc.diffusion.progression.ws.v1.auth;

import java.io.Serializable;

public class CieConfig implements Serializable {

    private static final long serialVersionUID = 8399297332456704362L;

}
