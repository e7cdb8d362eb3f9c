/*
 * Adds nothing to the v1 Record base except reporting COMMENT as its record type.
 */
package cc.diffusion.progression.ws.v1.base;

public class Comment extends Record {

    private static final long serialVersionUID = -7939441985326924759L;

    @Override
    public RecordType getRecordType() {
        return RecordType.COMMENT;
    }
}
