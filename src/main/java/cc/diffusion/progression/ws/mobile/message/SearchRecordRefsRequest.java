package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

public class SearchRecordRefsRequest {

	protected Credentials	credentials;
	protected String		entityName;
	protected String		searchText;
	protected SearchLimit	limit;

	public SearchRecordRefsRequest(Credentials credentials, String entityName, SearchLimit limit, String searchText) {
		this.credentials = credentials;
		this.entityName = entityName;
		this.limit = limit;
		this.searchText = searchText;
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
	 * Obtient la valeur de la propriété entityName.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEntityName() {
		return entityName;
	}

	/**
	 * Définit la valeur de la propriété entityName.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEntityName(String value) {
		this.entityName = value;
	}

	/**
	 * Obtient la valeur de la propriété searchText.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSearchText() {
		return searchText;
	}

	/**
	 * Définit la valeur de la propriété searchText.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSearchText(String value) {
		this.searchText = value;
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

}
