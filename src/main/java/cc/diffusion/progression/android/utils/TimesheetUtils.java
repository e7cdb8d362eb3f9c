package cc.diffusion.progression.android.utils;

import android.content.Context;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * The timesheet utils provides some method to use time entries in Progression.
 * 
 */
public class TimesheetUtils {

	private static final Logger LOG = Logger.getLogger(TimesheetUtils.class);

	/* singleton */
	private static TimesheetUtils instance;

	private TimesheetUtils() {

	}

	public static TimesheetUtils getInstance() {
		if (instance == null) {
			instance = new TimesheetUtils();
		}
		return instance;
	}

	/**
	 * When progressing in a workflow, closes the time entry in progress for the
	 * task. If the timesheet module is not configured or activated, nothing is
	 * done. If the current step is associated to an activity, a new time entry
	 * is started and added to the task.
	 * 
	 * @param context
	 *            android Context
	 * @param cnx
	 *            the ServiceConnection to Progression
	 * @param task
	 *            the task
	 * @param workflowStep
	 *            the current workflow step
	 * @param modificationDate
	 *            now
	 * @return time entry to record
	 */
	public TimeEntry onProgressProcessTimeEntries(Context context, ProgressionServiceConnection cnx, Task task,
			WorkflowStep workflowStep, Date modificationDate) {
		ProgressionDao dao = ProgressionDao.getInstance(context);

		// verify if we have to do something with time entries for this task.
		// Its happening if timesheet module is activated and configured
		ModuleConfig timesheetConfig = dao.getModuleConfig("timesheet");

		if (timesheetConfig == null || !dao.isCieHasModule("timesheet")) {
			return null;
		}

		// is there any activity associated to this logic ID ? (if no, no time
		// entry to manage)
		Activity activity = dao.getActivityForLogicId(workflowStep.getLogicId());

		TimeEntry currentTimeEntry = dao.getTimeEntryInProgress(task);

		// close auto the current time entry
		closeTimeEntry(context, cnx, timesheetConfig, task, currentTimeEntry, modificationDate, workflowStep);

		if (activity == null) { // nothing to do, no new time entry required
			return null;
		}

		// create the time entry
		TimeEntry timeEntry = new TimeEntry(Utils.createUID(), RecordsUtils.createRecordRef(task), new RecordRef(
				RecordType.TASK_STATE, Utils.createUID(), 0), RecordsUtils.createRecordRef(activity),
				RecordsUtils.createRecordRef(dao.getProfile(false).getHumanResource()), modificationDate,
				roundDate(timesheetConfig, modificationDate), dao.getProfile(false).getUserRef());

		dao.saveRecord(timeEntry);

		// add it to local task
		if (task.getTimeEntries() == null) {
			task.setTimeEntries(new ArrayOfRecord());
		}
		task.getTimeEntries().getRecord().add(timeEntry);
		return timeEntry;
	}

	/**
	 * Stop and store a time entry
	 * 
	 * @param context
	 *            the context
	 * @param cnx
	 *            the service connection
	 * @param timesheetConfig TimeSheet Config
	 * @param task Associated task
	 * @param currentTimeEntry Time entry to stop
	 * @param modificationDate End date.
	 * @param workflowStep Associated workflow step
	 */
	public void closeTimeEntry(Context context, ProgressionServiceConnection cnx, ModuleConfig timesheetConfig,
			Task task, TimeEntry currentTimeEntry, Date modificationDate, WorkflowStep workflowStep) {
		
		ProgressionDao dao = ProgressionDao.getInstance(context);
		
		if (currentTimeEntry == null) {
			return;
		}
		// we close the time entry considered.
		currentTimeEntry.setSourceEnd(modificationDate);

		if (currentTimeEntry.getEnd() == null) {
			currentTimeEntry.setEnd(roundDate(timesheetConfig, modificationDate));
			long duration = currentTimeEntry.getEnd().getTime() - currentTimeEntry.getStart().getTime();

			// if the time between start and end is not long enough for the
			// round option, we set the end to the start
			if (duration < 0) {
				currentTimeEntry.setEnd(currentTimeEntry.getStart());
				duration = 0;
			}
			currentTimeEntry.setDuration(duration);
		}
		// UPDATE timeEntry in DAO and in sync queue
		dao.saveTimeEntry(currentTimeEntry);
		dao.queueCommand(context, cnx, new UpdateRecordCommand(currentTimeEntry), task.getUID(),
				workflowStep.getLogicId() != 1000);
	}

	@SuppressWarnings("deprecation")
	private Date roundDate(ModuleConfig config, Date date) {
		int roundTime = getRoundTime(config);
		RoundType roundType = getRoundType(config);

		DateTime start = new DateTime(date).hourOfDay().roundFloorCopy();

		Duration duration = new Duration(start, new DateTime(date));
		double dDuration = duration.getMillis() / 60000.0;
		int iDuration = 0;
		switch (roundType) {
		case DEFAULT:
			iDuration = ((int) Math.round(dDuration / roundTime)) * roundTime;
			break;
		case UP:
			iDuration = (int) Math.ceil(dDuration / roundTime) * roundTime;
			break;
		case DOWN:
			iDuration = (int) Math.floor(dDuration / roundTime) * roundTime;
			break;
		}
		DateTime end = start.plusMinutes(iDuration);

		return new Date(end.getMillis());
	}

