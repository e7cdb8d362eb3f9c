package cc.diffusion.progression.android.dao;

import static cc.diffusion.progression.android.activity.component.FieldFactory.formatProperty;
import static cc.diffusion.progression.android.utils.CalendarUtils.endOfTheDay;
import static cc.diffusion.progression.android.utils.CalendarUtils.startOfTheDay;
import static cc.diffusion.progression.android.utils.RecordsUtils.isTasksCalendarMode;
import static cc.diffusion.progression.android.utils.Utils.split;
import static org.apache.commons.validator.GenericValidator.isBlankOrNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TaskStatus;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class ProgressionDao {

	private static ProgressionDao instance;
	private SQLiteDatabase db;
	private static DateFormat DF = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Mapping between Web Service and DB column
	 */
	private static final Map<String, String> wsMapping = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	enum SORT_TYPE {
		STRING,
		DOUBLE,
		BOOL
	}

	public synchronized ArrayList<HashMap> fetchTasksToDisplay(android.app.Activity ctx, TaskStatus taskStatus, boolean byDefaultList, String groupByValue, Calendar date) throws Exception {

		ArrayList<HashMap> tasks = new ArrayList<HashMap>();

		List<String> metaLabels;
		String sortExpression;
		String groupBy = null;

		if (!byDefaultList) {

			metaLabels = Arrays.asList(new String[] { RecordsUtils.getMobileSettingValue(getProfile(false), MobileSetting.TX_LIST_NUMBER),
					RecordsUtils.getMobileSettingValue(getProfile(false), MobileSetting.TX_LIST_LINE_2),
					RecordsUtils.getMobileSettingValue(getProfile(false), MobileSetting.TX_LIST_LINE_3) });

			sortExpression = RecordsUtils.getMobileSettingValue(getProfile(false), MobileSetting.TX_SORT);
			groupBy = RecordsUtils.getMobileSettingValue(getProfile(false), MobileSetting.TX_GROUP_BY);
		} else {
			metaLabels = Arrays.asList(new String[] { "code", "summary", "description" });
			sortExpression = "code";
		}

		if (date != null) {
			sortExpression = "rv+";
		}

		// Select fields, can be databases fields or json fields
		List<String> dbFieldLabels = Arrays.asList(new String[] { "code", "summary", "description" });

		String dbValue;
		String dbField2;
		int metaPropPos = 0, metaNumPos = 0;
		Map<String, PropertyDefinition> propDefMap = new HashMap<String, PropertyDefinition>();
		List<Map<String, Object>> sorts = new ArrayList<Map<String, Object>>();
		StringBuilder leftjoin = new StringBuilder();
		List<String> joinArgs = new ArrayList<String>();

		for (int i = 0; i < metaLabels.size(); i++) {
			String metaField = metaLabels.get(i);
			if (!isBlankOrNull(metaField)) {
				if(metaLabels.get(i).toLowerCase(Locale.FRENCH).startsWith("properties.")) {
					metaPropPos++;
					String propertyName = metaField.substring(metaField.indexOf(".") + 1);
					dbFieldLabels.set(i, String.format("taskProp%d.value", metaPropPos));
					leftjoin.append(String
							.format("LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = ? ",
									metaPropPos, metaPropPos, metaPropPos));
					joinArgs.add(propertyName);
				} else if(metaLabels.get(i).toLowerCase(Locale.FRENCH).startsWith("metas.")) {
					metaNumPos++;
					String metaName = metaField.substring(metaField.indexOf(".") + 1);
					dbFieldLabels.set(i, String.format("taskMeta%d.value", metaNumPos));
					leftjoin.append(String
							.format("LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = ? ",
									metaNumPos, metaNumPos, metaNumPos));
					joinArgs.add(metaName);
				} else {
					dbFieldLabels.set(i, getDBFieldNameFor(metaField));
				}
			}
		}

		StringBuilder additionalFields = new StringBuilder();
		// We have existing sortExpression
		if (!isBlankOrNull(sortExpression)) {
			for (String sortField : split(sortExpression, ',')) {
				int direction = 1;
				
				SORT_TYPE sortType = SORT_TYPE.STRING;
				
				sortField = sortField.trim();
				// descending mode
				if (sortField.endsWith("-")) {
					direction = -1;
				}
				
				dbField2 = dbValue = sortField;

				if (dbValue.endsWith("+") || dbValue.endsWith("-")) {
					dbField2 = dbValue = dbValue.substring(0, dbValue.length()-1);
				}
				 
				dbField2 = dbField2.replaceAll("\\.", "_");
				
				if(dbValue.equalsIgnoreCase("rv") || dbValue.equalsIgnoreCase("opened") || dbValue.equalsIgnoreCase("idx") || dbValue.equalsIgnoreCase("index") || dbValue.equalsIgnoreCase("currentState.workflowStepRef.logicId")) {
					sortType = SORT_TYPE.DOUBLE;
					dbField2 = dbValue.toLowerCase(Locale.FRENCH);
				}
				
				if (dbValue.toLowerCase(Locale.FRENCH).startsWith("properties.")) {
					metaPropPos++;
					String propertyName = dbValue.substring(dbValue.indexOf(".") + 1);
					dbField2 = propertyName.replaceAll("\\.", "_");
					
					additionalFields.append(String.format(", taskProp%d.value as %s",
							metaPropPos, quoteIdentifier(dbField2)));
					leftjoin.append(String
							.format(" LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = ? ",
									metaPropPos, metaPropPos, metaPropPos));
					joinArgs.add(propertyName);

					PropertyDefinition pd = propDefMap.get(String.format("%s-0", propertyName));
					if (pd == null) {
						pd = fetchPropertyDefinition(propertyName, 0);
						if (pd != null)
							propDefMap.put(String.format("%s-0", propertyName), pd);
					}

					sortType = pd != null ? getSortTypeForWidget(pd.getWidget()) : SORT_TYPE.STRING;
				} else if (dbValue.startsWith("metas.")) {
					metaNumPos++;
					String metaName = dbValue.substring(dbValue.indexOf(".") + 1);
					dbField2 = metaName.replaceAll("\\.", "_");
					
					additionalFields.append(String.format(", taskMeta%d.value as %s",
							metaNumPos, quoteIdentifier(dbField2)));
					leftjoin.append(String
							.format(" LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = ? ",
									metaNumPos, metaNumPos, metaNumPos));
					joinArgs.add(metaName);
				} else if(!dbValue.equalsIgnoreCase("rv") && !dbValue.equalsIgnoreCase("opened")){
					additionalFields.append(String.format(", %s as %s", getDBFieldNameFor(dbValue), quoteIdentifier(dbField2)));
				} 

				Map<String, Object> sort = new HashMap<String, Object>();
				sort.put("direction", direction);
				sort.put("alias", dbField2);
				sort.put("sortType", sortType);
				
				sorts.add(sort);
			}
		}

		String groupByField;
		if (!isBlankOrNull(groupBy)) {
			if(groupBy.toLowerCase(Locale.FRENCH).startsWith("properties.")) {
				metaPropPos++;
				String propertyName = groupBy.substring(groupBy.indexOf(".") + 1);
				groupByField = String.format("taskProp%d.value", metaPropPos);
				leftjoin.append(String
						.format("LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = ? ",
								metaPropPos, metaPropPos, metaPropPos));
				joinArgs.add(propertyName);
			} else if(groupBy.toLowerCase(Locale.FRENCH).startsWith("metas.")) {
				metaNumPos++;
				String metaName = groupBy.substring(groupBy.indexOf(".") + 1);
				groupByField = String.format("taskMeta%d.value", metaNumPos);
				leftjoin.append(String
						.format("LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = ? ",
								metaNumPos, metaNumPos, metaNumPos));
				joinArgs.add(metaName);
			} else {
				groupByField = getDBFieldNameFor(groupBy);
			}
		} else {
			groupByField = null;
		}

		String rvDateCondition = "";

		if (date != null) {

			Calendar cal1 = startOfTheDay(date);

			long startDate = cal1.getTimeInMillis();

			cal1 = endOfTheDay(date);

			long endDate = cal1.getTimeInMillis();

			rvDateCondition = String.format(" and (t.rv between %s and %s) or ((t.rv <= %s) and ((t.rv + t.duration) >= %s) and (t.rv >= (%s - "+TimeUnit.DAYS.toMillis(7L)+"))) ", startDate, endDate, startDate, startDate, startDate);
		} else {
			rvDateCondition = isTasksCalendarMode(ctx) && taskStatus != TaskStatus.CLOSED_TASK ? " AND t.rv is null " : "";
		}

		String columns = String
				.format("SELECT tt._id as taskTypeId, t.uid, priority_id as priorityId, %s AS label1, %s AS label2, %s AS label3, t.rv, t.opened, " +
						"t.client_address, t.client_city , t.client_province, t.client_country, t.client_postal_code, t.client_latitude, t.client_longitude, " +
						"t.node_address, t.node_city , t.node_province, t.node_country, t.node_postal_code, t.node_latitude, t.node_longitude, tt.icon AS task_type_icon, " +
						"tt.label AS task_type_label, t.hr_id,s.logic_id,s.color, s.status_label as task_state_label, %s as groupByValue %s " +
						"FROM task AS t LEFT JOIN task_type AS tt ON t.task_type_id = tt._id " +
						"LEFT JOIN task_priority AS tp ON tt._id = tp.task_type_id AND tp._id = t.priority_id " +
						"LEFT JOIN workflow_step AS s ON t.current_state_step_id = s._id " +
						"%s " +
						"WHERE (s.logic_id between ? and ? )" + rvDateCondition + "ORDER BY t.rv", dbFieldLabels.get(0), dbFieldLabels.get(1), dbFieldLabels.get(2), groupByField, additionalFields, leftjoin);

		Cursor cursor = null;

		if (taskStatus == TaskStatus.OPEN_TASK)
			cursor = this.db.rawQuery(columns, withArgs(joinArgs, String.valueOf(0), String.valueOf(599)));
		else if (taskStatus == TaskStatus.CLOSED_TASK)
			cursor = this.db.rawQuery(columns, withArgs(joinArgs, String.valueOf(600), String.valueOf(999)));
		else if (taskStatus == TaskStatus.OPEN_AND_CLOSE_TASK)
			cursor = this.db.rawQuery(columns, withArgs(joinArgs, String.valueOf(0), String.valueOf(999)));

		HashMap valueTask;
		int taskTypeId;
		
		while (cursor.moveToNext()) {

			valueTask = new HashMap();

			taskTypeId = cursor.getInt(cursor.getColumnIndex("taskTypeId"));

			valueTask.put("taskTypeId", taskTypeId);
			valueTask.put("priorityId", cursor.getInt(cursor.getColumnIndex("priorityId")));
			valueTask.put("uid", cursor.getString(cursor.getColumnIndex("uid")));
			valueTask.put("color", cursor.getString(cursor.getColumnIndex("color")));
			valueTask.put("task_state_label", cursor.getString(cursor.getColumnIndex("task_state_label")));
			valueTask.put("logic_id", cursor.getInt(cursor.getColumnIndex("logic_id")));
			final long rv = cursor.getLong(cursor.getColumnIndex("rv"));
			if (rv > 0) {
				valueTask.put("rv", new Date(rv));
				
				if(date != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(rv);
					
					valueTask.put("calendarModeFormattedRv", CalendarUtils.isSameDay(date, cal) ? CalendarUtils.RV_FORMAT_SHORT.format(new Date(rv)) : CalendarUtils.RV_FORMAT.format(new Date(rv)));
				}
			}

			String rowGroupByValue = null;
			if (!isBlankOrNull(groupBy)) {
				rowGroupByValue = cursor.getString(cursor.getColumnIndex("groupByValue"));
	
				if (groupBy.startsWith("properties.")) {
					String propertyName = groupBy.substring(groupBy.indexOf(".") + 1);
					PropertyDefinition prop = propDefMap.get(String.format("%s-%d", propertyName, valueTask.get("taskTypeId")));
					if (prop == null) {
						prop = fetchPropertyDefinition(propertyName, (Integer) valueTask.get("taskTypeId"));
						if (prop != null)
							propDefMap.put(String.format("%s-%d", propertyName, valueTask.get("taskTypeId")), prop);
					}
	
					if (prop != null)
						rowGroupByValue = formatProperty(prop, rowGroupByValue, ctx);
				}

				if("rv".equalsIgnoreCase(groupBy) && !isBlankOrNull(rowGroupByValue)) {
					rowGroupByValue = DF.format(new Date(Long.parseLong(rowGroupByValue)));
				}
				
				// filter by group by field
				if (!isBlankOrNull(groupByValue) && (isBlankOrNull(rowGroupByValue) && !"N/A".equals(groupByValue)
						|| !isBlankOrNull(rowGroupByValue) && !rowGroupByValue.equals(groupByValue))) {
					continue;
				}
			}

			List<String> textLabelList = new ArrayList<String>(Arrays.asList(new String[] { cursor.getString(cursor.getColumnIndex("label1")),
					cursor.getString(cursor.getColumnIndex("label2")), cursor.getString(cursor.getColumnIndex("label3")) }));
			for (int i = 0; i < textLabelList.size(); i++) {
				// load property definition if necessary
				if (metaLabels.get(i).startsWith("properties.")) {
					String propertyName = metaLabels.get(i).substring(metaLabels.get(i).indexOf(".") + 1);
					PropertyDefinition prop = propDefMap.get(String.format("%s-%d", propertyName, valueTask.get("taskTypeId")));
					if (prop == null) {
						prop = fetchPropertyDefinition(propertyName, (Integer) valueTask.get("taskTypeId"));
						if (prop != null)
							propDefMap.put(String.format("%s-%d", propertyName, valueTask.get("taskTypeId")), prop);
					}

					if (prop != null)
						textLabelList.set(i, formatProperty(prop, textLabelList.get(i), ctx));
				}

				valueTask.put(String.format("label%d", i + 1), textLabelList.get(i));
			}

			if (cursor.getLong(cursor.getColumnIndex("opened")) > 0)
				valueTask.put("opened", new Date(cursor.getLong(cursor.getColumnIndex("opened"))));

			valueTask.put("hrID", cursor.getLong(cursor.getColumnIndex("hr_id")));
			valueTask.put("task_type_icon", cursor.getString(cursor.getColumnIndex("task_type_icon")));
			valueTask.put("task_type_label", cursor.getString(cursor.getColumnIndex("task_type_label")));

			valueTask.put("clientAddress", transformCursorToAddress(cursor, "client"));
			valueTask.put("nodeAddress", transformCursorToAddress(cursor, "node"));

			for (Map<String, Object> sort : sorts) {
				String sqlName = (String) sort.get("alias");
				if(!sqlName.equals("rv") && !sqlName.equals("opened")) {
					valueTask.put(sqlName, cursor.getString(cursor.getColumnIndex(sqlName)));
				}
			}

			
			if (!isBlankOrNull(groupBy)) {
				if (isBlankOrNull(rowGroupByValue))
					rowGroupByValue = "N/A";
				
				valueTask.put("groupByValue", rowGroupByValue);
			} else {
				valueTask.put("groupByValue", null);
			}
				
			tasks.add(valueTask);
		}

		cursor.close();

		if (!isBlankOrNull(sortExpression)) {
			Collections.sort(tasks, new Comparator<HashMap>() {

				@Override
				public int compare(final HashMap lhs, final HashMap rhs) {

					if (lhs == null && rhs != null)
						return -1;
					else if (rhs == null && lhs != null)
						return 1;

					for (Map<String, Object> sort : sorts) {
						final int direction = (Integer) sort.get("direction");
						SORT_TYPE sortType = (SORT_TYPE) sort.get("sortType");
						final String sqlName = (String) sort.get("alias");
						
						final Serializable lhsData = (Serializable) lhs.get(sqlName);
						final Serializable rhsData = (Serializable) rhs.get(sqlName);
						
						if (lhsData == null && rhsData != null)
							return -1 * direction;
						else if (rhsData == null && lhsData != null)
							return 1 * direction;
						else if(lhsData == null && rhsData == null) 
							continue;

						double diff = -1;
						if (lhsData instanceof String) {
							if(sortType == null)
								sortType = SORT_TYPE.STRING;
							
							switch (sortType) {
								case BOOL:
									boolean leftValue = "true".equalsIgnoreCase((String)lhsData);
									boolean rightValue = "true".equalsIgnoreCase((String)rhsData);
									if(leftValue == rightValue) {
										diff = 0;
										break;
									} else if(leftValue && !rightValue) {
										diff = -1;
										break;
									} else {
										diff = 1;
										break;
									}
								case DOUBLE:
									Double lhsNumberValue = Utils.parseDouble((String)lhsData);
									Double rhsNumberValue = Utils.parseDouble((String)rhsData);
									if(lhsNumberValue == null && rhsNumberValue != null) {
										diff = -1;
										break;
									} else if(lhsNumberValue != null && rhsNumberValue == null) {
										diff = 1;
										break;
									} else if(lhsNumberValue == null && rhsNumberValue == null) {
										diff = 0;
										break;
									}
									
									diff = lhsNumberValue - rhsNumberValue;
									
									break;
								default:
									diff = ((String)lhsData).compareTo((String)rhsData);
									break;
							}
						} else if (lhsData instanceof Long) {
							diff = ((Long)lhsData) - ((Long)rhsData);
						} else if (lhsData instanceof Integer) {
							diff = ((Integer)lhsData) - ((Integer)rhsData);
						} else if (lhsData instanceof Float) {
							diff = ((Float)lhsData) - ((Float)rhsData);
						} else if (lhsData instanceof Double) {
							diff = ((Double)lhsData) - ((Double)rhsData);
						} else if (lhsData instanceof Date) {
							diff = ((Date)lhsData).getTime() - ((Date)rhsData).getTime();
						} else {
							diff = String.valueOf(lhsData).compareTo(String.valueOf(rhsData));
						}

						if (diff == 0)
							continue;
						else if (diff > 0)
							return 1 * direction;

						return -1 * direction;
					}

					return 0;
				}
			});
		}
		
		return tasks;
	}

	private static String[] withArgs(List<String> leading, String... trailing) {
		List<String> all = new ArrayList<String>(leading);
		all.addAll(Arrays.asList(trailing));
		return all.toArray(new String[all.size()]);
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private String getDBFieldNameFor(String wsFieldName) {
		
		String sqlFieldName = wsMapping.get(wsFieldName);

		if (isBlankOrNull(sqlFieldName)) {
			return "''";
		}

	 	return sqlFieldName;
	}
	
	private PropertyDefinition fetchPropertyDefinition(String propertyName, int taskTypeId) {
		Cursor cursor = db.query(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null, "(? = '0' or task_type_id = ?) AND name = ?", new String[] {String.valueOf(taskTypeId), String.valueOf(taskTypeId), propertyName}, null, null, null);
		PropertyDefinition pd = null;
		if (cursor.moveToNext()) {
			pd = transformCursorToPropertyDefinition(cursor);
		}
		
		cursor.close();
		
		return pd;
	}
	
	private SORT_TYPE getSortTypeForWidget(String widget) {
		if("date".equalsIgnoreCase(widget) || "time".equalsIgnoreCase(widget) || "datetime".equalsIgnoreCase(widget) || "currency".equalsIgnoreCase(widget) || "float".equalsIgnoreCase(widget) || "integer".equalsIgnoreCase(widget)) {
			return SORT_TYPE.DOUBLE;
		} else if ("boolean".equalsIgnoreCase(widget)) {
			return SORT_TYPE.BOOL;
		}
		
		return SORT_TYPE.STRING;
	}

}
