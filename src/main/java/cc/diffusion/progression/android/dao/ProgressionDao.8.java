package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.validator.GenericValidator;

public class ProgressionDao {

	private SQLiteDatabase db;

	/**
	 * Save many fields in one call.
	 * 
	 * @param recordRef
	 *            the ref to the record
	 * @param fields
	 *            the fields to update
	 */
	public void updateFieldsValue(RecordRef recordRef, ArrayOfRecordField fields)
	{
		if(recordRef == null || fields == null) return;

		synchronized(this)
		{
			for(RecordField field : fields.getRecordField())
			{
				// Store the label under the property name and the id under the property name + ".id".
				if(field.getType() == RecordFieldType.PROPERTY && field.getValue() instanceof RecordRef)
				{
					RecordRef ref = ((RecordRef)field.getValue());
					updateFieldValue(recordRef, new RecordField(RecordFieldType.PROPERTY, field.getName(), ref.getLabel()));
					updateFieldValue(recordRef, new RecordField(RecordFieldType.PROPERTY, field.getName() + ".id", ref.getId()));
				}
				else
				{
					updateFieldValue(recordRef, field);
				}
			}
		}
	}

	private void updateTaskField(RecordRef recordRef, RecordField field)
	{
		synchronized(this)
		{
			String table = null;
			String whereClause = null;
			String[] whereArgs = null;
			long internalTaskId = getInternalId(recordRef);
			whereArgs = new String[]{String.valueOf(internalTaskId)};

			String idField = null;// column that receives the field value
			if(GenericValidator.isBlankOrNull(field.getName())) { throw new IllegalArgumentException("Field name mandatory !!!"); }

			if(field.getType() == null || field.getType() == RecordFieldType.FIELD)
			{
				table = RecordType.TASK.toString();
			}
			else if(field.getType() == RecordFieldType.PROPERTY)
			{
				table = RecordType.TASK.toString() + "_PROPERTIES";
			}
			else if(field.getType() == RecordFieldType.META)
			{
				table = RecordType.TASK.toString() + "_METAS";
			}
			else
			{
				throw new IllegalArgumentException("Invalid RecordFieldType" + field.getType().toString());
			}

			// find the table and the name column
			if(RecordType.TASK.toString().equals(table))
			{
				whereClause = "_id=?";
				idField = field.getName();
			}
			else
			{
				whereClause = "internal_task_id=? AND name=?";
				whereArgs = new String[]{String.valueOf(internalTaskId), field.getName()};
				idField = "value";
			}

			// update the task according to the field type, if no row was updated insert it (properties and metas only)
			ContentValues values = new ContentValues(1);

			if(field.getType() == RecordFieldType.FIELD)
			{
				idField = field.getName();

				if("id".equalsIgnoreCase(field.getName()))
				{
					idField = "task_id";
				}
				else if("index".equalsIgnoreCase(field.getName()))
				{
					idField = "idx";
				}
				else if("typeRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef typeRef = (RecordRef)field.getValue();
					values.put("task_type_id", typeRef.getId());
					if(!GenericValidator.isBlankOrNull(typeRef.getLabel()))
					{
						values.put("task_type_label", typeRef.getLabel());
					}
				}
				else if("priorityRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef priorityRef = (RecordRef)field.getValue();
					values.put("priority_id", priorityRef.getId());
					if(!GenericValidator.isBlankOrNull(priorityRef.getLabel()))
					{
						values.put("priority_label", priorityRef.getLabel());
					}
				}
				else if("currentState".equalsIgnoreCase(field.getName()))
				{
					if(!(field.getValue() instanceof TaskState))
					{
						throw new IllegalArgumentException("La valeur pour le champ currentState doit \u00eatre un TaskState");
					}
					values.put("current_state_id", ((TaskState)field.getValue()).getId());
					values.put("current_state_step_id", ((TaskState)field.getValue()).getWorkflowStepRef().getId());
					values.put("current_state_timestamp", ((TaskState)field.getValue()).getDatetime().getTime());
				}
				else if("primaryTagRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef primaryTagRef = (RecordRef)field.getValue();

					if(primaryTagRef != null)
					{
						values.put("primary_tag_id", primaryTagRef.getId());
						if(!GenericValidator.isBlankOrNull(primaryTagRef.getLabel()))
						{
							values.put("primary_tag_label", primaryTagRef.getLabel());
						}
					}
					else
					{
						values.putNull("primary_tag_id");
						values.putNull("primary_tag_label");
					}
				}
				else if("humanResourceRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef hrRef = ((RecordRef)field.getValue());
					values.put("hr_id", hrRef.getId());
					if(!GenericValidator.isBlankOrNull(hrRef.getLabel()))
					{
						values.put("hr_label", hrRef.getLabel());
					}
				}
				else if("signatureRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef signatureRef = (RecordRef)field.getValue();

					if(!GenericValidator.isBlankOrNull(signatureRef.getUID()))
					{
						values.put("signature_uid", signatureRef.getUID());
					}
					if(signatureRef.getId() > 0)
					{
						values.put("signature_id", signatureRef.getId());
					}
				}
				else if("signatureId".equalsIgnoreCase(field.getName()))
				{
					idField = "signature_id";
				}
				else if("signatureText".equalsIgnoreCase(field.getName()))
				{
					idField = "signature_text";
				}
				else if("signatureHRRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef signatureRef = (RecordRef)field.getValue();
					if(!GenericValidator.isBlankOrNull(signatureRef.getUID()))
					{
						values.put("signature_hr_uid", signatureRef.getUID());
					}
				}
				else if("signatureOtherRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef signatureRef = (RecordRef)field.getValue();
					if(!GenericValidator.isBlankOrNull(signatureRef.getUID()))
					{
						values.put("signature_other_uid", signatureRef.getUID());
					}
				}
				else if("signatureOtherText".equalsIgnoreCase(field.getName()))
				{
					idField = "signature_other_text";
				}
				else if("taxConfigRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef taxConfigRef = (RecordRef)field.getValue();

					if(taxConfigRef != null)
					{
						values.put("tax_config_id", taxConfigRef.getId());
						if(!GenericValidator.isBlankOrNull(taxConfigRef.getLabel()))
						{
							values.put("tax_config_label", taxConfigRef.getLabel());
						}
					}
					else
					{
						values.putNull("tax_config_id");
						values.putNull("tax_config_label");
					}
				}
				else if("productPriceListRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef productPriceListRef = (RecordRef)field.getValue();

					if(productPriceListRef != null)
					{
						values.put("product_price_list_id", productPriceListRef.getId());
						if(!GenericValidator.isBlankOrNull(productPriceListRef.getLabel()))
						{
							values.put("product_price_list_label", productPriceListRef.getLabel());
						}
					}
					else
					{
						values.putNull("product_price_list_id");
						values.putNull("product_price_list_label");
					}
				}
				else if("clientRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef clientRef = (RecordRef)field.getValue();
					if(clientRef != null)
					{
						values.put("client_id", clientRef.getId());
						values.put("client_uid", clientRef.getUID());
						if(!GenericValidator.isBlankOrNull(clientRef.getLabel()))
						{
							values.put("client", clientRef.getLabel());
						}
					}
					else
					{
						values.putNull("client_id");
						values.putNull("client_uid");
						values.putNull("client");
					}
				}
				else if("clientAddress".equalsIgnoreCase(field.getName()))
				{
					if(field.getValue() != null)
					{
						Address address = (Address)field.getValue();
						values.put("client_address", address.getAddress());
						values.put("client_app", address.getApp());
						values.put("client_city", address.getCity());
						values.put("client_province", address.getProvince());
						values.put("client_country", address.getCountry());
						values.put("client_postal_code", address.getPostalCode());
						values.put("client_phone", address.getPhone());
						values.put("client_fax", address.getFax());
						values.put("client_email", address.getEmail());
						if(address.getPosition() != null)
						{
							values.put("client_latitude", address.getPosition().getLatitude());
							values.put("client_longitude", address.getPosition().getLongitude());
						}
						else
						{
							values.putNull("client_latitude");
							values.putNull("client_longitude");
						}
					}
					else
					{
						values.putNull("client_address");
						values.putNull("client_app");
						values.putNull("client_city");
						values.putNull("client_province");
						values.putNull("client_country");
						values.putNull("client_postal_code");
						values.putNull("client_latitude");
						values.putNull("client_longitude");
						values.putNull("client_phone");
						values.putNull("client_fax");
						values.putNull("client_email");
					}
				}
				else if("nodeRef".equalsIgnoreCase(field.getName()))
				{
					RecordRef nodeRef = (RecordRef)field.getValue();
					if(nodeRef != null)
					{
						values.put("node_id", nodeRef.getId());
						values.put("node_uid", nodeRef.getUID());
						if(!GenericValidator.isBlankOrNull(nodeRef.getLabel()))
						{
							values.put("node", nodeRef.getLabel());
						}
					}
					else
					{
						values.putNull("node_id");
						values.putNull("node_uid");
						values.putNull("node");
					}
				}
				else if("nodeAddress".equalsIgnoreCase(field.getName()))
				{
					if(field.getValue() != null)
					{
						Address address = (Address)field.getValue();
						values.put("node_address", address.getAddress());
						values.put("node_app", address.getApp());
						values.put("node_city", address.getCity());
						values.put("node_province", address.getProvince());
						values.put("node_country", address.getCountry());
						values.put("node_postal_code", address.getPostalCode());
						values.put("node_phone", address.getPhone());
						values.put("node_fax", address.getFax());
						values.put("node_email", address.getEmail());
						if(address.getPosition() != null)
						{
							values.put("node_latitude", address.getPosition().getLatitude());
							values.put("node_longitude", address.getPosition().getLongitude());
						}
						else
						{
							values.putNull("node_latitude");
							values.putNull("node_longitude");
						}
					}
					else
					{
						values.putNull("node_address");
						values.putNull("node_app");
						values.putNull("node_city");
						values.putNull("node_province");
						values.putNull("node_country");
						values.putNull("node_postal_code");
						values.putNull("node_latitude");
						values.putNull("node_longitude");
						values.putNull("node_phone");
						values.putNull("node_fax");
						values.putNull("node_email");
					}
				}
				else if("resourceRefs".equalsIgnoreCase(field.getName()))
				{
					updateTaskResources(recordRef, (ArrayOfRecordRef)field.getValue());
					return;
				}
				else if("helpers".equalsIgnoreCase(field.getName()))
				{
					saveTaskHelpers(recordRef.getUID(), (ArrayOfRecordRef)field.getValue());
					return;
				}
			}

			if((field.getType() != RecordFieldType.FIELD || !(field.getName().endsWith("Ref") || "clientAddress".equalsIgnoreCase(field.getName()) || "nodeAddress".equalsIgnoreCase(field.getName()))))
			{
				if(field.getValue() == null)
				{
					values.putNull(idField);
				}
				else if(field.getValue() instanceof Date)
				{
					values.put(idField, ((Date)field.getValue()).getTime());
				}
				else if(field.getValue() instanceof String)
				{
					values.put(idField, (String)field.getValue());
				}
				else if(field.getValue() instanceof Byte)
				{
					values.put(idField, (Byte)field.getValue());
				}
				else if(field.getValue() instanceof Short)
				{
					values.put(idField, (Short)field.getValue());
				}
				else if(field.getValue() instanceof Integer)
				{
					values.put(idField, (Integer)field.getValue());
				}
				else if(field.getValue() instanceof Long)
				{
					values.put(idField, (Long)field.getValue());
				}
				else if(field.getValue() instanceof Float)
				{
					values.put(idField, (Float)field.getValue());
				}
				else if(field.getValue() instanceof Double)
				{
					values.put(idField, (Double)field.getValue());
				}
				else if(field.getValue() instanceof Boolean)
				{
					values.put(idField, (Boolean)field.getValue());
				}
				else if(field.getValue() instanceof byte[])
				{
					values.put(idField, (byte[])field.getValue());
				}
			}

			if(db.update(table, values, whereClause, whereArgs) == 0 && field.getType() != RecordFieldType.FIELD)
			{
				values.put("internal_task_id", internalTaskId);
				values.put("name", field.getName());
				db.insert(table, null, values);
			}
		}
	}

