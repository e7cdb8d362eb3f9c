package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import org.apache.commons.validator.GenericValidator;

/**
 * <p>
 * Classe Java pour searchRecordsRequest complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurer dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="searchRecordsRequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="credentials" type="{}credentials"/>
 *         &lt;element name="recordType" type="{}recordType"/>
 *         &lt;element name="query" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="parameters" type="{}arrayOfProperty" minOccurs="0"/>
 *         &lt;element name="limit" type="{}searchLimit" minOccurs="0"/>
 *         &lt;element name="location" type="{}searchLocation" minOccurs="0"/>
 *         &lt;element name="fetchTotal" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class SearchRecordsRequest {

	protected Credentials	credentials;
	protected RecordType	recordType;
	protected String		query;
	protected ArrayOfProperty parameters;
	protected SearchLimit	limit;
	protected SearchLocation location;
	protected boolean		fetchTotal;

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials value) {
		this.credentials = value;
	}

	/**
	 * Obtient la valeur de la propriété recordType.
	 * 
	 * @return possible object is {@link RecordType }
	 * 
	 */
	public RecordType getRecordType() {
		return recordType;
	}

	/**
	 * Définit la valeur de la propriété recordType.
	 * 
	 * @param value
	 *            allowed object is {@link RecordType }
	 * 
	 */
	public void setRecordType(RecordType value) {
		this.recordType = value;
	}

	/**
	 * Obtient la valeur de la propriété query.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Définit la valeur de la propriété query.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setQuery(String value) {
		this.query = value;
	}

	/**
	 * Obtient la valeur de la propriété parameters.
	 * 
	 * @return possible object is {@link ArrayOfProperty }
	 * 
	 */
	public ArrayOfProperty getParameters() {
		return parameters;
	}

	/**
	 * Définit la valeur de la propriété parameters.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfProperty }
	 * 
	 */
	public void setParameters(ArrayOfProperty value) {
		this.parameters = value;
	}

	/**
	 * Obtient la valeur de la propriété limit.
	 * 
	 * @return possible object is {@link SearchLimit }
	 * 
	 */
	public SearchLimit getLimit() {
		return limit;
	}

	/**
	 * Définit la valeur de la propriété limit.
	 * 
	 * @param value
	 *            allowed object is {@link SearchLimit }
	 * 
	 */
	public void setLimit(SearchLimit value) {
		this.limit = value;
	}

	public SearchLocation getLocation() {
		return location;
	}

	public void setLocation(SearchLocation location) {
		this.location = location;
	}

	/**
	 * Obtient la valeur de la propriété fetchTotal.
	 * 
	 */
	public boolean isFetchTotal() {
		return fetchTotal;
	}

	/**
	 * Obtient la valeur de la propriété fetchTotal.
	 * 
	 */
	public boolean getFetchTotal() {
		return fetchTotal;
	}

	/**
	 * Définit la valeur de la propriété fetchTotal.
	 * 
	 */
	public void setFetchTotal(boolean value) {
		this.fetchTotal = value;
	}

	@Override
	public String toString() {
		return "SearchRecordsRequest{" + "recordType=" + recordType + ", query='" + query + '\'' + ", parameters=" + parameters + ", limit=" + limit + '}';
	}

	/**
	 * Construit une requete sur les nodes
	 * @param clientUid Filtre optionnel, si null ou blank, seuls les nodes sans client sont retenus
	 * @param label Label node
	 */
	public void buildNodeQuery(String clientUid, String label) {
		final StringBuilder sb = new StringBuilder();

		// Filtre sur le client
		if (GenericValidator.isBlankOrNull(clientUid)) {
			sb.append("client.id IS NULL");
		} else {
			sb.append("client.uid = :clientUid");
			if(this.parameters == null) this.parameters = new ArrayOfProperty();
			this.parameters.getProperty().add(new Property("clientUid", clientUid));
		}

		// Filtre sur le label
		sb.append(" AND  label = :label");
		this.query = sb.toString();
		
		if(this.parameters == null) this.parameters = new ArrayOfProperty();
		this.parameters.getProperty().add(new Property("label", label));
	}

}
