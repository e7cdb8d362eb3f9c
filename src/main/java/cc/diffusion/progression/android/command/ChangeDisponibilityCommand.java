/*
 * Reports a change of the current user's disponibility to the web service. The constructor
 * captures a timestamp and a disponibility id. Execute then wraps the id in a DISPONIBILITY record
 * reference, puts it with the caller's credentials and the timestamp into an
 * UpdateMyDisponibilityRequest, logs the request and calls updateMyDisponibility on the port. The
 * response is ignored and no Intents are returned.
 */
package cc.diffusion.progression.android.command;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.v1.ProgressionPortType;
import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.message.UpdateMyDisponibilityRequest;

import java.util.Date;

import org.apache.log4j.Logger;

@Deprecated
public class ChangeDisponibilityCommand extends AbstractCommand
{
	private static final long serialVersionUID = 6806077903723092215L;

	private static final Logger log = Logger.getLogger(ChangeDisponibilityCommand.class);

	/**
	 * Public and mutable, so the values sent are whatever these fields hold when execute runs.
	 */
	public Date timestamp;
	public Long disponibilityId;

	public ChangeDisponibilityCommand(Date timestamp, Long disponibilityId)
	{
		super();
		this.timestamp = timestamp;
		this.disponibilityId = disponibilityId;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception
	{
		// Prepare the request
		UpdateMyDisponibilityRequest request = new UpdateMyDisponibilityRequest();
		request.setCredentials(credentials);
		RecordRef disponibilityRef = new RecordRef();
		disponibilityRef.setId(disponibilityId);
		disponibilityRef.setType(RecordType.DISPONIBILITY);
		request.setDisponibilityRef(disponibilityRef);
		// Sends the timestamp captured at construction, not the time of execution, so a queued
		// command keeps its original moment.
		request.setTimestamp(timestamp);

		log.info("Execute: " + request);

		// Request
		port.updateMyDisponibility(request);

		// We don't need to launch any event
		return null;
	}

	@Override
	public String toString()
	{
		return "ChangeDisponibilityCommand: " + disponibilityId + ", "
				+ timestamp;
	}
}
