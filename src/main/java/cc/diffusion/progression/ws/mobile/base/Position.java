/*
 * A serializable latitude and longitude pair held as boxed Doubles, so either coordinate can be
 * null. It can be built from raw numbers or from an Android Location. It compares by value with
 * other Positions and by number with a Location, and it exposes both coordinates by name for
 * generic property reading.
 */
package cc.diffusion.progression.ws.mobile.base;

import android.location.Location;

import cc.diffusion.progression.android.utils.PropertyValueReadable;

import java.io.Serializable;

public class Position implements Serializable, PropertyValueReadable {


    private static final long serialVersionUID = -2947528226179796773L;

    protected Double latitude;
    
    protected Double longitude;

    /**
     * Leaves both coordinates null.
     */
    public Position() {
    	super();
    }
    
    public Position(double latitude, double longitude) {
    	this.latitude = new Double(latitude);
    	this.longitude = new Double(longitude);
    }
    
    /**
     * Copies the two coordinates at construction time, so later changes to the Location do not
     * show here.
     */
    public Position(Location location) {
    	this.latitude = new Double(location.getLatitude());
    	this.longitude = new Double(location.getLongitude());
    }

    /**
     * Gets the value of the latitude property.
     * 
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * Sets the value of the latitude property.
     * 
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * Gets the value of the longitude property.
     * 
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Sets the value of the longitude property.
     * 
     */
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
    
    /**
     * Between two Positions each coordinate must match, with null equal only to null. For a
     * Location both coordinates must be non-null and numerically equal, because the Double is
     * unboxed before ==. Any other argument falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
    	if (o instanceof Position) {
    		Position other = (Position)o;
    		return (other.getLatitude() == null ? this.getLatitude() == null : other.getLatitude().equals(this.getLatitude()))
    			&& (other.getLongitude() == null ? this.getLongitude() == null : other.getLongitude().equals(this.getLongitude()));
    	}
    	else if (o instanceof Location) {
    		Location other = (Location)o;
    		return this.getLatitude() != null && this.getLongitude() != null
					&& other.getLatitude() == this.getLatitude() 
					&& other.getLongitude() == this.getLongitude();    			
    	}
    	return super.equals(o);
    }

    /**
     * Uses the same null handling as equals, with null counting as 0. The result is 31 times the
     * latitude hash plus the longitude hash, so equal Positions hash equally.
     */
    @Override
    public int hashCode() {
        int result = getLatitude() == null ? 0 : getLatitude().hashCode();
        return 31 * result + ( getLongitude() == null ? 0 : getLongitude().hashCode() );
    }

	/**
	 * Accepts only "latitude" or "longitude", in any case, and throws for any other name.
	 */
	@Override
	public Object getPropertyValue(String name) {
		if (name.equalsIgnoreCase("latitude"))
			return getLatitude();
		else if (name.equalsIgnoreCase("longitude"))
			return getLongitude();
		else
			throw new RuntimeException("Invalid property path: " + name);
	}
	
	/**
	 * Produces text like "Position{latitude=45.5, longitude=-73.6}", with "null" for a missing
	 * coordinate.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Position{");
		builder.append("latitude=");
		builder.append(latitude);
		builder.append(", longitude=");
		builder.append(longitude);
		builder.append("}");
		return builder.toString();
	}
}
