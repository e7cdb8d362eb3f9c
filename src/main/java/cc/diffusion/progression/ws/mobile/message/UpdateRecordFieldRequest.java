package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

/**
 * <p>
 * Classe Java pour updateRecordFieldRequest complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurer dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="updateRecordFieldRequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="credentials" type="{}credentials"/>
 *         &lt;element name="recordRef" type="{}recordRef"/>
 *         &lt;element name="recordFieldType" type="{}recordFieldType"/>
 *         &lt;element name="property" type="{}property"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class UpdateRecordFieldRequest {

	protected Credentials	credentials;
	protected RecordRef		recordRef;
	protected RecordFieldType recordFieldType;
	protected Property		property;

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
	 * Obtient la valeur de la propriété recordRef.
	 * 
	 * @return possible object is {@link RecordRef }
	 * 
	 */
	public RecordRef getRecordRef() {
		return recordRef;
	}

	/**
	 * Définit la valeur de la propriété recordRef.
	 * 
	 * @param value
	 *            allowed object is {@link RecordRef }
	 * 
	 */
	public void setRecordRef(RecordRef value) {
		this.recordRef = value;
	}

	/**
	 * Obtient la valeur de la propriété recordFieldType.
	 * 
	 * @return possible object is {@link RecordFieldType }
	 * 
	 */
	public RecordFieldType getRecordFieldType() {
		return recordFieldType;
	}

	/**
	 * Définit la valeur de la propriété recordFieldType.
	 * 
	 * @param value
	 *            allowed object is {@link RecordFieldType }
	 * 
	 */
	public void setRecordFieldType(RecordFieldType value) {
		this.recordFieldType = value;
	}

	/**
	 * Obtient la valeur de la propriété property.
	 * 
	 * @return possible object is {@link Property }
	 * 
	 */
	public Property getProperty() {
		return property;
	}

	/**
	 * Définit la valeur de la propriété property.
	 * 
	 * @param value
	 *            allowed object is {@link Property }
	 * 
	 */
	public void setProperty(Property value) {
		this.property = value;
	}

	@Override
	public String toString() {
		return "UpdateRecordFieldRequest{" + "recordRef=" + recordRef + ", recordFieldType=" + recordFieldType + ", property=" + property + '}';
	}
}