	public void setAllRemoved(RecordType recordType)
	{
		if(recordType != RecordType.CLIENT && recordType != RecordType.NODE && recordType != RecordType.RESOURCE) { throw new IllegalArgumentException("Only Client, Node or Resource allowed"); }

		Date removed = new Date();

		ContentValues values = new ContentValues(1);
		values.put("removed", removed.getTime());

		db.update(recordType.toString(), values, null, null);
	}

	private void updateTaskItemField(RecordRef recordRef, RecordField field)
	{
		String table = null;
		String whereClause = null;
		String[] whereArgs = null;
		long internalTaskItemId = getInternalId(recordRef);

		String idField = null;// column that receives the field value

		if(GenericValidator.isBlankOrNull(field.getName())) { throw new IllegalArgumentException("Field name mandatory !!!"); }

		if(field.getType() == null || field.getType() == RecordFieldType.FIELD)
		{
			table = RecordType.TASK.toString() + "_ITEMS";
		}
		else if(field.getType() == RecordFieldType.PROPERTY)
		{
			table = RecordType.TASK.toString() + "_ITEMS_PROPERTIES";
		}
		else if(field.getType() == RecordFieldType.META)
		{
			table = RecordType.TASK.toString() + "_ITEMS_METAS";
		}
		else
		{
			throw new IllegalArgumentException("Invalid RecordFieldType" + field.getType().toString());
		}

		// find the table and the name column
		if((RecordType.TASK.toString() + "_ITEMS").equals(table))
		{
			whereClause = "_id=?";
			whereArgs = new String[]{String.valueOf(internalTaskItemId)};
			idField = field.getName();
		}
		else
		{
			whereClause = "internal_task_item_id=? AND name=?";
			whereArgs = new String[]{String.valueOf(internalTaskItemId), field.getName()};
			idField = "value";
		}

		// update the task item according to the field type, if no row was updated insert it (properties and metas only)
		ContentValues values = new ContentValues(1);

		if(field.getType() == RecordFieldType.FIELD)
		{
			idField = field.getName();

			if("id".equalsIgnoreCase(field.getName()))
			{
				idField = "task_item_id";
			}
			else if("taskItemTypeRef".equalsIgnoreCase(field.getName()))
			{
				if(field.getValue() != null)
				{
					RecordRef taskItemTypeRef = (RecordRef)field.getValue();
					values.put("task_item_type_id", taskItemTypeRef.getId());
				}
				else
				{
					values.putNull("task_item_type_id");
				}
			}
			else if("taxConfigRef".equalsIgnoreCase(field.getName()))
			{
				if(field.getValue() != null)
				{
					RecordRef taxConfigRef = (RecordRef)field.getValue();
					values.put("tax_config_id", taxConfigRef.getId());
					values.put("tax_config_label", taxConfigRef.getLabel());
				}
				else
				{
					values.putNull("tax_config_id");
					values.putNull("tax_config_label");
				}
			}
		}


		if((field.getType() == RecordFieldType.FIELD && (field.getName().endsWith("Ref"))) == false)
		{

			if(field.getValue() instanceof Date)
			{
				values.put(idField, ((Date)field.getValue()).getTime());
			}
			if(field.getValue() instanceof String)
			{
				values.put(idField, (String)field.getValue());
			}
			if(field.getValue() instanceof Byte)
			{
				values.put(idField, (Byte)field.getValue());
			}
			if(field.getValue() instanceof Short)
			{
				values.put(idField, (Short)field.getValue());
			}
			if(field.getValue() instanceof Integer)
			{
				values.put(idField, (Integer)field.getValue());
			}
			if(field.getValue() instanceof Long)
			{
				values.put(idField, (Long)field.getValue());
			}
			if(field.getValue() instanceof Float)
			{
				values.put(idField, (Float)field.getValue());
			}
			if(field.getValue() instanceof Double)
			{
				values.put(idField, (Double)field.getValue());
			}
			if(field.getValue() instanceof Boolean)
			{
				values.put(idField, (Boolean)field.getValue());
			}
			if(field.getValue() instanceof byte[])
			{
				values.put(idField, (byte[])field.getValue());
			}

		}

		if(db.update(table, values, whereClause, whereArgs) == 0 && field.getType() != RecordFieldType.FIELD)
		{
			values.put("internal_task_item_list_id", getInternalTaskItemListIdFromItem(internalTaskItemId));
			values.put("internal_task_item_id", internalTaskItemId);
			values.put("name", field.getName());
			db.insert(table, null, values);
		}

	}

