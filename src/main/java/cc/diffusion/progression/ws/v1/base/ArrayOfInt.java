package cc.diffusion.progression.ws.v1.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfInt complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ArrayOfInt">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="value" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ArrayOfInt
        implements Serializable
{

    private static final long serialVersionUID = -800915600269738164L;
    protected List<Integer> value;

    /**
     * Gets the value of the value property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the value property.
     *
     * <p>For example, to add a new item, do as follows:
     *
     * <pre>
     *    getValue().add(newItem);
     * </pre>
     *
     * <p>Objects of the following type(s) are allowed in the list {@link Integer }
     */
    public List<Integer> getValue() {
        if (value == null) {
            value = new ArrayList<Integer>();
        }
        return this.value;
    }

    @Override
    public String toString() {        
        StringBuilder sb = new StringBuilder("{");

        if ((value != null) && (!value.isEmpty())) {
                for (int v : value) {
                    sb.append("[").append(v).append("]");
                }
        }
        sb.append('}');
        return sb.toString();
    }

}
