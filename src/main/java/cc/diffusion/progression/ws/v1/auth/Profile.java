package cc.diffusion.progression.ws.v1.auth;

import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.conf.MobileConf;
import cc.diffusion.progression.ws.v1.resource.HumanResource;

/**
 * <p>Java class for Profile complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="Profile">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="role" type="Role"/>
 *         &lt;element name="mobileConf" type="MobileConf"/>
 *         &lt;element name="cie" type="Cie" minOccurs="0"/>
 *         &lt;element name="humanResource" type="HumanResource" minOccurs="0"/>
 *         &lt;element name="language" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class Profile extends Record implements Cloneable {

    protected Role role;
    protected MobileConf mobileConf;
    protected Cie cie;
    protected HumanResource humanResource;
    protected String language;

    public Profile() { }

    /**
     * Gets the value of the role property.
     *
     * @return
     *     possible object is
     *     {@link Role }
     */
    public Role getRole() {
        return role;
    }

    /**
     * Sets the value of the role property.
     *
     * @param value
     *     allowed object is
     *     {@link Role }
     */
    public void setRole(Role value) {
        this.role = value;
    }

    /**
     * Gets the value of the mobileConf property.
     *
     * @return
     *     possible object is
     *     {@link MobileConf }
     */
    public MobileConf getMobileConf() {
        return mobileConf;
    }

    /**
     * Sets the value of the mobileConf property.
     *
     * @param value
     *     allowed object is
     *     {@link MobileConf }
     */
    public void setMobileConf(MobileConf value) {
        this.mobileConf = value;
    }

    /**
     * Gets the value of the cie property.
     *
     * @return
     *     possible object is
     *     {@link Cie }
     */
    public Cie getCie() {
        return cie;
    }

    /**
     * Sets the value of the cie property.
     *
     * @param value
     *     allowed object is
     *     {@link Cie }
     */
    public void setCie(Cie value) {
        this.cie = value;
    }

    /**
     * Gets the value of the humanResource property.
     *
     * @return
     *     possible object is
     *     {@link HumanResource }
     */
    public HumanResource getHumanResource() {
        return humanResource;
    }

    /**
     * Sets the value of the humanResource property.
     *
     * @param value
     *     allowed object is
     *     {@link HumanResource }
     */
    public void setHumanResource(HumanResource value) {
        this.humanResource = value;
    }

    /**
     * Gets the value of the language property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setLanguage(String value) {
        this.language = value;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.PROFILE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
