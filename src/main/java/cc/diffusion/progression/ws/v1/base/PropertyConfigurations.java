package cc.diffusion.progression.ws.v1.base;

/**
 * <p>Java class for PropertyConfigurations complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name ="PropertyConfigurations">
 *   &lt;complexContent>
 *     &lt;extension base ="Record">
 *       &lt;sequence>
 *         &lt;element name ="propertyConfigurations" type ="ArrayOfProperty" minOccurs ="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class PropertyConfigurations extends Record {

    protected ArrayOfProperty propertyConfigurations;

    /**
     * Gets the value of the propertyConfigurations property.
     *
     * @return
     *     possible object is
     *     {@link ArrayOfProperty }
     */
    public ArrayOfProperty getPropertyConfigurations() {
            return propertyConfigurations;
    }

    /**
     * Sets the value of the propertyConfigurations property.
     *
     * @param value
     *     allowed object is
     *     {@link ArrayOfProperty }
     */
    public void setPropertyConfigurations(ArrayOfProperty value) {
            this.propertyConfigurations = value;
    }

    @Override
    public RecordType getRecordType() {
            return RecordType.PROPERTY_CONFIGURATIONS;
    }
}
