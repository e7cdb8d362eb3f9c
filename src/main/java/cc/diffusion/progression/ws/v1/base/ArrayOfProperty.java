package cc.diffusion.progression.ws.v1.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfProperty complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name ="ArrayOfProperty">
 *   &lt;complexContent>
 *     &lt;restriction base ="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name ="property" type ="Property" maxOccurs ="unbounded" minOccurs ="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ArrayOfProperty implements Serializable {

    private static final long serialVersionUID = -7425079221355278977L;
    
    protected List<Property> property;

    /**
     * Gets the value of the property property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the property property.
     *
     * <p>For example, to add a new item, do as follows:
     *
     * <pre>
     *    getProperty().add(newItem);
     * </pre>
     *
     * <p> Objects of the following type(s) are allowed in the list {@link Property }
     */
    public List<Property> getProperty() {
        if (this.property == null) {
            this.property = new ArrayList<Property>();
        }
        return this.property;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if ((property != null) && (!property.isEmpty())) {
            for (Property p : property) {
                sb.append("{").append(p.toString()).append("}");
            }
        }
        return sb.toString();
    }

}
