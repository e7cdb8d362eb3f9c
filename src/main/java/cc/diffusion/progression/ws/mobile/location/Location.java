/*
 * Carries one position fix in nullable boxed fields, filled either through setters or by copying
 * from an Android location object. Equality looks only at latitude and longitude, and it accepts
 * either another instance of this class or an Android location as the other side. So two fixes
 * taken at different times at the same point compare equal.
 */
package cc.diffusion.progression.ws.mobile.location;

import java.io.Serializable;
import java.util.Date;

/**
 * Location data, which can also be built from an Android Location.
 * 
 */
public class Location implements Serializable {

    /**
     * A fixed value keeps serialized instances readable after recompiling, as long as the fields
     * keep compatible types.
     */
    private static final long serialVersionUID = -2560626385814939496L;
    
    /**
     * Boxed types let each reading be null when it is unknown; the no-argument constructor leaves
     * all of them null.
     */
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

    public Location() {
    }
    
    /**
     * 
     * Creates a new instance given a android.location.Location
     * @param location
     *            The location to derive data from.
     * 
     */
    public Location( android.location.Location location ) {
        // Android returns primitive doubles here, which are boxed, so latitude, longitude and
        // altitude are never null after this constructor.
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        // Going through the float's decimal string keeps its short form: 0.1f becomes 0.1 rather
        // than the 0.10000000149011612 a direct widening would give.
        this.speed = new Double( String.valueOf( location.getSpeed() ) );
        // Android gives the fix time in milliseconds since the epoch, which the Date constructor
        // takes directly.
        this.datetime = new Date( location.getTime() );
        this.latLonAccuracy = new Double( String.valueOf( location.getAccuracy() ) );
        // The provider name becomes the source; altitude uncertainty, speed uncertainty and
        // direction are not copied and stay null.
        this.source = location.getProvider();
    }

    public Date getDatetime() {
        return this.datetime;
    }

    public void setDatetime( Date value ) {
        this.datetime = value;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude( Double value ) {
        this.latitude = value;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude( Double value ) {
        this.longitude = value;
    }

    public Double getLatLonAccuracy() {
        return latLonAccuracy;
    }

    public void setLatLonAccuracy( Double value ) {
        this.latLonAccuracy = value;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setAltitude( Double value ) {
        this.altitude = value;
    }

    public Double getAltitudeUncertainty() {
        return altitudeUncertainty;
    }

    public void setAltitudeUncertainty( Double value ) {
        this.altitudeUncertainty = value;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed( Double value ) {
        this.speed = value;
    }

    public Double getSpeedUncertainty() {
        return speedUncertainty;
    }

    public void setSpeedUncertainty( Double value ) {
        this.speedUncertainty = value;
    }

    public Double getDirection() {
        return direction;
    }

    public void setDirection( Double value ) {
        this.direction = value;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource( String value ) {
        this.source = value;
    }

    public boolean equals( Object obj ) {

        if ( obj instanceof Location ) {
            Location other = (Location) obj;

            // True only when both coordinates match under sameValue. Because Double.equals is
            // used, NaN matches NaN, but 0.0 and -0.0 count as different.
            return ( !sameValue( other.getLatitude(), this.getLatitude() ) || !sameValue( other.getLongitude(), this.getLongitude() ) ) ? false : true;
        } else if ( obj instanceof android.location.Location ) {
            // be able to handle android location objects
            android.location.Location other = (android.location.Location) obj;

            // Here the boxed fields are unboxed and compared as primitive doubles, so NaN never
            // matches and 0.0 equals -0.0, unlike the branch above.
            return ( this.getLatitude() == null || this.getLongitude() == null || other.getLatitude() != this.getLatitude() || other.getLongitude() != this.getLongitude() ) ? false : true;
        } else {
            // Any other argument, including null, cannot be this object, so Object's identity
            // check returns false.
            return super.equals( obj );
        }

    }

    // Null-safe comparison of boxed values by value rather than by reference
    private static boolean sameValue( Double first, Double second ) {
        // Two nulls count as equal, while a null against a value does not.
        return first == null ? second == null : first.equals( second );
    }

    // Hashes only latitude and longitude, consistent with the Double.equals comparison in equals
    public int hashCode() {
        int result = latitude == null ? 0 : latitude.hashCode();
        return 31 * result + ( longitude == null ? 0 : longitude.hashCode() );
    }

    public String toString() {
        return "{altitude=" + this.altitude + ", datetime=" + this.datetime + ", latitude=" + this.latitude + ", longitude=" + this.longitude
                + ", latLonAccuracy=" + this.latLonAccuracy + ", altitudeUncertainty=" + this.altitudeUncertainty + ", speed=" + this.speed
                + ", speedUncertainty=" + this.speedUncertainty + ", direction=" + this.direction + "}";
    }
}
