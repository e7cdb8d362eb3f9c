/*
 * Lets a record point at its tax configuration through a settable RecordRef.
 */
package cc.diffusion.progression.ws.mobile.tax;

import cc.diffusion.progression.ws.mobile.base.RecordRef;

public interface TaxableRecord {

	RecordRef getTaxConfigRef();

	void setTaxConfigRef(RecordRef taxConfigRef);
}
