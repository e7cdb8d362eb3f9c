package cc.diffusion.progression.ws.v1.base;

/**
 * <p>Java class for PropertyDefinition complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="PropertyDefinition">
 *   &lt;complexContent>
 *     &lt;extension base="Record">
 *       &lt;sequence>
 *         &lt;element name="index" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="label" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="widget" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="classes" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="webVisibility" type="Visibility" minOccurs="0"/>
 *         &lt;element name="b2bVisibility" type="Visibility" minOccurs="0"/>
 *         &lt;element name="visibility" type="Visibility" minOccurs="0"/>
 *         &lt;element name="historable" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="optionsListRef" type="RecordRef" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class PropertyDefinition extends Record {

    protected int index;
    protected String name;
    protected String label;
    protected String widget;
    protected String classes;
    protected Visibility webVisibility;
    protected Visibility b2BVisibility;
    protected Visibility mobileVisibility;
    protected boolean historable;
    protected RecordRef optionsListRef;

    /**
     * Gets the value of the optionsListRef property.
     *
     * @return
     *     possible object is
     *     {@link RecordRef }
     */
    public RecordRef getOptionsListRef() {
            return optionsListRef;
    }

    /**
     * Sets the value of the optionsListRef property.
     *
     * @param value
     *     allowed object is
     *     {@link RecordRef }
     */
    public void setOptionsListRef(RecordRef value) {
            this.optionsListRef = value;
    }

    /**
     * Gets the value of the index property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     */
    public int getIndex() {
            return index;
    }

    /**
     * Sets the value of the index property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     */
    public void setIndex(int value) {
            this.index = value;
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
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setName(String value) {
            this.name = value;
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

    /**
     * Gets the value of the widget property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getWidget() {
            return widget;
    }

    /**
     * Sets the value of the widget property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setWidget(String value) {
            this.widget = value;
    }

    /**
     * Gets the value of the classes property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getClasses() {
            return classes;
    }

    /**
     * Sets the value of the classes property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setClasses(String value) {
            this.classes = value;
    }

    /**
     * Gets the value of the webVisibility property.
     *
     * @return
     *     possible object is
     *     {@link Visibility }
     */
    public Visibility getWebVisibility() {
            return webVisibility;
    }

    /**
     * Sets the value of the webVisibility property.
     *
     * @param value
     *     allowed object is
     *     {@link Visibility }
     */
    public void setWebVisibility(Visibility value) {
            this.webVisibility = value;
    }

    /**
     * Gets the value of the b2BVisibility property.
     *
     * @return
     *     possible object is
     *     {@link Visibility }
     */
    public Visibility getB2BVisibility() {
            return b2BVisibility;
    }

    /**
     * Sets the value of the b2BVisibility property.
     *
     * @param value
     *     allowed object is
     *     {@link Visibility }
     */
    public void setB2BVisibility(Visibility value) {
            this.b2BVisibility = value;
    }

    /**
     * Gets the value of the visibility property.
     *
     * @return
     *     possible object is
     *     {@link Visibility }
     */
    public Visibility getVisibility() {
            return mobileVisibility;
    }

    /**
     * Sets the value of the visibility property.
     *
     * @param value
     *     allowed object is
     *     {@link Visibility }
     */
    public void setVisibility(Visibility value) {
            this.mobileVisibility = value;
    }

    /**
     * Gets the value of the historable property.
     *
     */
    public boolean isHistorable() {
            return historable;
    }

    /**
     * Gets the value of the historable property.
     *
     */
    public boolean getHistorable() {
            return historable;
    }

    /**
     * Sets the value of the historable property.
     *
     */
    public void setHistorable(boolean value) {
            this.historable = value;
    }

    @Override
    public RecordType getRecordType() {
            return RecordType.PROPERTY_DEFINITION;
    }

}
