/*
 * Static helpers that read and write named properties and metas on records, resolve mobile
 * settings from the stored profile, build record references, look up type configuration and turn
 * property lists into Gson JSON. Most lookups scan an ArrayOfProperty list in order and return the
 * first match by name, or null or a default when a container is missing. getPropertyPathValue
 * combines several of these steps: it follows a dotted path through readable values, property
 * lists and references loaded through the DAO. The only shared state is a logger, which the
 * field-name conversion uses for debug output.
 */
package cc.diffusion.progression.android.utils;

import android.app.Activity;
import android.content.Context;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public final class RecordsUtils {

	/**
	 * Written to only by convertFieldNameToEntityFieldName, and only when debug logging is
	 * enabled.
	 */
	private static final Logger log = Logger.getLogger(UpdateRecordFieldCommand.class);

	public static Object getPropertyValue(Record _obj, String _property) {
		if (_obj == null)
			return null;
		return getPropertyValue(_obj.getProperties(), _property);
	}

	/**
	 * The name match is case-sensitive and the first property with that name wins. Returns null
	 * for a null or empty list or a blank name, and also when the matching property holds null.
	 */
	public static Object getPropertyValue(ArrayOfProperty aoProperties, String _property) {
		if (aoProperties == null || aoProperties.getProperty().isEmpty() || GenericValidator.isBlankOrNull(_property))
			return null;
		for (Property prop : aoProperties.getProperty()) {
			if (prop.getName().equals(_property)) {
				return prop.getValue();
			}
		}
		return null;
	}

	/**
	 * Compares the string form of each value while ignoring case, so an Integer 5 matches "5" and
	 * a null value matches "null". _value must not be null, and the first match wins.
	 */
	public static String getPropertyNameFromValue(Record _obj, String _value) {
	    if (_obj.getProperties() != null && !_obj.getProperties().getProperty().isEmpty()) {
	        for (Property prop : _obj.getProperties().getProperty()) {
	            if (_value.equalsIgnoreCase(String.valueOf(prop.getValue()))) {
	                return prop.getName();
	            }
	        }
        }
        return null;
	}

	/**
	 * Loads the profile through the DAO singleton on every call, so repeated calls repeat the
	 * lookup.
	 */
	public static String getMobileSettingValue(Context _context, MobileSetting mobileSetting) {
		ProgressionDao dao = ProgressionDao.getInstance(_context);
		Profile profile = dao.getProfile(false);
		return getMobileSettingValue(profile, mobileSetting);
	}

	/**
	 * Falls back to the setting's default both when no property has the setting's name and when
	 * the matching value is null or empty. Stored values are read as String.
	 */
	public static String getMobileSettingValue(Profile profile, MobileSetting mobileSetting) {
		if (profile != null && profile.getMobileConf() != null && profile.getMobileConf().getMobileSettings() != null) {
			for (Property prop : profile.getMobileConf().getMobileSettings().getProperty()) {
				if (prop != null && prop.getName().equals(mobileSetting.getName())) {
				    if (prop.getValue() != null && ((String) prop.getValue()).length() > 0)
				        return (String) prop.getValue();
				    else
	                    return mobileSetting.getDefaultValue();
				}
			}
		}
		return mobileSetting.getDefaultValue();
	}

	/**
	 * Returns the Property object itself rather than its value, so a caller can change it in
	 * place, as setMetaValue does. The name match is case-sensitive.
	 */
	public static Property getMeta(Record _obj, String _property) {
	    if (_obj.getMetas() != null && !_obj.getMetas().getProperty().isEmpty()) {
	        for (Property prop : _obj.getMetas().getProperty()) {
	            if (prop.getName().equals(_property)) {
	                return prop;
	            }
	        }
        }
	    return null;
	}

	public static Object getMetaValue(Record _obj, String _property) {
		Property prop = getMeta(_obj, _property);
		if (prop != null)
			return prop.getValue();
		return null;
	}

    /**
     * The metas list is created first so that getMeta and the later add both have a list to work
     * on. An existing entry is updated in place, which keeps one entry per name.
     */
    public static void setMetaValue(Record _obj, String name, String value) {
    	if(_obj.getMetas() == null) {
    		_obj.setMetas(new ArrayOfProperty());
    	}
    	Property prop = getMeta(_obj, name);
    	if(prop != null) {
    		prop.setValue(value);
    	} else {
    		_obj.getMetas().getProperty().add(new Property(name, value));
    	}
    }

	/**
	 * Resolves one dot-separated step at a time, and the type of the current value decides how the
	 * step is read. If a value is null, the result is null. A RecordRef answers "label" from the
	 * reference itself; any other step loads the record through dao. An ArrayOfProperty takes the
	 * rest of the path as a single property name. Any other type throws IllegalArgumentException.
	 */
	public static Object getPropertyPathValue(ProgressionDao dao, Record record, String propertyPath) {
		Object result = record;
		String[] steps = propertyPath.split("\\.");
		for (int i = 0; i < steps.length; i++) {
			String path = steps[i];

			if (result == null) {
				return null;
			} else if (result instanceof PropertyValueReadable<?>) {
				// The key type is assumed to be String, since each path step is a String.
				PropertyValueReadable<String> r = (PropertyValueReadable<String>) result;
				result = r.getPropertyValue(path);
			} else if (result instanceof ArrayOfProperty) {
				Iterator<Property> it = ((ArrayOfProperty) result).getProperty().iterator();
				//continue to accumulate the nested properties, to match the right one
				for (int j = i + 1; j < steps.length; j++) {
					path = path + "." + steps[j];
				}
				//parse properties
				result = "";
				while (it.hasNext()) {
					Property prop = it.next();
					if (prop.getName().equalsIgnoreCase(path)) {
						result = prop.getValue();
					}
				}
				// The whole remaining path has been used, so no further steps are walked.
				return result;
			} else if (result instanceof RecordRef) {
				if (path.equalsIgnoreCase("label")) {
					result = ((RecordRef) result).getLabel();
				} else {
					try {
						Record _record = dao.get((RecordRef) result);
						result = (_record == null) ? null : _record.getPropertyValue(path);
					} catch (RuntimeException e) {
						throw new IllegalArgumentException("Unsupported property path: " + propertyPath + " (" + path + ")");
					}
				}
			} else {
				throw new IllegalArgumentException("Unsupported property path: " + propertyPath + " (" + path + ")");
			}
		}
		return result;
	}

	/**
	 * Removes only the first property whose name matches, ignoring case. Does nothing when the
	 * record has no property list.
	 */
	public static void deleteProperty(Record record, String fieldName) {
		if (record.getProperties() == null) {
			return;
		}
		if (!record.getProperties().getProperty().isEmpty()) {
			for (Iterator<Property> iterator = record.getProperties().getProperty().iterator(); iterator.hasNext();) {
				Property property = iterator.next();
				if (property.getName().equalsIgnoreCase(fieldName)) {
					iterator.remove();
					return;
				}
			}
		}
	}

	/**
	 * A reference is stored as two properties: its label under fieldName and its id under
	 * fieldName + ".id". For example, "client" holds the label and "client.id" holds the id, which
	 * is the key getClientForTask reads.
	 */
	public static void updatePropertyValue(Record record, String fieldName, Object value) {
		if (value instanceof RecordRef) {
			RecordRef recRef = (RecordRef) value;
			doUpdatePropertyValue(record, fieldName, recRef.getLabel());
			doUpdatePropertyValue(record, fieldName + ".id", recRef.getId());
		} else {
			doUpdatePropertyValue(record, fieldName, value);
		}
	}

	/**
	 * Names are matched ignoring case, so "Client" and "client" share one entry. A match is
	 * overwritten in place; otherwise a new property is appended.
	 */
	private static void doUpdatePropertyValue(Record record, String fieldName, Object value) {
		if (record.getProperties() == null) {
			record.setProperties(new ArrayOfProperty());
		}
		if (!record.getProperties().getProperty().isEmpty()) {
			for (Property property : record.getProperties().getProperty()) {
				if (property.getName().equalsIgnoreCase(fieldName)) {
					property.setValue(value);
					return;
				}
			}
		}
		Property property = new Property();
		property.setName(fieldName);
		property.setValue(value);
		record.getProperties().getProperty().add(property);
	}

	public static RecordRef createRecordRef(RecordType recordType, long recordId, String recordUid) {
		return createRecordRef(recordType, recordId, recordUid, null);
	}

	public static RecordRef createRecordRef(RecordType recordType, long recordId, String recordUid, String recordLabel) {
		RecordRef recRef = new RecordRef();
		recRef.setType(recordType);
		recRef.setId(recordId);
		recRef.setUID(recordUid);
		recRef.setLabel(recordLabel);
		return recRef;
	}

    public static RecordRef createRecordRef(RecordType recordType, Long recordId, String recordUid) {
        return createRecordRef(recordType, recordId, recordUid, null);
    }

    /**
     * A null id becomes 0L.
     */
    public static RecordRef createRecordRef(RecordType recordType, Long recordId, String recordUid, String recordLabel) {
        return createRecordRef(recordType, (recordId != null) ? recordId.longValue() : 0L, recordUid, recordLabel);
    }

	/**
	 * Returns null for a null record. A runtime failure while reading the label leaves it null
	 * instead of aborting.
	 */
	public static RecordRef createRecordRef(Record _record) {
		if (_record == null)
		    return null;
		// try to get the label to include it into RecordRef, even if it is not required
		String label = null;
		try {
		    label = (String) _record.getPropertyValue("label");
		} catch (RuntimeException e) {
		    // record is not populated or label property doesn't exist
		}
		return createRecordRef(_record.getRecordType(), _record.getId(), _record.getUID(), label);
	}

	/**
	 * The mobile configurations are the context entry named "mobile". Its value is cast to
	 * PropertyConfigurations.
	 */
	public static PropertyConfigurations getPropertyConfigurations(Type t) {
		if (t.getContextPropertyConfigurations() != null) {
			for (Property p : t.getContextPropertyConfigurations().getProperty()) {
				if (p.getName().equals("mobile")) {
					return (PropertyConfigurations) p.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as the Type overload, but a null item type returns null.
	 */
	public static PropertyConfigurations getPropertyConfigurations(TaskItemType t) {
	    if (t == null)
	        return null;
		if (t.getContextPropertyConfigurations() != null) {
			for (Property p : t.getContextPropertyConfigurations().getProperty()) {
				if (p.getName().equals("mobile")) {
					return (PropertyConfigurations) p.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * The name match is case-sensitive. Returns null when the collection or its list is missing or
	 * empty.
	 */
	public static PropertyConfiguration getPropertyConfiguration(PropertyConfigurations _propertyConfigurations, String _property) {
		if (_propertyConfigurations != null && _propertyConfigurations.getPropertyConfigurations() != null
				&& !_propertyConfigurations.getPropertyConfigurations().getProperty().isEmpty()) {
			for (Property prop : _propertyConfigurations.getPropertyConfigurations().getProperty()) {
				if (prop.getName().equals(_property)) {
					return (PropertyConfiguration) prop.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Searches the groups in order and, within each group, the definitions in order, returning the
	 * first exact name match. The raw List casts reinterpret the generic record lists as group and
	 * definition lists.
	 */
	public static PropertyDefinition getPropertyDefinitionByName(Type type, String name) {
		if (type.getPropertyGroups() != null && !type.getPropertyGroups().getRecord().isEmpty()) {
			for (PropertyGroup g : (List<PropertyGroup>) (List) type.getPropertyGroups().getRecord()) {
				if (g.getPropertyDefinitions() != null && !g.getPropertyDefinitions().getRecord().isEmpty()) {
					for (PropertyDefinition p : (List<PropertyDefinition>) (List) g.getPropertyDefinitions().getRecord()) {
						if (p.getName().equals(name)) {
							return p;
						}

					}
				}
			}
		}
		return null;
	}

	/**
	 * Anything from the first dot on is dropped, so "client.id" is looked up as group "client".
	 * Group names are matched case-sensitively.
	 */
	public static PropertyGroup getPropertyGroupByPropName(Type type, String propertyName) {
        if (type.getPropertyGroups() != null && !type.getPropertyGroups().getRecord().isEmpty()) {
            //test for EntityField
            if (propertyName.indexOf(".") > -1)
                propertyName = propertyName.substring(0, propertyName.indexOf("."));

            for (PropertyGroup g : (List<PropertyGroup>) (List) type.getPropertyGroups().getRecord()) {
                if (g.getName().equals(propertyName)) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the task's type through the DAO. Each group whose entity name is "Client", ignoring
     * case, is checked in order: the "<group>.id" property is read as a String and parsed, and an
     * id that is not numeric or is not positive is skipped. Returns the first client found in the
     * database and otherwise keeps trying later groups.
     */
    public static Client getClientForTask(ProgressionDao dao, Task task) {
	    TaskType type = (TaskType) dao.get(task.getTypeRef());
	    if (type.getPropertyGroups() == null || type.getPropertyGroups().getRecord() == null || type.getPropertyGroups().getRecord().size() == 0) {
	        // type not initialised, the task is not configured to have a Client
	        return null;
	    }

	    // check task properties groups
	    for (PropertyGroup propGroup : (List<PropertyGroup>) (List) type.getPropertyGroups().getRecord()) {
            if (propGroup.getEntityName() != null && propGroup.getEntityName().equalsIgnoreCase("Client")) {
                // this group refers to the client
                String id = (String) task.getPropertyValue(propGroup.getName() + ".id");
                if (id != null) {
                    // -1 stays in place when parsing fails, so the positive-id test skips the
                    // group.
                    long clientId = -1;
                    try {
                        clientId = Long.parseLong(id);
                    } catch (Exception e) {
                        // not a long
                    }
                    if (clientId > 0) {
                        // search client in db
                        Client client = (Client) dao.get(RecordType.CLIENT, new Long(clientId));
                        if (client != null)
                            return client;
                    }
                }
            }
        }

	    return null;
	}

	/**
	 * @return serialized version of the given arrayOfProperty
	 */
	public static JsonElement metaToJson(ArrayOfProperty meta) {
		// A null list gives an empty array, and a null value is written as "".
		JsonArray jsonMeta = new JsonArray();
		if (meta != null) {
			for (Property p : meta.getProperty()) {
				JsonObject prop = new JsonObject();
				prop.addProperty("name", p.getName());
				prop.addProperty("value", p.getValue() != null ? String.valueOf(p.getValue()) : "");
				jsonMeta.add(prop);
			}
		}
		return jsonMeta;
	}

	/**
	 * @return serialized version of the given arrayOfProperty if they are grouped by PropertyGroup name
	 */
	public static JsonElement arrayOfPropertyToJson(Activity activity, ArrayOfProperty top, Type type) {
		// Builds one JSON object per property group of the type, holding its name, label,
		// visibility ordinal and a props array. A group with an entity name first gets an entry
		// labelled with the R.string.name text, holding the property stored under the group's own
		// name. Definitions with a BOOLEAN widget show "X" when the value reads "true", ignoring
		// case, and a space otherwise. Other definitions are formatted by
		// FieldFactory.formatProperty, with null passed as "".
		JsonArray propertyGroups = new JsonArray();
		if (top != null && type != null && type.getPropertyGroups() != null) {
			for (PropertyGroup g : (List<PropertyGroup>) (List) type.getPropertyGroups().getRecord()) {
				JsonObject propertyGroup = new JsonObject();
				propertyGroup.addProperty("name", g.getName());
				propertyGroup.addProperty("label", g.getLabel());
				propertyGroup.addProperty("visibility", g.getVisibility().ordinal());
				JsonArray props = new JsonArray();

				if (!GenericValidator.isBlankOrNull(g.getEntityName())) {
	                JsonObject prop = new JsonObject();
	                prop.addProperty("name", g.getName());
	                prop.addProperty("label", activity.getString(R.string.name));
	                Object value = RecordsUtils.getPropertyValue(top, g.getName());
	                prop.addProperty("value", value != null ? String.valueOf(value) : "");
	                props.add(prop);
				}

				if (g.getPropertyDefinitions() != null)
				for (PropertyDefinition pd : (List<PropertyDefinition>) (List) g.getPropertyDefinitions().getRecord()) {
					Object value = RecordsUtils.getPropertyValue(top, pd.getName());
					JsonObject prop = new JsonObject();
					prop.addProperty("name", pd.getName());
					prop.addProperty("label", pd.getLabel());
					prop.addProperty("value", "BOOLEAN".equalsIgnoreCase(pd.getWidget()) ? ("TRUE".equalsIgnoreCase(String.valueOf(value)) ? "X" : " ") :
                        FieldFactory.formatProperty(pd, value == null ? "" : String.valueOf(value), null));
					prop.addProperty("visibility", pd.getVisibility().ordinal());
					props.add(prop);
				}
				propertyGroup.add("props", props);
				propertyGroups.add(propertyGroup);
			}
		}

		return propertyGroups;
	}

	/**
	 * Matches the config name exactly against key.toString(). Returns null when the profile,
	 * company or config list is missing, or when no config matches.
	 */
	public static CieConfig getConfigKey(Profile profile, CieConfigKey._KEY key) {
		if (profile != null && profile.getCie() != null && profile.getCie().getConfig() != null) {
			for (CieConfig config : profile.getCie().getConfig().getCieConfig()) {
				if (config.getName().equals(key.toString()))
					return config;
			}
		}
		return null;
	}

	/**
	 * Replace all entityName ending with Ref by their properties. Entity without Ref are left intact
	 */
	public static void convertFieldsNameToEntityFieldName(ArrayOfRecordField arrayOfRecordField) {
        for (RecordField recordField : arrayOfRecordField.getRecordField()) {
            convertFieldNameToEntityFieldName(recordField);
        }
    }

    /**
     * Replace all entityName ending with Ref by their properties. Entity without Ref are left intact
     */
    public static void convertFieldNameToEntityFieldName(RecordField recordField) {
        if (recordField == null)
            return;
        if (recordField.getType() != RecordFieldType.FIELD)
            return;
        String previousName = recordField.getName();
        if ("productPriceListRef".equalsIgnoreCase(previousName)) {
            recordField.setName("priceList");
        }
        if (recordField.getName().endsWith("Ref")) {
            recordField.setName(recordField.getName().substring(0, recordField.getName().lastIndexOf("Ref")));
        }
        if (log.isDebugEnabled())
            log.debug(previousName + " --> " + recordField.getName());
    }

    /**
     * Calendar mode applies only when the group-by setting is blank or exactly "rv". Any other
     * grouping returns false, whatever the calendar setting says.
     */
    public static boolean isTasksCalendarMode(Context ctx) {
        String groupBy = RecordsUtils.getMobileSettingValue(ctx, MobileSetting.TX_GROUP_BY);
        boolean calendarMode = "true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(ctx, MobileSetting.CALENDAR_MODE));
        if (GenericValidator.isBlankOrNull(groupBy))
            return calendarMode;
        else if ("rv".equals(groupBy))
            return calendarMode;
        return false;
    }
}
