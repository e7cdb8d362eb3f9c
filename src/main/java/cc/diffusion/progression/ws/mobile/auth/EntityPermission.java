/*
 * Holds create, read, update and delete flags for one entity name. Each flag is a primitive that
 * defaults to false, so a new instance grants nothing until its setters are called.
 */
package cc.diffusion.progression.ws.mobile.auth;

import java.io.Serializable;

public class EntityPermission implements Serializable {

    private static final long serialVersionUID = 5826377309871263640L;

    /**
     * Names the entity the four flags apply to; it may be null because nothing checks it.
     */
    protected String entityName;
    protected boolean create;
    protected boolean read;
    protected boolean update;
    protected boolean delete;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String value) {
        this.entityName = value;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean value) {
        this.create = value;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean value) {
        this.read = value;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean value) {
        this.update = value;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean value) {
        this.delete = value;
    }
}
