/*
 * Holds one task record as a mutable bean that extends Record and implements TaxableRecord. It
 * carries references to related records, texts, dates, an item list, client and node addresses and
 * three signature slots. Each plain setter stores the given object as is, and each getter returns
 * that same object, with no validation, copying or link between fields. The three signature
 * references can be reached through their own accessors or through overloads keyed by
 * TaskSignatureType, and both paths read and write the same fields. getPropertyValue reads most
 * fields by a case-insensitive name and passes every other name to Record.
 */
package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.tax.TaxableRecord;

import java.util.Date;

public class Task
        extends Record
        implements TaxableRecord
{

    /**
     * Fixed serialization id: Java serialization rejects stored Task data whose id differs, so
     * changing it stops older serialized tasks from loading.
     */
    private static final long serialVersionUID = 3004787385032984532L;

    /**
     * Single references to related records; any of them may be null, since nothing in this class
     * gives them a default.
     */
    protected RecordRef typeRef;
    protected RecordRef priorityRef;
    protected RecordRef primaryTagRef;
    protected RecordRef humanResourceRef;
    /**
     * Free-text fields; code, summary and description can also be read through getPropertyValue
     * under those names, compared without regard to case.
     */
    protected String code;
    protected String summary;
    protected String description;
    /**
     * Primitive, so an unset task reports 0 rather than null; toString prints it, but
     * getPropertyValue has no case for it and passes the name on to the Record lookup.
     */
    protected long duration;
    protected Date rv;
    /**
     * Boxed Integer, so unlike duration it may be null; callers that unbox it must check for null
     * first.
     */
    protected Integer index;
    /**
     * Held as given; nothing in this class changes it when the sent, received, cancelled or opened
     * dates are set.
     */
    protected TaskState currentState;
    /**
     * Lists of references rather than full records; the getters return these same container
     * objects, so changes made through them show up in the task.
     */
    protected ArrayOfRecordRef attachmentRefs;
    /**
     * Stored and returned as the same object; this class computes no totals from it.
     */
    protected TaskItemList taskItemList;
    /**
     * Client signature slot; getSignatureRef() and getSignatureRef(TaskSignatureType.CLIENT) both
     * return this field.
     */
    protected RecordRef signatureRef;
    /**
     * The slot that the TaskSignatureType.HUMAN_RESOURCE overloads read and write.
     */
    protected RecordRef signatureHRRef;
    /**
     * The slot that the TaskSignatureType.OTHER overloads read and write.
     */
    protected RecordRef signatureOtherRef;
    /**
     * Each date stays null until its setter is called; the setters do not check the order of sent,
     * received, cancelled and opened.
     */
    protected Date sent;
    protected Date received;
    protected Date cancelled;
    protected Date opened;
    /**
     * Boxed Long, so it may be null; it appears in toString, but getPropertyValue has no case for
     * it and passes the name to Record.
     */
    protected Long delay;
    /**
     * Kept beside the signature references; no method here ties signatureText to signatureRef or
     * signatureOtherText to signatureOtherRef.
     */
    protected String signatureText;
    protected String signatureOtherText;
    /**
     * Backs the getTaxConfigRef and setTaxConfigRef overrides, so code that works through
     * TaxableRecord reads this field.
     */
    protected RecordRef taxConfigRef;
    protected RecordRef productPriceListRef;
    protected String lang;
    protected ArrayOfRecordRef taskCommentRefs;
    /**
     * Reference and address are separate fields: setting clientRef leaves clientAddress unchanged,
     * and the same holds for nodeRef and nodeAddress.
     */
    protected RecordRef clientRef;
    protected Address clientAddress;
    protected RecordRef nodeRef;
    protected Address nodeAddress;
    protected ArrayOfRecordRef resourceRefs;
    /**
     * Holds whole records, unlike the reference lists; like taskCommentRefs and helpersRefs, it
     * has no case in getPropertyValue.
     */
    protected ArrayOfRecord timeEntries;
    protected ArrayOfRecordRef helpersRefs;
    /**
     * Primitive flag that defaults to false; getPropertyValue returns it boxed as a Boolean.
     */
    protected boolean overrideMandatorySignature;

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

    public void setHumanResourceRef(RecordRef humanResourceRef) {
        this.humanResourceRef = humanResourceRef;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Date getRv() {
        return rv;
    }

    public void setRv(Date rv) {
        this.rv = rv;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public TaskState getCurrentState() {
        return currentState;
    }

    public void setCurrentState(TaskState currentState) {
        this.currentState = currentState;
    }

    public ArrayOfRecordRef getAttachmentRefs() {
        return attachmentRefs;
    }

    public void setAttachmentRefs(ArrayOfRecordRef attachmentRefs) {
        this.attachmentRefs = attachmentRefs;
    }

    public TaskItemList getTaskItemList() {
        return taskItemList;
    }

    public void setTaskItemList(TaskItemList taskItemList) {
        this.taskItemList = taskItemList;
    }

    public RecordRef getSignatureRef() {
        return signatureRef;
    }

    public void setSignatureRef(RecordRef signatureRef) {
        this.signatureRef = signatureRef;
    }

    public Date getSent() {
        return sent;
    }

    public void setSent(Date sent) {
        this.sent = sent;
    }

    public Date getReceived() {
        return received;
    }

    public void setReceived(Date received) {
        this.received = received;
    }

    public Date getCancelled() {
        return cancelled;
    }

    public void setCancelled(Date cancelled) {
        this.cancelled = cancelled;
    }

    public Date getOpened() {
        return opened;
    }

    public void setOpened(Date opened) {
        this.opened = opened;
    }

    public Long getDelay() {
        return delay;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }

    public String getSignatureText() {
        return signatureText;
    }

    public void setSignatureText(String signatureText) {
        this.signatureText = signatureText;
    }

    /**
     * Satisfies TaxableRecord by returning the field held for this task, which may be null.
     */
    @Override
    public RecordRef getTaxConfigRef() {
        return taxConfigRef;
    }

    @Override
    public void setTaxConfigRef(RecordRef taxConfigRef) {
        this.taxConfigRef = taxConfigRef;
    }

    public RecordRef getProductPriceListRef() {
        return productPriceListRef;
    }

    public void setProductPriceListRef(RecordRef productPriceListRef) {
        this.productPriceListRef = productPriceListRef;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public ArrayOfRecordRef getTaskCommentRefs() {
        return taskCommentRefs;
    }

    public void setTaskCommentRefs(ArrayOfRecordRef taskCommentRefs) {
        this.taskCommentRefs = taskCommentRefs;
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

    public ArrayOfRecord getTimeEntries() {
        return timeEntries;
    }

    public void setTimeEntries(ArrayOfRecord timeEntries) {
        this.timeEntries = timeEntries;
    }

    public ArrayOfRecordRef getHelpersRefs() {
        return helpersRefs;
    }

    public void setHelpersRefs(ArrayOfRecordRef helpersRefs) {
        this.helpersRefs = helpersRefs;
    }

    public boolean isOverrideMandatorySignature() {
        return overrideMandatorySignature;
    }

    /**
     * Takes a boxed Boolean but stores it in a primitive, so passing null throws
     * NullPointerException when the value is unboxed.
     */
    public void setOverrideMandatorySignature(Boolean value) {
        overrideMandatorySignature = value;
    }

    /**
     * Always reports RecordType.TASK, whatever the field values.
     */
    @Override
    public RecordType getRecordType() {
        return RecordType.TASK;
    }

    public RecordRef getSignatureHRRef() {
        return signatureHRRef;
    }

    public void setSignatureHRRef(RecordRef signatureHRRef) {
        this.signatureHRRef = signatureHRRef;
    }

    public RecordRef getSignatureOtherRef() {
        return signatureOtherRef;
    }

    public void setSignatureOtherRef(RecordRef signatureOtherRef) {
        this.signatureOtherRef = signatureOtherRef;
    }

    public String getSignatureOtherText() {
        return signatureOtherText;
    }

    public void setSignatureOtherText(String signatureOtherText) {
        this.signatureOtherText = signatureOtherText;
    }

    /**
     * Picks the field by signature type: CLIENT maps to signatureRef, HUMAN_RESOURCE to
     * signatureHRRef and OTHER to signatureOtherRef. A null type throws NullPointerException at
     * the switch, and any other constant reaches the default and throws IllegalArgumentException.
     */
    public RecordRef getSignatureRef(TaskSignatureType type) {
        switch(type) {
            case HUMAN_RESOURCE:
                return signatureHRRef;
            case OTHER:
                return signatureOtherRef;
            case CLIENT:
                return signatureRef;
            default:
                throw new IllegalArgumentException("Wrong signature type :  " + type);
        }
    }

    /**
     * Writes exactly one of the three signature fields, using the same mapping as
     * getSignatureRef(TaskSignatureType), so that overload and the matching plain getter both read
     * back the value set here; a null ref clears that slot.
     */
    public void setSignatureRef(RecordRef ref, TaskSignatureType type) {
        switch(type) {
            case HUMAN_RESOURCE:
                signatureHRRef = ref;
                break;
            case OTHER:
                signatureOtherRef = ref;
                break;
            case CLIENT:
                signatureRef = ref;
                break;
            default:
                throw new IllegalArgumentException("Wrong signature type :  " + type);
        }
    }

    /**
     * Looks up a field by name with equalsIgnoreCase, so 'TYPEREF' and 'typeref' both return
     * typeRef. The tests run top to bottom and the first match wins.
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        // A null propertyName throws NullPointerException here, because equalsIgnoreCase is called
        // on it.
        if (propertyName.equalsIgnoreCase("typeRef"))
            return getTypeRef();
        else if (propertyName.equalsIgnoreCase("priorityRef"))
            return getPriorityRef();
        else if (propertyName.equalsIgnoreCase("primaryTagRef"))
            return getPrimaryTagRef();
        else if (propertyName.equalsIgnoreCase("humanResourceRef"))
            return getHumanResourceRef();
        else if (propertyName.equalsIgnoreCase("code"))
            return getCode();
        else if (propertyName.equalsIgnoreCase("summary"))
            return getSummary();
        else if (propertyName.equalsIgnoreCase("description"))
            return getDescription();
        else if (propertyName.equalsIgnoreCase("rv"))
            return getRv();
        else if (propertyName.equalsIgnoreCase("index"))
            return getIndex();
        else if (propertyName.equalsIgnoreCase("currentState"))
            return getCurrentState();
        else if (propertyName.equalsIgnoreCase("attachmentRefs"))
            return getAttachmentRefs();
        else if (propertyName.equalsIgnoreCase("taskItemList"))
            return getTaskItemList();
        else if (propertyName.equalsIgnoreCase("signatureRef"))
            return getSignatureRef();
        else if (propertyName.equalsIgnoreCase("signatureHRRef"))
            return getSignatureHRRef();
        else if (propertyName.equalsIgnoreCase("signatureOtherRef"))
            return getSignatureOtherRef();
        else if (propertyName.equalsIgnoreCase("sent"))
            return getSent();
        else if (propertyName.equalsIgnoreCase("received"))
            return getReceived();
        else if (propertyName.equalsIgnoreCase("cancelled"))
            return getCancelled();
        else if (propertyName.equalsIgnoreCase("opened"))
            return getOpened();
        else if (propertyName.equalsIgnoreCase("signatureText"))
            return getSignatureText();
        else if (propertyName.equalsIgnoreCase("signatureOtherText"))
            return getSignatureOtherText();
        else if (propertyName.equalsIgnoreCase("lang"))
            return getLang();
        else if (propertyName.equalsIgnoreCase("taxConfigRef"))
            return getTaxConfigRef();
        else if (propertyName.equalsIgnoreCase("productPriceListRef"))
            return getProductPriceListRef();
        else if (propertyName.equalsIgnoreCase("clientRef"))
            return clientRef;
        else if (propertyName.equalsIgnoreCase("clientAddress"))
            return clientAddress;
        else if (propertyName.equalsIgnoreCase("nodeRef"))
            return nodeRef;
        else if (propertyName.equalsIgnoreCase("nodeAddress"))
            return nodeAddress;
        else if (propertyName.equalsIgnoreCase("resourceRefs"))
            return resourceRefs;
        else if("overrideMandatorySignature".equalsIgnoreCase(propertyName))
            return overrideMandatorySignature;
        // Any name not matched above, including duration, delay, taskCommentRefs, timeEntries and
        // helpersRefs, is passed on to the Record lookup.
        return super.getPropertyValue(propertyName);
    }

    /**
     * Appends the Task fields after the Record text from super.toString(); strings and duration
     * are wrapped in single quotes, and a null string prints as null inside them.
     */
    @Override
    public String toString() {
        return super.toString() + " Task{" +
                "attachmentRefs=" + attachmentRefs +
                ", typeRef=" + typeRef +
                ", priorityRef=" + priorityRef +
                ", primaryTagRef=" + primaryTagRef +
                ", humanResourceRef=" + humanResourceRef +
                ", code='" + code + '\'' +
                ", summary='" + summary + '\'' +
                ", description='" + description + '\'' +
                ", duration='" + duration + '\'' +
                ", rv=" + rv +
                ", index=" + index +
                ", currentState=" + currentState +
                ", taskItemList=" + taskItemList +
                ", signatureRef=" + signatureRef +
                ", signatureRef=" + signatureRef +
                ", signatureHRRef=" + signatureHRRef +
                ", signatureOtherRef=" + signatureOtherRef +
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
                ", overrideMandatorySignature=" + overrideMandatorySignature +
                '}';
    }

}
