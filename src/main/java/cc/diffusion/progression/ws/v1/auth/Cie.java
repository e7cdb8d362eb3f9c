/*
 * Adds no fields to the v1 Record base and only reports CIE as its record type.
 */
package cc.diffusion.progression.ws.v1.auth;

import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;

public class Cie extends Record {

    private static final long serialVersionUID = 3800101522452009635L;

    @Override
    public RecordType getRecordType() {
        return RecordType.CIE;
    }
}
