package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateRecordsFieldsRequest {

	protected Credentials				credentials;
	protected List<RecordFields>		recordFields;

	public UpdateRecordsFieldsRequest(Credentials credentials, List<RecordFields> recordFields) {
		this.credentials = credentials;
		this.recordFields = recordFields;
	}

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
	 * Obtient la valeur de la propriété recordFields.
	 * 
	 * @return possible object is {@link List }
	 * 
	 */
	public List<RecordFields> getRecordFields() {
		if (recordFields == null) {
			recordFields = new ArrayList<RecordFields>();
		}
		return recordFields;
	}

	/**
	 * Définit la valeur de la propriété recordFields.
	 * 
	 * @param value
	 *            allowed object is {@link List }
	 * 
	 */
	public void setRecordFields(List<RecordFields> value) {
		this.recordFields = value;
	}

	@Override
	public String toString() {
		return "UpdateRecordsFieldsRequest{" + "credentials=" + credentials + ", recordFields=" + recordFields + '}';
	}

	/**
	 * Classe Java pour anonymous complex type.
	 * 
	 * <p>
	 * Le fragment de sch√©ma suivant indique le contenu attendu figurer dans
	 * cette classe.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="recordRef" type="{}recordRef"/>
	 *         &lt;element name="recordFields" type="{}arrayOfRecordField"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	public static class RecordFields implements Serializable {

		private static final long	serialVersionUID	= 2136207613494775010L;
		protected RecordRef			recordRef;
		protected ArrayOfRecordField	recordFields;

		public RecordFields() {
		}

		public RecordFields(RecordRef recordRef, ArrayOfRecordField recordFields) {
			this.recordRef = recordRef;
			this.recordFields = recordFields;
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
		 * Obtient la valeur de la propriété recordFields.
		 * 
		 * @return possible object is {@link ArrayOfRecordField }
		 * 
		 */
		public ArrayOfRecordField getRecordFields() {
			return recordFields;
		}

		/**
		 * Définit la valeur de la propriété recordFields.
		 * 
		 * @param value
		 *            allowed object is {@link ArrayOfRecordField }
		 * 
		 */
		public void setRecordFields(ArrayOfRecordField value) {
			this.recordFields = value;
		}

		@Override
		public String toString() {
			return "RecordFields{" + "recordFields=" + recordFields + ", recordRef=" + recordRef + '}';
		}
	}

}