	/**
	 * Gets the round type from the time entry configuration
	 * 
	 * @param config
	 *            the config
	 * @return the round type
	 */
	private RoundType getRoundType(ModuleConfig config) {
		RoundType roundOption = RoundType.DEFAULT;
		String strOption = null;
		if (config != null) {
			strOption = (String) RecordsUtils.getPropertyValue(config, "roundOption");
			if (!GenericValidator.isBlankOrNull(strOption)) {
				roundOption = RoundType.valueOf(strOption);
			}
		}
		return roundOption;
	}

	/**
	 * Gets the round time in minutes from the time entry configuration. Default
	 * is 1 minutes
	 * 
	 * @param config
	 *            the config
	 * @return the round time
	 */
	public int getRoundTime(ModuleConfig config) {
		int roundTime = 1;
		String strPeriod = null;
		if (config != null) {
			strPeriod = (String) RecordsUtils.getPropertyValue(config, "roundPeriod");
			if (GenericValidator.isInt(strPeriod)) {
				roundTime = Integer.parseInt(strPeriod);
			}
		}
		return roundTime;
	}

	/**
	 * Check all the time entries, to see if some of them needs to be billed. If
	 * so, we create associated items, and some related items too.
	 * 
	 * @param context
	 *            the context
	 * @param task
	 *            the task we want to add the items.
	 * @return true if some items were created, in that case, we need to enable
	 *         saving the tasks.
	 */
	public boolean billTimeEntries(Context context, Task task) {

		ProgressionDao dao = ProgressionDao.getInstance(context);
		// get a copy of local items to avoid duplicate entries.
		task.setTaskItemList(dao.getTaskItemList(task));

		// we don't do anything if billing is not product based.
		if (!((TaskType) dao.get(task.getTypeRef())).isProductBilling()) {
			return false;
		}

		// used to compare all the product to see if we have to bill it
		Map<String, TaskItem> sameItems = new HashMap<String, TaskItem>();

		// verify timesheet module configuration
		ModuleConfig timesheetConfig = dao.getModuleConfig("timesheet");

		if (task.getTimeEntries() == null) {
			return false;
		}
		List<Record> timeEntries = task.getTimeEntries().getRecord();

		// what are the time entries that need to be billed that will trigger an
		// item creation
		for (Record record : timeEntries) {
			TimeEntry entry = (TimeEntry) record;
			Activity activity = (Activity) dao.get(entry.getActivityRef());

			if (activity.isBillable() && entry.getItemRef() == null && activity.getProductRef() != null
					&& GenericValidator.isBlankOrNull(activity.getProductRef().getUID())) {

				Product product = (Product) dao.get(activity.getProductRef());

				// check if we have to regroup some items
				String key = generateKey(timesheetConfig, entry, product);

				if (sameItems.containsKey(key)) {
					// add to the existing item
					TaskItem item = sameItems.get(key);
					double qty = Math.round(entry.getDuration() / 60.0 / 60.0 / 1000.0 * 100.0) / 100.0;
					item.setQuantity((float) (item.getQuantity() + qty));
					LOG.info("Compute quantity for duration : " + entry.getDuration() + " => quantity computed : "
							+ item.getQuantity());
					item.setQuantityConfirmed(item.getQuantity());
					item.computeTotal(dao);
					entry.setItemRef(RecordsUtils.createRecordRef(item));
				} else {
					// create a new item
					TaskItem item = createItem(dao, timesheetConfig, entry, product, task.getProductPriceListRef(), key);
					sameItems.put(key, item);
					entry.setItemRef(RecordsUtils.createRecordRef(item));
				}
			}
		}

		// there are no items to bill
		if (sameItems.isEmpty()) {
			return false;
		}

		// for all the items created, we need to check if they generate a
		// related item too
		if (task.getTaskItemList() == null) {
			task.setTaskItemList(new TaskItemList());
		}
		List<Record> items = null;

		if (task.getTaskItemList().getTaskItems() == null) {
			task.getTaskItemList().setTaskItems(new ArrayOfRecord());
		}

		items = task.getTaskItemList().getTaskItems().getRecord();

		// lets create related items too.
		for (TaskItem item : sameItems.values()) {
			items.add(item);
			Product product = (Product) dao.get(item.getProductRef());
			if (product.getRelatedProducts() != null && !product.getRelatedProducts().getRecord().isEmpty()) {
				for (Record relRecord : product.getRelatedProducts().getRecord()) {
					RelatedProduct related = (RelatedProduct) relRecord;
					Float qty = item.getQuantity() * related.getQuantity();
					TaskItem relatedItem = new TaskItem();
					relatedItem.setUID(Utils.createUID());
					Product relProduct = (Product) dao.get(related.getRelatedProductRef());
					relatedItem.setLabel(relProduct.getLabel());
					relatedItem.setQuantity(qty);
					relatedItem.setProductRef(related.getRelatedProductRef());
					relatedItem.setPrice(dao.getProductPrice(relProduct, task.getProductPriceListRef()));
					items.add(relatedItem);
					// we add a new item to the parent
					item.getRelatedItems().getRecordRef().add(RecordsUtils.createRecordRef(relatedItem));
				}
			}
		}

		Toast.makeText(context, context.getString(R.string.timeEntriesBilled, sameItems.size()), Toast.LENGTH_LONG)
				.show();

		// recompute totals
		TaxConfig config = (TaxConfig) dao.get(task.getTaxConfigRef());
		task.getTaskItemList().recomputeTotals(dao, config);

		return true;
	}

