/*
 * Describes a circular search area as a position and a radius in metres. The constructor and
 * setPositionFromLocation both build the position from an Android platform fix. The imported
 * Location here is the Android class, not the one in the location package.
 */
package cc.diffusion.progression.ws.v1.message;

import android.location.Location;

import cc.diffusion.progression.ws.v1.base.Position;

public class SearchLocation {

    protected Position position;
    /**
     * Primitive int, so the radius is 0 when it is never set.
     */
    protected int radiusInMetres;

    public SearchLocation() {

    }

    public SearchLocation(Location loc) {
        // Only latitude and longitude are taken; a new Position is built on each call, replacing
        // any earlier one.
        this.position = new Position(loc.getLatitude(), loc.getLongitude());
    }

    public void setPositionFromLocation(Location loc) {
        this.position = new Position(loc.getLatitude(), loc.getLongitude());
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public int getRadiusInMetres() {
        return radiusInMetres;
    }

    public void setRadiusInMetres(int radiusInMetres) {
        this.radiusInMetres = radiusInMetres;
    }

}
