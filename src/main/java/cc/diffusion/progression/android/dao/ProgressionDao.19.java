package cc.diffusion.progression.android.dao;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.task.Task;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

public class ProgressionDao {

    private static final Logger log = Logger.getLogger(ProgressionDao.class);

    private SQLiteDatabase db;
    private Context ctx;

    enum SORT_TYPE {
        STRING,
        DOUBLE,
        BOOL;

    }

    private Product transformCursorToProduct(final Cursor cursor) {

        final Product product = new Product();
        product.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        product.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE,
                cursor.getLong(cursor.getColumnIndex("task_item_type_id")), null));
        if (!cursor.isNull(cursor.getColumnIndex("product_type_id"))) {
            product.setTypeRef(RecordsUtils.createRecordRef(RecordType.PRODUCT_TYPE,
                    cursor.getLong(cursor.getColumnIndex("product_type_id")), null));
        }
        product.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        product.setCode(cursor.getString(cursor.getColumnIndex("code")));
        product.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        product.setPrice(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("price"))));
        product.setTaxable(cursor.getInt(cursor.getColumnIndex("taxable")) == 1);
        if (!cursor.isNull(cursor.getColumnIndex("image_id"))) {
            product.setProductImageRef(new RecordRef(RecordType.PRODUCT_IMAGE, null,
                    cursor.getLong(cursor.getColumnIndex("image_id"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("product_category_id"))) {
            product.setProductCategoryRef(new RecordRef(RecordType.PRODUCT_CATEGORY, null,
                    cursor.getLong(cursor.getColumnIndex("product_category_id"))));
        }
        final long removed = cursor.getLong(cursor.getColumnIndex("removed"));
        if (removed > 0) {
            product.setRemoved(new Date(removed));
        }

        if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
            product.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG,
                    null,
                    cursor.getLong(cursor.getColumnIndex("tax_config_id")),
                    cursor.getString(cursor.getColumnIndex("tax_config_label"))));
        }

        final Cursor relatedCursor = db.query(ProgressionDbHelper.PRODUCT_RELATED, null,
                "parent_product_id=?", new String[]{String.valueOf(product.getId())}, null, null, null);
        product.setRelatedProducts(new ArrayOfRecord());
        while (relatedCursor.moveToNext()) {
            final RelatedProduct relatedProduct = new RelatedProduct();
            relatedProduct.setRelatedProductRef(RecordsUtils.createRecordRef(RecordType.PRODUCT,
                    relatedCursor.getLong(relatedCursor.getColumnIndex("product_id")), null));
            relatedProduct.setQuantity(relatedCursor.getFloat(relatedCursor.getColumnIndex("quantity")));
            product.getRelatedProducts().getRecord().add(relatedProduct);
        }
        relatedCursor.close();
        final Cursor propertiesCursor = db.query(RecordType.PRODUCT + "_PROPERTIES", null,
                "_id=?", new String[]{String.valueOf(product.getId())}, null, null, null);
        while (propertiesCursor.moveToNext()) {
            if (product.getProperties() == null) {
                product.setProperties(new ArrayOfProperty());
            }
            product.getProperties().getProperty().add(new Property(propertiesCursor.getString(propertiesCursor.getColumnIndex("name")),
                    propertiesCursor.getString(propertiesCursor.getColumnIndex("value"))));
        }
        propertiesCursor.close();

        return product;

    }

    private ProductImage transformCursorToProductImage(final Cursor cursor) {

        final ProductImage productImage = new ProductImage();
        productImage.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        productImage.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
        productImage.setName(cursor.getString(cursor.getColumnIndex("name")));
        productImage.setSize(cursor.getLong(cursor.getColumnIndex("size")));
        productImage.setContentType(cursor.getString(cursor.getColumnIndex("content_type")));

        return productImage;

    }

    public void deleteProductImageFilesOrphans() {
        final Cursor cursor = db.rawQuery("select product_image._id, filename from product_image left join product on product.image_id = product_image._id where product._id is null", null);
        final List<Long> deletedIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            final String filePath = cursor.getString(cursor.getColumnIndex("filename"));
            final File file = new File(filePath);
            log.info("delete file " + filePath);
            file.delete();
            deletedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        for (Long id : deletedIds) {
            db.delete(ProgressionDbHelper.PRODUCT_IMAGE, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    public void removeHumanResourceSignatureFile() {
        final String hrSignatureFilePath = String.format("%s/my_signature", getFilePathTemp());
        final File hrSignatureFile = new File(hrSignatureFilePath);
        if (hrSignatureFile.exists()) {
            hrSignatureFile.delete();
        }
    }

    public String getFilePathTemp() {
        return Utils.getTempDirectory(ctx).getAbsolutePath();
    }

    public float getClientRebate(Task task) {
        if (task.getClientRef() == null) {
            return 0f;
        }
        final Client client = (Client) get(task.getClientRef());
        if (client != null && null != client.getRebate()) {
            return client.getRebate();
        }
        return 0f;
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
