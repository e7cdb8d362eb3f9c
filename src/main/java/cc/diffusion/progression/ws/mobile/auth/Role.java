/*
 * A role record holding a label, a list of permission strings and a list of per-entity
 * permissions, typed as ROLE.
 */
package cc.diffusion.progression.ws.mobile.auth;

import cc.diffusion.progression.ws.mobile.base.ArrayOfString;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.List;

public class Role extends Record {

    protected String label;
    protected ArrayOfString permissions;
    /**
     * Unlike the wrapper types, this list is not created on demand, so the getter returns null
     * until the setter is called.
     */
    protected List<EntityPermission> entityPermissions;

    /**
     * Returns the stored wrapper, which may be null; the wrapper's own getValue() creates its
     * inner list lazily.
     */
    public ArrayOfString getPermissions() {
		return permissions;
	}

	public void setPermissions(ArrayOfString permissions) {
		this.permissions = permissions;
	}

	public String getLabel() {
        return label;
    }
	
	public List<EntityPermission> getEntityPermissions() {
		return entityPermissions;
	}

	public void setEntityPermissions(List<EntityPermission> entityPermissions) {
		this.entityPermissions = entityPermissions;
	}

	public void setLabel(String roleName) {
        this.label = roleName;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.ROLE;
	}

}
