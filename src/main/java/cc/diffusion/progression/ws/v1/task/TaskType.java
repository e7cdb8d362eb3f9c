/*
 * Describes a kind of task through plain properties: references to a workflow and a task item
 * type, priorities, display settings, billing and quantity flags, and offline form templates.
 * Apart from the getters and setters, getPropertyValue gives case-insensitive lookup by name for
 * some of these fields and passes the rest to Type.
 */
package cc.diffusion.progression.ws.v1.task;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.base.Type;

public class TaskType extends Type {

    /**
     * Held as a generic record array; the element type is not checked here.
     */
    protected ArrayOfRecord priorities;

    protected RecordRef workflowRef;
    protected RecordRef taskItemTypeRef;
    protected String codePrefix;
    protected String icon;
    /**
     * Defaults to false until set, and cannot be reached through getPropertyValue.
     */
    protected boolean productBilling;
    protected boolean quantityConfirm;
    /**
     * Stored as a single string that this class never parses.
     */
    protected String propertiesDisplayOrder;

	// offline forms
	protected String offlineTemplate;
	protected String offlineTemplateCss;
	protected String offlineTemplatePreprocessor;

    public ArrayOfRecord getPriorities() {
        return priorities;
    }

    public void setPriorities(ArrayOfRecord priorities) {
        this.priorities = priorities;
    }

    public RecordRef getWorkflowRef() {
        return workflowRef;
    }

    public void setWorkflowRef(RecordRef workflowRef) {
        this.workflowRef = workflowRef;
    }

    public RecordRef getTaskItemTypeRef() {
        return taskItemTypeRef;
    }

    public void setTaskItemTypeRef(RecordRef taskItemTypeRef) {
        this.taskItemTypeRef = taskItemTypeRef;
    }

    public String getCodePrefix() {
        return codePrefix;
    }

    public void setCodePrefix(String codePrefix) {
        this.codePrefix = codePrefix;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isProductBilling() {
        return productBilling;
    }

    public void setProductBilling(boolean productBilling) {
        this.productBilling = productBilling;
    }

    /**
     * Returns the same field as isQuantityConfirm; the two getters exist side by side and always
     * agree.
     */
    public boolean getQuantityConfirm() {
        return quantityConfirm;
    }

    public boolean isQuantityConfirm() {
        return quantityConfirm;
    }

    public void setQuantityConfirm(boolean quantityConfirm) {
        this.quantityConfirm = quantityConfirm;
    }

    public String getPropertiesDisplayOrder() {
        return propertiesDisplayOrder;
    }

    public void setPropertiesDisplayOrder(String propertiesDisplayOrder) {
        this.propertiesDisplayOrder = propertiesDisplayOrder;
    }

	public String getOfflineTemplate() {
		return offlineTemplate;
	}

	public void setOfflineTemplate(String offlineTemplate) {
		this.offlineTemplate = offlineTemplate;
	}

	public String getOfflineTemplateCss() {
		return offlineTemplateCss;
	}

	public void setOfflineTemplateCss(String offlineTemplateCss) {
		this.offlineTemplateCss = offlineTemplateCss;
	}

	public String getOfflineTemplatePreprocessor() {
		return offlineTemplatePreprocessor;
	}

	public void setOfflineTemplatePreprocessor(String offlineTemplatePreprocessor) {
		this.offlineTemplatePreprocessor = offlineTemplatePreprocessor;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.TASK_TYPE;
	}

	/**
	 * Only priorities, workflowRef, taskItemTypeRef, codePrefix and icon are resolved here, in any
	 * letter case. productBilling, quantityConfirm, propertiesDisplayOrder and the offline
	 * template fields go to Type's lookup, the same as any unknown name.
	 */
	@Override
	public Object getPropertyValue(String propertyName) {

		if (propertyName.equalsIgnoreCase("priorities")) {
			return getPriorities();
		}
		else if (propertyName.equalsIgnoreCase("workflowRef")) {
			return getWorkflowRef();
		}
		else if (propertyName.equalsIgnoreCase("taskItemTypeRef")) {
			return getTaskItemTypeRef();
		}
		else if (propertyName.equalsIgnoreCase("codePrefix")) {
			return getCodePrefix();
		}
		else if (propertyName.equalsIgnoreCase("icon")) {
			return getIcon();
		}
		else {
			return super.getPropertyValue(propertyName);
		}
	}
}
