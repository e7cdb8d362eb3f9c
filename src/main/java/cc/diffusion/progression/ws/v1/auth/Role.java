package cc.diffusion.progression.ws.v1.auth;

import cc.diffusion.progression.ws.v1.base.ArrayOfString;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;

import java.util.List;

/**
 * <p>Java class for Role complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="Role">
 *   &lt;complexContent>
 *     &lt;extension base="Record">
 *       &lt;sequence>
 *         &lt;element name="permissions" type="ArrayOfString" minOccurs="0"/>
 *         &lt;element name="label" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="entityPermissions" type="EntityPermission" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class Role extends Record {

    protected ArrayOfString permissions;
    protected String label;
    protected List<EntityPermission> entityPermissions;

    /**
     * Gets the value of the permissions property.
     *
     * @return
     *     possible object is
     *     {@link ArrayOfString }
     */
    public ArrayOfString getPermissions() {
        return permissions;
    }

    /**
     * Sets the value of the permissions property.
     *
     * @param value
     *     allowed object is
     *     {@link ArrayOfString }
     */
    public void setPermissions(ArrayOfString value) {
        this.permissions = value;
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

    public List<EntityPermission> getEntityPermissions() {
        return entityPermissions;
    }

    public void setEntityPermissions(List<EntityPermission> entityPermissions) {
        this.entityPermissions = entityPermissions;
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

    @Override
    public RecordType getRecordType() {
        return RecordType.ROLE;
    }
}
