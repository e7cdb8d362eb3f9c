package cc.diffusion.progression.android.dao;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.gson.ws.mobile.PropertyAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordFieldAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.UpdateRecordFieldCommandAdapter;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.apache.commons.validator.GenericValidator;

public class ProgressionDao {
	private SQLiteDatabase db;
	
	final DateFormat JSON_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a", Locale.US);
	final DateFormat JSON_FALLBACK_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US);

	private TaskAttachment transformCursorToTaskAttachment(final Cursor cursor) {
		final TaskAttachment taskAttachment = new TaskAttachment();

		int columnIndex = cursor.getColumnIndex("uid");

		if (!cursor.isNull(columnIndex)) {
			taskAttachment.setUID(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("id");

		if (!cursor.isNull(columnIndex)) {
			taskAttachment.setId(new Long(cursor.getLong(columnIndex)));
		}

		else {
			taskAttachment.setId(new Long(0));
		}

		columnIndex = cursor.getColumnIndex("filename");
		taskAttachment.setFilename(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("name");
		taskAttachment.setName(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("size");
		taskAttachment.setSize(cursor.getLong(columnIndex));
		columnIndex = cursor.getColumnIndex("content_type");
		taskAttachment.setContentType(cursor.getString(columnIndex));

		return taskAttachment;
	}

	private TaskComment transformCursorToTaskComment(final Cursor cursor) {
		final TaskComment taskComment = new TaskComment();

		int columnIndex = cursor.getColumnIndex("uid");

		if (!cursor.isNull(columnIndex)) {
			taskComment.setUID(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("id");

		if (!cursor.isNull(columnIndex)) {
			taskComment.setId(new Long(cursor.getLong(columnIndex)));
		}

		else {
			taskComment.setId(new Long(0));
		}

		columnIndex = cursor.getColumnIndex("task_uid");
		taskComment.setParentRecordRef(new RecordRef(RecordType.TASK, cursor.getString(columnIndex), 0L));

		columnIndex = cursor.getColumnIndex("comment");
		taskComment.setComment(cursor.getString(columnIndex));

		columnIndex = cursor.getColumnIndex("high_priority");
		taskComment.setHighPriority(cursor.getInt(columnIndex) == 1);

		columnIndex = cursor.getColumnIndex("read_time");

		if (!cursor.isNull(columnIndex)) {
			taskComment.setReadTime(new Date(cursor.getLong(columnIndex)));
		}

		columnIndex = cursor.getColumnIndex("created");
		taskComment.setCreated(new Date(cursor.getLong(columnIndex)));

		return taskComment;
	}

	private TaskItem transformCursorToTaskItem(final Cursor cursor) {
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final TaskItem taskItem = new TaskItem();
		int columnIndex = cursor.getColumnIndex("uid");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setUID(cursor.getString(columnIndex));
		}

		columnIndex = cursor.getColumnIndex("task_item_id");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setId(cursor.getLong(columnIndex));
		}

		else {
			taskItem.setId(0L);
		}

		columnIndex = cursor.getColumnIndex("label");
		taskItem.setLabel(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("description");
		taskItem.setDescription(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("task_item_type_id");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE, cursor.getLong(columnIndex), null));
		}

		columnIndex = cursor.getColumnIndex("product_id");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setProductRef(RecordsUtils.createRecordRef(RecordType.PRODUCT, cursor.getLong(columnIndex), null));
		}

		columnIndex = cursor.getColumnIndex("created");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setCreated(new Date(cursor.getLong(columnIndex)));
		}

		columnIndex = cursor.getColumnIndex("updated");

		if (!cursor.isNull(columnIndex)) {
			taskItem.setUpdated(new Date(cursor.getLong(columnIndex)));
		}

		columnIndex = cursor.getColumnIndex("price");
		taskItem.setPrice(Utils.newBigDecimal(cursor.getDouble(columnIndex)));
		columnIndex = cursor.getColumnIndex("quantity");
		taskItem.setQuantity(cursor.getFloat(columnIndex));
		columnIndex = cursor.getColumnIndex("quantity_confirmed");
		taskItem.setQuantityConfirmed(cursor.getFloat(columnIndex));
		columnIndex = cursor.getColumnIndex("rebate");
		taskItem.setRebate(cursor.getFloat(columnIndex));
		columnIndex = cursor.getColumnIndex("taxable");
		taskItem.setTaxable(cursor.getInt(columnIndex) == 1);
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("tax_config_id"))) {
			taskItem.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG, null, cursor.getLong(columnIndex), cursor.getString(cursor.getColumnIndex("tax_config_label"))));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("total"))) {
			taskItem.setTotal(Utils.newBigDecimal(cursor.getDouble(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("creator_user_id"))) {
			taskItem.setCreatorRef(new RecordRef(RecordType.USER, null, cursor.getLong(columnIndex)));
			taskItem.getCreatorRef().setLabel(cursor.getString(cursor.getColumnIndex("creator_user")));
		}

		if (taskItem.getUID() != null) {
			Cursor c2 = this.db.query(RecordType.TASK.toString() + "_ITEMS_RELATED", null, "parent_item_uid=?", new String[]{taskItem.getUID()}, null, null, null);

			while (c2.moveToNext()) {
				if (taskItem.getRelatedItems() == null) {
					taskItem.setRelatedItems(new ArrayOfRecordRef());
				}

				taskItem.getRelatedItems().getRecordRef().add(RecordsUtils.createRecordRef(RecordType.TASK_ITEM, null, c2.getString(c2.getColumnIndex("uid"))));
			}

			c2.close();
		}

		Cursor c2 = this.db.query(RecordType.TASK.toString() + "_ITEMS_PROPERTIES", null, "internal_task_item_id=?", new String[]{String.valueOf(id)}, null, null, null);

		while (c2.moveToNext()) {
			if (taskItem.getProperties() == null) {
				taskItem.setProperties(new ArrayOfProperty());
			}

			final Property property = new Property();
			property.setName(c2.getString(c2.getColumnIndex("name")));
			property.setValue(c2.getString(c2.getColumnIndex("value")));
			taskItem.getProperties().getProperty().add(property);
		}

		c2.close();
		c2 = this.db.query(RecordType.TASK.toString() + "_ITEMS_METAS", null, "internal_task_item_id=?", new String[]{String.valueOf(id)}, null, null, null);

		while (c2.moveToNext()) {
			if (taskItem.getMetas() == null) {
				taskItem.setMetas(new ArrayOfProperty());
			}

			final Property property = new Property();
			property.setName(c2.getString(c2.getColumnIndex("name")));
			property.setValue(c2.getString(c2.getColumnIndex("value")));
			taskItem.getMetas().getProperty().add(property);
		}

		c2.close();

		return taskItem;
	}

	private Activity transformCursorToActivity(final Cursor cursor) {
		int columnIndex = -1;

		final Activity activity = new Activity();
		activity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		activity.setLogicId(cursor.getLong(cursor.getColumnIndex("logic_id")));
		columnIndex = cursor.getColumnIndex("billable");
		activity.setBillable(cursor.getInt(columnIndex) == 1);
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("product_id"))) {
			activity.setProductRef(new RecordRef(RecordType.PRODUCT, null, cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("removed"))) {
			activity.setRemoved(new Date(cursor.getLong(columnIndex)));
		}
		columnIndex = cursor.getColumnIndex("label");
		activity.setLabel(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("color");
		activity.setColor(cursor.getString(columnIndex));

		return activity;
	}

	private TimeEntry transformCursorToTimeEntry(final Cursor cursor) {
		int columnIndex = -1;

		final TimeEntry timeEntry = new TimeEntry();
		timeEntry.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("created"))) {
			timeEntry.setCreated(new Date(cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("creator_user_id"))) {
			timeEntry.setCreatorRef(new RecordRef(RecordType.USER, null, cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("activity_id"))) {
			timeEntry.setActivityRef(new RecordRef(RecordType.ACTIVITY, null, cursor.getLong(columnIndex)));
			Activity activity = (Activity) get(timeEntry.getActivityRef());
			if (activity != null) {
				timeEntry.getActivityRef().setLabel(activity.getLabel());
			}
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("human_resource_id"))) {
			timeEntry.setHumanResourceRef(new RecordRef(RecordType.HUMAN_RESOURCE, null, cursor.getLong(columnIndex)));
			if (!cursor.isNull(cursor.getColumnIndex("human_resource_label"))) {
				timeEntry.getHumanResourceRef().setLabel(cursor.getString(cursor.getColumnIndex("human_resource_label")));
			}
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("task_uid"))) {
			timeEntry.setTaskRef(new RecordRef(RecordType.TASK, cursor.getString(columnIndex), 0L));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("task_state_id"))) {
			timeEntry.setTaskStateRef(new RecordRef(RecordType.TASK_STATE, null, cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("task_state_uid"))) {
			if (timeEntry.getTaskStateRef() == null) {
				timeEntry.setTaskStateRef(new RecordRef(RecordType.TASK_STATE, cursor.getString(columnIndex), 0L));
			}

			else {
				timeEntry.getTaskStateRef().setUID(cursor.getString(columnIndex));
			}
		}
		timeEntry.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("source_start"))) {
			timeEntry.setSourceStart(new Date(cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("source_end"))) {
			timeEntry.setSourceEnd(new Date(cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("start"))) {
			timeEntry.setStart(new Date(cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("end"))) {
			timeEntry.setEnd(new Date(cursor.getLong(columnIndex)));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("item_uid"))) {
			timeEntry.setItemRef(new RecordRef(RecordType.TASK_ITEM, cursor.getString(columnIndex), 0L));
		}
		if (!cursor.isNull(columnIndex = cursor.getColumnIndex("comment"))) {
			timeEntry.setComment(cursor.getString(columnIndex));
		}

		return timeEntry;
	}

	private List<ProductPriceList> transformCursorToProductPriceList(final Cursor cursor, int limit) {
		List<ProductPriceList> productPriceLists = new ArrayList<ProductPriceList>();

		if (cursor.getCount() == 0) {
			cursor.close();
			return productPriceLists;
		}

		int i = 0;

		while (cursor.moveToNext()) {
			i++;
			final ProductPriceList productPriceList = new ProductPriceList();
			productPriceList.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			productPriceList.setLabel(cursor.getString(cursor.getColumnIndex("label")));
			productPriceList.setExclusive(cursor.getInt(cursor.getColumnIndex("exclusive")) == 1);
			long timeInMillis = cursor.getLong(cursor.getColumnIndex("removed"));

			if (timeInMillis > 0L) {
				productPriceList.setRemoved(new Date(timeInMillis));
			}
			productPriceLists.add(productPriceList);

			if ((limit > 0) && (i == limit)) {
				break;
			}
		}
		cursor.close();

		return productPriceLists;
	}

	private CommandEntry transformCursorToCommandEntry(final Cursor cursor)
			throws ParseException, IOException, ClassNotFoundException
	{
		final CommandEntry commandEntry = new CommandEntry();
		commandEntry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		commandEntry.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));

		if (!GenericValidator.isBlankOrNull(cursor.getString(cursor.getColumnIndex("name")))) {
			Class<?> commandClass = Class.forName(String.format("cc.diffusion.progression.android.command.mobile.%s", cursor.getString(cursor.getColumnIndex("name"))));
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Property.class, new PropertyAdapter());
			gsonBuilder.registerTypeAdapter(RecordField.class, new RecordFieldAdapter());
			gsonBuilder.registerTypeAdapter(Record.class, new RecordAdapter<Record>());
			gsonBuilder.registerTypeAdapter(UpdateRecordFieldCommand.class, new UpdateRecordFieldCommandAdapter());
			gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
				@Override
				public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
					try {
						return JSON_DATE_FORMAT.parse(json.getAsString());
					} catch (ParseException e1) {
						try {
							return JSON_FALLBACK_DATE_FORMAT.parse(json.getAsString());
						} catch (ParseException e2) {
							throw new JsonParseException(e2);
						}
					}
				}
			});

			Gson gson = gsonBuilder.create();
			commandEntry.setCommand((ICommand) gson.fromJson(cursor.getString(cursor.getColumnIndex("command_json")).trim().trim(), commandClass));
		}
		else {
			return null;
		}

		commandEntry.setError(cursor.getString(cursor.getColumnIndex("error")));
		Cursor cursorTasksUid = db.query(true, "COMMAND_TASKS", null, "cmd_id = ?", new String[] {String.valueOf(commandEntry.getId())}, null, null, null, null);
		while (cursorTasksUid.moveToNext()) {
			if (commandEntry.getTasksUid() == null) {
				commandEntry.setTasksUid(new ArrayList<String>());
			}
			commandEntry.getTasksUid().add(cursorTasksUid.getString(cursorTasksUid.getColumnIndex("task_uid")));
		}
		cursorTasksUid.close();

		return commandEntry;
	}

}
