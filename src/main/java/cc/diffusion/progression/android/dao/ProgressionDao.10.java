package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.service.SyncMode;
import cc.diffusion.progression.android.utils.ProgressionSignatureDecoder;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.ProductPrice;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao {

	private static final Logger log = Logger.getLogger(ProgressionDao.class);

	private SQLiteDatabase db;
	private Context ctx;

	private static Profile profile = null;
	private static String profileSessionId = null;

	private void saveTaskSignature(TaskSignature taskSignature) {
		synchronized (this) {
			if (taskSignature.getId() != null && taskSignature.getId() > 0) {
				db.delete(ProgressionDbHelper.TASK_SIGNATURE, "id=?", new String[] { String.valueOf(taskSignature.getId()) });
			} else if(taskSignature.getUID() != null) {
				db.delete(ProgressionDbHelper.TASK_SIGNATURE, "uid=?", new String[] { taskSignature.getUID() });
			}

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(taskSignature.getData());
				oos.close();

				ContentValues row = new ContentValues();
				row.put("uid", taskSignature.getUID());
				if (taskSignature.getId() != null && taskSignature.getId() > 0) {
					row.put("id", taskSignature.getId());
				}
				row.put("signature", baos.toByteArray());
				baos.close();

				db.insert(ProgressionDbHelper.TASK_SIGNATURE, null, row);
			} catch (Exception e) {
				log.error("An error occured saving TaskSignature", e);
			}
		}
	}

	private void saveHumanResourceSignature(HumanResourceSignature hrSignature) {
		synchronized (this) {
			try {
				HumanResourceSignature prevSignature = getHumanResourceSignature();

				if (prevSignature != null
						&& !GenericValidator.isBlankOrNull(prevSignature.getFilename())) {
					File previousSignatureFile = new File(prevSignature.getFilename());
					if (previousSignatureFile.exists()) {
						previousSignatureFile.delete();
					}
				}

				ContentValues row = new ContentValues();
				if (hrSignature.getUID() != null) {
					row.put("uid", hrSignature.getUID());
				}
				if (hrSignature.getId() != null && hrSignature.getId() > 0) {
					row.put("id", hrSignature.getId());
				}

				if (profile.getHumanResource() != null) {
					profile.getHumanResource()
							.setSignatureRef(RecordsUtils.createRecordRef(hrSignature));
				}

				if (hrSignature.getData() != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					oos.writeObject(hrSignature.getData());
					oos.close();
					row.put("signature", baos.toByteArray());
					baos.close();

					String filepathExt = "my_signature.png";

					if (hrSignature.getContentType() != null
							&& !"image/x-progression-signature-v2".equalsIgnoreCase(
									hrSignature.getContentType())) {

						filepathExt = "my_signature"
								+ contentTypeExtension(hrSignature.getContentType());
						File signatureTmpFile = new File(getFilePathTemp(), filepathExt);
						FileOutputStream fos = new FileOutputStream(signatureTmpFile);
						fos.write(hrSignature.getData());
						fos.close();
					} else {
						Bitmap bitmap = ProgressionSignatureDecoder.signatureToBitmap(hrSignature
								.getData());
						File signatureTmpFile = new File(getFilePathTemp(), filepathExt);
						FileOutputStream fos = new FileOutputStream(signatureTmpFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
					}

					String prettyUrl = String.format("%s/" + filepathExt, getFilePathTemp());
					hrSignature.setFilename(prettyUrl);
					row.put("filename", hrSignature.getFilename());
				}

				if (hrSignature.getUID() != null
						&& getHumanResourceSignature(hrSignature.getUID()) != null) {
					db.update(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, row, "uid=?",
							new String[] { hrSignature.getUID() });
				} else if (hrSignature.getId() != null && hrSignature.getId() > 0
						&& getHumanResourceSignature(hrSignature.getId()) != null) {
					db.update(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, row, "id=?",
							new String[] { String.valueOf(hrSignature.getId()) });
				} else {
					db.insert(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, row);
				}
			} catch (Exception e) {
				log.error("An error occured saving HRSignature", e);
			}
		}
	}

	private void saveHumanResourceAttachment(HumanResourceAttachment hrAttach) {
		synchronized (this) {
			try {
				db.delete(RecordType.HUMAN_RESOURCE_ATTACHMENT.toString(), "id=?",
						new String[] { String.valueOf(hrAttach.getId()) });
				ContentValues row = new ContentValues();
				if (hrAttach.getId() != null && hrAttach.getId() > 0) {
					row.put("id", hrAttach.getId());

					String fileNameSuffix = "hr_" + hrAttach.getId();
					if (hrAttach.getContentType() != null) {
						fileNameSuffix += contentTypeExtension(hrAttach.getContentType());
					}
					String prettyURL = getFilePathTemp() + '/' + fileNameSuffix;

					File file = new File(prettyURL);
					if (file.exists()) {
						file.delete();
					}

					if (hrAttach.getData() != null) {
						File prettyFile = new File(getFilePathTemp(), fileNameSuffix);
						FileOutputStream fos = new FileOutputStream(prettyFile);
						fos.write(hrAttach.getData());
						fos.close();

						hrAttach.setFilename(prettyURL);
						row.put("fileName", prettyURL);
					}
				}
				if (hrAttach.getUID() != null) {
					row.put("uid", hrAttach.getUID());
				}
				if (hrAttach.getName() != null) {
					row.put("name", hrAttach.getName());
				}
				if (hrAttach.getContentType() != null) {
					row.put("content_type", hrAttach.getContentType());
				}
				row.put("size", hrAttach.getSize());

				db.insert(RecordType.HUMAN_RESOURCE_ATTACHMENT.toString(), null, row);

			} catch (Exception e) {
				log.error("An error occured saving HRAttachment", e);
			}
		}
	}

	private static String contentTypeExtension(String contentType) {
		return contentType.replace("image/", ".").replace('/', '_').replace('\\', '_');
	}

	public void updateTaskItemListId(RecordRef ref, long taskItemListID) {
		synchronized (this) {
			long internalId = getInternalId(ref);
			ContentValues row = new ContentValues(1);
			row.put("task_item_list_id", taskItemListID);

			db.update(RecordType.TASK_ITEM_LIST.toString(), row, "internal_task_id = ?",
					new String[] { String.valueOf(internalId) });
		}
	}

	private void saveTaskHelpers(String taskUID, ArrayOfRecordRef arrayOfHRRef) {
		synchronized (this) {
			if (null == arrayOfHRRef) {
				return;
			}
			db.delete(ProgressionDbHelper.TASK_HELPERS, "task_uid=?", new String[] { taskUID });

			if (arrayOfHRRef != null) {
				for (RecordRef recordRef : arrayOfHRRef.getRecordRef()) {
					ContentValues row = new ContentValues(3);
					row.put("task_uid", taskUID);
					row.put("hr_id", recordRef.getId());
					row.put("hr_label", recordRef.getLabel());
					db.insert(ProgressionDbHelper.TASK_HELPERS, null, row);
				}
			}
		}
	}

	private void saveProduct(SyncMode syncMode, Product product) {
		synchronized (this) {
			if (syncMode == SyncMode.QUICK) {
				db.delete(ProgressionDbHelper.PRODUCT, "_id = ?",
						new String[] { String.valueOf(product.getId()) });
				db.delete(ProgressionDbHelper.PRODUCT_PROPERTIES, "product_id = ?",
						new String[] { String.valueOf(product.getId()) });
				db.delete(ProgressionDbHelper.PRODUCT_RELATED, "parent_product_id = ?",
						new String[] { String.valueOf(product.getId()) });
				db.delete(ProgressionDbHelper.PRODUCT_FTS, "docid = ?",
						new String[] { String.valueOf(product.getId()) });
			}

			ContentValues row = new ContentValues();
			row.put("_id", product.getId());
			if (product.getTypeRef() != null) {
				row.put("product_type_id", product.getTypeRef().getId());
			} else {
				row.putNull("product_type_id");
			}

			if (product.getTaskItemTypeRef() != null) {
				row.put("task_item_type_id", product.getTaskItemTypeRef().getId());
			}

			row.put("label", product.getLabel());
			row.put("code", product.getCode());
			row.put("description", product.getDescription());
			row.put("price", product.getPrice().doubleValue());
			row.put("taxable", product.isTaxable());
			row.put(
					"legacy_search",
					Utils.replaceAccents(product.getLabel()) + ' '
							+ Utils.replaceAccents(product.getCode()) + ' '
							+ Utils.replaceAccents(product.getDescription()));
			if (product.getRemoved() != null) {
				row.put("removed", product.getRemoved().getTime());
			} else {
				row.putNull("removed");
			}
			if (product.getProductCategoryRef() != null) {
				row.put("product_category_id", product.getProductCategoryRef().getId());
			} else {
				row.putNull("product_category_id");
			}

			if (product.getTaxConfigRef() != null) {
				row.put("tax_config_id", product.getTaxConfigRef().getId());
				row.put("tax_config_label", product.getTaxConfigRef().getLabel());
			} else {
				row.putNull("tax_config_id");
				row.putNull("tax_config_label");
			}

			if (product.getProductImageRef() != null) {
				row.put("image_id", product.getProductImageRef().getId());
			} else {
				row.putNull("image_id");
			}

			int updateCount = db.update(ProgressionDbHelper.PRODUCT, row, "_id=?",
					new String[] { String.valueOf(product.getId()) });
			if (updateCount == 0) {
				db.insert(ProgressionDbHelper.PRODUCT, null, row);
			}

			ContentValues rowFTS = new ContentValues(4);
			rowFTS.put("docid", product.getId());
			rowFTS.put("label", Utils.replaceAccents(product.getLabel()));
			rowFTS.put("code", Utils.replaceAccents(product.getCode()));
			rowFTS.put("description", Utils.replaceAccents(product.getDescription()));
			db.insert(ProgressionDbHelper.PRODUCT_FTS, null, rowFTS);

			if (product.getProperties() != null) {
				for (Property prop : product.getProperties().getProperty()) {
					ContentValues rowProp = new ContentValues(3);
					rowProp.put("product_id", product.getId());
					rowProp.put("name", prop.getName());
					rowProp.put("value", String.valueOf(prop.getValue()));
					db.insert(ProgressionDbHelper.PRODUCT_PROPERTIES, null, rowProp);
				}
			}

			// Related Products
			if (product.getRelatedProducts() != null) {
				for (Record rec : product.getRelatedProducts().getRecord()) {
					RelatedProduct p = (RelatedProduct) rec;
					row = new ContentValues();
					row.put("product_id", p.getRelatedProductRef().getId());
					row.put("parent_product_id", product.getId());
					row.put("quantity", p.getQuantity());

					Cursor c = db.query(ProgressionDbHelper.PRODUCT_RELATED, null,
							"parent_product_id = ? AND product_id = ?", new String[] {
									String.valueOf(product.getId()),
									String.valueOf(p.getRelatedProductRef().getId()) }, null, null,
							null);
					boolean relatedProductExists = c.getCount() > 0;
					c.close();

					if (!relatedProductExists) {
						db.insert(ProgressionDbHelper.PRODUCT_RELATED, null, row);
					} else {
						db.update(ProgressionDbHelper.PRODUCT_RELATED, row,
								"parent_product_id = ? AND product_id = ?", new String[] {
										String.valueOf(product.getId()),
										String.valueOf(p.getRelatedProductRef().getId()) });
					}
				}
			}

			// Prices
			if (product.getProductPrices() != null) {
				long nowTimestamp = System.currentTimeMillis();
				for (Record rec : product.getProductPrices().getRecord()) {
					saveProductPrice((ProductPrice) rec);
				}
				// on supprime les orphelins
				int delete = db.delete(ProgressionDbHelper.PRICE,
						"product_id = ? and updated < ?", new String[] {
								String.valueOf(product.getId()), String.valueOf(nowTimestamp) });
				if (delete > 0) {
					log.warn(delete + " orphaned product price(s) deleted");
				}
			}
		}
	}

	private void saveProductPrice(ProductPrice productPrice) {
		// MAJ de l'enregistrement
		ContentValues row = new ContentValues();
		row.put("price", productPrice.getPrice() != null ? productPrice.getPrice().doubleValue() : 0.0);
		row.put("updated", System.currentTimeMillis());
		int updateCount = db.update(ProgressionDbHelper.PRICE, row,
				"product_id = ? AND product_price_list_id = ?",
				new String[] { String.valueOf(productPrice.getProductRef().getId()),
						String.valueOf(productPrice.getProductPriceListRef().getId()) });
		// si aucun enregistrement a mettre a jour on insere
		if (updateCount == 0) {
			row.put("product_price_list_id", productPrice.getProductPriceListRef().getId());
			row.put("product_id", productPrice.getProductRef().getId());
			db.insert(ProgressionDbHelper.PRICE, null, row);
		}
	}

	private void saveProductPriceList(ProductPriceList productPriceList) {
		synchronized (this) {
			if (get(RecordType.PRODUCT_PRICE_LIST, productPriceList.getId()) != null) {
				db.delete(ProgressionDbHelper.PRODUCT_PRICE_LIST, "_id = ?",
						new String[] { String.valueOf(productPriceList.getId()) });
			}
			ContentValues row = new ContentValues();
			row.put("_id", productPriceList.getId());
			row.put("label", productPriceList.getLabel());
			row.put("exclusive", productPriceList.isExclusive());
			if (productPriceList.getRemoved() != null) {
				row.put("removed", productPriceList.getRemoved().getTime());
			} else {
				row.putNull("removed");
			}
			db.insert(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, row);
		}
	}

	@SuppressWarnings("resource")
	public void saveProductImage(ProductImage productImage) {
		synchronized (this) {
			try {
				ContentValues row = new ContentValues();
				row.put("_id", productImage.getId());
				row.put("name", productImage.getName());
				// Si le ProductImage n'a pas de filename, on sauvegarde la data sur disque
				if (productImage.getData() != null && productImage.getFilename() == null) {

					File productImagesDirectory = new File(ctx.getExternalFilesDir(null)
							.getAbsolutePath() + "/productImages/");
					if (!productImagesDirectory.exists()) {
						productImagesDirectory.mkdirs();
					}
					String filename = String.format("%d-%s",
							productImage.getId() != null ? productImage.getId() : 0, productImage
									.getName().replaceAll("/", "_"));
					productImage.setFilename(String.format("%s/%s",
							productImagesDirectory.getAbsolutePath(), filename));
					File photoFile = new File(productImagesDirectory, filename);

					FileOutputStream fos = new FileOutputStream(photoFile);
					fos.write(productImage.getData());
					fos.close();
					productImage.setData(null);
				}
				if (productImage.getFilename() != null) {
					row.put("filename", productImage.getFilename());
				} else {
					row.putNull("filename");
				}
				row.put("size", productImage.getSize());
				row.put("content_type", productImage.getContentType());
				if (getProductImage(productImage.getId()) == null) {
					db.insert(ProgressionDbHelper.PRODUCT_IMAGE, null, row);
				} else {
					db.update(ProgressionDbHelper.PRODUCT_IMAGE, row, "_id=?",
							new String[] { String.valueOf(productImage.getId()) });
				}
			} catch (Exception e) {
				log.error("An error occured saving ProductImage", e);
			}
		}
	}

	private WorkflowStep getWorkflowStepByLogicId(long workflowId, int logicId) {
		synchronized (this) {
			Cursor c = db.query(ProgressionDbHelper.WORKFLOW_STEP, null,
					"workflow_id = ? AND logic_id = ?", new String[] { String.valueOf(workflowId),
							String.valueOf(logicId) }, null, null, null);
			WorkflowStep workflowStep = transformCursorToWorkflowStep(c);
			c.close();
			return workflowStep;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public WorkflowStep getWorkflowStepByLogicId(Task task, int logicId) {
		synchronized (this) {
			TaskType taskType = getTaskType(task.getTypeRef().getId());
			Workflow workflow = getWorkflow(taskType.getWorkflowRef().getId());
			for (WorkflowStep step : (List<WorkflowStep>) (List) workflow.getSteps().getRecord()) {
				if (step.getLogicId() == logicId) {
					return step;
				}
			}
			return null;
		}
	}

	public Workflow getWorkflow(long workflowId) {
		synchronized (this) {
			Workflow workflow = null;
			Cursor c = db.query(ProgressionDbHelper.WORKFLOW, null, "_id=?",
					new String[] { String.valueOf(workflowId) }, null, null, null);
			if (c.moveToNext()) {
				workflow = new Workflow();
				workflow.setId(workflowId);
				workflow.setLabel(c.getString(c.getColumnIndex("label")));
				workflow.setStartTransitionRef(new RecordRef());
				workflow.getStartTransitionRef().setType(RecordType.WORKFLOW_TRANSITION);
				workflow.getStartTransitionRef().setId(
						c.getLong(c.getColumnIndex("start_transition_id")));

				ArrayOfRecord arrayOfStep = new ArrayOfRecord();
				arrayOfStep.getRecord().addAll(
						getWorkflowStepQuery("workflow_id=?",
								new String[] { String.valueOf(workflowId) }));

				workflow.setSteps(arrayOfStep);
			}
			c.close();

			return workflow;
		}
	}

	public Profile getProfileForPrintPreview() {
		Profile profile = getProfileFromDB(false);
		if (profile != null && profile.getCie() != null && profile.getCie().getConfig() != null) {
			// on supprime toute les configurations de templates
			profile.getCie()
					.getConfig()
					.getCieConfig()
					.remove(new CieConfig(CieConfigKey._KEY.tx_mobile_template_offline.toString()));
			profile.getCie()
					.getConfig()
					.getCieConfig()
					.remove(new CieConfig(CieConfigKey._KEY.tx_mobile_template_offline_css
							.toString()));
			profile.getCie()
					.getConfig()
					.getCieConfig()
					.remove(new CieConfig(
							CieConfigKey._KEY.tx_mobile_template_offline_preprocessor.toString()));
			profile.getCie()
					.getConfig()
					.getCieConfig()
					.remove(new CieConfig(CieConfigKey._KEY.tx_mobile_print_offline.toString()));
		}
		return profile;
	}

	public HumanResource getCurrentHumanResource() {
		Profile profile = getProfile(false);
		return profile != null ? profile.getHumanResource() : null;
	}

	public long getCurrentHumanResourceId() {
		Profile profile = getProfile(false);
		if (profile != null) {
			HumanResource hr = profile.getHumanResource();
			if (hr != null) {
				return hr.getId();
			}
		}
		return 0;
	}

	public boolean isCurrentHROwnsTask(String uid) {
		return getCurrentHumanResourceId() == getTaskByUID(uid).getHumanResourceRef().getId();
	}

	public Profile getProfile(boolean onlyFromDB) {
		String currentSessionId = Utils.getPreference(ctx, ProgressionPreference.UID);
		if (currentSessionId == null) {
			return null;
		}

		if (onlyFromDB || profileSessionId == null || !currentSessionId.equals(profileSessionId)
				|| profile == null) {
			profileSessionId = currentSessionId;
			profile = null;
			profile = getProfileFromDB(false);
		}
		return profile;
	}
}
