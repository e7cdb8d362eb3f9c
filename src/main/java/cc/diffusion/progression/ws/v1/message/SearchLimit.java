/*
 * Serializable, but holds nothing besides its serialization version id.
 */
package cc.diffusion.progression.ws.v1.message;

import java.io.Serializable;

public class SearchLimit implements Serializable {

    private static final long serialVersionUID = -4334309302838749431L;

}
