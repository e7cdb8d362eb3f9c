/*
 * Request holder for product prices, with credentials, a list of product ids and a price list
 * reference. The fields are private, so subclasses reach them only through the accessors, and no
 * toString is defined.
 */
package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfLong;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

public class GetProductPricesRequest {

    private Credentials credentials;
    private ArrayOfLong productIds;
    /**
     * Reference of the price list the ids are looked up in; null when unset.
     */
    private RecordRef productPriceListRef;

    public RecordRef getProductPriceListRef() {
        return productPriceListRef;
    }

    public void setProductPriceListRef(final RecordRef value) {
        this.productPriceListRef = value;
    }

    public void setProductIds(final ArrayOfLong value) {
        this.productIds = value;
    }

    public ArrayOfLong getProductIds() {
        return productIds;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(final Credentials value) {
        this.credentials = value;
    }
}
