package cc.diffusion.progression.ws.v1.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfRecordRef complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name ="ArrayOfRecordRef">
 *   &lt;complexContent>
 *     &lt;restriction base ="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name ="recordRef" type ="RecordRef" maxOccurs ="unbounded" minOccurs ="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ArrayOfRecordRef implements Serializable {

    private static final long serialVersionUID = 3742451865437815417L;
    
    protected List<RecordRef> recordRef;

    public ArrayOfRecordRef() {
    }

    public ArrayOfRecordRef(List<RecordRef> recordRef) {
        this.recordRef = recordRef;
    }

    /**
     * Gets the value of the recordRef property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. 
     * Therefore any modification you make to the returned list will be present inside 
     * the JAXB object. This is why there is not a <CODE>set</CODE> method for the recordRef property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getRecordRef().add(newItem);
     * </pre>
     *
     * <p>Objects of the following type(s) are allowed in the list {@link RecordRef }
     */
    public List<RecordRef> getRecordRef() {
        if (this.recordRef == null) {
            this.recordRef = new ArrayList<RecordRef>();
        }
        return this.recordRef;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if ((recordRef != null) && (!recordRef.isEmpty())) {
            for (RecordRef rr : recordRef) {
                sb.append("{").append(rr.toString()).append("} ");
            }
        }
        return sb.toString();
    }
}
