package cc.diffusion.progression.ws.v1.base;

import cc.diffusion.progression.android.utils.PropertyValueReadable;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.validator.GenericValidator;

/**
 * <p>Java class for Record complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name ="Record">
 *   &lt;complexContent>
 *     &lt;restriction base ="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name ="id" type ="{http://www.w3.org/2001/XMLSchema}long" minOccurs ="0"/>
 *         &lt;element name ="uid" type ="{http://www.w3.org/2001/XMLSchema}string" minOccurs ="0"/>
 *         &lt;element name ="metas" type ="ArrayOfProperty" minOccurs ="0"/>
 *         &lt;element name ="properties" type ="ArrayOfProperty" minOccurs ="0"/>
 *         &lt;element name ="tags" type ="ArrayOfRecordRef" minOccurs ="0"/>
 *         &lt;element name ="comments" type ="ArrayOfRecordRef" minOccurs ="0"/>
 *         &lt;element name ="removed" type ="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs ="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public abstract class Record implements Serializable, PropertyValueReadable {

    private static final long serialVersionUID = 9090239743016661534L;
    
    protected Long id;
    protected String uid;
    protected ArrayOfProperty metas;
    protected ArrayOfProperty properties;
    protected ArrayOfRecordRef tags;
    protected ArrayOfRecordRef comments;
    protected Date removed;

    /**
     * Gets the value of the metas property.
     *
     * @return
     *     possible object is
     *     {@link ArrayOfProperty }
     */
    public ArrayOfProperty getMetas() {
        return metas;
    }

    /**
     * Sets the value of the metas property.
     *
     * @param value
     *     allowed object is
     *     {@link ArrayOfProperty }
     */
    public void setMetas(ArrayOfProperty value) {
        this.metas = value;
    }

    /**
     * Gets the value of the properties property.
     *
     * @return
     *     possible object is
     *     {@link ArrayOfProperty }
     */
    public ArrayOfProperty getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     *
     * @param value
     *     allowed object is
     *     {@link ArrayOfProperty }
     */
    public void setProperties(ArrayOfProperty value) {
        this.properties = value;
    }

    /**
     * Gets the value of the tags property.
     *
     * @return
     *     possible object is
     *     {@link ArrayOfRecordRef }
     */
    public ArrayOfRecordRef getTags() {
            return tags;
    }

    /**
     * Sets the value of the tags property.
     *
     * @param value
     *     allowed object is
     *     {@link ArrayOfRecordRef }
     */
    public void setTags(ArrayOfRecordRef value) {
            this.tags = value;
    }

    /**
     * Gets the value of the comments property.
     *
     * @return
     *     possible object is
     *     {@link ArrayOfRecordRef }
     */
    public ArrayOfRecordRef getComments() {
        return comments;
    }

    /**
     * Sets the value of the comments property.
     *
     * @param value
     *     allowed object is
     *     {@link ArrayOfRecordRef }
     */
    public void setComments(ArrayOfRecordRef value) {
        this.comments = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     */
    public void setId(Long value) {
        this.id = value;
    }

    /**
     * Gets the value of the uid property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getUID() {
        return uid;
    }

    /**
     * Sets the value of the uid property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setUID(String value) {
        this.uid = value;
    }

    /**
     * Gets the value of the removed property.
     *
     * @return
     *     possible object is
     *     {@link Date }
     */
    public Date getRemoved() {
        return removed;
    }

    /**
     * Sets the value of the removed property.
     *
     * @param value
     *     allowed object is
     *     {@link Date }
     */
    public void setRemoved(Date value) {
        this.removed = value;
    }

    public abstract RecordType getRecordType();

    public Object getPropertyValue(String propertyName) {

        if (propertyName.equalsIgnoreCase("id")) {
            return getId();
        } else if (propertyName.equalsIgnoreCase("uid")) {
            return getUID();
        } else if (propertyName.equalsIgnoreCase("metas")) {
            return getMetas();
        } else if (propertyName.equalsIgnoreCase("properties")) {
            return getProperties();
        } else if (propertyName.equals("recordType")) {
            return getRecordType();
        } else {
            throw new RuntimeException("Invalid property path: " + propertyName);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Record)) {
            return false;
        }
        else {
            
            Record rec2 = (Record) obj;
            
            if((this.getId() != null) && (this.getId() > 0)) {
            
	            if (rec2.getId() == null) {
	                return false;
	            }
	            else if (rec2.getId().longValue() != this.getId().longValue()) {
	                return false;
	            }
	            else { // Match by ID
	                return true;
	            }
            }
            else { // No ID set: match by UID
            	
            	if (this.getUID() != null){
            		if (rec2.getUID() == null) {
                        return false;
                    }
            		else if (rec2.getUID().equals(this.getUID())) { 
	                    return true;
	                }
            		else {
                        return false;
                    }
                }
            	return false;
            }
        }
    }

    @Override
    public int hashCode() {
        if ((this.getId() != null) && (this.getId() > 0)) {
            return this.getId().hashCode();
        }
        return (this.getUID() != null) ? this.getUID().hashCode() : 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        
        sb.append("type = ").append(this.getClass().getSimpleName()).append(" ");
        
        if (comments != null) {
            sb.append("comments=").append(comments);
        }

        if (metas != null) {
            sb.append(", metas=").append(metas);
        }

        if (properties != null) {
            sb.append(", props=").append(properties);
        }

        if (tags != null) {
            sb.append(", tags=").append(tags);
        }

        if (id != null) {
            sb.append(", id=").append(id);
        }
        
        if(!GenericValidator.isBlankOrNull(uid)){
        	sb.append(", uid='").append(uid);
        }

        if (removed != null) {
            sb.append(", removed=").append(removed);
        }

        sb.append('}');

        return sb.toString();
    }
}
