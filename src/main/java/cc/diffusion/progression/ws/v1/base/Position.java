package cc.diffusion.progression.ws.v1.base;

import android.location.Location;

import cc.diffusion.progression.android.utils.PropertyValueReadable;

import java.io.Serializable;
import java.util.Objects;

/**
 * <p>Java class for Position complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="Position">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="latitude" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="longitude" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType
 * </pre>
 */
public class Position implements Serializable, PropertyValueReadable {

    private static final long serialVersionUID = -2947528226179796773L;
    
    protected Double latitude;
    protected Double longitude;

    public Position() {
        /* Empty constructor (due to the other one) */
    }
    
    public Position(double latitude, double longitude) {
        this.latitude = new Double(latitude);
        this.longitude = new Double(longitude);
    }
    
    public Position(Location position) {
        this.latitude = new Double(position.getLatitude());
        this.longitude = new Double(position.getLongitude());
    }
    
    /**
     * Gets the value of the latitude property.
     *
     * @return
     *     possible object is
     *     {@link Double }
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * Sets the value of the latitude property.
     *
     * @param value
     *     allowed object is
     *     {@link Double }
     */
    public void setLatitude(Double value) {
        this.latitude = value;
    }

    /**
     * Gets the value of the longitude property.
     *
     * @return
     *     possible object is
     *     {@link Double }
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Sets the value of the longitude property.
     *
     * @param value
     *     allowed object is
     *     {@link Double }
     */
    public void setLongitude(Double value) {
        this.longitude = value;
    }

    // Null-safe value comparison of two coordinates
    private static boolean sameValue(Double first, Double second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public boolean equals(Object obj) {
        
        if (obj instanceof Position) {
            Position p = (Position) obj;
            
            if (!sameValue(p.getLatitude(), getLatitude()) || !sameValue(p.getLongitude(), getLongitude())) {
                return false;
            }
            else { // Match
                return true;
            }
        }
        else if (obj instanceof Location) {
            Location p = (Location) obj;
            
            if (getLatitude() == null || getLongitude() == null || (p.getLatitude() != getLatitude()) || (p.getLongitude() != getLongitude())) {
                return false;
            }
            else { // Match
                return true;
            }
        }
        else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(getLatitude(), getLongitude());
    }

    public Object getPropertyValue(String propertyName) {

        if (propertyName.equalsIgnoreCase("latitude")) {
            return getLatitude();
        } else if (propertyName.equalsIgnoreCase("longitude")) {
            return getLongitude();
        } else {
            throw new RuntimeException("Invalid property path: " + propertyName);
        }
    }
    
    @Override
    public String toString() {
        return new StringBuilder()
            .append("Position{")
            .append("latitude=")
            .append(latitude)
            .append(", longitude=")
            .append(longitude)
            .append("}").toString();
    }
}
