package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.validator.GenericValidator;

public class ProgressionDao {
	
	private static final String[] ADDRESS_FIELDS = {"address", "app", "city", "province", "country", "postal_code"};

	private SQLiteDatabase db;

	public void updateTimeEntryField(RecordRef recordRef, RecordField field) {
		synchronized (this) {
			String[] whereArgs = new String[]{String.valueOf(getInternalId(recordRef))};
			String columnName = field.getName();

			if(GenericValidator.isBlankOrNull(field.getName()))
				throw new IllegalArgumentException("Field name mandatory !!!");

			String table = recordRef.getType().toString();
			ContentValues values = new ContentValues(1);

			if(field.getType() == RecordFieldType.FIELD){
				columnName = field.getName();

				// references are stored through their own columns
				if("taskStateRef".equalsIgnoreCase(field.getName())){
					columnName = "task_state_id";
					if(field.getValue() != null) values.put("task_state_id", ((RecordRef) field.getValue()).getId());
					else values.putNull("task_state_id");
				}

				if("itemRef".equalsIgnoreCase(field.getName())){
					columnName = "item_uid";
					if(field.getValue() != null) values.put("item_uid", ((RecordRef) field.getValue()).getUID());
					else values.putNull("item_uid");
				}
			}

			if(field.getType() != RecordFieldType.FIELD || !field.getName().endsWith("Ref")){
				if(field.getValue() instanceof Date) values.put(columnName, ((Date) field.getValue()).getTime());
				if(field.getValue() instanceof String) values.put(columnName, (String) field.getValue());
				if(field.getValue() instanceof Byte) values.put(columnName, (Byte) field.getValue());
				if(field.getValue() instanceof Short) values.put(columnName, (Short) field.getValue());
				if(field.getValue() instanceof Integer) values.put(columnName, (Integer) field.getValue());
				if(field.getValue() instanceof Long) values.put(columnName, (Long) field.getValue());
				if(field.getValue() instanceof Float) values.put(columnName, (Float) field.getValue());
				if(field.getValue() instanceof Double) values.put(columnName, (Double) field.getValue());
				if(field.getValue() instanceof Boolean) values.put(columnName, (Boolean) field.getValue());
				if(field.getValue() instanceof byte[]) values.put(columnName, (byte[]) field.getValue());
			}

			db.update(table, values, "_id=?", whereArgs);
		}
	}

	public int removeTimeEntry(String timeEntryId) {
		return db.delete(ProgressionDbHelper.TIME_ENTRY, "uid=?", new String[]{timeEntryId});
	}
	
