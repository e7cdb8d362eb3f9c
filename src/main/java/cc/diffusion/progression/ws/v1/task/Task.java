/*
 * Models a task record as a flat bean: references to related records, text fields, Date
 * timestamps, nullable numbers, a current state, an item list, and client and node addresses.
 * Callers fill it through setters and read it back either through getters or by name through
 * getPropertyValue. That method matches names case-insensitively and hands unknown ones to Record.
 * getRecordType always answers TASK, and toString prints the parent's text followed by every
 * instance field declared here.
 */
package cc.diffusion.progression.ws.v1.task;

import cc.diffusion.progression.ws.v1.base.Address;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

import java.util.Date;

public class Task extends Record {

    /**
     * Pins the serialization id so it is not computed from the class shape; adding or removing
     * fields therefore does not change it by itself.
     */
    private static final long serialVersionUID = 3004787385032984532L;
    protected RecordRef typeRef;
    protected RecordRef priorityRef;
    protected RecordRef primaryTagRef;
    protected RecordRef humanResourceRef;
    protected String code;
    protected String summary;
    protected String description;
    protected Date rv;
    /**
     * A boxed Integer, so an unset index is null rather than 0. getPropertyValue and toString pass
     * that null through unchanged.
     */
    protected Integer index;
    /**
     * Holds a single TaskState. Nothing here keeps earlier states, so each setCurrentState call
     * overwrites the previous one.
     */
    protected TaskState currentState;
    /**
     * attachmentRefs, taskCommentRefs and resourceRefs are ArrayOfRecordRef objects kept by
     * reference. The getters hand back the stored instance itself, not a copy, so changes made
     * through it are seen by this task.
     */
    protected ArrayOfRecordRef attachmentRefs;
    /**
     * Items are held as a TaskItemList object, unlike most related data here, which is referenced
     * through RecordRef.
     */
    protected TaskItemList taskItemList;
    protected RecordRef signatureRef;
    /**
     * sent, received, cancelled and opened are independent Date fields. Nothing in this class
     * orders them or checks that one precedes another.
     */
    protected Date sent;
    protected Date received;
    protected Date cancelled;
    protected Date opened;
    /**
     * A boxed Long, like index: null means never set, which is distinct from a delay of 0.
     */
    protected Long delay;
    protected String signatureText;
    protected RecordRef taxConfigRef;
    protected RecordRef productPriceListRef;
    protected String lang;
    protected ArrayOfRecordRef taskCommentRefs;
    /**
     * clientRef and clientAddress are stored separately, and setting one never updates the other.
     * The same holds for nodeRef and nodeAddress below.
     */
    protected RecordRef clientRef;
    protected Address clientAddress;
    protected RecordRef nodeRef;
    protected Address nodeAddress;

    /**
     * Reachable by name as resourceRefs through the last branch of getPropertyValue, and printed
     * last by toString.
     */
    protected ArrayOfRecordRef resourceRefs;

    public RecordRef getTypeRef() {
        return typeRef;
    }

    public void setTypeRef(RecordRef typeRef) {
        this.typeRef = typeRef;
    }

    public RecordRef getPriorityRef() {
        return priorityRef;
    }

    public void setPriorityRef(RecordRef priorityRef) {
        this.priorityRef = priorityRef;
    }

    public RecordRef getPrimaryTagRef() {
        return primaryTagRef;
    }

    public void setPrimaryTagRef(RecordRef primaryTagRef) {
        this.primaryTagRef = primaryTagRef;
    }

    public RecordRef getHumanResourceRef() {
        return humanResourceRef;
    }

