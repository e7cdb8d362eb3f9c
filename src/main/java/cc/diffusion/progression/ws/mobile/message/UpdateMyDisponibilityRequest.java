package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import java.util.Date;

public class UpdateMyDisponibilityRequest {

	protected Credentials	credentials;
	protected RecordRef		disponibilityRef;
	protected Date			timestamp;

	/**
	 * Obtient la valeur de la propriété credentials.
	 * 
	 * @return possible object is {@link Credentials }
	 * 
	 */
	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * Définit la valeur de la propriété credentials.
	 * 
	 * @param value
	 *            allowed object is {@link Credentials }
	 * 
	 */
	public void setCredentials(Credentials value) {
		this.credentials = value;
	}

	/**
	 * Obtient la valeur de la propriété disponibilityRef.
	 * 
	 * @return possible object is {@link RecordRef }
	 * 
	 */
	public RecordRef getDisponibilityRef() {
		return disponibilityRef;
	}

	/**
	 * Définit la valeur de la propriété disponibilityRef.
	 * 
	 * @param value
	 *            allowed object is {@link RecordRef }
	 * 
	 */
	public void setDisponibilityRef(RecordRef value) {
		this.disponibilityRef = value;
	}

	/**
	 * Obtient la valeur de la propriété timestamp.
	 * 
	 * @return possible object is {@link Date }
	 * 
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Définit la valeur de la propriété timestamp.
	 * 
	 * @param value
	 *            allowed object is {@link Date }
	 * 
	 */
	public void setTimestamp(Date value) {
		this.timestamp = value;
	}

	@Override
	public String toString() {
		return "UpdateMyDisponibilityRequest{" + "disponibilityRef=" + disponibilityRef + ", timestamp=" + timestamp + '}';
	}
}
