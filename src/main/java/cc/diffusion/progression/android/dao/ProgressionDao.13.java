package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.utils.LocalizedSearch;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao {

	/**
	 * Logger for this class
	 */
	private static final Logger log = Logger.getLogger(ProgressionDao.class);

	private SQLiteDatabase db;

	/**
	 * Recherche l'id d'un produit en fonction d'un code barre et d'un tarif. Cherche d'abord sur le code, puis sur le
	 * libellé ou la description, puis sur les propriétés du produit.
	 * 
	 * @param barcode code barre ou libel du produit
	 * @param productPriceListRef tarif pour lequel on recherche
	 * @return ID du produit associé au code ou 0 si aucun n'est trouvé
	 */
	public long getProductIdFromBarcode(String barcode, RecordRef productPriceListRef) {
		long result = 0;

		synchronized (this) {
			barcode = barcode.toLowerCase(Locale.FRENCH);

			Cursor c = null;
			ProductPriceList productPriceList = null;

			if (productPriceListRef != null && productPriceListRef.getId() > 0) {
				productPriceList = (ProductPriceList) get(productPriceListRef);
			}

			if (productPriceList == null) {
				c = db.rawQuery("SELECT p._id FROM PRODUCT p WHERE p.removed IS NULL AND lower(p.code) = ? LIMIT 1;", new String[] { barcode, });

				if (c.getCount() == 0) {
					c.close();

					c =
							db.rawQuery(
									"SELECT p._id from product p WHERE p.removed IS NULL AND (lower(p.label) = ? OR lower(p.description) = ?) LIMIT 1;",
									new String[] { barcode, barcode, });
				}

				if (c.getCount() == 0) {
					c.close();

					c =
							db.rawQuery(
									"SELECT p._id FROM product AS p LEFT JOIN product_properties AS props ON p._id = props.product_id WHERE p.removed IS NULL AND props.value = ? LIMIT 1;",
									new String[] { barcode, });
				}
			} else {
				c =
						db.rawQuery(
								"select p._id from "
										+ ProgressionDbHelper.PRODUCT
										+ " as p "
										+ (productPriceList.isExclusive() ? "" : "left ")
										+ "join "
										+ ProgressionDbHelper.PRICE
										+ " as pp on p._id = pp.product_id and pp.product_price_list_id = ? WHERE p.removed IS NULL AND lower(p.code) = ? LIMIT 1;",
								new String[] { String.valueOf(productPriceListRef.getId()), barcode, });

				if (c.getCount() == 0) {
					c.close();

					c =
							db.rawQuery(
									"select p._id from "
											+ ProgressionDbHelper.PRODUCT
											+ " as p "
											+ (productPriceList.isExclusive() ? "" : "left ")
											+ "join "
											+ ProgressionDbHelper.PRICE
											+ " as pp on p._id = pp.product_id and pp.product_price_list_id = ? WHERE p.removed IS NULL AND (lower(p.label) = ? or lower(p.description) = ?) LIMIT 1;",
									new String[] { String.valueOf(productPriceListRef.getId()), barcode, barcode, });
				}

				if (c.getCount() == 0) {
					c.close();

					c =
							db.rawQuery(
									"select p._id from "
											+ ProgressionDbHelper.PRODUCT
											+ " as p "
											+ (productPriceList.isExclusive() ? "" : "left ")
											+ "join "
											+ ProgressionDbHelper.PRICE
											+ " as pp on p._id = pp.product_id and pp.product_price_list_id = ? LEFT JOIN product_properties as props ON p._id = props.product_id WHERE p.removed IS NULL AND props.value = ? LIMIT 1;",
									new String[] { String.valueOf(productPriceListRef.getId()), barcode, });
				}
			}

			if (c != null) {
				if (c.moveToNext()) {
					result = c.getLong(c.getColumnIndex("_id"));
				}
				c.close();
			}
		}

		return result;
	}

	/**
	 * Retourne les références des produits liés manquants.
	 * 
	 * @return les références des produits liés manquants
	 */
	public List<RecordRef> getMissingRelatedProducts() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			String query =
				"SELECT product_id FROM " + ProgressionDbHelper.PRODUCT_RELATED + " WHERE product_id > 0 AND product_id NOT IN (SELECT _id FROM "
				+ ProgressionDbHelper.PRODUCT + ");";

			c = db.rawQuery(query, null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.PRODUCT, c.getInt(c.getColumnIndex("product_id")), null));
			}

			c.close();

			return result;
		}
	}

	/**
	 * Retrieve all missing product types based on all loaded products.
	 * 
	 * @return all missing product types based on all loaded products
	 */
	public List<RecordRef> getMissingProductTypes() {
		synchronized (this) {
			List<RecordRef> productTypes = new ArrayList<RecordRef>();

			Cursor cursor = null;

			StringBuilder query = new StringBuilder();

			query.append("SELECT distinct product_type_id FROM ");
			query.append(ProgressionDbHelper.PRODUCT);
			query.append(" WHERE product_type_id > 0 AND product_type_id NOT IN (SELECT _id FROM ");
			query.append(ProgressionDbHelper.PRODUCT_TYPE);
			query.append(");");

			cursor = db.rawQuery(query.toString(), null);

			while (cursor.moveToNext()) {
				RecordRef productTypeRef = RecordsUtils.createRecordRef(RecordType.PRODUCT, cursor.getInt(cursor.getColumnIndex("product_type_id")), null);
				productTypes.add(productTypeRef);
			}

			cursor.close();

			return productTypes;
		}
	}

	/**
	 * Retourne les références des produits manquants dans les items des tâches.
	 * 
	 * @return les références des produits manquants dans les items des tâches.
	 */
	public List<RecordRef> getMissingProducts() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			c =
					db.rawQuery("SELECT distinct product_id FROM " + RecordType.TASK.toString() + "_ITEMS WHERE product_id > 0 AND product_id IS NOT NULL AND product_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.PRODUCT
							+ ");", null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.PRODUCT, c.getInt(c.getColumnIndex("product_id")), null));
			}

			c.close();

			return result;
		}
	}

	/**
	 * Retourne les tarifs manquants.
	 * 
	 * @return les tarifs manquants.
	 */
	public List<RecordRef> getMissingProductPriceLists() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			c =
					db.rawQuery("SELECT distinct product_price_list_id FROM " + RecordType.TASK.toString() + " WHERE product_price_list_id  != 0  AND product_price_list_id IS NOT NULL AND product_price_list_id NOT IN (SELECT _id FROM "
							+ ProgressionDbHelper.PRODUCT_PRICE_LIST + ");",
							null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.PRODUCT_PRICE_LIST, c.getInt(c.getColumnIndex("product_price_list_id")), null));
			}

			c.close();

			return result;
		}

	}

	/**
	 * Récupère les produits référencés par les activités qui manquent en base
	 * 
	 * @return liste de produits manquants
	 */
	public List<RecordRef> getMissingProductsForActivities() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			c =
					db.rawQuery("SELECT distinct product_id FROM " + RecordType.ACTIVITY.toString() + " WHERE product_id > 0 AND product_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.PRODUCT + ");", null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.PRODUCT, c.getInt(c.getColumnIndex("product_id")), null));
			}

			c.close();

			return result;
		}
	}

	public List<RecordRef> getMissingTaxConfig() {
		List<RecordRef> result = new ArrayList<RecordRef>();

		synchronized (this) {
			Cursor c =
					db.rawQuery("SELECT DISTINCT tax_config_id FROM "
							+ ProgressionDbHelper.PRODUCT_CATEGORY
							+ " WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM "
							+ ProgressionDbHelper.TAX_CONFIG + ") " + "UNION SELECT DISTINCT tax_config_id FROM " + ProgressionDbHelper.PRODUCT
							+ " WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.TAX_CONFIG + ") "
							+ "UNION SELECT DISTINCT tax_config_id FROM TASK_ITEMS WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM "
							+ ProgressionDbHelper.TAX_CONFIG + ") "
							+ "UNION SELECT DISTINCT tax_config_id FROM TASK WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM "
							+ ProgressionDbHelper.TAX_CONFIG + ") ", null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.TAX_CONFIG, c.getInt(c.getColumnIndex("tax_config_id")), null));
			}

			c.close();
		}

		return result;
	}

	public List<RecordRef> getMissingTaxes() {
		List<RecordRef> result = new ArrayList<RecordRef>();

		synchronized (this) {
			String query =
					"select tax_id from task_item_list_tax_amount where tax_id is not null " + "and tax_id > 0 and tax_id not in ( " + "select _id from tax);";

			Cursor c = db.rawQuery(query, null);

			while (c.moveToNext()) {
				result.add(RecordsUtils.createRecordRef(RecordType.TAX, c.getInt(c.getColumnIndex("tax_id")), null));
			}

			c.close();
		}

		return result;
	}

	/**
	 * Retourne les références des catégories parentes manquantes pour les catégories de produits.
	 * 
	 * @return les références des catégories parentes manquantes pour les catégories de produits.
	 */
	public List<RecordRef> getMissingProductCategoriesInProductCategories() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			c =
					db.rawQuery(
							"SELECT DISTINCT parent_product_category_id FROM PRODUCT_CATEGORY WHERE parent_product_category_id IS NOT NULL"
									+ " AND parent_product_category_id > 0 AND parent_product_category_id NOT IN (SELECT _id FROM PRODUCT_CATEGORY)",
							null);

			while (c.moveToNext()) {
				result.add(new RecordRef(RecordType.PRODUCT_CATEGORY, null, c.getLong(c.getColumnIndex("parent_product_category_id"))));
			}

			c.close();

			return result;
		}
	}

	/**
	 * Retourne les références des catégories de produits utilisées pour les produits mais qui ne sont pas en base.
	 * 
	 * @return les références des catégories de produits manquantes pour les produits
	 */
	public List<RecordRef> getMissingProductCategoriesInProducts() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			String query =
					"SELECT DISTINCT p.product_category_id FROM product as p WHERE product_category_id  != 0  AND product_category_id IS NOT NULL"
							+ " and product_category_id NOT IN (SELECT _id FROM PRODUCT_CATEGORY)";

			c = db.rawQuery(query, null);

			while (c.moveToNext()) {
				result.add(new RecordRef(RecordType.PRODUCT_CATEGORY, null, c.getLong(c.getColumnIndex("product_category_id"))));
			}

			c.close();

			return result;
		}
	}

	/**
	 * Retourne la catégorie de produits demandée
	 * 
	 * @param productCategoryId id de la catégorie
	 * @return la catégorie
	 */
	private ProductCategory getProductCategory(long productCategoryId) {
		ProductCategory result = null;

		Cursor c = null;

		c =
				db.query(ProgressionDbHelper.PRODUCT_CATEGORY, null, "_id = ?", new String[] { String.valueOf(productCategoryId) },
						null, null, null);

		if (c.moveToNext()) {
			result = transformCursorToProductCategory(c);
		}

		c.close();

		return result;
	}

	/**
	 * Retourne les références des images utilisées pour les produits mais qui ne sont pas en base.
	 * 
	 * @return les références des images manquantes pour les produits
	 */
	public List<RecordRef> getMissingProductImages() {
		synchronized (this) {
			List<RecordRef> result = new ArrayList<RecordRef>();

			Cursor c = null;

			String query = "SELECT DISTINCT image_id FROM product WHERE image_id != 0  AND image_id IS NOT NULL" + " AND image_id NOT IN (SELECT _id FROM PRODUCT_IMAGE)";

			c = db.rawQuery(query, null);

			while (c.moveToNext()) {
				result.add(new RecordRef(RecordType.PRODUCT_IMAGE, null, c.getLong(c.getColumnIndex("image_id"))));
			}

			c.close();

			return result;
		}
	}

	/**
	 * Enregistre une categorie de produits dans la base, en remplaçant la version existante.
	 * 
	 * @param pc categorie de produits à enregistrer
	 */
	public void saveProductCategory(ProductCategory pc) {
		synchronized (this) {
			ContentValues cv = new ContentValues(3);

			cv.put("_id", pc.getId());
			cv.put("label", pc.getLabel());

			if (pc.getProductCategoryParentRef() == null) {
				cv.putNull("parent_product_category_id");
			} else {
				cv.put("parent_product_category_id", pc.getProductCategoryParentRef().getId());
			}

			if (pc.getRemoved() == null) {
				cv.putNull("removed");
			} else {
				cv.put("removed", pc.getRemoved().getTime());
			}

			if (pc.getTaxConfigRef() != null) {
				cv.put("tax_config_id", pc.getTaxConfigRef().getId());
				cv.put("tax_config_label", pc.getTaxConfigRef().getLabel());
			} else {
				cv.putNull("tax_config_id");
				cv.putNull("tax_config_label");
			}

			db.delete(ProgressionDbHelper.PRODUCT_CATEGORY, "_id = ?", new String[] { String.valueOf(pc.getId()) });

			db.insert(ProgressionDbHelper.PRODUCT_CATEGORY, null, cv);
		}
	}

	/**
	 * Retourne la liste des categories de produits contenues dans productCategoryParent, si celle-ci est nulle, retourne les categories de produits sans parent.
	 * 
	 * @param includeRemoved indique si les catégories supprimées doivent aussi être retournées
	 * @param productCategoryParent la catégorie parente pour laquelle il faut retourner les sous-catégories
	 * @return liste des categories de produits, ou null si aucune n'est trouvée
	 */
	public List<ProductCategory> getProductCategories(boolean includeRemoved, ProductCategory productCategoryParent) {
		synchronized (this) {
			List<ProductCategory> result = null;

			Cursor c = null;

			StringBuilder where = new StringBuilder();

			if (!includeRemoved) {
				where.append("removed is null ");
			}

			String[] whereArgs = null;

			if (productCategoryParent != null) {
				if (where.length() > 0) {
					where.append(" AND ");
				}

				where.append("parent_product_category_id = ?");
				whereArgs = new String[] { String.valueOf(productCategoryParent.getId()), };
			} else {
				if (where.length() > 0) {
					where.append(" AND ");
				}

				where.append("parent_product_category_id is null");
			}

			c = db.query(ProgressionDbHelper.PRODUCT_CATEGORY, null, where.toString(), whereArgs, null, null, "lower(label)");

			while (c.moveToNext()) {
				if (result == null) {
					result = new ArrayList<ProductCategory>(c.getCount());
				}

				ProductCategory pc = transformCursorToProductCategory(c);

				result.add(pc);
			}

			c.close();

			return result;
		}
	}

	public void fillProductCategoryIds(List<Long> result, long parentId) {
		synchronized (this) {
			Cursor c = null;
			c =
					db.query(true, ProgressionDbHelper.PRODUCT_CATEGORY, null, "parent_product_category_id = ?",
							new String[] { String.valueOf(parentId) }, null, null, null, null);

			Long tmpId;
			while (c.moveToNext()) {
				tmpId = c.getLong(c.getColumnIndex("_id"));

				if (!result.contains(tmpId)) {
					result.add(tmpId);
					fillProductCategoryIds(result, tmpId);
				}
			}

			c.close();
		}
	}

	/**
	 * Recherche les produits en fonction du texte, du tarif et de la catégorie.
	 * 
	 * @param searchText texte à rechercher
	 * @param productPriceListRef tarif à appliquer
	 * @param productCategory catégorie de produits à rechercher
	 * @param searchLimit limite appliquée à la recherche
	 * @return liste des produits correspondant aux critères en entrée
	 */
	public List<Product> searchProducts(String searchText, RecordRef productPriceListRef, ProductCategory productCategory, SearchLimit searchLimit) {
		log.info("searchProducts : text = \"" + searchText + "\", productPriceListRef = " + (productPriceListRef != null ? productPriceListRef.toString() : "null") + ", productCategory = "
				+ (productCategory != null ? productCategory.getLabel() : "null"));

		synchronized (this) {
			List<Long> productCategoryIds = new ArrayList<Long>();

			if (productCategory != null) {
				productCategoryIds.add(productCategory.getId());
				this.fillProductCategoryIds(productCategoryIds, productCategory.getId());
			}

			// gère les recherches sur tous les mots, en rajoutant un * à la
			// fin de chaque
			List<String> searchTextList = Utils.split(Utils.replaceAccents(searchText), ' ');

			StringBuilder ftsSearchBuilder = new StringBuilder();
			for (String searchTextElt : searchTextList) {
				ftsSearchBuilder.append('"');
				searchTextElt = searchTextElt.replaceAll("\"", "");
				searchTextElt = searchTextElt.replaceAll("-", " ");
				ftsSearchBuilder.append(searchTextElt);
				ftsSearchBuilder.append("*\" ");
			}

			String likeTextContains = String.format("%%%s%%", Utils.replaceAccents(searchText));

			String ftsSearch = ftsSearchBuilder.toString();

			String[] sqlArgs = null;

			List<Product> result = new ArrayList<Product>();
			ProductPriceList productPriceList = null;

			if (productPriceListRef != null) {
				productPriceList = getProductPriceList(productPriceListRef.getId());
			}

			String limit = searchLimit.toSQLString();

			Cursor c = null;
			StringBuilder sqlBuilder;

			if (productPriceList == null) {
				sqlBuilder = new StringBuilder();

				sqlBuilder.append("select ");
				sqlBuilder.append(" p.* ");
				sqlBuilder.append("from PRODUCT p ");
				sqlBuilder.append("where p.removed is null ");
				sqlBuilder.append(" " + "AND (" + "p._id in (SELECT docid FROM product_fts WHERE product_fts MATCH ?) OR ? = '' " + "OR legacy_search like ? " + ") ");

				if (productCategory != null) {
					sqlBuilder.append(" AND product_category_id in (");
					sqlBuilder.append(makePlaceholders(productCategoryIds.size()));
					sqlBuilder.append(") ");
				}

				sqlBuilder.append("order by lower(label) ");
				sqlBuilder.append(limit);
				sqlBuilder.append(';');

				List<String> sqlArgsList = new ArrayList<String>();

				String[] firstSqlArgs = { ftsSearch, ftsSearch, likeTextContains, };

				sqlArgsList.addAll(Arrays.asList(firstSqlArgs));

				for (Long eltId : productCategoryIds) {
					sqlArgsList.add(String.valueOf(eltId));
				}

				sqlArgs = sqlArgsList.toArray(new String[sqlArgsList.size()]);

				c = db.rawQuery(sqlBuilder.toString(), sqlArgs);
			} else {
				List<String> sqlArgsList = new ArrayList<String>();

				String[] firstSqlArgs = { String.valueOf(productPriceListRef.getId()), ftsSearch, ftsSearch, likeTextContains, };

				sqlArgsList.addAll(Arrays.asList(firstSqlArgs));

				for (Long eltId : productCategoryIds) {
					sqlArgsList.add(String.valueOf(eltId));
				}

				sqlArgs = sqlArgsList.toArray(new String[sqlArgsList.size()]);

				// on crée la chaine sql
				sqlBuilder = new StringBuilder();

				sqlBuilder.append("select p.*, ifnull(pp.price, p.price) as realPrice ");

				sqlBuilder.append("from ");
				sqlBuilder.append(ProgressionDbHelper.PRODUCT).append(" as p ");
				sqlBuilder.append(productPriceList.isExclusive() ? "" : "left ");
				sqlBuilder.append("join ");
				sqlBuilder.append(ProgressionDbHelper.PRICE);
				sqlBuilder.append(" as pp on p._id = pp.product_id and pp.product_price_list_id = ? ");
				sqlBuilder.append("WHERE p.removed IS NULL and  ");

				sqlBuilder.append("(p._id in " + "(SELECT docid FROM product_fts WHERE product_fts MATCH ?) OR ? = ''" + "OR legacy_search like ? " + ") ");

				// on positionne les conditions sur les catégories
				if (productCategory != null) {
					sqlBuilder.append(" AND product_category_id in (");
					sqlBuilder.append(makePlaceholders(productCategoryIds.size()));
					sqlBuilder.append(") ");
				}

				sqlBuilder.append("order by lower(label) ");
				sqlBuilder.append(limit);
				sqlBuilder.append(";");

				c = db.rawQuery(sqlBuilder.toString(), sqlArgs);
			}

			if (c != null) {
				if (c.getCount() == 0) {
					c.close();
					return result;
				}

				while (c.moveToNext()) {
					Product product = transformCursorToProduct(c);

					if (productPriceList != null) {
						product.setActualPrice(new BigDecimal(String.valueOf(c.getDouble(c.getColumnIndex("realPrice")))));
					} else {
						product.setActualPrice(product.getPrice());
					}

					result.add(product);
				}
				c.close();
			}

			return result;
		}
	}


	/**
	 * Recherche les enregistrements (ressources, clients ou noeuds).
	 * 
	 * @param searchText texte à rechercher
	 * @param conditions conditions supplémentaires de la clause WHERE
	 * @param recordType type des enregistrements recherchés
	 * @param localizedSearch recherche par position, peut être nulle
	 * @param limit nombre maximal de résultats
	 * @return liste des enregistrements correspondant aux critères en entrée
	 */
	public List<Record> searchRecords(String searchText, String conditions, RecordType recordType, LocalizedSearch localizedSearch, int limit) {
		String searchTextSQL = searchText;
		if (!GenericValidator.isBlankOrNull(searchTextSQL)) {
			searchTextSQL = "%" + Utils.replaceAccents(searchText) + "%";
		}

		StringBuilder sqlBuilder = new StringBuilder().append("SELECT DISTINCT ");

		String recordTypeName = recordType.toString().toUpperCase();
		sqlBuilder.append(recordTypeName).append(".* FROM ").append(recordType.toString());

		if (!GenericValidator.isBlankOrNull(searchTextSQL)) {
			sqlBuilder.append(" LEFT JOIN ").append(recordTypeName).append("_PROPERTIES as prop ON ").append(recordTypeName).append("._id =  prop.internal_")
					.append(recordTypeName.toLowerCase(Locale.FRENCH)).append("_id ");
		}

		String localizedSearchWhereClause = null;

		if (localizedSearch != null) {
			localizedSearchWhereClause = localizedSearch.getPositionWhereClause();
		}

		// filtre sur les conditions eventuelles
		if (!GenericValidator.isBlankOrNull(conditions)) {
			sqlBuilder.append(" WHERE ").append(conditions);

			if (!GenericValidator.isBlankOrNull(localizedSearchWhereClause)) {
				sqlBuilder.append(" AND ").append(localizedSearchWhereClause);
			}
		} else if (!GenericValidator.isBlankOrNull(localizedSearchWhereClause)) {
			sqlBuilder.append(" WHERE ").append(localizedSearchWhereClause);
		}

		sqlBuilder.append(" order by lower(label_search) limit " + limit + ";");

		List<Record> result = new ArrayList<Record>();

		String[] args = null;

		if (!GenericValidator.isBlankOrNull(searchTextSQL)) {
			int nb = 2;

			if (recordType == RecordType.CLIENT || recordType == RecordType.NODE) {
				nb += EntitySearchActivity.LOCAL_ADDRESS_FIELDS.length;
			}

			List<Object> tmpArgs = new ArrayList<Object>();

			for (int i = 0; i < nb; i++) {
				tmpArgs.add(searchTextSQL);
			}

			args = new String[nb];
			tmpArgs.toArray(args);
		}

		log.info("searchRecords : " + sqlBuilder.toString());

		Cursor c = db.rawQuery(sqlBuilder.toString(), args);

		if (c != null) {
			if (c.getCount() == 0) {
				c.close();

				return result;
			}

			while (c.moveToNext()) {
				switch (recordType) {
				case RESOURCE:
					result.add(transformCursorToResource(c));
					break;

				case CLIENT:
					result.add(transformCursorToClient(c));
					break;

				case NODE:
					result.add(transformCursorToNode(c));
					break;

				default:
					break;
				}
			}

			c.close();
		}

		return result;
	}
}
