package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;

public class TaskType extends Type {

	protected String codePrefix;
	protected String icon;
	protected ArrayOfRecord priorities;
	protected boolean productBilling;
	protected boolean quantityConfirm;
	protected String propertiesDisplayOrder;
	protected String offlineTemplate;
    protected String offlineTemplateCss;
    protected String offlineTemplatePreprocessor;

	protected RecordRef taskItemTypeRef;
	protected RecordRef workflowRef;
	private boolean showPriority;
	private boolean showGroup;
	private boolean showPrimaryTag;
	private boolean showSecondaryTags;
	private boolean showSummary;
	private boolean showDescription;

	/**
	 * Gets the value of the priorities property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link ArrayOfRecord }
	 *     
	 */
	public ArrayOfRecord getPriorities() {
		return priorities;
	}
	
	/**
	 * Sets the value of the priorities property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link ArrayOfRecord }
	 *     
	 */
	public void setPriorities(ArrayOfRecord value) {
		this.priorities = value;
	}
	
	/**
	 * Gets the value of the workflowRef property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link RecordRef }
	 *     
	 */
	public RecordRef getWorkflowRef() {
		return workflowRef;
	}
	
	/**
	 * Sets the value of the workflowRef property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link RecordRef }
	 *     
	 */
	public void setWorkflowRef(RecordRef value) {
		this.workflowRef = value;
	}
	
	/**
	 * Gets the value of the taskItemTypeRef property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link RecordRef }
	 *     
	 */
	public RecordRef getTaskItemTypeRef() {
		return taskItemTypeRef;
	}
	
	/**
	 * Sets the value of the taskItemTypeRef property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link RecordRef }
	 *     
	 */
	public void setTaskItemTypeRef(RecordRef value) {
		this.taskItemTypeRef = value;
	}
	
	/**
	 * Gets the value of the codePrefix property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getCodePrefix() {
		return codePrefix;
	}
	
	/**
	 * Sets the value of the codePrefix property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setCodePrefix(String value) {
		this.codePrefix = value;
	}
	
	/**
	 * Gets the value of the icon property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getIcon() {
		return icon;
	}
	
	/**
	 * Sets the value of the icon property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 */
	public void setIcon(String value) {
		this.icon = value;
	}
	
	/**
	 * Gets the value of the productBilling property.
	 * 
	 */
	public boolean isProductBilling() {
		return productBilling;
	}
	
	/**
	 * Sets the value of the productBilling property.
	 * 
	 */
	public void setProductBilling(boolean value) {
		this.productBilling = value;
	}
	
	/**
	 * Gets the value of the quantityConfirm property.
	 * 
	 */
	public boolean getQuantityConfirm() {
		return quantityConfirm;
	}
	
	/**
	 * 
	 * @return
	 * 		true if items for this task type should have their quantity confirmed
	 */
	public boolean isQuantityConfirm(){
		return this.quantityConfirm;
	}

	/**
	 * Sets the value of the quantityConfirm property.
	 * 
	 */
	public void setQuantityConfirm(boolean value) {
		this.quantityConfirm = value;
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

    public void setOfflineTemplate(String value) {
        this.offlineTemplate = value;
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

    public boolean getShowPriority(){
		
		return isShowPriority();
	}
	
	public boolean isShowPriority(){
		
		return this.showPriority;
	}
	
	public void setShowPriority(boolean showPriority){
		
		this.showPriority = showPriority;
	}
	
	public boolean getShowGroup(){
		
		return isShowGroup();
	}
	
	public boolean isShowGroup(){
		
		return this.showGroup;
	}
	
	public void setShowGroup(boolean showGroup){
		
		this.showGroup = showGroup;
	}

	public boolean getShowPrimaryTag(){
		
		return isShowPrimaryTag();
	}
	
	public boolean isShowPrimaryTag(){
		
		return this.showPrimaryTag;
	}
	
	public void setShowPrimaryTag(boolean showPrimaryTag){
		
		this.showPrimaryTag = showPrimaryTag;
	}
	
	public boolean getShowSecondaryTags(){
		
		return isShowSecondaryTags();
	}
	
	public boolean isShowSecondaryTags(){
		
		return this.showSecondaryTags;
	}
	
	public void setShowSecondaryTags(boolean showSecondaryTags){
		
		this.showSecondaryTags = showSecondaryTags;
	}
	
	public boolean getShowSummary(){
		
		return isShowSummary();
	}
	
	public boolean isShowSummary(){
		
		return this.showSummary;
	}
	
	public void setShowSummary(boolean showSummary){
		
		this.showSummary = showSummary;
	}
	
	public boolean getShowDescription(){
		
		return isShowDescription();
	}
	
	public boolean isShowDescription(){
		
		return this.showDescription;
	}
	
	public void setShowDescription(boolean showDescription){
		
		this.showDescription = showDescription;
	}
	
	public RecordType getRecordType(){
		return RecordType.TASK_TYPE;
	}
	
	public Object getPropertyValue(String propertyName) {
		if (propertyName.equalsIgnoreCase("priorities")) {
			return this.getPriorities();
		} else if (propertyName.equalsIgnoreCase("workflowRef")) {
			return this.getWorkflowRef();
		} else if (propertyName.equalsIgnoreCase("taskItemTypeRef")) {
			return this.getTaskItemTypeRef();
		} else if (propertyName.equalsIgnoreCase("codePrefix")) {
			return this.getCodePrefix();
		} else if (propertyName.equalsIgnoreCase("icon")) {
			return this.getIcon();
		} else {
			return super.getPropertyValue(propertyName);
		}
	}
}
