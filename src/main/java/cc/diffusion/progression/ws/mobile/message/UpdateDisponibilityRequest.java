package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * <p>
 * Classe Java pour updateDisponibilityRequest complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurer dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="updateDisponibilityRequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="credentials" type="{}credentials"/>
 *         &lt;element name="disponibilityRef" type="{}recordRef"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class UpdateDisponibilityRequest {

	protected Credentials	credentials;
	protected RecordRef		disponibilityRef;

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

	@Override
	public String toString() {
		return "UpdateDisponibilityRequest{" + "disponibilityRef=" + disponibilityRef + '}';
	}
}
