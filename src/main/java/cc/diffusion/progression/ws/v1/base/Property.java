package cc.diffusion.progression.ws.v1.base;

import java.io.Serializable;

/**
 * <p>Java class for Property complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name ="Property">
 *   &lt;complexContent>
 *     &lt;restriction base ="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name ="name" type ="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name ="value" type ="{http://www.w3.org/2001/XMLSchema}anyType" minOccurs ="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class Property implements Serializable {

    private static final long serialVersionUID = -3926921501855016033L;

    protected String name;
    protected Object value;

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
