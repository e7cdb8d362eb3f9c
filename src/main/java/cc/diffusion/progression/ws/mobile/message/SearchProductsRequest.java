package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

/**
 * <p>
 * Classe Java pour searchProductsRequest complex type.
 * 
 * <p>
 * Le fragment de sch√©ma suivant indique le contenu attendu figurer dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="searchProductsRequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="credentials" type="{}credentials"/>
 *         &lt;element name="limit" type="{}searchLimit"/>
 *         &lt;element name="productPriceListId" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="productCategoryId" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="searchText" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="barcodeScanning" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="timestamp" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class SearchProductsRequest {

	protected Credentials	credentials;
	protected SearchLimit	limit;
	protected Long			productPriceListId;
	protected Long			productCategoryId;
	protected String		searchText;
	protected boolean		barcodeScanning;
	protected long			timestamp;

	/**
	 * CrÃ©e credentials null
	 */
	public SearchProductsRequest() {
	}

	/**
	 * Obtient la valeur de la propriÃ©tÃ© credentials.
	 * 
	 * @return possible object is {@link Credentials }
	 * 
	 */
	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * DÃ©finit la valeur de la propriÃ©tÃ© credentials.
	 * 
	 * @param value
	 *            allowed object is {@link Credentials }
	 * 
	 */
	public void setCredentials(Credentials value) {
		this.credentials = value;
	}

	/**
	 * Obtient la valeur de la propriÃ©tÃ© searchText.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSearchText() {
		return searchText;
	}

	/**
	 * DÃ©finit la valeur de la propriÃ©tÃ© searchText.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSearchText(String value) {
		this.searchText = value;
	}

	/**
	 * Obtient la valeur de la propriÃ©tÃ© barcodeScanning.
	 * 
	 */
	public boolean isBarcodeScanning() {
		return barcodeScanning;
	}

	/**
	 * Obtient la valeur de la propriÃ©tÃ© barcodeScanning.
	 * 
	 */
	public boolean getBarcodeScanning() {
		return barcodeScanning;
	}

	/**
	 * DÃ©finit la valeur de la propriÃ©tÃ© barcodeScanning.
	 * 
	 */
	public void setBarcodeScanning(boolean value) {
		this.barcodeScanning = value;
	}

	public Long getProductCategoryId() {
		return productCategoryId;
	}

	public void setProductCategoryId(Long productCategoryId) {
		this.productCategoryId = productCategoryId;
	}

	public Long getProductPriceListId() {
		return productPriceListId;
	}

	public void setProductPriceListId(Long productPriceListId) {
		this.productPriceListId = productPriceListId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Obtient la valeur de la propriÃ©tÃ© limit.
	 * 
	 * @return possible object is {@link SearchLimit }
	 * 
	 */
	public SearchLimit getLimit() {
		return limit;
	}

	/**
	 * DÃ©finit la valeur de la propriÃ©tÃ© limit.
	 * 
	 * @param value
	 *            allowed object is {@link SearchLimit }
	 * 
	 */
	public void setLimit(SearchLimit value) {
		this.limit = value;
	}

}
