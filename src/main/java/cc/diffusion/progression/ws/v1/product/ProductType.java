/*
 * Type record for products; it differs from its Type parent only by reporting
 * RecordType.PRODUCT_TYPE.
 */
package cc.diffusion.progression.ws.v1.product;

import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.base.Type;

public class ProductType extends Type {

	@Override
	public RecordType getRecordType() {
		return RecordType.PRODUCT_TYPE;
	}

}
