package cc.diffusion.progression.ws.v1.base;

import java.io.Serializable;

import org.apache.commons.validator.GenericValidator;

/**
 * <p>Java class for RecordRef complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name ="RecordRef">
 *   &lt;complexContent>
 *     &lt;restriction base ="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name ="id" type ="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name ="type" type ="RecordType"/>
 *         &lt;element name ="uid" type ="{http://www.w3.org/2001/XMLSchema}string" minOccurs ="0"/>
 *         &lt;element name ="label" type ="{http://www.w3.org/2001/XMLSchema}string" minOccurs ="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class RecordRef implements Serializable {

    private static final long serialVersionUID = 2879650034859217138L;
    
    protected long id;
    protected RecordType type;
    protected String uid;
    protected String label;

    public RecordRef() {
    }

    public RecordRef(Record record) {
        this.type = record.getRecordType();
        Long recordId = record.getId();
        this.id = recordId == null ? 0 : recordId;
        this.uid = record.getUID();
    }
    
    public RecordRef(RecordType type, String uid, long id) {
        this.type = type;
        this.uid = uid;
        this.id = id;
    }

    /**
     * Gets the value of the id property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the type property.
     *
     * @return
     *     possible object is
     *     {@link RecordType }
     */
    public RecordType getType() {
            return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *     allowed object is
     *     {@link RecordType }
     */
    public void setType(RecordType value) {
            this.type = value;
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
     * Gets the value of the label property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setLabel(String value) {
        this.label = value;
    }

    @Override
    public boolean equals(Object obj) {
        
        if(obj == null || !(obj instanceof RecordRef))
            return false;
        else {
            RecordRef ref2 = (RecordRef)obj;
            
            if((this.getType() != null && ref2.getType() == null) || (this.getType() == null && ref2.getType() != null))
                return false;
            else if(ref2.getType() != null && this.getType() != null)
                if(!ref2.getType().equals(this.getType()))
                    return false;
            
            if(this.uid == null && ref2.getUID() == null && this.id == 0 && ref2.getId() == 0)
                return false;
            
            if(this.uid != null && ref2.getUID() != null)
                if(this.uid.equals(ref2.getUID())) {
                    
                    // ID's must match too, unless they are not set on any of the objects
                    if(this.id != 0 && ref2.getId() != 0)
                        if(this.id != ref2.getId())
                            return false;
                    
                    return true;
                }
            if(this.id > 0)
                if(this.id == ref2.getId())
                    return true;
            
            return false;
        }
    }

    @Override
    public int hashCode() {

        StringBuilder builder = new StringBuilder();

        builder.append(this.type);

        return builder.toString().hashCode();
    }

    @Override
    public String toString() {        
        StringBuilder sb = new StringBuilder("{");
        
        sb.append("id=").append(this.id);
        sb.append(", type=").append(this.type);
        
        if(!GenericValidator.isBlankOrNull(uid)){
        	sb.append(", uid='").append(uid).append('\'');
        }
        
        if(!GenericValidator.isBlankOrNull(label)){
        	sb.append(", label='").append(label);
        }
        
        sb.append('}');        
        return sb.toString();
	}

}
