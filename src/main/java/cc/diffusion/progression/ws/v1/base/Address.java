package cc.diffusion.progression.ws.v1.base;

import cc.diffusion.progression.android.utils.PropertyValueReadable;

import java.io.Serializable;

import org.apache.commons.validator.GenericValidator;

/**
 * <p>Java class for Address complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="Address">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="address" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="city" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="province" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="country" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="postalCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="position" type="Position" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class Address implements Serializable, PropertyValueReadable {

    private static final long serialVersionUID = 2203658462932330213L;
    
    protected String address;
    protected String city;
    protected String province;
    protected String country;
    protected String postalCode;
    protected Position position;

    /**
     * Gets the value of the address property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getAddress() {
        return address;
    }

    /**
     * Sets the value of the address property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setAddress(String value) {
        this.address = value;
    }

    /**
     * Gets the value of the city property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getCity() {
        return city;
    }

    /**
     * Sets the value of the city property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setCity(String value) {
        this.city = value;
    }

    /**
     * Gets the value of the province property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getProvince() {
        return province;
    }

    /**
     * Sets the value of the province property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setProvince(String value) {
        this.province = value;
    }

    /**
     * Gets the value of the country property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getCountry() {
        return country;
    }

    /**
     * Sets the value of the country property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setCountry(String value) {
        this.country = value;
    }

    /**
     * Gets the value of the postalCode property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Sets the value of the postalCode property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setPostalCode(String value) {
        this.postalCode = value;
    }

    /**
     * Gets the value of the position property.
     *
     * @return
     *     possible object is
     *     {@link Position }
     */
    public Position getPosition() {
        return position;
    }

    /**
     * Sets the value of the position property.
     *
     * @param value
     *     allowed object is
     *     {@link Position }
     */
    public void setPosition(Position value) {
        this.position = value;
    }
    
    public String toString() {    	
        StringBuilder sb = new StringBuilder();
        
        //address
		if(!GenericValidator.isBlankOrNull(getAddress())){
			sb.append(getAddress());
			sb.append('\n');
	    }
		
		if(!GenericValidator.isBlankOrNull(getCity())){
			sb.append(getCity());
	    }
		
		if(!GenericValidator.isBlankOrNull(getProvince())){
			sb.append(GenericValidator.isBlankOrNull(getCity()) ? "" : ", ");
			sb.append(getProvince());
			sb.append(GenericValidator.isBlankOrNull(getCountry()) ? "" : ", ");
	    }
		
		if(!GenericValidator.isBlankOrNull(getCountry())){
			sb.append(GenericValidator.isBlankOrNull(getProvince()) && !GenericValidator.isBlankOrNull(getCity()) ? ", " : "");
			sb.append(getCountry());
	    }
		
		if(!GenericValidator.isBlankOrNull(getPostalCode())){
			sb.append('\n');
			sb.append(getPostalCode());
	    }
		
		return sb.toString();
    }

    public Object getPropertyValue(String propertyName) {

        if (propertyName.equalsIgnoreCase("address")) {
            return getAddress();
        } else if (propertyName.equalsIgnoreCase("city")) {
            return getCity();
        } else if (propertyName.equalsIgnoreCase("province")) {
            return getProvince();
        } else if (propertyName.equalsIgnoreCase("country")) {
            return getCountry();
        } else if (propertyName.equalsIgnoreCase("postalCode")) {
            return getPostalCode();
        } else if (propertyName.equalsIgnoreCase("position")) {
            return getPosition();
        } else {
            throw new RuntimeException("Invalid property path: " + propertyName);
        }
    }
}
