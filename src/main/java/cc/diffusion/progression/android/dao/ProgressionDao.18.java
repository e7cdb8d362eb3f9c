package cc.diffusion.progression.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfInt;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.ClientType;
import cc.diffusion.progression.ws.mobile.client.NodeType;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductType;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceType;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProgressionDao {

	private SQLiteDatabase db;

	private TaskType transformCursorToTaskType(Cursor c, boolean getListsId) {
		TaskType taskType = null;
		if (c.moveToNext()) {
			taskType = new TaskType();

			taskType.setId(c.getLong(c.getColumnIndex("_id")));
			
			if (!c.isNull(c.getColumnIndex("icon"))) {
				taskType.setIcon(c.getString(c.getColumnIndex("icon")));
			}
			
			taskType.setCodePrefix(c.getString(c.getColumnIndex("code_prefix")));
			taskType.setLabel(c.getString(c.getColumnIndex("label")));
			taskType.setWorkflowRef(new RecordRef());
			taskType.getWorkflowRef().setType(RecordType.WORKFLOW);
			taskType.getWorkflowRef().setId(c.getLong(c.getColumnIndex("workflow_id")));
			taskType.setMobileAllowCreate(c.getInt(c.getColumnIndex("mobile_allow_create")) == 1);
			taskType.setQuantityConfirm(c.getInt(c.getColumnIndex("quantity_confirm")) == 1);
			taskType.setProductBilling(c.getInt(c.getColumnIndex("product_billing")) == 1);
			taskType.setDefaultType(c.getInt(c.getColumnIndex("default_type")) == 1);
			taskType.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE, c.getInt(c.getColumnIndex("default_item_type_id")), null));

			if (!c.isNull(c.getColumnIndex("properties_display_order"))) {
				taskType.setPropertiesDisplayOrder(c.getString(c.getColumnIndex("properties_display_order")));
			}
			else {
				// default value
				taskType.setPropertiesDisplayOrder("vertical");
			}
			
			taskType.setOfflineTemplate(c.getString(c.getColumnIndex("offline_template")));
			taskType.setOfflineTemplateCss(c.getString(c.getColumnIndex("offline_template_css")));
			taskType.setOfflineTemplatePreprocessor(c.getString(c.getColumnIndex("offline_template_preprocessor")));
			long removed = c.getLong(c.getColumnIndex("removed"));
			if (removed > 0) {
				taskType.setRemoved(new Date(removed));
			}
			
			taskType.setShowPriority(c.getInt(c.getColumnIndex("show_priority")) == 1);
			taskType.setShowGroup(c.getInt(c.getColumnIndex("show_group")) == 1);
			taskType.setShowPrimaryTag(c.getInt(c.getColumnIndex("show_primary_tag")) == 1);
			taskType.setShowSecondaryTags(c.getInt(c.getColumnIndex("show_secondary_tags")) == 1);
			taskType.setShowSummary(c.getInt(c.getColumnIndex("show_summary")) == 1);
			taskType.setShowDescription(c.getInt(c.getColumnIndex("show_description")) == 1);
		}

		if (getListsId && taskType != null) {
			{
				taskType.setPriorities(new ArrayOfRecord());
				List<TaskPriority> listTpt = getTaskPriorityQuery("task_type_id=?", new String[] {String.valueOf(taskType.getId())});
				taskType.getPriorities().setRecord(listTpt);
			}
			{
				PropertyGroup propGroup;
				PropertyDefinition propDef;
				taskType.setPropertyGroups(new ArrayOfRecord());
				Cursor queryPropertyGroup = db.query(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, "task_type_id=?", new String[] { String.valueOf(taskType.getId()) }, null, null, "idx");
				while (queryPropertyGroup.moveToNext()) {
					propGroup = new PropertyGroup();
					propGroup.setId(queryPropertyGroup.getLong(queryPropertyGroup.getColumnIndex("_id")));
					propGroup.setLabel(queryPropertyGroup.getString(queryPropertyGroup.getColumnIndex("label")));
					propGroup.setName(queryPropertyGroup.getString(queryPropertyGroup.getColumnIndex("name")));
					propGroup.setEntityName(queryPropertyGroup.getString(queryPropertyGroup.getColumnIndex("entity_name")));
					propGroup.setEntityTypeId(queryPropertyGroup.getLong(queryPropertyGroup.getColumnIndex("entity_type_id")));
					propGroup.setEntityPropGroupName(queryPropertyGroup.getString(queryPropertyGroup.getColumnIndex("entity_prop_group_name")));
					propGroup.setVisibility(Visibility.values()[queryPropertyGroup.getInt(queryPropertyGroup.getColumnIndex("visibility"))]);
					taskType.getPropertyGroups().getRecord().add(propGroup);
				}
				queryPropertyGroup.close();
				for (Record r : taskType.getPropertyGroups().getRecord()) {
					propGroup = (PropertyGroup) r;
					propGroup.setPropertyDefinitions(new ArrayOfRecord());
					Cursor queryPropertyDefinition = db.query(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null, "property_group_id=?", new String[] { String.valueOf(propGroup.getId()) }, null, null, "idx");
					while (queryPropertyDefinition.moveToNext()) {
						propDef = transformCursorToPropertyDefinition(queryPropertyDefinition);
						if (queryPropertyDefinition.getLong(queryPropertyDefinition.getColumnIndex("property_options_list_id")) > 0) {
							propDef.setOptionsListRef(RecordsUtils.createRecordRef(RecordType.PROPERTY_OPTIONS_LIST, queryPropertyDefinition.getLong(queryPropertyDefinition.getColumnIndex("property_options_list_id")), null));
						}
						if (queryPropertyDefinition.getLong(queryPropertyDefinition.getColumnIndex("localizable_property_options_list_id")) > 0) {
							propDef.setLocalizableOptionsListRef(RecordsUtils.createRecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, queryPropertyDefinition.getLong(queryPropertyDefinition.getColumnIndex("localizable_property_options_list_id")), null));
						}
						propGroup.getPropertyDefinitions().getRecord().add(propDef);
					}
					queryPropertyDefinition.close();
				}
			}
			{
				Property property;
				PropertyConfigurations propertyConfigurationsMobile;
				PropertyConfiguration propertyConfiguration;
				{
					Cursor queryPropConfCadre = db.query(ProgressionDbHelper.PROP_CONF, null, "task_type_id=?", new String[] { String.valueOf(taskType.getId()) }, null, null, "property_name");
					if (queryPropConfCadre.getCount() > 0) {
						taskType.setContextPropertyConfigurations(new ArrayOfProperty());
						property = new Property();
						property.setName("mobile");
						taskType.getContextPropertyConfigurations().getProperty().add(property);
						
						propertyConfigurationsMobile = new PropertyConfigurations();
						property.setValue(propertyConfigurationsMobile);
						propertyConfigurationsMobile.setPropertyConfigurations(new ArrayOfProperty());
						
						while (queryPropConfCadre.moveToNext()) {
							property = new Property();
							property.setName(queryPropConfCadre.getString(queryPropConfCadre.getColumnIndex("property_name")));
							propertyConfiguration = new PropertyConfiguration();
							
							propertyConfiguration.setDefaultValue(queryPropConfCadre.getString(queryPropConfCadre.getColumnIndex("default_value")));
							propertyConfiguration.setDefaultValueEntityId(queryPropConfCadre.getLong(queryPropConfCadre.getColumnIndex("default_value_entity_id")));
							propertyConfiguration.setMandatory(queryPropConfCadre.getInt(queryPropConfCadre.getColumnIndex("mandatory")) == 1);
							propertyConfiguration.setVisible(queryPropConfCadre.getInt(queryPropConfCadre.getColumnIndex("visible")) == 1);
							
							Cursor queryMandatory = db.query(ProgressionDbHelper.PROP_CONF_MANDATORY, null, "task_type_id=? and property_name=?", new String[] { String.valueOf(taskType.getId()), property.getName() }, null, null, null);
							if (queryMandatory.getCount() > 0) {
								propertyConfiguration.setMandatoryInLogicIds(new ArrayOfInt());
								while (queryMandatory.moveToNext()) {
									propertyConfiguration.getMandatoryInLogicIds().getValue().add(queryMandatory.getInt(queryMandatory.getColumnIndex("logic_id")));
								}
							}
							queryMandatory.close();
							
							property.setValue(propertyConfiguration);
							propertyConfigurationsMobile.getPropertyConfigurations().getProperty().add(property);
						}
					}
					queryPropConfCadre.close();
				}
			}
		}
		return taskType;
	}

	private Type transformCursorToType(Cursor c, RecordType rt) {
		Type type = null;
		if (rt == RecordType.TASK_ITEM_TYPE) {
			type = new TaskItemType();
		} else if (rt == RecordType.RESOURCE_TYPE) {
			type = new ResourceType();
		} else if (rt == RecordType.CLIENT_TYPE) {
			type = new ClientType();
		} else if (rt == RecordType.NODE_TYPE) {
			type = new NodeType();
		} else if (rt == RecordType.PRODUCT_TYPE) {
			type = new ProductType();
		} else if (rt == RecordType.HUMAN_RESOURCE_TYPE) {
			type = new HumanResourceType();
		}

		else {
			throw new UnsupportedOperationException("Type non support\u00e9 " + rt.toString());
		}

		{
			type.setId(c.getLong(c.getColumnIndex("_id")));
			type.setLabel(c.getString(c.getColumnIndex("label")));
			type.setMobileAllowCreate(c.getInt(c.getColumnIndex("mobile_allow_create")) == 1);
		}
		{
			PropertyGroup propGroup;
			PropertyDefinition propDef;
			Cursor query;
			type.setPropertyGroups(new ArrayOfRecord());
			query = db.query(rt.toString() + "_" + RecordType.PROPERTY_GROUP.toString(), null, rt.toString().toLowerCase(Locale.FRENCH) + "_id=?", new String[] { String.valueOf(type.getId()) }, null, null, "idx");
			while (query.moveToNext()) {
				propGroup = new PropertyGroup();
				propGroup.setId(query.getLong(query.getColumnIndex("_id")));
				propGroup.setLabel(query.getString(query.getColumnIndex("label")));
				propGroup.setName(query.getString(query.getColumnIndex("name")));
				propGroup.setEntityName(query.getString(query.getColumnIndex("entity_name")));
				propGroup.setEntityTypeId(query.getLong(query.getColumnIndex("entity_type_id")));
				propGroup.setEntityPropGroupName(query.getString(query.getColumnIndex("entity_prop_group_name")));
				propGroup.setVisibility(Visibility.values()[query.getInt(query.getColumnIndex("visibility"))]);
				type.getPropertyGroups().getRecord().add(propGroup);
			}
			query.close();
			for (Record r : type.getPropertyGroups().getRecord()) {
				propGroup = (PropertyGroup) r;
				propGroup.setPropertyDefinitions(new ArrayOfRecord());
				query = db.query(rt.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString(), null, "property_group_id=?", new String[] { String.valueOf(propGroup.getId()) }, null, null, "idx");
				while (query.moveToNext()) {
					propDef = transformCursorToPropertyDefinition(query);
					propDef.setOptionsListRef(RecordsUtils.createRecordRef(RecordType.PROPERTY_OPTIONS_LIST, query.getLong(query.getColumnIndex("property_options_list_id")), null));
					propDef.setLocalizableOptionsListRef(RecordsUtils.createRecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, query.getLong(query.getColumnIndex("localizable_property_options_list_id")), null));
					propGroup.getPropertyDefinitions().getRecord().add(propDef);
				}
				query.close();
			}
		}
		if (rt == RecordType.TASK_ITEM_TYPE) {
			Property property;
			PropertyConfigurations propertyConfigurationsMobile;
			PropertyConfiguration propertyConfiguration;
			{
				Cursor query;
				query = db.query(rt.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString(), null, rt.toString().toLowerCase(Locale.FRENCH) + "_id=?", new String[] { String.valueOf(type.getId()) }, null, null, "property_name");
				if (query.getCount() > 0) {
					type.setContextPropertyConfigurations(new ArrayOfProperty());
					property = new Property();
					property.setName("mobile");
					type.getContextPropertyConfigurations().getProperty().add(property);
					
					propertyConfigurationsMobile = new PropertyConfigurations();
					property.setValue(propertyConfigurationsMobile);
					propertyConfigurationsMobile.setPropertyConfigurations(new ArrayOfProperty());
					
					while (query.moveToNext()) {
						property = new Property();
						property.setName(query.getString(query.getColumnIndex("property_name")));
						propertyConfiguration = new PropertyConfiguration();
						
						propertyConfiguration.setDefaultValue(query.getString(query.getColumnIndex("default_value")));
						propertyConfiguration.setDefaultValueEntityId(query.getLong(query.getColumnIndex("default_value_entity_id")));
						propertyConfiguration.setMandatory(query.getInt(query.getColumnIndex("mandatory")) == 1);
						propertyConfiguration.setVisible(query.getInt(query.getColumnIndex("visible")) == 1);
						
						Cursor queryMandatory = db.query(rt.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString() + "_LOGIC_ID", null, rt.toString().toLowerCase(Locale.FRENCH) + "_id=? and property_name=?", new String[] { String.valueOf(type.getId()), property.getName() }, null, null, null);
						if (queryMandatory.getCount() > 0) {
							propertyConfiguration.setMandatoryInLogicIds(new ArrayOfInt());
							while (queryMandatory.moveToNext()) {
								propertyConfiguration.getMandatoryInLogicIds().getValue().add(queryMandatory.getInt(queryMandatory.getColumnIndex("logic_id")));
							}
						}
						queryMandatory.close();
						
						property.setValue(propertyConfiguration);
						propertyConfigurationsMobile.getPropertyConfigurations().getProperty().add(property);
					}
				}
				query.close();
			}
		}
		return type;
	}

	private PropertyDefinition transformCursorToPropertyDefinition(Cursor c) {
		PropertyDefinition propDef = new PropertyDefinition();
		propDef.setId(c.getLong(c.getColumnIndex("_id")));
		propDef.setLabel(c.getString(c.getColumnIndex("label")));
		propDef.setName(c.getString(c.getColumnIndex("name")));
		propDef.setIndex(c.getInt(c.getColumnIndex("idx")));
		propDef.setWidget(c.getString(c.getColumnIndex("widget")));
		propDef.setEntityName(c.getString(c.getColumnIndex("entityName")));
		if (!c.isNull(c.getColumnIndex("historable"))) {
			propDef.setHistorable(c.getInt(c.getColumnIndex("historable")) == 1);
		}
		propDef.setVisibility(Visibility.values()[c.getInt(c.getColumnIndex("visibility"))]);

		if (!c.isNull(c.getColumnIndex("localizable_property_options_list_id"))) {
			propDef.setLocalizableOptionsListRef(new RecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, null, c.getLong(c.getColumnIndex("localizable_property_options_list_id"))));
		}

		return propDef;
	}

	private ProductCategory transformCursorToProductCategory(Cursor c) {
		ProductCategory productCategory = new ProductCategory();

		productCategory.setId(c.getLong(c.getColumnIndex("_id")));
		productCategory.setLabel(c.getString(c.getColumnIndex("label")));
		if (!c.isNull(c.getColumnIndex("parent_product_category_id"))) {
			productCategory.setProductCategoryParentRef(new RecordRef(RecordType.PRODUCT_CATEGORY, null, c.getLong(c.getColumnIndex("parent_product_category_id"))));
		}
		if (!c.isNull(c.getColumnIndex("removed"))) {
			productCategory.setRemoved(new Date(c.getLong(c.getColumnIndex("removed"))));
		}
		if (!c.isNull(c.getColumnIndex("tax_config_id"))) {
			productCategory.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG, null, c.getLong(c.getColumnIndex("tax_config_id")), c.getString(c.getColumnIndex("tax_config_label"))));
		}

		return productCategory;
	}

	private Contact transformCursorToContact(Cursor cursor) {
		Contact contact = new Contact();
		contact.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		contact.setLabel(cursor.getString(cursor.getColumnIndex("label")));
		contact.setCell(cursor.getString(cursor.getColumnIndex("cell")));
		contact.setContactFunction(cursor.getString(cursor.getColumnIndex("function")));

		contact.setAddress(new Address());
		contact.getAddress().setAddress(cursor.getString(cursor.getColumnIndex("address")));
		contact.getAddress().setApp(cursor.getString(cursor.getColumnIndex("app")));
		contact.getAddress().setCity(cursor.getString(cursor.getColumnIndex("city")));
		contact.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
		contact.getAddress().setCountry(cursor.getString(cursor.getColumnIndex("country")));
		contact.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
		contact.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
		contact.getAddress().setPhone(cursor.getString(cursor.getColumnIndex("phone")));
		contact.getAddress().setEmail(cursor.getString(cursor.getColumnIndex("email")));
		contact.getAddress().setFax(cursor.getString(cursor.getColumnIndex("fax")));
		if (!cursor.isNull(cursor.getColumnIndex("latitude")) && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
			contact.getAddress().setPosition(new Position(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude"))));
		}
		if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
			contact.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
		}

		return contact;
	}
}