	public TimeEntry getTimeEntry(String timeEntryId) {
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY, null, "uid=?", new String[]{timeEntryId}, null, null, null);
			if(cursor.moveToNext()){
				TimeEntry te = transformCursorToTimeEntry(cursor);
			
				cursor.close();
				return te;
			}else{
				cursor.close();
				return null;
			}
		}
	}

	public TimeEntry getTimeEntryForItem(String uid) {

			synchronized (this) {
				TimeEntry timeEntry = null;

				Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY, null, "item_uid = ?", new String[]{uid}, null, null, null);
				if (cursor.moveToNext()) {
					timeEntry = transformCursorToTimeEntry(cursor);
				}

				cursor.close();
				return timeEntry;
			}
	}

	public List<TimeEntry> getTimeEntriesForTask(String taskId){
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY, null, "task_uid=?", new String[]{taskId}, null, null, null);
			List<TimeEntry> tes = null;

			while(cursor.moveToNext()){
				if(tes == null) tes = new ArrayList<TimeEntry>(cursor.getCount());
				TimeEntry te = transformCursorToTimeEntry(cursor);
				tes.add(te);
			}

			cursor.close();
			return tes;
		}
	}

	/**
	 * Find a TimeEntry for the specified task that is in progress for the user.
	 */
	public TimeEntry getTimeEntryInProgress(Task task) {

		synchronized (this) {
			TimeEntry timeEntry = null;

			if(this.getProfile(false).getHumanResource() == null) {
				this.getProfile(true);
			}

			Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY,
					null,
					"task_uid = ? AND human_resource_id = ? AND end IS NULL AND (task_state_id IS NOT NULL OR task_state_uid IS NOT NULL)",
					new String[] { task.getUID(), String.valueOf(this.getProfile(false).getHumanResource().getId()) },
					null, null, "created DESC");
			if (cursor.moveToNext()) {
				timeEntry = transformCursorToTimeEntry(cursor);
			}

			cursor.close();
			return timeEntry;
		}
	
	}
	
	public void saveModuleConfig(ModuleConfig moduleConfig){
		synchronized (this) {
			ContentValues values = new ContentValues(3);
			values.put("_id", moduleConfig.getId());
			values.put("module_name", moduleConfig.getModuleName());
			values.put("enabled", moduleConfig.isEnabled());

			ModuleConfig tmp = this.getModuleConfig(moduleConfig.getModuleName());
			if(tmp != null){
				if(!tmp.getId().equals(moduleConfig.getId()))
					db.delete(ProgressionDbHelper.MODULE_CONFIG, "module_name = ?", new String[]{moduleConfig.getModuleName()});
			}

			int updated = db.update(ProgressionDbHelper.MODULE_CONFIG, values, "_id = ?", new String[]{String.valueOf(moduleConfig.getId())});
			if(updated == 0) db.insert(ProgressionDbHelper.MODULE_CONFIG, null, values);

			db.delete(ProgressionDbHelper.MODULE_CONFIG_META, "module_config_id = ?", new String[]{String.valueOf(moduleConfig.getId())});
			db.delete(ProgressionDbHelper.MODULE_CONFIG_PROP, "module_config_id = ?", new String[]{String.valueOf(moduleConfig.getId())});

			if(moduleConfig.getMetas() != null){
				for (Property propery : moduleConfig.getMetas().getProperty()) {
					values = new ContentValues(3);
					values.put("module_config_id", moduleConfig.getId());
					values.put("name", propery.getName());
					values.put("value", String.valueOf(propery.getValue()));

					db.insert(ProgressionDbHelper.MODULE_CONFIG_META, null, values);
				}
			}

			if(moduleConfig.getProperties() != null){
				for (Property propery : moduleConfig.getProperties().getProperty()) {
					values = new ContentValues(3);
					values.put("module_config_id", moduleConfig.getId());
					values.put("name", propery.getName());
					values.put("value", String.valueOf(propery.getValue()));

					db.insert(ProgressionDbHelper.MODULE_CONFIG_PROP, null, values);
				}
			}
		}
	}
	
	public ModuleConfig getModuleConfig(String moduleName){
		synchronized (this) {
			ModuleConfig ret = null;

			Cursor cursor = db.query(ProgressionDbHelper.MODULE_CONFIG, null, "module_name = ?", new String[]{moduleName}, null, null, null);
			if(cursor.moveToNext()){
				ret = new ModuleConfig();
				ret.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				ret.setModuleName(cursor.getString(cursor.getColumnIndex("module_name")));
				ret.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1 ? true : false);

				Cursor metaCursor = db.query(ProgressionDbHelper.MODULE_CONFIG_META, null, "module_config_id = ?", new String[]{String.valueOf(ret.getId())}, null, null, null);
				while(metaCursor.moveToNext()){
					if(ret.getMetas() == null) ret.setMetas(new ArrayOfProperty());
					ret.getMetas().getProperty().add(new Property(metaCursor.getString(metaCursor.getColumnIndex("name")), metaCursor.getString(metaCursor.getColumnIndex("value"))));
				}
				metaCursor.close();

				Cursor propCursor = db.query(ProgressionDbHelper.MODULE_CONFIG_PROP, null, "module_config_id = ?", new String[]{String.valueOf(ret.getId())}, null, null, null);
				while(propCursor.moveToNext()){
					if(ret.getProperties() == null) ret.setProperties(new ArrayOfProperty());
					ret.getProperties().getProperty().add(new Property(propCursor.getString(propCursor.getColumnIndex("name")), propCursor.getString(propCursor.getColumnIndex("value"))));
				}
				propCursor.close();
			}
			cursor.close();

			return ret;
		}
	}
	
	public void saveActivity(Activity activity){
		
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("_id", activity.getId());
			values.put("logic_id", activity.getLogicId());
			values.put("billable", activity.isBillable());
			if(activity.getProductRef() != null) values.put("product_id", activity.getProductRef().getId());
			else values.putNull("product_id");
			if(activity.getRemoved() != null) values.put("removed", activity.getRemoved().getTime());
			else values.putNull("removed");
			values.put("label", activity.getLabel());
			values.put("color", activity.getColor());
	
			db.insert(ProgressionDbHelper.ACTIVITY, null, values);
		}
	}
	
	public Activity getActivityForLogicId(int logicId){
		
		Activity ret = null;
		
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, "removed is null AND logic_id = ?", new String[]{String.valueOf(logicId)}, null, null, null);
			if(cursor.moveToNext()){
				ret = transformCursorToActivity(cursor);
			}
			cursor.close();
		}
		
		return ret;
	}
	
	public Activity getActivity(long activityId){
		
		Activity ret = null;
		
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, "_id=?", new String[]{String.valueOf(activityId)}, null, null, null);
			if(cursor.moveToNext()) ret = transformCursorToActivity(cursor);
			cursor.close();
		}
		
		return ret;
	}
	
	public List<Activity> getActivities(boolean excludeDeleted){
		
		List<Activity> ret = null;
		
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, excludeDeleted ? "removed is null" : null, null, null, null, null);
			while(cursor.moveToNext()){
				if(ret == null) ret = new ArrayList<Activity>();
				ret.add(transformCursorToActivity(cursor));
			}
			cursor.close();
		}
		
		return ret;
	}

	private Address transformCursorToAddress(Cursor cursor, String prefix){

		Address address = null;

		// prefix manipulation
		if(!GenericValidator.isBlankOrNull(prefix))
			prefix = prefix + "_";
		else
			prefix = "";

		for (String property : ADDRESS_FIELDS) {
			if(cursor.getColumnIndex(prefix + property) != -1) {
				String value = cursor.getString(cursor.getColumnIndex(prefix + property));

				if(!GenericValidator.isBlankOrNull(value)) {
					if(address == null) address = new Address();

					address.setPropertyValue(property, value);
				}
			}
		}

		// if coordinates filled
		if (!cursor.isNull(cursor.getColumnIndex(prefix + "latitude")) && !cursor.isNull(cursor.getColumnIndex(prefix + "longitude"))) {
			if(address == null) address = new Address();

			address.setPosition(new Position());
			address.getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex(prefix + "latitude")));
			address.getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex(prefix + "longitude")));
		}

		return address;

	}

	private Resource transformCursorToResource(Cursor cursor){

		Resource resource = new Resource();
		long internalId = cursor.getLong(cursor.getColumnIndex("_id"));

		resource.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		resource.setId(cursor.getLong(cursor.getColumnIndex("resource_id")));
		resource.setLabel(cursor.getString(cursor.getColumnIndex("label")));

		if(!cursor.isNull(cursor.getColumnIndex("removed")))
			resource.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));


		// resource type ref
		resource.setTypeRef(RecordsUtils.createRecordRef(RecordType.RESOURCE_TYPE, cursor.getLong(cursor.getColumnIndex("resource_type_id")), null));
		ResourceType resourceType = (ResourceType) this.get(resource.getTypeRef());
		if(resourceType != null) resource.getTypeRef().setLabel(resourceType.getLabel());

		// client ref
		if (!cursor.isNull(cursor.getColumnIndex("client_label"))) {
			resource.setClientRef(RecordsUtils.createRecordRef(RecordType.CLIENT, cursor.getLong(cursor.getColumnIndex("client_id")), null, cursor.getString(cursor.getColumnIndex("client_label"))));
		}

		// node ref
		if (!cursor.isNull(cursor.getColumnIndex("node_label"))) {
			resource.setNodeRef(RecordsUtils.createRecordRef(RecordType.NODE, cursor.getLong(cursor.getColumnIndex("node_id")), null, cursor.getString(cursor.getColumnIndex("node_label"))));
		}

		// hr ref
		if (!cursor.isNull(cursor.getColumnIndex("hr_label"))) {
			resource.setHumanResourceRef(RecordsUtils.createRecordRef(RecordType.HUMAN_RESOURCE, cursor.getLong(cursor.getColumnIndex("hr_id")), null, cursor.getString(cursor.getColumnIndex("hr_label"))));
		}

		resource.setProperties(new ArrayOfProperty());
		Cursor propertyCursor = db.query(RecordType.RESOURCE + "_PROPERTIES", null, "internal_resource_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
		while(propertyCursor.moveToNext()){
			Property property = new Property();
			property.setName(propertyCursor.getString(propertyCursor.getColumnIndex("name")));
			property.setValue(propertyCursor.getString(propertyCursor.getColumnIndex("value")));

			resource.getProperties().getProperty().add(property);
		}
		propertyCursor.close();

		return resource;
	}

	private Client transformCursorToClient(Cursor cursor){
		Client client = new Client();
		long internalId = cursor.getLong(cursor.getColumnIndex("_id"));

		client.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		client.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
		client.setLabel(cursor.getString(cursor.getColumnIndex("label")));
		client.setTypeRef(RecordsUtils.createRecordRef(RecordType.CLIENT_TYPE, cursor.getLong(cursor.getColumnIndex("client_type_id")), null));

		if(!cursor.isNull(cursor.getColumnIndex("product_price_list_id")))
			client.setProductPriceListRef(RecordsUtils.createRecordRef((ProductPriceList) this.get(RecordType.PRODUCT_PRICE_LIST, Long.valueOf(cursor.getLong(cursor.getColumnIndex("product_price_list_id"))))));

		if(!cursor.isNull(cursor.getColumnIndex("tax_config_id")))
			client.setTaxConfigRef(RecordsUtils.createRecordRef((TaxConfig) this.get(RecordType.TAX_CONFIG, Long.valueOf(cursor.getLong(cursor.getColumnIndex("tax_config_id"))))));

		if(!cursor.isNull(cursor.getColumnIndex("lang")))
			client.setLang(cursor.getString(cursor.getColumnIndex("lang")));

		if(!cursor.isNull(cursor.getColumnIndex("removed")))
			client.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));

		if(!cursor.isNull(cursor.getColumnIndex("rebate")))
			client.setRebate(cursor.getFloat(cursor.getColumnIndex("rebate")));


		client.setAddress(new Address());
		client.getAddress().setAddress(cursor.getString(cursor.getColumnIndex("address")));
		client.getAddress().setApp(cursor.getString(cursor.getColumnIndex("app")));
		client.getAddress().setCity(cursor.getString(cursor.getColumnIndex("city")));
		client.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
		client.getAddress().setCountry(cursor.getString(cursor.getColumnIndex("country")));
		client.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
		client.getAddress().setPhone(cursor.getString(cursor.getColumnIndex("phone")));
		client.getAddress().setFax(cursor.getString(cursor.getColumnIndex("fax")));
		client.getAddress().setEmail(cursor.getString(cursor.getColumnIndex("email")));

		client.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1 ? true : false);
		if (!cursor.isNull(cursor.getColumnIndex("latitude")) && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

			client.getAddress().setPosition(new Position(latitude, longitude));
		}

		if(!cursor.isNull(cursor.getColumnIndex("primary_contact_id"))){
			client.setPrimaryContactRef(new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id"))));

			if(!cursor.isNull(cursor.getColumnIndex("primary_contact_label"))){
				client.getPrimaryContactRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_contact_label")));
			}
		}

		client.setProperties(new ArrayOfProperty());
		Cursor propertyCursor = db.query(RecordType.CLIENT + "_PROPERTIES", null, "internal_client_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
		while(propertyCursor.moveToNext()){
			Property property = new Property();
			property.setName(propertyCursor.getString(propertyCursor.getColumnIndex("name")));
			property.setValue(propertyCursor.getString(propertyCursor.getColumnIndex("value")));

			client.getProperties().getProperty().add(property);
		}
		propertyCursor.close();

		propertyCursor = db.query(RecordType.CLIENT.toString() + "_METAS", null, "internal_client_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
		while(propertyCursor.moveToNext()){
			Property property = new Property();
			property.setName(propertyCursor.getString(propertyCursor.getColumnIndex("name")));
			property.setValue(propertyCursor.getString(propertyCursor.getColumnIndex("value")));

			if(client.getMetas() == null)
				client.setMetas(new ArrayOfProperty());

			client.getMetas().getProperty().add(property);
		}
		propertyCursor.close();

		return client;
	}

}