	/**
	 * Replace the task resources with the given ones.
	 * 
	 * @param recordRef
	 *            the task recordRef.
	 * @param resources
	 *            the new resources.
	 */
	public void updateTaskResources(RecordRef recordRef, ArrayOfRecordRef resources)
	{
		synchronized(this)
		{
			long internalTaskId = getInternalId(recordRef);
			List<Long> resourceIds = new ArrayList<Long>();
			if(resources != null && resources.getRecordRef().isEmpty() == false)
			{
				for(RecordRef resourceRef : resources.getRecordRef())
				{
					resourceIds.add(getInternalId(resourceRef));
				}
			}
			saveTaskResources(internalTaskId, resourceIds);
		}
	}

	private void updateHumanResource(RecordRef recordRef, RecordField field)
	{
		synchronized(this)
		{
			if("signatureRef".equals(field.getName()) == false) { throw new IllegalArgumentException("Unsupported HumanResource Field"); }
			RecordRef signatureRef = (RecordRef)field.getValue();

			ContentValues values = new ContentValues(1);

			String[] whereArgs = new String[1];
			whereArgs[0] = String.valueOf(recordRef.getId());
			values.put("signature_id", signatureRef.getId());
			db.update(RecordType.HUMAN_RESOURCE.toString(), values, "_id=?", whereArgs);
		}
	}

	private void updateHumanResourceSignature(RecordRef recordRef, RecordField field)
	{
		synchronized(this)
		{
			ContentValues values = new ContentValues(1);
			String[] whereArgs = new String[1];
			whereArgs[0] = String.valueOf(recordRef.getUID());
			long id = (Long)field.getValue();
			values.put("id", id);
			db.update(RecordType.HUMAN_RESOURCE_SIGNATURE.toString(), values, "uid=?", whereArgs);
		}
	}
}
