/*
 * Holds a search centre and radius; the Location constructor and setPositionFromLocation each copy
 * only latitude and longitude into a new Position.
 */
package cc.diffusion.progression.ws.mobile.message;

import android.location.Location;

import cc.diffusion.progression.ws.mobile.base.Position;

public class SearchLocation {

	protected Position	position;
	/**
	 * Stays 0 until setRadiusInMetres is called; no range check is made.
	 */
	protected int		radiusInMetres;

	/**
	 * Leaves position null.
	 */
	public SearchLocation() {
	}

	public SearchLocation(Location location) {
		this.position = new Position(location.getLatitude(), location.getLongitude());
	}

	public void setPositionFromLocation(Location location) {
		this.position = new Position(location.getLatitude(), location.getLongitude());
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
