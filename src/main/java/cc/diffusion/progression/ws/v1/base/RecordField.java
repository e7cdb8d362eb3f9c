package cc.diffusion.progression.ws.v1.base;

import java.io.Serializable;

/**
 * <p>Java class for RecordField complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name ="RecordField">
 *   &lt;complexContent>
 *     &lt;restriction base ="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name ="type" type ="RecordFieldType"/>
 *         &lt;element name ="name" type ="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name ="value" type ="{http://www.w3.org/2001/XMLSchema}anyType" minOccurs ="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class RecordField implements Serializable {

    private static final long serialVersionUID = 4669599535540701893L;

    protected RecordFieldType type;
    protected String name;
    protected Object value;

    /**
     * Gets the value of the type property.
     *
     * @return
     *     possible object is
     *     {@link RecordFieldType }
     */
    public RecordFieldType getType() {
        return type;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the value property.
     *
     * @return
     *     possible object is
     *     {@link Object }
     */
    public Object getValue() {
        return value;
    }

}
