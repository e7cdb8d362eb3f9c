package cc.diffusion.progression.ws.v1.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfRecordField complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;complexType name ="ArrayOfRecordField">
 *   &lt;complexContent>
 *     &lt;restriction base ="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name ="recordField" type ="RecordField" maxOccurs ="unbounded" minOccurs ="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ArrayOfRecordField implements Serializable {

    protected List<RecordField> recordField;

    public ArrayOfRecordField() {
    }

    public ArrayOfRecordField(List<RecordField> recordField) {
        this.recordField = recordField;
    }

    /**
     * Gets the value of the recordField property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore 
     * any modification you make to the returned list will be present inside the JAXB object.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getRecordField().add(newItem);
     * </pre>
     *
     * <p>Objects of the following type(s) are allowed in the list {@link RecordField }
     */
    public List<RecordField> getRecordField() {
        if (this.recordField == null) {
            this.recordField = new ArrayList<RecordField>();
        }
        return this.recordField;
    }
    
    public void setRecordField(List<RecordField> recordField) {
        this.recordField = recordField;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if ((recordField != null) && (!recordField.isEmpty())) {
            for (RecordField rf : recordField) {
                sb.append("{").append(rf.toString()).append("} ");
            }
        }
        return sb.toString();
    }
}
