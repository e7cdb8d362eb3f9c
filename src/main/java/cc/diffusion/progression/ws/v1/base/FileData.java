/*
 * Abstract v1 record with no members of its own; its subclasses report their record type.
 */
package cc.diffusion.progression.ws.v1.base;

public abstract class FileData extends Record {

    private static final long serialVersionUID = 8564717284204087684L;

}
