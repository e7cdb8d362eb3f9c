package cc.diffusion.progression.ws.v1.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfRecord complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name ="ArrayOfRecord">
 *   &lt;complexContent>
 *     &lt;restriction base ="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name ="record" type ="Record" maxOccurs ="unbounded" minOccurs ="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ArrayOfRecord implements Serializable {

    private static final long serialVersionUID = -113018062543063369L;
    
    protected List<Record> record;

    /**
     * Gets the value of the record property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object.
     *
     * <p>For example, to add a new item, do as follows:
     *
     * <pre>
     *    getRecord().add(newItem);
     * </pre>
     *
     * <p> Objects of the following type(s) are allowed in the list {@link Record }
     */
    public List<Record> getRecord() {
        if (record == null) {
            record = new ArrayList<Record>();
        }
        return record;
    }
    
    public void setRecord(List value) {
        this.record = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if ((record != null) && (!record.isEmpty())) {
            for (Record r : record) {
                if(r == null)
                    sb.append("{null} ");
                else
                    sb.append("{").append(r.toString()).append("} ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