	/**
	 * We have a grouping option to merge all the items with same properties.
	 * Each parameters that were taken into account are stored in the key.
	 * 
	 * @param timesheetConfig
	 *            Timesheet config to know if we have some items grouped.
	 * @param entry
	 *            current time entry
	 * @param product
	 *            Product already gotten
	 * @return the key to split the time entries
	 */
	private String generateKey(ModuleConfig timesheetConfig, TimeEntry entry, Product product) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		boolean enableGrouping = "true".equals(String.valueOf(RecordsUtils.getPropertyValue(timesheetConfig,
				"enableGrouping")));
		boolean groupByHR = false;
		boolean groupByDate = false;
		boolean groupByActivity = false;
		if (enableGrouping) {
			groupByHR = "true".equals(String.valueOf(RecordsUtils.getPropertyValue(timesheetConfig, "groupByHR")));
			groupByActivity = "true".equals(String.valueOf(RecordsUtils.getPropertyValue(timesheetConfig,
					"groupByActivity")));
			groupByDate = "true".equals(String.valueOf(RecordsUtils.getPropertyValue(timesheetConfig, "groupByDate")));
		}

		StringBuilder builder = new StringBuilder(product.getLabel());

		if (enableGrouping) {
			if (groupByHR) {
				builder.append(" (");
				builder.append(entry.getHumanResourceRef().getLabel());
			}
			if (groupByActivity) {
				if (builder.indexOf("(") > 0) {
					builder.append(", ");
					builder.append(entry.getActivityRef().getLabel());
				} else {
					builder.append(" (");
					builder.append(entry.getActivityRef().getLabel());
				}
			}
			if (groupByDate) {
				if (builder.indexOf("(") > 0) {
					builder.append(", ");
					builder.append(sdf.format(new Date(entry.getStart().getTime())));
				} else {
					builder.append(" (");
					builder.append(sdf.format(new Date(entry.getStart().getTime())));
				}
			}
			if (builder.indexOf("(") > 0) {
				builder.append(")");
			}
		} else {
			builder.append(entry.getUID());
		}

		return builder.toString();
	}

	/**
	 * Create an item with the product, from the time entries
	 * 
	 * @param dao
	 *            The associated dao
	 * @param timesheetConfig
	 *            Timesheet config (for grouping options)
	 * @param entry
	 *            the time entries used
	 * @param product
	 *            the product to consider
	 * @param productPriceListRef
	 *            the price list used to price the product
	 * @param key
	 *            the grouping key, used as label when grouping is enabled
	 * @return a new item
	 */
	private TaskItem createItem(ProgressionDao dao, ModuleConfig timesheetConfig, TimeEntry entry, Product product,
			RecordRef productPriceListRef, String key) {

		TaskItem item = new TaskItem();

		boolean enableGrouping = "true".equals(String.valueOf(RecordsUtils.getPropertyValue(timesheetConfig,
				"enableGrouping")));
		String label = enableGrouping ? key : product.getLabel();

		item.setUID(Utils.createUID());
		double qty = Math.round(entry.getDuration() / 60.0 / 60.0 / 1000.0 * 100.0) / 100.0;
		item.setQuantity((float) qty);
		LOG.info("Compute quantity for duration : " + entry.getDuration() + " => quantity computed : "
				+ item.getQuantity());
		item.setQuantityConfirmed(item.getQuantity());
		item.setLabel(label);
		item.setTaxable(product.isTaxable());
		item.setTaskItemTypeRef(product.getTaskItemTypeRef());
		item.setPrice(dao.getProductPrice(product, productPriceListRef));
		item.computeTotal(dao);
		item.setProductRef(RecordsUtils.createRecordRef(product));
		item.setDescription(product.getDescription());
		item.setTaxConfigRef(product.getTaxConfigRef());
		if (item.getTaxConfigRef() == null && product.getProductCategoryRef() != null) {
			ProductCategory category = (ProductCategory) dao.get(product.getProductCategoryRef());
			if (category != null) {
				item.setTaxConfigRef(category.getTaxConfigRef());
			}
		}
		Date date = new Date(System.currentTimeMillis());
		item.setCreated(date);
		item.setUpdated(date);
		item.setRelatedItems(new ArrayOfRecordRef());
		return item;
	}
}
