/*
 * Request message with the caller's credentials, a disponibility record reference and a timestamp.
 * The Date passed to setTimestamp is stored as passed, so later changes to that Date object show
 * through this request.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.RecordRef;

import java.util.Date;

public class UpdateMyDisponibilityRequest {

	protected Credentials credentials;
	protected RecordRef disponibilityRef;
	protected Date timestamp;

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials value) {
		this.credentials = value;
	}

	public RecordRef getDisponibilityRef() {
		return disponibilityRef;
	}

	public void setDisponibilityRef(RecordRef value) {
		this.disponibilityRef = value;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Prints the reference and the timestamp but leaves the credentials out.
	 */
	@Override
	public String toString() {
		return "UpdateMyDisponibilityRequest{" +
				"disponibilityRef=" + disponibilityRef +
				", timestamp=" + timestamp +
				'}';
	}
}
