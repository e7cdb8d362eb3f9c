/*
 * Holds one position fix as nullable boxed values, so a measurement that was never set stays null
 * rather than reading as zero. It can be filled from an Android platform fix through the copying
 * constructor, or field by field through the accessors. It is Serializable, so an instance can be
 * written and read back whole. Equality looks only at latitude and longitude, and it accepts
 * either another instance of this class or an Android platform fix.
 */
package cc.diffusion.progression.ws.v1.location;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class Location implements Serializable {

    /**
     * Fixed stream identifier, so serialized instances stay readable as long as the field layout
     * is kept compatible.
     */
    private static final long serialVersionUID = -2560626385814939496L;

    protected Date datetime;
    protected Double latitude;
    protected Double longitude;
    protected Double latLonAccuracy;
    protected Double altitude;
    protected Double altitudeUncertainty;
    protected Double speed;
    protected Double speedUncertainty;
    protected Double direction;
    protected String source;

    public Location() {}

    /**
     * Copies latitude, longitude, altitude, speed, time, accuracy and provider from the platform
     * fix. Altitude uncertainty, speed uncertainty and direction are not copied and stay null.
     */
    public Location(android.location.Location loc) {
        this.latitude = loc.getLatitude();
        this.longitude = loc.getLongitude();
        this.altitude = loc.getAltitude();
        // The platform returns a float, and going through its decimal string keeps the printed
        // value: 0.1f becomes 0.1, whereas plain widening would give 0.10000000149011612.
        this.speed = new Double(String.valueOf(loc.getSpeed()));
        this.datetime = new Date(loc.getTime());
        // Accuracy is also a float and takes the same string route, so 3.2f is stored as 3.2.
        this.latLonAccuracy = new Double(String.valueOf(loc.getAccuracy()));
        this.source = loc.getProvider();
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatLonAccuracy() {
        return latLonAccuracy;
    }

    public void setLatLonAccuracy(Double latLonAccuracy) {
        this.latLonAccuracy = latLonAccuracy;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude(Double altitude) {
        this.altitude = altitude;
    }

    public Double getAltitudeUncertainty() {
        return altitudeUncertainty;
    }

    public void setAltitudeUncertainty(Double altitudeUncertainty) {
        this.altitudeUncertainty = altitudeUncertainty;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public Double getSpeedUncertainty() {
        return speedUncertainty;
    }

    public void setSpeedUncertainty(Double speedUncertainty) {
        this.speedUncertainty = speedUncertainty;
    }

    public Double getDirection() {
        return direction;
    }

    public void setDirection(Double direction) {
        this.direction = direction;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public boolean equals(Object object) {
        // For this class, Objects.equals treats two null coordinates as equal and any other field
        // difference as irrelevant.
        if (object instanceof Location) {
            Location l = (Location) object;
            if (!Objects.equals(l.getLatitude(), this.getLatitude())) return false;
            if (!Objects.equals(l.getLongitude(), this.getLongitude())) return false;
        }
        else if (object instanceof android.location.Location) {
            android.location.Location l = (android.location.Location) object;
            // This branch compares primitive doubles, so a NaN coordinate never matches.
            if (this.getLatitude() == null || l.getLatitude() != this.getLatitude()) return false;
            if (this.getLongitude() == null || l.getLongitude() != this.getLongitude()) return false;
        }
        else {
            // Any other type falls back to identity comparison.
            return super.equals(object);
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("");
        // The source provider is not included in this text.
        builder.append("{altitude=").append(this.altitude)
                .append(", datetime=").append(this.datetime)
                .append(", latitude=").append(this.latitude)
                .append(", longitude=").append(this.longitude)
                .append(", latLonAccuracy=").append(this.latLonAccuracy)
                .append(", altitudeUncertainty=").append(this.altitudeUncertainty)
                .append(", speed=").append(this.speed)
                .append(", speedUncertainty=").append(this.speedUncertainty)
                .append(", direction=").append(this.direction)
                .append("}");
        return builder.toString();
    }

}
