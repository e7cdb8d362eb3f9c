package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.Date;

public class TaskState extends Record{

	private static final long serialVersionUID = -3763567209979439171L;
	
	protected RecordRef workflowStepRef;
	protected Date datetime;
	
	/**
	 * Gets the value of the workflowStep property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link RecordRef }
	 *     
	 */
	public RecordRef getWorkflowStepRef() {
		return workflowStepRef;
	}
	
	/**
	 * Sets the value of the workflowStep property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link RecordRef }
	 *     
	 */
	public void setWorkflowStepRef(RecordRef value) {
		this.workflowStepRef = value;
	}
	
	/**
	 * Gets the value of the datetime property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Date }
	 *     
	 */
	public Date getDatetime() {
		return datetime;
	}
	
	/**
	 * Sets the value of the datetime property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Date }
	 *     
	 */
	public void setDatetime(Date value) {
		this.datetime = value;
	}
	
	public RecordType getRecordType(){
		return RecordType.TASK_STATE;
	}
	
	public Object getPropertyValue(String propertyName) {
		if (propertyName.equalsIgnoreCase("workflowStepRef")) {
			return this.getWorkflowStepRef();
		} else if (propertyName.equalsIgnoreCase("datetime")) {
			return this.getDatetime();
		} else {
			return super.getPropertyValue(propertyName);
		}
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		if (workflowStepRef != null) {
			sb.append(", workflowStep = ");
			sb.append(workflowStepRef);
		}
		if (datetime != null) {
			sb.append(", datetime= ");
			sb.append(datetime.toString());
		}
		sb.append("} ");
		return sb.toString();
	}

}
