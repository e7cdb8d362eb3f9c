/*
 * A postal address with phone, fax, email and a Position. Fields can be set and read by a string
 * property name, and toString formats the non-blank parts. The address is multi-line, and
 * toStringForUpdateLabel folds it onto one line.
 */
package cc.diffusion.progression.ws.mobile.base;

import cc.diffusion.progression.android.utils.PropertyValueReadable;

import java.io.Serializable;

import org.apache.commons.validator.GenericValidator;

public class Address implements Serializable, PropertyValueReadable {

    private static final long serialVersionUID = -6404287380185436321L;

    protected String address;
    protected String app;
    protected String city;
    protected String province;
    protected String country;
    protected String postalCode;
    /**
     * The only field that setPropertyValue cannot set; it is readable by name through
     * getPropertyValue.
     */
    protected Position position;
    protected String phone;
    protected String fax;
    protected String email;

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String value) {
        this.app = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String value) {
        this.province = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String value) {
        this.postalCode = value;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position value) {
        this.position = value;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String value) {
        this.phone = value;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String value) {
        this.fax = value;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    /**
     * Sets an address field from its database column name (postal_code for postalCode).
     */
    public void setPropertyValue(String name, String value) {
        // Names match case-insensitively, and postal_code is accepted as well as postalCode. Any
        // other name, including position, throws a RuntimeException. A null name throws
        // NullPointerException on the first equalsIgnoreCase call.
        if (name.equalsIgnoreCase("address")) {
            setAddress(value);
        } else if (name.equalsIgnoreCase("app")) {
            setApp(value);
        } else if (name.equalsIgnoreCase("city")) {
            setCity(value);
        } else if (name.equalsIgnoreCase("province")) {
            setProvince(value);
        } else if (name.equalsIgnoreCase("country")) {
            setCountry(value);
        } else if (name.equalsIgnoreCase("postalCode") || name.equalsIgnoreCase("postal_code")) {
            setPostalCode(value);
        } else if (name.equalsIgnoreCase("phone")) {
            setPhone(value);
        } else if (name.equalsIgnoreCase("fax")) {
            setFax(value);
        } else if (name.equalsIgnoreCase("email")) {
            setEmail(value);
        } else {
            throw new RuntimeException("Invalid property path: " + name);
        }
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        // Uses the same case-insensitive names and also accepts position. For the postal code only
        // postalCode matches, so postal_code throws here.
        if (propertyName.equalsIgnoreCase("address")) {
            return getAddress();
        } else if (propertyName.equalsIgnoreCase("app")) {
            return getApp();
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
        } else if (propertyName.equalsIgnoreCase("phone")) {
            return getPhone();
        } else if (propertyName.equalsIgnoreCase("fax")) {
            return getFax();
        } else if (propertyName.equalsIgnoreCase("email")) {
            return getEmail();
        } else {
            throw new RuntimeException("Invalid property path: " + propertyName);
        }
    }

    /**
     * The address on one line, to tell apart records with the same label.
     */
    public String toStringForUpdateLabel() {
        // Example: "12 Main - 3\nLaval, QC, Canada\nH7A" becomes "12 Main - 3, Laval, QC, Canada,
        // H7A".
        return toString().replace("\n", ", ");
    }

    @Override
    public String toString() {
        // Blank means null or whitespace-only under GenericValidator.isBlankOrNull, and blank
        // parts are skipped along with their separators. Example: address "12 Main", app "3", city
        // "Laval", province "QC", country "Canada", postal code "H7A" gives "12 Main - 3\nLaval,
        // QC, Canada\nH7A".
        StringBuilder sb = new StringBuilder();

        if (!GenericValidator.isBlankOrNull(getAddress())) {
            sb.append(getAddress());
            // The app joins the street line after " - " only when there is a street. Without a
            // street it stands alone on the first line.
            if (!GenericValidator.isBlankOrNull(getApp())) {
                sb.append(" - ");
                sb.append(getApp());
            }
            sb.append('\n');
        } else if (!GenericValidator.isBlankOrNull(getApp())) {
            sb.append(getApp());
            sb.append('\n');
        }

        if (!GenericValidator.isBlankOrNull(getCity())) {
            sb.append(getCity());
        }

        if (!GenericValidator.isBlankOrNull(getProvince())) {
            // The comma is needed only after a printed city. Otherwise the province starts its
            // line, for example "QC" alone.
            sb.append(GenericValidator.isBlankOrNull(getCity()) ? "" : ", ");
            sb.append(getProvince());
        }

        if (!GenericValidator.isBlankOrNull(getCountry())) {
            // Checks the buffer rather than city or province. The country then gets ", " only when
            // something already sits on the current line, and none right after the street line's
            // newline or at the start.
            sb.append(sb.length() == 0 || sb.charAt(sb.length() - 1) == '\n' ? "" : ", ");
            sb.append(getCountry());
        }

        if (!GenericValidator.isBlankOrNull(getPostalCode())) {
            // The postal code always goes on its own line unless it is the first thing written.
            sb.append(sb.length() == 0 || sb.charAt(sb.length() - 1) == '\n' ? "" : "\n");
            sb.append(getPostalCode());
        }

        // trim drops the street line's trailing newline when nothing follows. An address of only
        // "12 Main" gives "12 Main", not "12 Main\n".
        return sb.toString().trim();
    }
}
