/*
 * Request message that names one disponibility record by RecordRef and carries the caller's
 * credentials alongside it. It has only the default constructor, so both values arrive through the
 * setters.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.RecordRef;

public class UpdateDisponibilityRequest {

	protected Credentials credentials;
	protected RecordRef disponibilityRef;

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

	/**
	 * Prints only disponibilityRef, so the credentials never appear in the text.
	 */
	@Override
	public String toString() {
		return "UpdateDisponibilityRequest{" +
				"disponibilityRef=" + disponibilityRef +
				'}';
	}
}
