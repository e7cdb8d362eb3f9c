/*
 * A Resource that adds a disponibility reference and a list of resource references, and always
 * reports HUMAN_RESOURCE as its record type.
 */
package cc.diffusion.progression.ws.v1.resource;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

public class HumanResource extends Resource {

    private RecordRef disponibilityRef;
    private ArrayOfRecordRef resourcesRef;

    @Override
    public RecordType getRecordType() {
        return RecordType.HUMAN_RESOURCE;
    }


    /**
     * Resolves label and typeRef case-insensitively and otherwise defers to Resource, which checks
     * the same two names first. The two fields added in this class cannot be looked up by name.
     */
    public Object getPropertyValue(String name) {
		if (("label").equalsIgnoreCase(name)) {
		   return (this.label);
		} else if (("typeRef").equalsIgnoreCase(name)) {
		   return (this.typeRef);
		} 		
		return super.getPropertyValue(name);
	
	}

    public RecordRef getDisponibilityRef() {
        return disponibilityRef;
    }

    public void setDisponibilityRef(RecordRef disponibilityRef) {
        this.disponibilityRef = disponibilityRef;
    }

    public ArrayOfRecordRef getResourcesRef() {
        return resourcesRef;
    }

    public void setResourcesRef(ArrayOfRecordRef resourcesRef) {
        this.resourcesRef = resourcesRef;
    }
}
