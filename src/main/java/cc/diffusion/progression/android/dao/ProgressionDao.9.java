package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao {

    private static final Logger log = Logger.getLogger(ProgressionDao.class);
    
    private SQLiteDatabase db;

    public synchronized boolean saveTask(Task task, boolean saveinvoices) {
        Boolean result = false;
        long id = getInternalId(task);
        if (id > 0) {
            result = true;
        }

        ContentValues contentValues = new ContentValues();
        if (task.getId() != null && task.getId() > 0)
            contentValues.put("task_id", task.getId());
        if (!GenericValidator.isBlankOrNull(task.getCode()))
            contentValues.put("code", task.getCode());
        contentValues.put("summary", task.getSummary());
        contentValues.put("description", task.getDescription());
        contentValues.put("duration", task.getDuration());
        if (task.getRv() != null) {
            contentValues.put("rv", task.getRv().getTime());
        } else {
            contentValues.putNull("rv");
        }
        contentValues.put("task_type_id", task.getTypeRef().getId());
        contentValues.put("task_type_label", task.getTypeRef().getLabel());
        contentValues.put("idx", task.getIndex());
        contentValues.put("priority_id", task.getPriorityRef().getId());
        contentValues.put("priority_label", task.getPriorityRef().getLabel());
        if (task.getHumanResourceRef() != null) {
            contentValues.put("hr_id", task.getHumanResourceRef().getId());
            contentValues.put("hr_label", task.getHumanResourceRef().getLabel());
        } else {
            contentValues.put("hr_id", 0);
            contentValues.put("hr_label", (String) null);
        }
        contentValues.put("override_mandatory_signature", task.isOverrideMandatorySignature());
        if (task.getPrimaryTagRef() != null) {
            contentValues.put("primary_tag_id", task.getPrimaryTagRef().getId());
            contentValues.put("primary_tag_label",
                    task.getPrimaryTagRef().getLabel());
        }
        if (task.getClientRef() != null && task.getClientRef().getLabel() != null) {
            contentValues.put("client", task.getClientRef().getLabel());
            if (task.getClientRef().getId() > 0) {
                contentValues.put("client_id", task.getClientRef().getId());
            } else {
                contentValues.putNull("client_id");
            }
            if (!GenericValidator.isBlankOrNull(task.getClientRef().getUID())) {
                contentValues.put("client_uid", task.getClientRef().getUID());
            } else {
                contentValues.putNull("client_uid");
            }
        } else {
            contentValues.putNull("client");
            contentValues.putNull("client_id");
            contentValues.putNull("client_uid");
        }

        if (task.getClientAddress() != null) {
            contentValues.put("client_address",
                    task.getClientAddress().getAddress());
            contentValues.put("client_app", task.getClientAddress().getApp());
            contentValues.put("client_city", task.getClientAddress().getCity());
            contentValues.put("client_province",
                    task.getClientAddress().getProvince());
            contentValues.put("client_country",
                    task.getClientAddress().getCountry());
            contentValues.put("client_postal_code",
                    task.getClientAddress().getPostalCode());
            contentValues.put("client_phone", task.getClientAddress().getPhone());
            contentValues.put("client_fax", task.getClientAddress().getFax());
            contentValues.put("client_email", task.getClientAddress().getEmail());
            if (task.getClientAddress().getPosition() != null) {
                contentValues.put("client_latitude", task.getClientAddress()
                        .getPosition().getLatitude());
                contentValues.put("client_longitude", task.getClientAddress()
                        .getPosition().getLongitude());
            } else {
                contentValues.putNull("client_latitude");
                contentValues.putNull("client_longitude");
            }
        } else {
            contentValues.putNull("client_address");
            contentValues.putNull("client_app");
            contentValues.putNull("client_city");
            contentValues.putNull("client_province");
            contentValues.putNull("client_country");
            contentValues.putNull("client_postal_code");
            contentValues.putNull("client_latitude");
            contentValues.putNull("client_longitude");
            contentValues.putNull("client_phone");
            contentValues.putNull("client_fax");
            contentValues.putNull("client_email");
        }

        if (task.getNodeRef() != null && task.getNodeRef().getLabel() != null) {
            contentValues.put("node", task.getNodeRef().getLabel());
            if (task.getNodeRef().getId() > 0) {
                contentValues.put("node_id", task.getNodeRef().getId());
            }
            if (!GenericValidator.isBlankOrNull(task.getNodeRef().getUID())) {
                contentValues.put("node_uid", task.getNodeRef().getUID());
            }
        } else {
            contentValues.putNull("node");
            contentValues.putNull("node_id");
            contentValues.putNull("node_uid");
        }

        if (task.getNodeAddress() != null) {
            contentValues.put("node_address",
                    task.getNodeAddress().getAddress());
            contentValues.put("node_app", task.getNodeAddress().getApp());
            contentValues.put("node_city", task.getNodeAddress().getCity());
            contentValues.put("node_province", task.getNodeAddress().getProvince());
            contentValues.put("node_country", task.getNodeAddress().getCountry());
            contentValues.put("node_postal_code",task.getNodeAddress().getPostalCode());
            if(task.getNodeAddress().getPosition()!=null){
                contentValues.put("node_latitude",task.getNodeAddress().getPosition().getLatitude());
                contentValues.put("node_longitude",task.getNodeAddress().getPosition().getLongitude());
            }else{
            	contentValues.putNull("node_latitude");
                contentValues.putNull("node_longitude");
            }
            contentValues.put("node_phone", task.getNodeAddress().getPhone());
            contentValues.put("node_fax", task.getNodeAddress().getFax());
            contentValues.put("node_email", task.getNodeAddress().getEmail());
        } else {
            contentValues.putNull("node_address");
            contentValues.putNull("node_app");
            contentValues.putNull("node_city");
            contentValues.putNull("node_province");
            contentValues.putNull("node_country");
            contentValues.putNull("node_postal_code");
            contentValues.putNull("node_latitude");
            contentValues.putNull("node_longitude");
            contentValues.putNull("node_phone");
            contentValues.putNull("node_fax");
            contentValues.putNull("node_email");
        }
        if(task.getTaxConfigRef()!=null){
            contentValues.put("tax_config_id", task.getTaxConfigRef().getId());
            contentValues.put("tax_config_label",task.getTaxConfigRef().getLabel());
        }else{
            contentValues.putNull("tax_config_label");
            contentValues.putNull("tax_config_id");
        }
        if(task.getProductPriceListRef()!=null){
            contentValues.put("product_price_list_id", task.getProductPriceListRef().getId());
            contentValues.put("product_price_list_label",task.getProductPriceListRef().getLabel());
        }else{
            contentValues.putNull("product_price_list_id");
            contentValues.putNull("product_price_list_label");
        }
        contentValues.put("signature_text",task.getSignatureText());
        if(task.getSignatureRef()!=null){
            contentValues.put("signature_uid", task.getSignatureRef().getUID());
            contentValues.put("signature_id", task.getSignatureRef().getId());
        }else{
            contentValues.putNull("signature_uid");
            contentValues.putNull("signature_id");
        }
        contentValues.put("signature_other_text",
                task.getSignatureOtherText());
        if (task.getSignatureOtherRef() != null) {
            contentValues.put("signature_other_uid",
                    task.getSignatureOtherRef().getUID());
        } else {
            contentValues.putNull("signature_other_uid");
        }
        if (task.getSignatureHRRef() != null) {
            contentValues.put("signature_hr_uid", task.getSignatureHRRef()
                    .getUID());
        } else {
            contentValues.putNull("signature_hr_uid");
        }
        contentValues.put("uid", task.getUID());
        if (task.getOpened() != null) {
            contentValues.put("opened", task.getOpened().getTime());
        } else {
            contentValues.putNull("opened");
        }
        contentValues.put("lang", task.getLang());
        if (id > 0) {
            db.update(RecordType.TASK.toString(), contentValues, "uid=?",
                    new String[] { task.getUID() });
        } else {
            id = db.insert(RecordType.TASK.toString(), null,
                    contentValues);
        }
        
        if (result)
            db.delete(RecordType.TASK.toString() + "_PROPERTIES",
                    "internal_task_id=?", new String[] { String.valueOf(id) });

        for (Property p : task.getProperties().getProperty()) {
            if (p != null && !GenericValidator.isBlankOrNull(p.getName()) && p.getValue()!=null && !GenericValidator.isBlankOrNull(String.valueOf(p.getValue()))) {
                ContentValues contentValues2 = new ContentValues(3);
                contentValues2.put("internal_task_id", id);
                contentValues2.put("name", p.getName());
                contentValues2.put("value", p.getValue().toString());
                db.insert(RecordType.TASK.toString() + "_PROPERTIES",
                        null, contentValues2);
            }
        }
        

        if (result)
            db.delete(RecordType.TASK.toString() + "_METAS",
                    "internal_task_id=?", new String[] { String.valueOf(id) });

        if(task.getMetas()!=null){
        for (Property p : task.getMetas().getProperty()) {
            if (p != null && !GenericValidator.isBlankOrNull(p.getName()) && p.getValue()!=null && !GenericValidator.isBlankOrNull(String.valueOf(p.getValue()))) {
                ContentValues contentValues2 = new ContentValues(3);
                contentValues2.put("internal_task_id", id);
                contentValues2.put("name", p.getName());
                contentValues2.put("value", p.getValue().toString());
                db.insert(
                        RecordType.TASK.toString() + "_METAS",
                        null, contentValues2);
            }
        }}

        if (saveinvoices) {
            saveTaskItemList(task,task.getTaskItemList());
        }
        
        if (task.getAttachmentRefs() != null
                && !task.getAttachmentRefs().getRecordRef().isEmpty()) {
            for (RecordRef ref : task.getAttachmentRefs()
                    .getRecordRef()) {
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("uid", ref.getUID());
                contentValues2.put("id", ref.getId());
                contentValues2.put("task_uid", task.getUID());
                contentValues2.put("name", ref.getLabel());
                int i = db.update(
                        ProgressionDbHelper.TASK_ATTACHMENT,
                        contentValues2, "uid=?",
                        new String[] { ref.getUID() });
                if (i == 0) {
                    db.insert(
                            ProgressionDbHelper.TASK_ATTACHMENT,
                            null, contentValues2);
                }
            }
        }
        
        //Deleting old attachments
        try {
        	List<TaskAttachment> attachments = this.getTaskAttachments(task.getUID());
			if(attachments!=null && !attachments.isEmpty()){
				for (TaskAttachment taskAttachment : attachments) {
					if(task.getAttachmentRefs()!=null && taskAttachment.getId()!=null && taskAttachment.getId()>0 && !task.getAttachmentRefs().getRecordRef().contains(RecordsUtils.createRecordRef(taskAttachment))){
						int deleted = db.delete(ProgressionDbHelper.TASK_ATTACHMENT, "id=?", new String[]{String.valueOf(taskAttachment.getId())});
						if(taskAttachment.getFilename()!=null && deleted > 0){
							File f = new File(taskAttachment.getFilename());
							log.info("delete file "+taskAttachment.getFilename());
							f.delete();
						}
					}
				}
			}
		}catch(Exception e){
			log.error("Problem deleting old attachments",e);
		}

        if (task.getResourceRefs() != null
                && !task.getResourceRefs().getRecordRef().isEmpty()) {
            List<Long> internalResourcesIds = new ArrayList<Long>();
            for (RecordRef resourceRef : task.getResourceRefs()
                    .getRecordRef()) {
                long resourceId = getInternalId(resourceRef);
                internalResourcesIds.add(resourceId);
            }
            saveTaskResources(id, internalResourcesIds);
        }
        Map<Long, RecordRef> refs = getTaskResourcesRefs(id);
        for (RecordRef recordRef : refs.values()) {
            if (task.getResourceRefs() == null
                    || !task.getResourceRefs().getRecordRef()
                            .contains(recordRef)) {
                long resourceId = getInternalId(recordRef);
                db.delete("TASK_RESOURCES",
                        "internal_resource_id = ? and internal_task_id = ?",
                        new String[] { String.valueOf(resourceId),
                                String.valueOf(id) });
            }
        }
        
        if(result){
			db.delete(RecordType.TIME_ENTRY.toString(), "task_uid=?", new String[]{task.getUID()});
        }
        
        if (task.getTimeEntries() != null) {
        	for (Record record : task.getTimeEntries().getRecord()) {
				TimeEntry timeentry = (TimeEntry)record;
				this.saveTimeEntry(timeentry);
			}
        }
        
        this.saveTaskHelpers(task.getUID(),task.getHelpersRefs());

        return !result;
    }
    
    public synchronized void saveTaskComment(TaskComment taskComment) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("uid", taskComment.getUID());
        contentValues.put("id", taskComment.getId());
        contentValues.put("task_uid", taskComment.getParentRecordRef()
                .getUID());
        contentValues.put("comment", taskComment.getComment());
        contentValues.put("high_priority", taskComment.isHighPriority());

        if (taskComment.getReadTime() == null) {
            contentValues.putNull("read_time");
        } else {
            contentValues
                    .put("read_time", taskComment.getReadTime().getTime());
        }
        contentValues.put("created", taskComment.getCreated().getTime());

        int i = db.update(ProgressionDbHelper.TASK_COMMENT, contentValues, "uid=?",
                new String[] { taskComment.getUID() });
        if (i == 0) {
            db.insert(ProgressionDbHelper.TASK_COMMENT, null, contentValues);
        }

    }

    public synchronized void saveTaskItemList(Task task, TaskItemList taskItemList) {

        
            long taskId = getInternalId(task);

            if (taskItemList != null) {
                
                long taskItemListId = 0;
                taskItemListId = this.getInternalTaskItemListId(
                        "internal_task_id=?",
                        new String[] { String.valueOf(taskId) });

                db.delete(RecordType.TASK.toString()
                        + "_ITEM_LIST", "internal_task_id=?",
                        new String[] { String.valueOf(taskId) });

                ContentValues contentValues = new ContentValues();

                contentValues.put("task_item_list_id", taskItemList.getId());
                contentValues.put("internal_task_id", taskId);

                contentValues.put("sub_total", Double.valueOf(taskItemList.getSubTotal() != null ? taskItemList
                        .getSubTotal().doubleValue() : 0.0));
                contentValues.put("total", Double.valueOf(taskItemList.getTotal() != null ? taskItemList
                        .getTotal().doubleValue() : 0.0));
                contentValues.put("amount_due", Double.valueOf(taskItemList.getAmountDue() != null ? taskItemList
                        .getAmountDue().doubleValue() : ((Double)contentValues.get("total")).doubleValue()));
                contentValues
                        .put("total_payments",
                                Double.valueOf(taskItemList.getTotalPayments() != null ? taskItemList
                                        .getTotalPayments().doubleValue() : 0.0));

                long taskItemListInternalId = db.insert(RecordType.TASK
                        .toString() + "_ITEM_LIST", null, contentValues);

                db.delete(RecordType.TASK
                        .toString() + "_ITEM_LIST_TAX_AMOUNT",
                        "internal_task_item_list_id=?",
                        new String[] { String.valueOf(taskItemListId) });

                if (taskItemList.getTaxAmounts() != null) {
                    for (TaxAmount tax : (List<TaxAmount>) (List) taskItemList.getTaxAmounts()
                            .getRecord()) {
                        if (tax.getTaxRef() != null) {
                            contentValues = new ContentValues();
                            contentValues.put("internal_task_item_list_id",
                                    taskItemListInternalId);
                            contentValues.put("tax_id", tax.getTaxRef()
                                    .getId());
                            contentValues.put("amount", Double.valueOf(tax.getAmount().doubleValue()));
                            db.insert(
                                    RecordType.TASK
                                            .toString()
                                            + "_ITEM_LIST_TAX_AMOUNT",
                                    null, contentValues);
                        }
                    }
                }

                if (taskItemList.getTaskItems() != null) {
                    
                    db.delete(RecordType.TASK.toString() + "_ITEMS",
                            "internal_task_item_list_id=?",
                            new String[] { String.valueOf(taskItemListId) });
                    
                    db.delete(
                            RecordType.TASK.toString() + "_ITEMS_PROPERTIES",
                            "internal_task_item_list_id=?",
                            new String[] { String.valueOf(taskItemListId) });
                   
                    db.delete(RecordType.TASK.toString() + "_ITEMS_METAS",
                            "internal_task_item_list_id=?",
                            new String[] { String.valueOf(taskItemListId) });
                    
                    
                    for (TaskItem ti : (List<TaskItem>) (List) taskItemList.getTaskItems()
                            .getRecord()) {
                        
                        saveTaskItem(ti,taskItemListInternalId);
                        
                    }
                }
            }
        
    }
    
    public synchronized void saveTaskItem(TaskItem ti,long taskItemListId){
    
        long taskItemInternalId = getInternalId(ti);
        if(taskItemListId == 0){
        	taskItemListId = getInternalTaskItemListIdFromItem(taskItemInternalId);
        }
            db.delete(
                    RecordType.TASK.toString() + "_ITEMS",
                    "_id=?",
                    new String[] { String.valueOf(taskItemInternalId) });

            db.delete(
                    RecordType.TASK.toString()
                            + "_ITEMS_PROPERTIES",
                    "internal_task_item_id=?",
                    new String[] { String.valueOf(taskItemInternalId) });

            db.delete(RecordType.TASK.toString() + "_ITEMS_METAS",
                    "internal_task_item_id=?",
                    new String[] { String.valueOf(taskItemInternalId) });

            ContentValues contentValues = new ContentValues();
            contentValues.put("internal_task_item_list_id", taskItemListId);
            contentValues.put("task_item_id",
                    (ti.getId() != null ? ti.getId() : 0));
            contentValues.put("uid", ti.getUID());
            if (ti.getTaskItemTypeRef() != null) {
                contentValues.put("task_item_type_id", ti
                        .getTaskItemTypeRef().getId());
            }
            if (ti.getProductRef() != null) {
                contentValues.put("product_id", ti.getProductRef().getId());
            }
            contentValues.put("label", ti.getLabel());
            contentValues.put("description", ti.getDescription());
            if (ti.getPrice() != null) {
                contentValues.put("price", Double.valueOf(ti.getPrice().doubleValue()));
            }
            contentValues.put("rebate", ti.getRebate());
            contentValues.put("quantity", ti.getQuantity());
            contentValues
                    .put("quantity_confirmed", ti.getQuantityConfirmed());
            if (ti.getCreatorRef() != null) {
                contentValues.put("creator_user_id", ti.getCreatorRef()
                        .getId());
                contentValues
                        .put("creator_user", ti.getCreatorRef().getLabel());
            }
            if(ti.getTaxConfigRef()!=null){
                contentValues.put("tax_config_id", ti.getTaxConfigRef().getId());
                contentValues.put("tax_config_label", ti.getTaxConfigRef().getLabel());
            }
            else{
                contentValues.putNull("tax_config_id");
                contentValues.putNull("tax_config_label");
            }
            contentValues.put("total", Double.valueOf(ti.getTotal().doubleValue()));
            if (ti.getCreated() != null) {
                contentValues.put("created", ti.getCreated().getTime());
            } else {
                contentValues.putNull("created");
            }
            if (ti.getUpdated() != null) {
                contentValues.put("updated", ti.getUpdated().getTime());
            } else {
                contentValues.putNull("updated");
            }
            
            contentValues.put("taxable", ti.isTaxable());

            long itemId = db.insert(
                    RecordType.TASK.toString() + "_ITEMS", null,
                    contentValues);

            if (ti.getProperties() != null) {
                for (Property property : ti.getProperties()
                        .getProperty()) {
                    contentValues = new ContentValues();
                    contentValues.put("internal_task_item_list_id",
                            taskItemListId);
                    contentValues.put("internal_task_item_id", itemId);
                    contentValues.put("name", property.getName());
                    if (property.getValue() == null) {
                        property.setValue("");
                    }
                    contentValues
                            .put("value", property.getValue().toString());
                    db.insert(RecordType.TASK.toString()
                            + "_ITEMS_PROPERTIES", null, contentValues);
                }
            }
            if(ti.getMetas()!=null){
                for (Property p : ti.getMetas().getProperty()) {
                    contentValues = new ContentValues();
                    contentValues.put("internal_task_item_list_id", taskItemListId);
                    contentValues.put("internal_task_item_id", itemId);
                    contentValues.put("name", p.getName());
                    if (p.getValue() == null) {
                        p.setValue("");
                    }
                    contentValues.put("value", p.getValue().toString());
                    db.insert(RecordType.TASK.toString() + "_ITEMS_METAS", null,
                            contentValues);
                }
            }

            db.delete(RecordType.TASK.toString() + "_ITEMS_RELATED", "parent_item_uid=?", new String[]{ti.getUID()});
            if(ti.getRelatedItems()!=null){
                for (RecordRef ref : ti.getRelatedItems().getRecordRef()) {
                    contentValues = new ContentValues();
                    contentValues.put("uid", ref.getUID());
                    contentValues.put("parent_item_uid", ti.getUID());
                    contentValues.put("internal_task_item_list_id", taskItemListId);
                    db.insert(RecordType.TASK.toString() + "_ITEMS_RELATED", null, contentValues);
                }
            }
    }    
}
