/*
 * Sends the user's location to the web service. A constructor takes either a web-service Location
 * or an Android Location, which it converts through Location's constructor. Execute wraps the
 * location with the credentials in an UpdateMyLocationRequest, logs the request and calls
 * updateMyLocation. No Intents are returned.
 */
package cc.diffusion.progression.android.command;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.v1.ProgressionPortType;
import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.location.Location;
import cc.diffusion.progression.ws.v1.message.UpdateMyLocationRequest;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

@Deprecated
public class UpdateMyLocationCommand extends AbstractCommand implements Serializable
{
	private static final long serialVersionUID = 6722799501988175596L;

	private static final Logger log = Logger.getLogger(UpdateMyLocationCommand.class);

	private Location location;

	public UpdateMyLocationCommand(Location location)
	{
		super();
		this.location = location;
		// A location with no time gets the current time. The caller's object is changed in place
		// because that same instance is stored. A null location throws NullPointerException.
		if (location.getDatetime() == null)
			location.setDatetime(new Date(Calendar.getInstance().getTimeInMillis()));
	}

	public UpdateMyLocationCommand(android.location.Location location)
	{
		super();
		// Unlike the other constructor, this one applies no default for a missing time.
		this.location = new Location(location);
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception
	{
		// Prepare the request
		UpdateMyLocationRequest request = new UpdateMyLocationRequest();
		request.setCredentials(credentials);
		request.setLocation(location);

		log.info("Execute: " + request);

		// Request
		port.updateMyLocation(request);

		// We don't need to launch any event
		return null;
	}

	@Override
	public String toString()
	{
		return "UpdateMyLocationRequest{" + "location=" + location + "}";
	}
}
