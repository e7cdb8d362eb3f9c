/*
 * Sends the device position to the server. The position is either a service-layer Location, which
 * is stamped with the current time when it has no datetime, or an Android location converted by
 * the service type's constructor. execute wraps it with the credentials in an update request and
 * returns null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.message.UpdateMyLocationRequest;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Executes a remote update of the user location
 */
public class UpdateMyLocationCommand extends AbstractCommand implements
		Serializable {

	private static final long serialVersionUID = 4243674227868116737L;

	@SuppressWarnings("unused")
	private static final Logger log = Logger
			.getLogger(UpdateMyLocationCommand.class);

	/**
	 * The one-argument service constructor keeps the caller's own instance here, so the timestamp
	 * fill-in below also changes the caller's object.
	 */
	private Location location;

	/**
	 * @param newLocation
	 *            The new mobile location
	 */
	public UpdateMyLocationCommand(final Location newLocation) {
		this.location = newLocation;
		// Set timestamp if not set
		if (newLocation.getDatetime() == null) {
			// The stamp is the moment the command is built, not the moment it is executed.
			newLocation.setDatetime(new Date(Calendar.getInstance()
					.getTimeInMillis()));
		}
	}

	public UpdateMyLocationCommand(
			final android.location.Location androidLocation) {
		// This path skips the missing-datetime check made by the other constructor.
		this.location = new Location(androidLocation);
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType client,
			Credentials c) throws Exception {
		UpdateMyLocationRequest req = new UpdateMyLocationRequest();
		req.setCredentials(c);
		req.setLocation(location);
		// The response is not read; only an exception signals that the update failed.
		client.updateMyLocation(req);
		return null;
	}

}