    public void setHumanResourceRef(RecordRef value) {
        this.humanResourceRef = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String value) {
        this.summary = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Date getRv() {
        return rv;
    }

    public void setRv(Date value) {
        this.rv = value;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer value) {
        this.index = value;
    }

    public TaskState getCurrentState() {
        return currentState;
    }

    public void setCurrentState(TaskState value) {
        this.currentState = value;
    }

    public ArrayOfRecordRef getAttachmentRefs() {
        return attachmentRefs;
    }

    public void setAttachmentRefs(ArrayOfRecordRef value) {
        this.attachmentRefs = value;
    }

    public TaskItemList getTaskItemList() {
        return taskItemList;
    }

    public void setTaskItemList(TaskItemList value) {
        this.taskItemList = value;
    }

    public RecordRef getSignatureRef() {
        return signatureRef;
    }

    public void setSignatureRef(RecordRef value) {
        this.signatureRef = value;
    }

    public Date getSent() {
        return sent;
    }

    public void setSent(Date value) {
        this.sent = value;
    }

    public Date getReceived() {
        return received;
    }

    public void setReceived(Date value) {
        this.received = value;
    }

    public Date getCancelled() {
        return cancelled;
    }

    public void setCancelled(Date value) {
        this.cancelled = value;
    }

    public Date getOpened() {
        return opened;
    }

    public void setOpened(Date value) {
        this.opened = value;
    }

    public Long getDelay() {
        return delay;
    }

    public void setDelay(Long value) {
        this.delay = value;
    }

    public String getSignatureText() {
        return signatureText;
    }

    public void setSignatureText(String value) {
        this.signatureText = value;
    }

    public RecordRef getTaxConfigRef() {
        return taxConfigRef;
    }

    public void setTaxConfigRef(RecordRef value) {
        this.taxConfigRef = value;
    }

    public RecordRef getProductPriceListRef() {
        return productPriceListRef;
    }

    public void setProductPriceListRef(RecordRef value) {
        this.productPriceListRef = value;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String value) {
        this.lang = value;
    }

    public ArrayOfRecordRef getTaskCommentRefs() {
        return taskCommentRefs;
    }

    public void setTaskCommentRefs(ArrayOfRecordRef value) {
        this.taskCommentRefs = value;
    }

    public Address getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(Address clientAddress) {
        this.clientAddress = clientAddress;
    }

    public RecordRef getClientRef() {
        return clientRef;
    }

    public void setClientRef(RecordRef clientRef) {
        this.clientRef = clientRef;
    }

    public Address getNodeAddress() {
        return nodeAddress;
    }

    public void setNodeAddress(Address nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    public RecordRef getNodeRef() {
        return nodeRef;
    }

    public void setNodeRef(RecordRef nodeRef) {
        this.nodeRef = nodeRef;
    }

    public ArrayOfRecordRef getResourceRefs() {
        return resourceRefs;
    }

    public void setResourceRefs(ArrayOfRecordRef resourceRefs) {
        this.resourceRefs = resourceRefs;
    }

    /**
     * Constant TASK, whatever the field values.
     */
    public RecordType getRecordType() {
        return RecordType.TASK;
    }

    /**
     * Resolves a property through a chain of case-insensitive comparisons, so "SUMMARY" and
     * "summary" both return the summary. The name must not be null: it is the receiver of
     * equalsIgnoreCase, so a null name throws NullPointerException before any branch or the parent
     * is reached. Each matching branch returns the stored value, which may be null.
     */
    public Object getPropertyValue(String name) {
        if (name.equalsIgnoreCase("typeRef")) {
            return (getTypeRef());
        } else if (name.equalsIgnoreCase("priorityRef")) {
            return (getPriorityRef());
        } else if (name.equalsIgnoreCase("primaryTagRef")) {
            return (getPrimaryTagRef());
        } else if (name.equalsIgnoreCase("humanResourceRef")) {
            return (getHumanResourceRef());
        } else if (name.equalsIgnoreCase("code")) {
            return (getCode());
        } else if (name.equalsIgnoreCase("summary")) {
            return (getSummary());
        } else if (name.equalsIgnoreCase("description")) {
            return (getDescription());
        } else if (name.equalsIgnoreCase("rv")) {
            return (getRv());
        } else if (name.equalsIgnoreCase("index")) {
            return (getIndex());
        } else if (name.equalsIgnoreCase("currentState")) {
            return (getCurrentState());
        } else if (name.equalsIgnoreCase("attachmentRefs")) {
            return (getAttachmentRefs());
        } else if (name.equalsIgnoreCase("taskItemList")) {
            return (getTaskItemList());
        } else if (name.equalsIgnoreCase("signatureRef")) {
            return (getSignatureRef());
        } else if (name.equalsIgnoreCase("sent")) {
            return (getSent());
        } else if (name.equalsIgnoreCase("received")) {
            return (getReceived());
        } else if (name.equalsIgnoreCase("cancelled")) {
            return (getCancelled());
        } else if (name.equalsIgnoreCase("opened")) {
            return (getOpened());
        } else if (name.equalsIgnoreCase("delay")) {
            return (getDelay());
        } else if (name.equalsIgnoreCase("signatureText")) {
            return (getSignatureText());
        } else if (name.equalsIgnoreCase("lang")) {
            return (getLang());
        } else if (name.equalsIgnoreCase("taxConfigRef")) {
            return (getTaxConfigRef());
        } else if (name.equalsIgnoreCase("productPriceListRef")) {
            return (getProductPriceListRef());
        } else if (name.equalsIgnoreCase("clientRef")) {
            // From here the branches read fields directly instead of calling getters. Those
            // getters just return the fields, so the result is the same either way.
            return this.clientRef;
        } else if (name.equalsIgnoreCase("clientAddress")) {
            return this.clientAddress;
        } else if (name.equalsIgnoreCase("nodeRef")) {
            return this.nodeRef;
        } else if (name.equalsIgnoreCase("nodeAddress")) {
            return this.nodeAddress;
        } else if (name.equalsIgnoreCase("resourceRefs")) {
            // taskCommentRefs has no branch of its own, so a request for it falls through to
            // Record's lookup below.
            return this.resourceRefs;
        }
        // Any name not matched above, for example "taskCommentRefs", goes to Record's
        // getPropertyValue, and that answer is returned unchanged.
        return super.getPropertyValue(name);
    }

    @Override
    public String toString() {
        // Prefixes Record's own toString, then lists every field inside Task{...}. String fields
        // are wrapped in literal single quotes, so a null code prints as 'null', while other null
        // fields print as a bare null. Long description or signature text appears in full.
        return super.toString() + " Task{" +
                "attachmentRefs=" + attachmentRefs +
                ", typeRef=" + typeRef +
                ", priorityRef=" + priorityRef +
                ", primaryTagRef=" + primaryTagRef +
                ", humanResourceRef=" + humanResourceRef +
                ", code='" + code + '\'' +
                ", summary='" + summary + '\'' +
                ", description='" + description + '\'' +
                ", rv=" + rv +
                ", index=" + index +
                ", currentState=" + currentState +
                ", taskItemList=" + taskItemList +
                ", signatureRef=" + signatureRef +
                ", sent=" + sent +
                ", received=" + received +
                ", cancelled=" + cancelled +
                ", opened=" + opened +
                ", delay=" + delay +
                ", signatureText='" + signatureText + '\'' +
                ", taxConfigRef=" + taxConfigRef +
                ", productPriceListRef=" + productPriceListRef +
                ", lang='" + lang + '\'' +
                ", taskCommentRefs=" + taskCommentRefs +
                ", clientRef=" + clientRef +
                ", clientAddress=" + clientAddress +
                ", nodeRef=" + nodeRef +
                ", nodeAddress=" + nodeAddress +
                ", resourceRefs=" + resourceRefs +
                '}';
    }
}
