/*
 * File data record for a product image; it only reports RecordType.PRODUCT_IMAGE and inherits
 * everything else.
 */
package cc.diffusion.progression.ws.v1.product;

import cc.diffusion.progression.ws.v1.base.FileData;
import cc.diffusion.progression.ws.v1.base.RecordType;

public class ProductImage extends FileData {

	@Override
	public RecordType getRecordType() {
		return RecordType.PRODUCT_IMAGE;
	}

}
