package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.EntityPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfLong;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao {
    private static final Logger log = Logger.getLogger(ProgressionDao.class);
    private SQLiteDatabase db;

   
    public BigDecimal getProductPrice(Product product, RecordRef listRef) {
        synchronized(this) {
            BigDecimal price = null;

            if (listRef != null) {
                Cursor c = db.query(ProgressionDbHelper.PRICE, new String[]{"price"}, "product_id =? and product_price_list_id = ?", new String[]{String.valueOf(product.getId()), String.valueOf(listRef.getId())}, null, null, null);
                if (c.moveToNext()) {
                    price = Utils.newBigDecimal(c.getDouble(c.getColumnIndex("price")));
                    c.close();
                    return price;
                }
                c.close();
            }
            return product.getPrice();
        }
    }

    public List<Product> getProducts(long productId, int count) {
        synchronized(this) {
            List<Product> list = new ArrayList<Product>();

            Cursor c = db.query(ProgressionDbHelper.PRODUCT, null, productId == 0 ? null : "_id=?", productId != 0 ? new String[]{String.valueOf(productId)} : null, null, null, null);
            if (c.getCount() == 0) {
                c.close();
                return list;
            }

            int i = 0;
            while (c.moveToNext()) {
                i++;
                list.add(transformCursorToProduct(c));
                if (count > 0) {
                    if (i == count) {
                        break;
                    }
                }
            }
            c.close();

            return list;
        }
    }

    public ArrayOfLong listProductIds(SearchLimit sl) {
        List<Long> list = new ArrayList<Long>(sl.getCount());

        String query = "SELECT _id FROM " + ProgressionDbHelper.PRODUCT + " ORDER BY _id " + sl.toSQLString();
        Cursor c = db.rawQuery(query, null);
        while(c.moveToNext()) {
            list.add(c.getLong(c.getColumnIndex("_id")));
        }
        c.close();

        return new ArrayOfLong(list);
    }

    private ProductPriceList getProductPriceList(String label, boolean removed) {
        String whereClause = GenericValidator.isBlankOrNull(label) ? null : "label like ?";
        if (!removed) {
            if (whereClause == null) {
                whereClause = "removed is null";
            } else {
                whereClause += " and removed is null";
            }
        }
        Cursor c = db.query(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, whereClause, GenericValidator.isBlankOrNull(label) ? null : new String[]{"%" + label + "%"}, null, null, "label");
        try {
            List<ProductPriceList> list = transformCursorToProductPriceList(c, 0);
            return list.isEmpty() ? null : list.get(0);
        } finally {
            c.close();
        }
    }
    
    private ProductPriceList getProductPriceList(long id) {
    	List<ProductPriceList> pplist = getProductPriceLists(id, 1, true);
    	return (!pplist.isEmpty()) ? pplist.get(0) : null;
    }

    public List<ProductPriceList> getProductPriceLists() {
    	synchronized (this) {
    		return getProductPriceLists(0, 0, false);
    	}
    }

    public List<ProductPriceList> getProductPriceLists(long id, int count, boolean removed) {
        synchronized (this) {
            String whereClause = id == 0 ? null : "_id=?";
            if (!removed) {
                if (whereClause == null) {
                    whereClause = "removed is null";
                } else {
                    whereClause += " and removed is null";
                }
            }
            Cursor c = db.query(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, whereClause, id != 0 ? new String[]{String.valueOf(id)} : null, null, null, "label");
            return transformCursorToProductPriceList(c, count);
        }
    }

    public ProductImage getProductImage(Long id) {
    	synchronized(this) {
    		
    		if(id == null)
    			return null;

    		Cursor c = db.query(ProgressionDbHelper.PRODUCT_IMAGE, null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
    		try {
    			if (c.moveToNext()) {
    				return transformCursorToProductImage(c);
    			}
    			return null;
    		} finally {
    			c.close();
    		}
    	}
    }
    
    public List<ProductPriceList> getProductPriceListsForSpinner() {
		Cursor c = db.query(ProgressionDbHelper.PRODUCT_PRICE_LIST, new String[] {"_id", "label"}, "", null, null, null, "label");
		List<ProductPriceList> ppls = new ArrayList<ProductPriceList>();
		ProductPriceList ppl;
		long internalPPLId;
		String choosedString;
		while (c.moveToNext()) {
			internalPPLId = c.getLong(c.getColumnIndex("_id"));
			if (internalPPLId > 0L) {
				choosedString = c.getString(c.getColumnIndex("label"));
				ppl = new ProductPriceList();
				ppl.setId(internalPPLId);
				ppl.setLabel(choosedString);
				ppls.add(ppl);
			}
		 }
		c.close();
		return ppls;
    }
    
    public RecordRef getCurrentUserRef() {
    	Profile profile = this.getProfile(false);
    	return (profile != null && profile.getUserRef() != null) ? profile.getUserRef() : null;
    }
    
    public long getCurrentUserId() {
    	RecordRef revcordRef = this.getCurrentUserRef();
		return (revcordRef != null) ? revcordRef.getId() : 0;
    }

    public boolean hasPermission(Permission permission) {
        Profile profile = getProfile(false);
        if ( profile == null) {
            return false;
        }
        List<String> permissions = profile.getRole().getPermissions().getValue();

        return permissions !=null && permissions.contains(permission.toString()) ;
    }

    public boolean hasEntityPermission(String entityName, CRUDPermission crudPermission) {
        Profile profile = getProfile(false);

        if ( profile == null) {
            return false;
        }
        List<EntityPermission> entityPermissionList = profile.getRole().getEntityPermissions();

        if(entityPermissionList != null) {
            for(EntityPermission entityPermission : entityPermissionList) {
                if(entityPermission.getEntityName().equalsIgnoreCase(entityName)) {
                    if(crudPermission.toString().equalsIgnoreCase("create")) {
                        return entityPermission.isCreate();
                    }
                    if(crudPermission.toString().equalsIgnoreCase("read")) {
                        return entityPermission.isRead();
                    }
                    if(crudPermission.toString().equalsIgnoreCase("update")) {
                        return entityPermission.isUpdate();
                    }
                    if(crudPermission.toString().equalsIgnoreCase("delete")) {
                        return entityPermission.isDelete();
                    }
                    return false;
                }
            }
        }
        return false;
    }

    public boolean isCieHasModule(String moduleName) {
        Profile profile = getProfile(false);

        if (profile != null && profile.getCie() != null && profile.getCie().getModules() != null) {
            List<String> cieModules = profile.getCie().getModules().getValue();

            for (int i = 0, size = cieModules.size(); i < size; i++) {
                if (cieModules.get(i).equalsIgnoreCase(moduleName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasModuleAcomba() {
        List<String> acombaModules = Arrays.asList("acomba", "acombax", "acombaAsync");
        Profile profile = getProfile(false);
        if (profile != null && profile.getCie() != null && profile.getCie().getModules() != null) {
            for (String module : profile.getCie().getModules().getValue()) {
                if (acombaModules.contains(module)) {
                    return true;
                }

            }
        }

        return false;
    }

    public boolean hasModuleSage50() {
        Profile profile = getProfile(false);
        return profile != null && profile.getCie() != null && profile.getCie().getModules() != null && profile.getCie().getModules().getValue().contains("simplyacc");
    }

    public boolean isCieUseSpecificField() {
        Profile profile = getProfile(false);
        return profile != null && profile.getCie() != null ? profile.getCie().isUseSpecificField() : false;
    }

    /**
     *  saves a list of commands into the database and wakes up the sync service
     */
    public void queueCommands(Context context,ProgressionServiceConnection serviceConnection,List<CommandEntry> commandEntryList) {
        for(CommandEntry commandEntry : commandEntryList){
            log.info("queueCommandEntry "+ commandEntry.getCommand().getClass().getSimpleName());
            saveCommandEntry(commandEntry);
        }
        if(serviceConnection!=null)
            serviceConnection.wakeUpSync(context);
    }

    /**
     *  saves the command into the database with an optional tag
     */
    public void queueCommand(Context context,ProgressionServiceConnection serviceConnection,ICommand command, String tag, boolean wakeUpSync) {
        queueCommand(context, serviceConnection, new CommandEntry(new Date(System.currentTimeMillis()), command, tag != null ? Collections.singletonList(tag) : null),wakeUpSync);
    }

    /**
     *  saves the command into the database with its tags
     */
    public void queueCommand(Context context,ProgressionServiceConnection serviceConnection,ICommand command, List<String> tagList, boolean wakeUpSync) {
        queueCommand(context, serviceConnection, new CommandEntry(new Date(System.currentTimeMillis()), command, tagList),wakeUpSync);
    }


    /**
     *  saves the command entry into the database and optionally wakes up the sync service
     */
    public void queueCommand(Context context,ProgressionServiceConnection serviceConnection,CommandEntry commandEntry, boolean wakeUpSync) {
        log.info("queueCommand "+commandEntry.getCommand().getClass().getSimpleName());
        saveCommandEntry(commandEntry);
        if(serviceConnection!=null && wakeUpSync)
            serviceConnection.wakeUpSync(context);
    }

    public boolean isAllItemsConfirmed(RecordRef taskRef) {
        synchronized (this) {
            boolean isConfirmed;
            long id = getInternalId(taskRef);

            //Get the ID of the ItemList
            id = getInternalTaskItemListId("internal_task_id=?", new String[]{String.valueOf(id)});

            Cursor c = db.query(RecordType.TASK.toString()+"_ITEMS", null, "internal_task_item_list_id=? AND quantity_confirmed < quantity", new String[]{String.valueOf(id)}, null, null, null);
            isConfirmed = c.getCount() == 0;
            c.close();
            return isConfirmed;
        }
    }

    public String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    public String getDbFilename() {
        return db.getPath();
    }

    public void vacuum() {
        synchronized(this) {
            db.execSQL("vacuum");
        }
    }

    // ********** APP_META **********
    public String getPreference(ProgressionPreference prop, String defaultValue) {
        return getPreference(prop.toString(), defaultValue);
    }

    public String getPreference(String prop, String defaultValue) {
        synchronized(this) {
            String value = defaultValue;
            Cursor c = db.query("APP_META", null, "name=?", new String[]{prop.toString()}, null, null, null);
            if (c.moveToNext()) {
                value = c.getString(c.getColumnIndex("value"));
            }
            c.close();
            return value;
        }
    }

    public void savePreference(ProgressionPreference prop, String value) {
        savePreference(prop.toString(), value);
    }

    public void savePreference(String prop, String value) {
        synchronized(this) {
            Cursor c = db.query("APP_META", null, "name=?", new String[]{prop.toString()}, null, null, null);
            boolean exists = c.moveToNext();
            c.close();

            ContentValues cv = new ContentValues();
            cv.put("value", value);
            if (!exists) {
                cv.put("name", prop.toString());
                db.insert("APP_META", null, cv);
            } else {
                db.update("APP_META", cv, "name=?", new String[]{prop.toString()});
            }
        }
    }

    // ********** TASK **********
    public List<String> getTaskCodesMissingMandatoryItems(List<String> uids, int logicId) {
        synchronized (this) {
            String sql = makePlaceholders(uids.size());
            List<String> allParameters = new ArrayList<String>(uids.size()+1);
            allParameters.add(String.valueOf(logicId));
            allParameters.addAll(uids);
            String[] parameters = allParameters.toArray(new String[allParameters.size()]);

            Cursor c = db.rawQuery("SELECT code FROM task AS t WHERE t.task_type_id IN (SELECT task_type_id FROM property_configuration_logic_id WHERE logic_id = ? AND property_name = '__ITEM__') AND t.uid in ("+sql+") " +
                    "AND NOT EXISTS (SELECT 1 FROM task_item_list AS list  JOIN task_items AS items ON items.internal_task_item_list_id = list._id WHERE list.internal_task_id = t._id) ", parameters);

            List<String> codes = new ArrayList<String>();
            while (c.moveToNext()) {
                codes.add(c.getString(c.getColumnIndex("code")));
            }
            c.close();


            return codes;
        }
    }

    public List<String> getTaskCodesMissingMandatoryAttachments(List<String> uids, int logicId) {
        synchronized (this) {
            String sql = makePlaceholders(uids.size());
            List<String> allParameters = new ArrayList<String>(uids.size()+1);
            allParameters.add(String.valueOf(logicId));
            allParameters.addAll(uids);
            String[] parameters = allParameters.toArray(new String[allParameters.size()]);

            Cursor c = db.rawQuery("SELECT code FROM task AS t WHERE t.task_type_id IN (SELECT task_type_id FROM property_configuration_logic_id WHERE logic_id = ? AND property_name = '__ATTACHMENT__') AND t.uid in ("+sql+") " +
                            "AND NOT EXISTS (SELECT 1 FROM task_attachment AS attachment WHERE attachment.task_uid = t.uid) ", parameters);

            List<String> codes = new ArrayList<String>();
            while (c.moveToNext()) {
                codes.add(c.getString(c.getColumnIndex("code")));
            }
            c.close();

            return codes;
        }
    }

    public ArrayOfRecordRef getMissingEntityPropGroup(ArrayOfRecordRef missingRef, Task task) {
        synchronized(this) {
            Cursor cPropGroups = db.query(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, "task_type_id = ? AND entity_name in ('CLIENT','NODE')", new String[]{String.valueOf(task.getTypeRef().getId())}, null, null, null);
            while (cPropGroups.moveToNext()) {
                String groupName = cPropGroups.getString(cPropGroups.getColumnIndex("name"));
                String entityName = cPropGroups.getString(cPropGroups.getColumnIndex("entity_name"));
                String entityId = String.valueOf(RecordsUtils.getPropertyValue(task, groupName + ".id"));
                if (!GenericValidator.isBlankOrNull(entityId)) {
                    long i = 0;
                    try {
                        i = Long.parseLong(entityId);
                    } catch (NumberFormatException nfe) {
                        log.warn("Cannot read entityId " + i + " " + nfe.toString());
                        continue;
                    }
                    RecordRef ref = RecordsUtils.createRecordRef(RecordType.valueOf(entityName.toUpperCase()), i, null);
                    if (!isRecordExists(ref.getType(), ref.getId()) && !missingRef.getRecordRef().contains(ref)) {
                        missingRef.getRecordRef().add(ref);
                    }
                }
            }
            cPropGroups.close();
            return missingRef;
        }
    }

    public boolean getReloadStaticDataFlag(){
        return getPreference(ProgressionPreference.RELOAD_STATIC.toString(), "").equals("1");
    }

    public boolean isCreationSynchronous(TaskType type) {
    	synchronized (this) {
    		String sql = "SELECT _id FROM " + ProgressionDbHelper.WORKFLOW_STEP + " WHERE workflow_id = ? " +
			" " +
			"AND logic_id in (0, 100, 200) " +
			" " +
			"AND synchronous = 1";
    		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(type.getWorkflowRef().getId())});

    		boolean synchronous = c.getCount() >0;
    		c.close();

    		return synchronous;
    	}
    }

    /**
     * Returns a List of Task UIDs that are associated with the record, 
     * only for CLIENT NODE TASKITEM RESOURCE
     * 
     * @param record
     */
    public List<String> findRelatedTasksUid(Record record) {
    	RecordRef ref = RecordsUtils.createRecordRef(record);
    	return findRelatedTasksUid(ref);
    }
    
    public List<String> findRelatedTasksUid(RecordRef ref) {
    	synchronized (this) {
    		Cursor c;
    		List<String> uids = new ArrayList<String>();
    		// cases are record type ordinals
    		switch (ref.getType().ordinal()) {
    		case 5:
    			c = db.rawQuery("select task.uid as task_uid from task where client_uid = ?", new String[] {ref.getUID()});
    			while (c.moveToNext()) {
    				uids.add(c.getString(c.getColumnIndex("task_uid")));
    			}
    			c.close();
    			break;
    		case 32:
    			c = db.rawQuery("select task.uid as task_uid from task where node_uid = ?", new String[] {ref.getUID()});
    			while (c.moveToNext()) {
    				uids.add(c.getString(c.getColumnIndex("task_uid")));
    			}
    			c.close();
    			break;
    		case 66:
    			c = db.rawQuery("select task.uid as task_uid from task join task_item_list on task_item_list.internal_task_id = task._id join task_items on task_items.internal_task_item_list_id = task_item_list._id where task_items.uid = ?", new String[]{ref.getUID()});
    			while (c.moveToNext()) {
    				uids.add(c.getString(c.getColumnIndex("task_uid")));
    			}
    			c.close();
    			break;
    		case 56:
    			c = db.rawQuery("select task.uid as task_uid from task_resources join task on task._id = task_resources.internal_task_id join resource on task_resources.internal_resource_id = resource._id where resource.uid = ?", new String[] {ref.getUID()});
    			while (c.moveToNext()) {
    				uids.add(c.getString(c.getColumnIndex("task_uid")));
    			}
    			c.close();
    			break;
    		}
    		return uids;
    	}
	}
	    
    /**
     * Updates the existing time entry
     * @param record TimeEntry record
     */
    public void updateExistingTimeEntry(Record record) {
		TimeEntry entry = (TimeEntry) record;		
		if (!(entry.getTaskRef() == null || get(entry.getTaskRef()) == null)) {
			saveRecord(record);
		}
	}
	
	public void saveTimeEntry(TimeEntry entry) {
		synchronized (this) {
			String table = ProgressionDbHelper.TIME_ENTRY;
		
			ContentValues cv = new ContentValues();
			
			cv.put("uid", entry.getUID());
			
			if (entry.getCreated() != null) {
				cv.put("created", entry.getCreated().getTime());
			}
			
			if (entry.getActivityRef() != null) {
				cv.put("activity_id", entry.getActivityRef().getId());
			} else {
				cv.putNull("activity_id");
			}
			
			if (entry.getHumanResourceRef() != null) {
				cv.put("human_resource_id", entry.getHumanResourceRef().getId());
				cv.put("human_resource_label", entry.getHumanResourceRef().getLabel());
			} else {
				cv.putNull("human_resource_id");
				cv.putNull("human_resource_label");
			}
			
			if (entry.getTaskRef() != null) {
				cv.put("task_uid", entry.getTaskRef().getUID());
			} else {
				cv.putNull("task_uid");
			}
			
			if (entry.getTaskStateRef() != null) {
				if (!"".equals(entry.getTaskStateRef().getUID())) {
					cv.put("task_state_uid", entry.getTaskStateRef().getUID());
				}
				if (entry.getTaskStateRef().getId() > 0) {
					cv.put("task_state_id", entry.getTaskStateRef().getId());
				}
			} else {
				cv.putNull("task_state_id");
				cv.putNull("task_state_uid");
			}
			
			cv.put("duration", entry.getDuration());
			
			if (entry.getSourceStart() != null) {
				cv.put("source_start", entry.getSourceStart().getTime());
			} else {
				cv.putNull("source_start");
			}
			
			if (entry.getSourceEnd() != null) {
				cv.put("source_end", entry.getSourceEnd().getTime());
			} else {
				cv.putNull("source_end");
			}
			
			if (entry.getStart() != null) {
				cv.put("start", entry.getStart().getTime());
			} else {
				cv.putNull("start");
			}
			
			if (entry.getEnd() != null) {
				cv.put("end", entry.getEnd().getTime());
			} else {
				cv.putNull("end");
			}
			
			if (entry.getItemRef() != null) {
				cv.put("item_uid", entry.getItemRef().getUID());
			} else {
				cv.putNull("item_uid");
			}
			
			if (entry.getCreatorRef() != null) {
				cv.put("creator_user_id", entry.getCreatorRef().getId());
			} else {
				cv.putNull("creator_user_id");
			}

			cv.put("comment", entry.getComment());
			
			if (db.update(table, cv, "uid=?", new String[] {entry.getUID()}) == 0) {
				db.insert(table, null, cv);
			}
		}
	}
}
