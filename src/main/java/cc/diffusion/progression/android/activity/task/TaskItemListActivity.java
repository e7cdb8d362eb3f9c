/*
 * Shows a task's line items as rows in a TableLayout and lets the user change quantities with +/-
 * buttons or barcode scans, apply a rebate to every line, delete lines, and open them for editing.
 * For product-billing tasks it also keeps a sub-total, per-tax and grand-total block up to date.
 * onCreate loads the task, its item list, task type and current workflow step, and initView then
 * builds every row and calls showTotals. Later changes either patch single rows through
 * showQuantityAndTotalForItem, which finds a row by the TaskItem stored as its tag, or rebuild the
 * whole list. Edits raise an in-memory dirty flag; saveTaskItemList stores the list through dao,
 * queues a CreateRecordCommand and clears the flag. In quantity-confirm mode with auto-progress
 * steps, each confirmation is instead written and queued at once, and when every item is confirmed
 * the activity returns the steps to its caller.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.ProductPickerActivity;
import cc.diffusion.progression.android.activity.component.CreateItemDialog;
import cc.diffusion.progression.android.activity.component.DecimalDigitsInputFilter;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.InputFilterMinMax;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldsCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Line item management for all sales-related tasks
 * 
 */
public class TaskItemListActivity extends BaseTaskActivity implements DirtyAware, ActionMenuActivity, BarcodeAwareActivity
{
	private static final int									MENU_EDIT										= 1;

	/**
	 * Id given to the delete entry that onCreateContextMenu adds to a long-pressed item row.
	 */
	private static final int									MENU_DELETE										= 2;

	private static final Logger									log												= Logger.getLogger(TaskItemListActivity.class);

	/**
	 * Raised by setDirty after any unsaved change and cleared by saveTaskItemList; onBackPressed,
	 * confirmSaveBeforeIncrement and confirmSave read it through isDirty to decide whether to ask
	 * about saving.
	 */
	private boolean												listDirty;

	/**
	 * Loaded in onCreate from the task's current state. A logic id of 600 or more hides the add
	 * button and the scan and rebate menu entries, and blocks both the edit screen and the delete
	 * menu.
	 */
	private WorkflowStep										currentWorkflowStep;

	public static DecimalFormat									CURRENCY_FORMAT									= (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.CANADA_FRENCH);

	static
	{
		// Only the decimal and grouping separators are overridden, so 1234.5 formats as 1 234.50
		// placed according to the French-Canadian currency pattern, and an unscaled 12.3456 rounds
		// half up to 12.346.
		DecimalFormatSymbols currencySymbols = new DecimalFormatSymbols(Locale.CANADA_FRENCH);
		currencySymbols.setMonetaryDecimalSeparator('.');
		currencySymbols.setGroupingSeparator(' ');
		CURRENCY_FORMAT.setDecimalFormatSymbols(currencySymbols);
		CURRENCY_FORMAT.setMaximumFractionDigits(3);
		CURRENCY_FORMAT.setMinimumFractionDigits(2);
		CURRENCY_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
	}
	public static DecimalFormat									PERCENT_FORMAT;

	static
	{
		// The pattern comes from the default locale's percent instance and multiplies by 100, so a
		// rate of 0.09975 prints as 9.975 and 0.05 as 5, each followed by the percent sign.
		PERCENT_FORMAT = (DecimalFormat) DecimalFormat.getPercentInstance();
		DecimalFormatSymbols percentSymbols = new DecimalFormatSymbols(Locale.CANADA_FRENCH);
		percentSymbols.setDecimalSeparator('.');
		PERCENT_FORMAT.setDecimalFormatSymbols(percentSymbols);
		PERCENT_FORMAT.setMaximumFractionDigits(3);
		PERCENT_FORMAT.setMinimumFractionDigits(0);
		PERCENT_FORMAT.setRoundingMode(RoundingMode.HALF_UP);
	}

	/**
	 * Created by showTotals on its first pass or when recompute is true, and reused on every later
	 * pass.
	 */
	private TableRow											subTotalLine;

	// Keeps tax amount lines
	private Map<Long, TableRow>									taxLines;

	/**
	 * Added after the sub-total and tax rows, so tax rows that appear later are inserted above it.
	 */
	private TableRow											totalLine;

	/**
	 * Child index of the total row in totalList, taken when the row is added. A tax row inserted
	 * there pushes the total down and this index up by one; removeOrphanedTaxLines lowers it by
	 * one for each row it removes.
	 */
	private int													totalLineIdx;

	/**
	 * Read from the intent in onCreate. Its isProductBilling and isQuantityConfirm flags switch
	 * most display and editing paths in this activity.
	 */
	private TaskType											taskType;

	/**
	 * Columns in the product list, ordered as they appear. Useful because we have several possible combinations of columns to hide/show!
	 * 
	 * TODO: Review the way we programmatically show and hide columns. This is really fragile and hard to maintain.
	 */
	public enum COLS
	{
		/**
		 * Ordinals serve as TableLayout column indexes: INCREASE is 0, DECREASE 1, QTY 2, DESC 3,
		 * REBATE 4 and TOTAL 5, so COLUMNS_TO_HIDE resolves to 1, 0 and 4. Reordering the
		 * constants changes which columns initView and onConfigurationChanged collapse.
		 */
		INCREASE, DECREASE, QTY, DESC, REBATE, TOTAL
	}

	/**
	 * For each layout, we have to potentially hide the image buttons. This list merely keeps track of which columns to hide on which layout, regardless of whether or not we want to
	 * actually hide them.
	 * 
	 * TODO: Refactor and review how we hide/show columns! Look to centralizing this into a utility class.
	 */
	public static final int[]									COLUMNS_TO_HIDE									= new int[] { COLS.DECREASE.ordinal(), COLS.INCREASE.ordinal(),
			COLS.REBATE.ordinal() };

	// Workflow steps to progress automatically once every item quantity has been confirmed by scanning (quantity confirm only)
	private List<WorkflowStep>									autoProgressOnScanSteps;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_item_list);

		// A newly opened screen starts clean; only later edits, scans or results raise the flag.
		listDirty = false;

		// The task arrives serialized in the intent, and the item list stored by dao replaces
		// whatever list came with the extra.
		task = (Task) getIntent().getSerializableExtra("task");

		if (task != null)
		{
			task.setTaskItemList(dao.getTaskItemList(task));
		}

		taskType = (TaskType) getIntent().getSerializableExtra("taskType");

		// Needs a non-null task with a current state. The step loaded here feeds every logic-id
		// check in this activity.
		currentWorkflowStep = (WorkflowStep) dao.get(task.getCurrentState().getWorkflowStepRef());

		// Steps are fetched only for quantity-confirm task types. Otherwise the field stays null,
		// which the increment and save paths treat the same as an empty list.
		if (taskType.isQuantityConfirm())
		{
			autoProgressOnScanSteps = dao.getAutoProgressOnScanSteps(task.getUID());
		}

		// Rebates are stored as fractions and shown times 100 in US format with at most two
		// decimals, so 0.125 displays as 12.5 and 0.1 as 10.
		rebateNf = NumberFormat.getInstance(Locale.US);
		rebateNf.setMinimumFractionDigits(0);
		rebateNf.setMaximumFractionDigits(2);

		// Codes from the integrated scanner's broadcast take the same processBarcode path as
		// camera scans and key-by-key scanner input.
		MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor()
		{
			public void process(String barcode)
			{
				processBarcode(barcode);
			}
		});

		if (taskType.isProductBilling())
		{
			( (TextView) findViewById(R.id.item)).setText(R.string.bill);
		}

		// true makes showTotals create the sub-total, tax and total rows on this first build.
		initView(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// A configuration change can switch between narrow and wide layouts, which changes whether
		// the +/- and rebate columns fit.
		super.onConfigurationChanged(newConfig);

		TableLayout itemList = (TableLayout) findViewById(R.id.list);

		for (int i : COLUMNS_TO_HIDE)
		{
			// The same columns are collapsed together: hiding the buttons also hides the separate
			// rebate column.
			itemList.setColumnCollapsed(i, !isShowQuantityButtons());
		}

		// Update totals to reflect preference for single or multi-line mode
		if (task.getTaskItemList() != null && task.getTaskItemList().getTaskItems() != null)
		{
			for (Record r : task.getTaskItemList().getTaskItems().getRecord())
			{
				// Passing null makes showQuantityAndTotalForItem find each row by its tag. Each
				// row is refreshed in place rather than rebuilt, so the rebate moves between its
				// own column and the total cell to suit the new layout.
				showQuantityAndTotalForItem(null, (TaskItem) r);
			}
		}

	}

	@Override
	protected void setupActionButton()
	{
		FloatingActionButton fabButton = (FloatingActionButton) findViewById(R.id.fab);

		// A single state spec that holds only 0 matches every view state, so the tint is applied
		// whatever state the button is in.
		ColorStateList color = new ColorStateList(new int[][] { new int[] { 0 } }, new int[] { getResources().getColor(R.color.plive) });

		fabButton.setBackgroundTintList(color);
		fabButton.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));
		// Adding is allowed only below logic id 600, with update rights on item lists, create
		// rights on items and isMainHR(); otherwise the button is hidden and has no click handler.
		if (currentWorkflowStep.getLogicId() < 600 && dao.hasEntityPermission("itemList", CRUDPermission.update)
				&& dao.hasEntityPermission("item", CRUDPermission.create) && isMainHR())
		{
			fabButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					addItem();
				}
			});
		}
		else
		{
			fabButton.hide();
		}
	}

	private void addItem()
	{
		// Only the exact string "true" turns the setting on; a missing value or any other text
		// counts as off.
		boolean createNoTypeItem = "true".equals(RecordsUtils.getMobileSettingValue(this, MobileSetting.CREATE_NO_TYPE_ITEM));
		List<TaskItemType> creatableTaskItemType = dao.getCreatableTaskItemType();

		// With no creatable item types and untyped creation off, the user has no type to pick, so
		// the product search opens directly with no previous categories or results.
		if (!createNoTypeItem && creatableTaskItemType.isEmpty())
		{
			// without TaskItemType, go to product search where a TaskItemType is needed
			startProductSearch(null, null);
		}
		else
		{
			// The chosen type travels with a fresh TaskItem to the edit screen, and the result
			// comes back to onActivityResult under TASK_ITEM.
			CreateItemDialog.OnTypeSelectedListener listener = new CreateItemDialog.OnTypeSelectedListener()
			{
				public void onClick(final CreateItemDialog dialog, TaskItemType taskItemType)
				{
					final TaskItem taskItem = new TaskItem();

					// pass the selected item type, so task edit activity can reuse it
					Intent i = new Intent(TaskItemListActivity.this, TaskItemEditActivity.class);
					i.putExtra("taskItem", taskItem);
					i.putExtra("task", task);
					i.putExtra("taskType", taskType);
					i.putExtra("taskItemType", taskItemType);
					i.putExtra("requestCode", 1);
					startActivityForResult(i, TASK_ITEM);

					dialog.dismiss();
				}

			};

			Dialog dialog = new CreateItemDialog(this, createNoTypeItem, creatableTaskItemType, listener);
			dialog.show();
		}

	}

	private boolean isShowQuantityButtons()
	{
		// The +/- buttons need a landscape or large layout, plus either a quantity-confirm task
		// type or update rights on both item lists and items. A layout that is neither landscape
		// nor large always hides them.
		return (isLandscapeLayout() || isLargeLayout())
				&& (taskType.isQuantityConfirm() || ((dao.hasEntityPermission("ItemList", CRUDPermission.update) && (dao.hasEntityPermission("Item", CRUDPermission.update)))));
	}

	private void initView(boolean recalculateTotals)
	{
		// Computed once per rebuild and used to decide whether taxable items are shown in italic.
		boolean isProductBillingWithPermission = taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price);

		setTitle(Utils.getTaskTxListNumber(dao, task, this));

		TableLayout itemList = (TableLayout) findViewById(R.id.list);
		// Only item rows are cleared; the totals live in the separate totalList table, which
		// showTotals manages.
		itemList.removeAllViews();

		for (int i : COLUMNS_TO_HIDE)
		{
			itemList.setColumnCollapsed(i, !isShowQuantityButtons());
		}

		if (task.getTaskItemList() != null && task.getTaskItemList().getTaskItems() != null)
		{
			final Iterator<Record> itemIter = task.getTaskItemList().getTaskItems().getRecord().iterator();

			boolean first = true;
			while (itemIter.hasNext())
			{
				// add a horizontal line between items, except between first and second
				if (!first)
				{
					// A ruler goes before every item except the first, so n items produce n - 1
					// rulers.
					ViewGroup line = (ViewGroup) getLayoutInflater().inflate(R.layout.task_item_list_line_ruler, null);
					itemList.addView(line);
				}
				else
				{
					first = false;
				}

				final TaskItem item = (TaskItem) itemIter.next();
				ItemClickListener listener = new ItemClickListener(item);

				// Inflate new base row layout
				final TableRow itemRow = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_line, null);

				// check if the user has the permissions to modify the item item or not
				final boolean taskItemEditAllowed;
				// Editing is allowed in quantity-confirm mode, with the item modification
				// permission, for items with no recorded creator, or for items the current user
				// created. showQuantityAndTotalForItem repeats the same test when it refreshes a
				// row.
				if (taskType.isQuantityConfirm() || dao.hasPermission(Permission.permission_modification_item)
						|| (item.getCreatorRef() == null) || item.getCreatorRef().getId() == dao.getCurrentUserId())
				{
					taskItemEditAllowed = true;
				}
				else
				{
					taskItemEditAllowed = false;
				}

				ImageButton increaseButton = (ImageButton) itemRow.findViewById(R.id.increaseQty);
				increaseButton.setEnabled(taskItemEditAllowed);

				increaseButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Each click adds or removes one unit, after confirmSaveBeforeIncrement
						// has possibly asked to save pending changes.
						confirmSaveBeforeIncrement(item, 1);
					}
				});

				ImageButton decreaseButton = (ImageButton) itemRow.findViewById(R.id.decreaseQty);
				decreaseButton.setEnabled(taskItemEditAllowed);
				decreaseButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						confirmSaveBeforeIncrement(item, -1);
					}
				});

				// Keep reference to correlated item object for later UI update (event handlers, etc.)
				itemRow.setTag(item);

				// A long press on the row opens onCreateContextMenu, which reads the TaskItem back
				// from the view's tag.
				registerForContextMenu(itemRow);

				// Tapping opens the edit screen only with update rights on item lists and either
				// update or delete rights on items; showTaskItemEditActivity also refuses once the
				// step logic id reaches 600.
				if (dao.hasEntityPermission("itemList", CRUDPermission.update)
						&& (dao.hasEntityPermission("Item", CRUDPermission.update) || dao.hasEntityPermission("Item", CRUDPermission.delete)))
					itemRow.setOnClickListener(listener);

				// Set quantity and totals for line
				showQuantityAndTotalForItem(itemRow, item);

				TextView descText = (TextView) itemRow.findViewById(R.id.description);

				descText.setText(item.getLabel());

				// Set font style: taxable items are shown in italic when billing with price permission
				descText.setTypeface(descText.getTypeface(), isProductBillingWithPermission && item.isTaxable() ? Typeface.BOLD_ITALIC : Typeface.BOLD);

				// If the corresponding record is flagged in accordance with the background color scheme, recolor the background
				int backgroundColor = getBackgroundColorForItemLine(item);
				itemRow.setBackgroundColor(backgroundColor);

				// Rows on a transparent background reuse the header's text color, while colored
				// rows take a contrasting color from Utils.getReadableColor.
				int lineTextColor = ( (TextView) findViewById(R.id.item)).getCurrentTextColor();
				if (backgroundColor != Color.TRANSPARENT)
					lineTextColor = Utils.getReadableColor(this, backgroundColor);

				int buttonColor = lineTextColor;
				// Icons of items the user may not edit are drawn light gray, matching the disabled
				// state set on the buttons above.
				if (!taskItemEditAllowed)
					buttonColor = Color.LTGRAY;

				((ImageButton) itemRow.findViewById(R.id.increaseQty)).setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus_circle).color(buttonColor));

				((ImageButton) itemRow.findViewById(R.id.decreaseQty)).setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_minus_circle).color(buttonColor));

				descText.setTextColor(lineTextColor);

				// The main row is added before its sub-rows, so generateRelatedRow can append them
				// directly beneath it and row lookups by tag find the main row first.
				itemList.addView(itemRow);

				// Check custom field settings to see if we have to display extra details associated with the current item
				// Flavor of the moment: we only support displaying additional lines for related product and property groups
				// of type parent or property definitions that are visible at editlist
				List<TableRow> propLines = new ArrayList<TableRow>();

				// The list is attached to the main row under the prop_lines key before it is
				// filled, so showQuantityAndTotalForItem later recolors whatever sub-rows end up
				// in this same list object.
				itemRow.setTag(R.integer.prop_lines, propLines);

				// Related product description
				if ("true".equals(RecordsUtils.getMobileSettingValue(this, MobileSetting.SHOW_ITEM_DESCRIPTION)))
				{
					// generateRelatedRow returns null for a blank description, and no sub-row is
					// added then.
					TableRow newRow = generateRelatedRow(item, item.getDescription(), itemList, listener, isProductBillingWithPermission, backgroundColor);
					if (newRow != null)
						propLines.add(newRow);
				}

				// Properties
				if (item.getProperties() != null && item.getTaskItemTypeRef() != null)
				{
					// The item's type decides which property groups and definitions may appear; a
					// group with visibility NONE is skipped together with all its definitions.
					TaskItemType taskItemType = (TaskItemType) dao.get(item.getTaskItemTypeRef());
					for (Record r : taskItemType.getPropertyGroups().getRecord())
					{
						PropertyGroup propertyGroup = (PropertyGroup) r;
						if (propertyGroup.getVisibility() == Visibility.NONE)
							continue;

						// A group bound to an entity adds one row showing the group's own property
						// value, in addition to the rows for its definitions.
						if (!GenericValidator.isBlankOrNull(propertyGroup.getEntityName()))
						{
							// add all properties from an entity as a parent

							TableRow newRow = generatePropRow(item, propertyGroup, null, itemList, listener, isProductBillingWithPermission, backgroundColor);
							if (newRow != null)
								propLines.add(newRow);
						}

						// A group without definitions is iterated as an empty list.
						for (Record r2 : propertyGroup.getPropertyDefinitions() == null ? new ArrayList<Record>() : propertyGroup.getPropertyDefinitions().getRecord())
						{
							PropertyDefinition p = (PropertyDefinition) r2;

							// Property must be visible at edit list to be shown
							if (p.getVisibility() == Visibility.NONE)
								continue;

							TableRow newRow = generatePropRow(item, propertyGroup, p, itemList, listener, isProductBillingWithPermission, backgroundColor);
							if (newRow != null)
								propLines.add(newRow);
						}
					}
				}

				// Fix all that jazz to reduce vertical padding!
				if (propLines.isEmpty())
					itemRow.setPadding(0, 5, 0, 5);
				else
				// If we have one or more sub-line, reduce total spacing drastically!
				{
					// Items without sub-rows get 5 px of vertical padding; items with sub-rows
					// drop their minimum height so the whole block stays compact.
					itemRow.setMinimumHeight(0);
				}
			}
		}

		// Runs after every item row is in place, with the flag from the caller that decides
		// whether the total rows are created anew.
		showTotals(recalculateTotals);
	}

	private void confirmSaveBeforeIncrement(final TaskItem item, final int i)
	{
		// Each quantity confirmation with auto-progress steps goes straight to the server. Unsaved
		// list changes must therefore be saved before the increment; declining leaves the quantity
		// untouched. In every other case the increment happens at once.
		if (isDirty() && taskType.isQuantityConfirm() && autoProgressOnScanSteps != null && !autoProgressOnScanSteps.isEmpty())
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, int whichButton)
				{
					if (whichButton == Dialog.BUTTON_POSITIVE)
					{
						// false keeps the activity open so the increment can follow the save.
						saveTaskItemList(false);
						incrementQuantity(item,i);
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.saveChanges);
			builder.setPositiveButton(R.string.yes, listener);
			builder.setNegativeButton(R.string.cancel, listener);
			builder.show();
		}
		else
		{
			incrementQuantity(item, i);
		}

	}

	private TableRow generatePropRow(TaskItem item, PropertyGroup propertyGroup, PropertyDefinition propertyDefinition, TableLayout itemList, ItemClickListener listener,
			boolean isProductBillingWithPermission, int backgroundColor)
	{
		// Builds a "label: value" sub-row. With a definition, the value is the item's property of
		// that name, formatted by FieldFactory under the definition's label. Without one, the
		// group's own property is shown raw under the group label. A blank value returns null, so
		// a definition labelled Size with no value on the item adds no line.
		TableRow newRow;
		String defaultLabel = (propertyDefinition != null) ? propertyDefinition.getLabel() : propertyGroup.getLabel();
		String rawValue = null;

		// check property value from definition on item or autocompleted group
		if (propertyDefinition != null)
		{
			rawValue = (String) RecordsUtils.getPropertyValue(item, propertyDefinition.getName());
		}
		else if (!GenericValidator.isBlankOrNull(propertyGroup.getEntityName()))
		{
			rawValue = (String) RecordsUtils.getPropertyValue(item, propertyGroup.getName());
		}
		
		if (GenericValidator.isBlankOrNull(rawValue))
			return null;
		
		StringBuilder sb = new StringBuilder();
		sb.append(defaultLabel);
		sb.append(": ");

		if (propertyDefinition != null)
			sb.append(FieldFactory.formatProperty(propertyDefinition, rawValue, TaskItemListActivity.this));
		else
			sb.append(rawValue);

		newRow = generateRelatedRow(item, sb.toString(), itemList, listener, isProductBillingWithPermission, backgroundColor);
		return newRow;
	}

	/**
	 * Generic method to create new lines below the main item, when more details should be displayed
	 */
	private TableRow generateRelatedRow(final TaskItem item, String description, TableLayout itemList, ItemClickListener listener, boolean isProductBillingWithPermission,
			int backgroundColor)
	{

		// Sub-rows are appended at the end of the table, so callers must add them right after
		// their main row and before the next item's ruler.
		if (GenericValidator.isBlankOrNull(description))
			return null;

		TableRow itemRow;

		itemRow = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_line_prop, null);
		// The sub-row carries the same TaskItem tag, click listener and context menu as its main
		// row, so a tap or long press on any line of an item acts on that item.
		itemRow.setTag(item);
		registerForContextMenu(itemRow);
		itemRow.setBackgroundColor(backgroundColor);

		itemRow.setOnClickListener(listener);

		TextView descText = (TextView) itemRow.findViewById(R.id.description);

		descText.setPadding(5, 0, 0, 0);

		descText.setText(description);
		// Sub-rows use normal or italic weight, one step lighter than the bold main row.
		descText.setTypeface(descText.getTypeface(), isProductBillingWithPermission && item.isTaxable() ? Typeface.ITALIC : Typeface.NORMAL);

		if (backgroundColor != Color.TRANSPARENT)
		{
			// A transparent background keeps the layout's text color; showQuantityAndTotalForItem
			// may recolor the row later through the prop_lines list.
			descText.setTextColor(Utils.getReadableColor(this, backgroundColor));
		}

		itemList.addView(itemRow);

		return itemRow;
	}

	/**
	 * Applies a +1 or -1 change. In quantity-confirm mode it changes the confirmed count.
	 * Otherwise it changes the ordered quantity, updates related lines and recomputes the list
	 * totals. Both paths first stamp the item's updated time.
	 */
	private void incrementQuantity(final TaskItem item, int increment)
	{
		// Fetch corresponding row and apply new quantity to UI
		ViewGroup row = (ViewGroup) ( (TableLayout) findViewById(R.id.list)).findViewWithTag(item);
		
		Date now = new Date(System.currentTimeMillis());
		item.setUpdated(now);

		if (taskType.isQuantityConfirm())
		{
			// Increase confirmed quantity
			if (item.getQuantityConfirmed() != item.getQuantity() || increment < 0)
			{
				item.setQuantityConfirmed(item.getQuantityConfirmed() + increment);
				showQuantityAndTotalForItem(row, item);

				// If we have status progression steps configured at this stage, queue the confirmed quantity
				// and return the steps to progress once all items are confirmed
				if (autoProgressOnScanSteps != null && !autoProgressOnScanSteps.isEmpty())
				{
					// Before progressing, update both quanity and updated child and send it to server
					RecordRef itemRef = new RecordRef(item);
					dao.updateFieldValue(itemRef, new RecordField(RecordFieldType.FIELD, "quantity_confirmed", item.getQuantityConfirmed()));
					dao.updateFieldValue(itemRef, new RecordField(RecordFieldType.FIELD, "updated", now));

					// Queue the confirmed quantity and updated timestamp for the server
					RecordField quantityConfirmedField = new RecordField(RecordFieldType.FIELD, "quantityConfirmed", item.getQuantityConfirmed());
					RecordField updatedField = new RecordField(RecordFieldType.FIELD, "updated", now);
					ArrayOfRecordField setFields = new ArrayOfRecordField(Arrays.asList(quantityConfirmedField, updatedField));
					UpdateRecordFieldsCommand updateRecordFieldsCommand = new UpdateRecordFieldsCommand(itemRef, setFields);

					dao.queueCommand(this, progressionServiceConnection, updateRecordFieldsCommand, task.getUID(), true);

					// Check if all received. if so, progress. Fire and forget to server.
					if (dao.isAllItemsConfirmed(RecordsUtils.createRecordRef(task)))
					{
						// When every item is confirmed, the activity finishes with SAVE and
						// returns the item list and the auto-progress steps so the caller can
						// advance the workflow. Any still-unsaved list changes are stored and
						// queued first.
						Intent returnIntent = new Intent();
						returnIntent.putExtra("taskItemList", task.getTaskItemList());

						if (isDirty() && (task.getTaskItemList() != null))
						{
							dao.saveTaskItemList(task, task.getTaskItemList());

							CreateRecordCommand createTaskItemListCommand = new CreateRecordCommand(task.getTaskItemList(), RecordsUtils.createRecordRef(task));
							dao.queueCommand(TaskItemListActivity.this, progressionServiceConnection, createTaskItemListCommand, task.getUID(), true);
						}

						// The cast needs the list from dao.getAutoProgressOnScanSteps to be an
						// ArrayList so it can travel as a Serializable extra.
						returnIntent.putExtra("autoProgressOnScanSteps", (ArrayList<WorkflowStep>) autoProgressOnScanSteps);
						setResult(SAVE, returnIntent);
						finish();
					}

				}
			}
		}
		else
		{
			// Increase line-item quantity
			item.setQuantity(item.getQuantity() + increment);
			// The item total is recalculated from the new quantity before its row is redrawn.
			item.computeTotal(dao);

			showQuantityAndTotalForItem(row, item);

			// If parent item has related items, they have to be updated as well
			if ((item.getProductRef() != null) && (item.getRelatedItems() != null))
			{
				// Related lines follow their parent. Each related line's quantity becomes the
				// parent quantity times the per-unit quantity in the parent product's related
				// products, so a parent going from 2 to 3 with a related quantity of 4 sets the
				// related line to 12.
				Product parent = (Product) dao.get(item.getProductRef());

				if (parent != null)
				{
					if (item.getRelatedItems() != null && !item.getRelatedItems().getRecordRef().isEmpty())
					{
						for (RecordRef relatedItemRef : item.getRelatedItems().getRecordRef())
						{
							// Fetch matching line item on current task line item list
							TaskItem relatedItem = task.getTaskItemList().getTaskItem(relatedItemRef);

							// Retrieve corresponding quantity from master product
							for (Record relatedRecord : parent.getRelatedProducts().getRecord())
							{
								RelatedProduct relatedProduct = (RelatedProduct) relatedRecord;
								if (relatedProduct.getRelatedProductRef().getId() == relatedItem.getProductRef().getId())
								{
									relatedItem.setQuantity(item.getQuantity() * relatedProduct.getQuantity());
									relatedItem.computeTotal(dao);

									relatedItem.setUpdated(now);									 

									// Update UI for the related item
									row = (ViewGroup) ( (TableLayout) findViewById(R.id.list)).findViewWithTag(relatedItem);

									showQuantityAndTotalForItem(row, relatedItem);

									// Only the first related-product entry whose product id
									// matches is applied.
									break;
								}
							}

						}
					}
				}
			}

			// Line totals feed the sub-total and taxes, so the list totals are recomputed with the
			// task's tax configuration and shown by updating the existing total rows.
			TaxConfig ptc = (TaxConfig) dao.get(task.getTaxConfigRef());

			task.getTaskItemList().recomputeTotals(dao, ptc);

			// Recompute totals
			showTotals(false);
		}

		// Auto-progressed quantity confirmations are queued directly, so they don't mark the list dirty
		if (!taskType.isQuantityConfirm() || autoProgressOnScanSteps == null || autoProgressOnScanSteps.isEmpty())
		{
			// A change that was not queued directly stays local, so the list is marked dirty and
			// waits for an explicit save.
			setDirty();
		}

	};

	/**
	 * Fill fields for a given item line with updated values
	 */
	private void showQuantityAndTotalForItem(View parent, TaskItem item)
	{
		// A null parent is resolved by the item tag, as in onConfigurationChanged and
		// applyGlobalRebate.
		if (parent == null)
			parent = ( (TableLayout) findViewById(R.id.list)).findViewWithTag(item);

		// Fetch corresponding row and apply new quantity to UI
		TextView quantity = (TextView) parent.findViewById(R.id.qty);

		// Make text bold
		boolean isProductBillingWithPermission = taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price);

		boolean showQuantityButtons = isShowQuantityButtons();

		// The background is recomputed on every refresh, so a confirmation that reaches or passes
		// the ordered quantity recolors the row at once.
		int backgroundColor = getBackgroundColorForItemLine(item);
		parent.setBackgroundColor(backgroundColor);
		int lineTextColor = ( (TextView) findViewById(R.id.item)).getCurrentTextColor();
		if (backgroundColor != Color.TRANSPARENT)
			lineTextColor = Utils.getReadableColor(this, backgroundColor);

		// Sub-rows registered by initView are recolored together with the main row so an item's
		// lines keep one color.
		@SuppressWarnings("unchecked") List<TableRow> propLines = (List<TableRow>) parent.getTag(R.integer.prop_lines);
		if (propLines != null)
		{
			for (TableRow pl : propLines)
			{
				pl.setBackgroundColor(backgroundColor);
				TextView descriptionTextView = (TextView) pl.findViewById(R.id.description);
				descriptionTextView.setTextColor(lineTextColor);
			}
		}

		quantity.setTypeface(quantity.getTypeface(), isProductBillingWithPermission && item.isTaxable() ? Typeface.BOLD_ITALIC : Typeface.BOLD);

		// Quantities use US format without grouping, so 1500 shows as 1500 and 2.5 as 2.5. In
		// quantity-confirm mode the text reads confirmed/ordered, such as 2/3.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);

		StringBuilder quantityString = new StringBuilder();
		if (taskType.isQuantityConfirm())
		{
			quantityString.append(nf.format(item.getQuantityConfirmed()));
			quantityString.append('/');
		}
		quantityString.append(nf.format(item.getQuantity()));
		quantity.setText(quantityString.toString());

		TextView totalTextView = (TextView) parent.findViewById(R.id.total);
		TextView rebateTextView = (TextView) parent.findViewById(R.id.rebate);

		quantity.setTextColor(lineTextColor);

		TextView descTextView = (TextView) parent.findViewById(R.id.description);
		descTextView.setTextColor(lineTextColor);
		totalTextView.setTextColor(lineTextColor);
		rebateTextView.setTextColor(lineTextColor);

		// check if the user has the permissions to modify the item item or not
		final boolean taskItemEditAllowed;
		if (taskType.isQuantityConfirm() || dao.hasPermission(Permission.permission_modification_item)
				|| (item.getCreatorRef() == null) || item.getCreatorRef().getId() == dao.getCurrentUserId())
		{
			taskItemEditAllowed = true;
		}
		else
		{
			taskItemEditAllowed = false;
		}

		// The gray is applied after all text colors are set, so only the +/- icons change.
		if (!taskItemEditAllowed)
			lineTextColor = Color.LTGRAY;
		
		((ImageButton) parent.findViewById(R.id.increaseQty)).setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus_circle).color(lineTextColor));

		((ImageButton) parent.findViewById(R.id.decreaseQty)).setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_minus_circle).color(lineTextColor));

		// Hide buttons when necessary and appropriate
		for (int id : new int[] { R.id.increaseQty, R.id.decreaseQty })
		{
			ImageButton button = (ImageButton) parent.findViewById(id);

			// Buttons are hidden with GONE, so they take no space in narrow layouts.
			if (!showQuantityButtons)
			{
				button.setVisibility(View.GONE);
			}
			else
			{
				// Show button and select icon to display
				button.setVisibility(View.VISIBLE);
				button.setEnabled(taskItemEditAllowed);
			}
		}

		// Show total only if in product billing WITH permissions.
		if (taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price))
		{
			totalTextView.setVisibility(View.VISIBLE);
			totalTextView.setTypeface(totalTextView.getTypeface(), item.isTaxable() ? Typeface.BOLD_ITALIC : Typeface.BOLD);

			// The rebate fraction is scaled to a percentage here, so 0.15 displays as 15.
			String rebatePercentString = rebateNf.format(item.getRebate() * 100F);

			// Finally, show the rebate if set
			if (item.getRebate() > 0)
			{
				// Wide layouts show the rebate in its own column. Narrow ones put it under the
				// amount in the total cell, so a line with a 0.15 rebate shows its total and then
				// (-15 %) on a second line.
				if (isLargeLayout() || isLandscapeLayout())
				{
					rebateTextView.setText(new StringBuilder().append("(-").append(rebatePercentString).append(" %)").toString());
					// The total goes through String.valueOf and formatCurrency, which turns any
					// value that does not parse as a double into a zero amount.
					totalTextView.setText(formatCurrency(String.valueOf(item.getTotal())));
				}
				else
				{
					totalTextView.setText(new StringBuilder(formatCurrency(String.valueOf(item.getTotal()))).append("\n(-").append(rebatePercentString).append(" %)").toString());
					rebateTextView.setText("");
				}
			}
			else
			{
				rebateTextView.setText("");
				totalTextView.setText(formatCurrency(String.valueOf(item.getTotal())));
			}

		}
		else
		{
			// Without product billing and the price permission, neither amounts nor rebates are
			// visible.
			totalTextView.setVisibility(View.GONE);
			rebateTextView.setVisibility(View.GONE);
		}
	}

	private void showTaskItemEditActivity(TaskItem taskItem)
	{
		// Opens the edit screen for an existing item unless the step logic id is 600 or more; the
		// result returns to onActivityResult under TASK_ITEM.
		if (currentWorkflowStep.getLogicId() >= 600)
			return;
		
		Intent i = new Intent(TaskItemListActivity.this, TaskItemEditActivity.class);
		i.putExtra("taskItem", taskItem);
		i.putExtra("task", task);
		i.putExtra("taskType", taskType);
		startActivityForResult(i, TASK_ITEM);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// A delete entry is offered only below logic id 600, with update rights on item lists, on
		// a view tagged with a TaskItem whose isEditAllowed check passes for delete. Otherwise
		// this method adds nothing to the menu.
		if (currentWorkflowStep.getLogicId() >= 600 || !dao.hasEntityPermission("itemList", CRUDPermission.update))
		{
			return;
		}

		if (v.getTag() == null)
			return;

		if (!((TaskItem) v.getTag()).isEditAllowed(CRUDPermission.delete, dao))
		{
			return;
		}

		MenuItem deleteItem = menu.add(0, MENU_DELETE, 0, R.string.delete);
		deleteItem.setOnMenuItemClickListener(new MenuItemClickListener(((TaskItem) v.getTag()))
		{
			// The item is captured when the menu is built, taken from the listener's constructor
			// argument.
			TaskItem	taskItem	= getTaskItem();

			public boolean onMenuItemClick(MenuItem item)
			{
				if (taskItem == null)
				{
					return true;
				}
				// Ask for confirmation before deleting the selected item
				askForDeleteConfirmation(getTaskItem());
				return true;
			}
		});
	}

	private void askForDeleteConfirmation(final TaskItem item)
	{

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, int whichButton)
			{
				if (whichButton == Dialog.BUTTON_POSITIVE)
				{
					// After removal the list is rebuilt without recreating the total rows, and the
					// change is kept unsaved until the user saves.
					deleteItem(task, item);

					initView(false);
					setDirty();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		// An item without a label is named with an empty string in the message.
		builder.setMessage(String.format(getString(R.string.deleteItem), ((item.getLabel() != null) ? item.getLabel() : "")));
		builder.setPositiveButton(getText(R.string.yes), listener);
		builder.setNegativeButton(getText(R.string.no), listener);
		builder.show();
	}

	private void showTotals(boolean recompute)
	{
		// Maintains the totals table only for product billing with the price permission: a
		// sub-total row, one row per tax amount, then the grand total. With recompute true or on
		// first use, rows are created and appended; otherwise existing rows are updated in place
		// and only rows for new taxes are inserted above the total.
		TableLayout totalList = (TableLayout) findViewById(R.id.totalList);

		if (taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price))
		{

			// Add more Padding if the list is empty
			if (task.getTaskItemList() == null || task.getTaskItemList().getTaskItems() == null || task.getTaskItemList().getTaskItems().getRecord().isEmpty())
			{
				View spacer = new View(this);
				totalList.addView(spacer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
			}

			TableRow currentRow;

			TextView descriptionTextView;
			TextView totalTextView;

			View line = new View(this);

			if (recompute || subTotalLine == null)
			{
				// Spacer, separator line and sub-total row are added together
				totalList.addView(new View(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
				totalList.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
				currentRow = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_total, null);
				totalList.addView(currentRow);
				subTotalLine = currentRow;
			}

			// First, show sub-total line
			descriptionTextView = (TextView) subTotalLine.findViewById(R.id.description);

			// Recolor rule based on line color
			line.setBackgroundColor(descriptionTextView.getCurrentTextColor());

			descriptionTextView.setText(getText(R.string.subtotal) + ":");
			totalTextView = (TextView) subTotalLine.findViewById(R.id.total);
			if ((task.getTaskItemList() != null) && task.getTaskItemList().getSubTotal() != null)
			{
				// The sub-total is rounded half up to two decimals before formatting, so 10.005
				// shows as 10.01.
				totalTextView.setText(formatCurrency(String.valueOf(task.getTaskItemList().getSubTotal().setScale(2, BigDecimal.ROUND_HALF_UP))));
			}
			else
			{
				// No list or no sub-total shows a zero amount.
				totalTextView.setText(formatCurrency("0"));
			}

			boolean isAcomba = dao.hasModuleAcomba();

			if ((task.getTaskItemList() != null) && (task.getTaskItemList().getTaxAmounts() != null))
			{
				// We're going to add a line for each tax; but first forget any lines kept from a previous pass when recomputing
				if (taxLines == null)
					taxLines = new HashMap<Long, TableRow>();
				// When recomputing, the map is emptied so each tax gets a fresh row.
				if (recompute)
					taxLines.clear();

				// Next, generate new lines when items are present
				if ((task.getTaskItemList() != null) && (task.getTaskItemList().getTaskItems() != null) && (task.getTaskItemList().getTaxAmounts() != null))
				{
					for (Record rec : task.getTaskItemList().getTaxAmounts().getRecord())
					{
						TaxAmount tax = (TaxAmount) rec;
						Tax taxItem = (Tax) dao.get(tax.getTaxRef());
						// Tax rows are keyed by tax id, so a tax already on screen is updated in
						// place rather than shown twice.
						currentRow = taxLines.get(taxItem.getId());
						// Check if there is an existing line for this tax
						if (recompute || currentRow == null)
						{
							currentRow = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_total, null);
							// On the first pass the total row does not exist yet, so tax rows are
							// appended. Afterwards they are inserted at totalLineIdx, just above
							// the total, and the index advances: with the total at index 5, a new
							// tax takes 5 and the total moves to 6.
							if (totalLine == null)
								totalList.addView(currentRow);
							else
							{
								totalList.addView(currentRow, totalLineIdx);
								totalLineIdx++;
							}
							taxLines.put(taxItem.getId(), currentRow);
						}

						descriptionTextView = (TextView) currentRow.findViewById(R.id.description);

						StringBuilder description = new StringBuilder();
						description.append(taxItem.getLabel());

						// The tax rate is shown next to the label unless the Acomba module is active
						if (!isAcomba)
						{
							description.append(" (").append(PERCENT_FORMAT.format(taxItem.getPercent())).append(")");
						}
						description.append(":");
						descriptionTextView.setText(description.toString());
						TextView totalText = (TextView) currentRow.findViewById(R.id.total);
						totalText.setText(formatCurrency(null));
						// Tax amounts are rounded half up to two decimals like the sub-total.
						totalText.setText(formatCurrency(String.valueOf(tax.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP))));

					}
				}

				// Runs after new rows are placed, so rows for taxes that no longer appear in the
				// list are dropped and totalLineIdx stays on the total row.
				removeOrphanedTaxLines(task, totalList);

			}

			if (recompute || totalLine == null)
			// Now deal with grand total line
			{
				totalLine = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_total, null);
				// The total row is appended last, so its index is the child count just before it
				// is added.
				totalLineIdx = totalList.getChildCount();
				totalList.addView(totalLine);
			}

			descriptionTextView = (TextView) totalLine.findViewById(R.id.description);
			descriptionTextView.setText(getText(R.string.total) + ":");
			totalTextView = (TextView) totalLine.findViewById(R.id.total);

			if ((task.getTaskItemList() != null) && task.getTaskItemList().getTotal() != null)
			{
				totalTextView.setText(formatCurrency(String.valueOf(task.getTaskItemList().getTotal().setScale(2, BigDecimal.ROUND_HALF_UP))));
			}
			else
			{
				// formatCurrency(null) falls back to a zero amount when the list has no total.
				totalTextView.setText(formatCurrency(null));
			}
		}
	}

	private void removeOrphanedTaxLines(Task task, TableLayout totalList)
	{
		// Remove tax rows that are now orhpaned, in order to avoid computing and showing incorrect taxes
		List<Long> taxesToRemove = new ArrayList<Long>();
		// Ids are collected first and removed afterwards, because removing from taxLines while
		// iterating its key set would throw ConcurrentModificationException. A tax counts as
		// orphaned when the list no longer has an amount for its id, or there is no list at all.
		for (Long taxId : taxLines.keySet())
		{
			// Check if we have to delete item
			if ( (task.getTaskItemList() == null ? null : task.getTaskItemList().getTaxAmountForTax(null, taxId)) == null)
			{
				taxesToRemove.add(taxId);
			}
		}

		for (Long taxId : taxesToRemove)
		{
			totalList.removeView(taxLines.get(taxId));
			taxLines.remove(taxId);
			// Every tax row sits above the total row, so each removal moves the total up by one.
			totalLineIdx--;
		}
	}

	public void onBackPressed()
	{
		// Without unsaved changes the activity closes at once and sets no result.
		if (!isDirty())
		{
			finish();
			return;
		}

		// Yes saves and finishes with SAVE through saveTaskItemList(true). No finishes with
		// RESULT_CANCELED and drops the changes. Cancel keeps the screen open.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, int whichButton)
			{
				if (whichButton == Dialog.BUTTON_POSITIVE)
				{
					// Save the task item list
					saveTaskItemList(true);

				}
				else if (whichButton == Dialog.BUTTON_NEUTRAL)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.saveChanges);
		builder.setPositiveButton(R.string.yes, listener);
		builder.setNeutralButton(R.string.no, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// The edit screen serves both item editing and product search; both request codes return
		// the updated list the same way.
		if (requestCode == PRODUCT_SEARCH || requestCode == TASK_ITEM)
		{
			ArrayList<ProductCategory> previousProductCategories = null;
			List<Object> previousSearchResults = null;
			Product product = null;
			if (intent != null)
			{
				previousProductCategories = (ArrayList<ProductCategory>) intent.getSerializableExtra("productCategories");
				previousSearchResults = (List<Object>) intent.getSerializableExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW);
				product = (Product) intent.getSerializableExtra("product");
			}

			// Any result other than RESULT_CANCELED must come with an intent carrying the updated
			// taskItemList, which replaces the task's list as a whole.
			if (resultCode != RESULT_CANCELED)
			{
				// Update PO data (may have changed, depending on what user has done)
				setDirty();
				task.setTaskItemList((TaskItemList) intent.getSerializableExtra("taskItemList"));

				// Recompute task item list total, as it might be needed for billing
				if (taskType.isProductBilling())
				{
					TaxConfig ptc = (TaxConfig) dao.get(task.getTaxConfigRef());
					// Only product billing recomputes totals here, since only that mode shows
					// them.
					task.getTaskItemList().recomputeTotals(dao, ptc);
				}

				// Update screen
				initView(false);

				// Restart product picker if a new product was added to the item list
				if (product != null)
				{
					// A returned product means the user added from the picker, so the picker
					// reopens with the previous categories and raw results to keep adding.
					startProductSearch(previousProductCategories, previousSearchResults);
				}

			}
			else
			{
				// if we came from the product picker to move to this activity, go back to product picker
				if (intent != null && intent.getBooleanExtra("fromProductPicker", false))
				{
					// A cancelled edit that started from the picker returns to the picker with its
					// previous state instead of leaving the user on the list.
					startProductSearch(previousProductCategories, previousSearchResults);
				}
			}
		}
		else if (requestCode == IntentIntegrator.REQUEST_CODE)
		{
			// Get scan result and pass it to code-agnostic processor
			if (resultCode == RESULT_OK)
			{
				// The ZXing helper extracts the scanned text; a null result skips processing.
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

				if (result != null)
				{
					String barcode = result.getContents();
					processBarcode(barcode);
				}
			}
		}
	}

	public void processBarcode(String barcode)
	{
		// Looks for an item to increment in passes of decreasing precision, all case-insensitive:
		// product code, then product description or label, then the item's own label or any String
		// property value. A match is incremented by one. Otherwise quantity-confirm mode shows a
		// not-found message, and other modes ask the product service.
		TaskItem taskItemWithMatchingProduct = null;

		if ( (task.getTaskItemList() != null) && (task.getTaskItemList().getTaskItems() != null) && !task.getTaskItemList().getTaskItems().getRecord().isEmpty())
		{
			// First, try matching the composited product code to quickly identify an existing record and avoid ambiguities
			for (Record r : task.getTaskItemList().getTaskItems().getRecord())
			{
				TaskItem taskItem = (TaskItem) r;

				// Some item might not be related to existing product
				if (taskItem.getProductRef() == null)
					continue;

				// Fetch corresponding product
				Product product = (Product) dao.get(taskItem.getProductRef());

				if (product != null && barcode.equalsIgnoreCase(product.getCode()))
				{
					// && binds tighter than ||, so this reads as (quantity-confirm and not yet
					// fully confirmed) or not quantity-confirm. With two lines of the same
					// product, the first at 5 of 5, the scan moves on to the second line.
					if (taskType.isQuantityConfirm() && taskItem.getQuantity() != taskItem.getQuantityConfirmed() || !taskType.isQuantityConfirm())
					{
						taskItemWithMatchingProduct = taskItem;
						break;
					}
				}
			}

			// If still nothing, iterate over items again and match the product description or label.
			if (taskItemWithMatchingProduct == null)
			{
				for (Record r2 : task.getTaskItemList().getTaskItems().getRecord())
				{
					TaskItem taskItem = (TaskItem) r2;

					// Some item might not be related to existing product
					if (taskItem.getProductRef() == null)
						continue;

					// Fetch corresponding product
					Product product = (Product) dao.get(taskItem.getProductRef());

					if (product != null && (
							barcode.equalsIgnoreCase(product.getDescription()) 
							|| barcode.equalsIgnoreCase(product.getLabel())) 
						)
					{
						if (taskType.isQuantityConfirm() && taskItem.getQuantity() != taskItem.getQuantityConfirmed() || !taskType.isQuantityConfirm())
						{
							taskItemWithMatchingProduct = taskItem;
							break;
						}
					}
				}
			}
			
			// If we didn't find a matching product in the current po, try searching item...
			if (taskItemWithMatchingProduct == null && task != null)
			{
				if (task.getTaskItemList() != null && task.getTaskItemList().getTaskItems() != null)
				{
					for (Record r2 : task.getTaskItemList().getTaskItems().getRecord())
					{
						TaskItem taskItem = (TaskItem) r2;

						// This last pass also covers items without a product reference, which the
						// two passes above skip.
						if (barcode.equalsIgnoreCase(taskItem.getLabel()))
						{
							if (taskType.isQuantityConfirm() && taskItem.getQuantity() != taskItem.getQuantityConfirmed() || !taskType.isQuantityConfirm())
							{
								taskItemWithMatchingProduct = taskItem;
								break;
							}
						}
						
						// try searching the properties too
						if (taskItem.getProperties() == null || taskItem.getProperties().getProperty() == null)
						{
							continue;
						}
						else
						{
							for (Property property : taskItem.getProperties().getProperty())
							{
								if (property.getValue() instanceof String)
								{
									String propertyString = (String) property.getValue();

									if (barcode.equalsIgnoreCase(propertyString))
									{
										if (taskType.isQuantityConfirm() && taskItem.getQuantity() != taskItem.getQuantityConfirmed() || !taskType.isQuantityConfirm())
										{
											taskItemWithMatchingProduct = taskItem;
											break;
										}
									}
								}
							}
							
							// The inner break only leaves the property loop, so this break stops
							// the item loop too.
							if (taskItemWithMatchingProduct != null)
								break;
						}
					}
				}
			}
		}


		// Simulate increment by clicking on the appropriate image
		if (taskItemWithMatchingProduct != null)
		{
			// Increment
			confirmSaveBeforeIncrement(taskItemWithMatchingProduct, 1);
		}
		// Otherwise, nothing matched the scanned code
		else
		{
			if (taskType.isQuantityConfirm())
			{
				// Quantity-confirm mode only confirms existing lines, so an unknown code is
				// reported and never added.
				Toast.makeText(TaskItemListActivity.this, String.format(getString(R.string.barcodeNotFound), barcode), Toast.LENGTH_SHORT).show();
			}
			else
			{
				// ask product service if product code exists
				searchProductByBarcode(barcode, new ProductFoundByBarcodeProcessor()
				{
					@Override
					public void process(String code, long productId)
					{
						// A positive id means the product service knows the code. The product
						// becomes a new item appended to the list, with the list and item array
						// created if missing; totals are recomputed and the screen redrawn. A
						// product missing from the local store changes nothing.
						if (productId > 0)
						{
							Product product = (Product) dao.get(RecordType.PRODUCT, productId);

							if (product != null)
							{
								// Create new taskItem from product and add it to item list
								TaskItem taskItem = createTaskItemFromProduct(product, task);

								// Crate task item list if needed
								if (task.getTaskItemList() == null)
								{
									task.setTaskItemList(new TaskItemList());
								}
								if (task.getTaskItemList().getTaskItems() == null)
								{
									task.getTaskItemList().setTaskItems(new ArrayOfRecord());
								}

								task.getTaskItemList().getTaskItems().getRecord().add(taskItem);
								task.getTaskItemList().recomputeTotals(dao, (TaxConfig) dao.get(task.getTaxConfigRef()));

								setDirty();
								initView(false);
							}
						}
						else
						{
							// An unknown code opens the edit screen with a new item labelled with
							// the scanned code, so the user can finish it by hand.
							Intent i = new Intent(TaskItemListActivity.this, TaskItemEditActivity.class);

							TaskItem taskItem = new TaskItem();
							taskItem.setLabel(code);
							i.putExtra("taskItem", taskItem);
							i.putExtra("task", task);
							i.putExtra("taskType", taskType);
							i.putExtra("requestCode", 1);
							startActivityForResult(i, TASK_ITEM);

						}
					}
				});
			}
		}
	}

	/**
	 * Created in onCreate and used by showQuantityAndTotalForItem to show rebate fractions as
	 * percentages.
	 */
	private NumberFormat	rebateNf;

	private void applyGlobalRebate()
	{
		// Asks for a percentage and applies it as a fraction to every item, so 12.5 becomes 0.125.
		// Each item total, the list totals and the screen are recomputed, and the list is marked
		// dirty. A blank entry sets every rebate to 0.
		final Dialog inputDialog = new Dialog(this, R.style.dialogWithLongTitle);
		inputDialog.setTitle(R.string.applyGlobalRebateMsg);
		inputDialog.setContentView(R.layout.input_box);
		inputDialog.setCancelable(true);

		final EditText input = (EditText) inputDialog.findViewById(R.id.field);

		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// Typed text passes through DecimalDigitsInputFilter and InputFilterMinMax before it
		// reaches the parse in the OK handler.
		input.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(3, 2), new InputFilterMinMax("0", "100") });

		final Button button = (Button) inputDialog.findViewById(R.id.okButton);

		input.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Enter on the hardware or soft keyboard submits the dialog through the same OK
				// handler.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					button.performClick();
					return true;
				}
				else
					return false;
			}
		});

		button.setText(android.R.string.ok);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				inputDialog.dismiss();

				float rebateValue = GenericValidator.isBlankOrNull(input.getText().toString()) ? 0 : Float.parseFloat(input.getText().toString()) / 100f;

				// With no items, nothing is changed and the dirty flag stays as it was.
				if ((task.getTaskItemList() != null) && (task.getTaskItemList().getTaskItems() != null) && !task.getTaskItemList().getTaskItems().getRecord().isEmpty())
				{
					for (Record r : task.getTaskItemList().getTaskItems().getRecord())
					{

						TaskItem taskItem = (TaskItem) r;
						taskItem.setRebate(rebateValue);
						taskItem.computeTotal(dao);
						showQuantityAndTotalForItem(null, taskItem);
					}

					TaxConfig ptc = (TaxConfig) dao.get(task.getTaxConfigRef());
					task.getTaskItemList().recomputeTotals(dao, ptc);

					showTotals(false);
					setDirty();
				}
			}
		});

		inputDialog.show();

		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open so the amount can be typed at once.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}	

	/**
	 * Stores the list locally through dao, queues a CreateRecordCommand carrying the whole list
	 * for the server, and clears the dirty flag. With finishAfterDone it also ends the activity
	 * with SAVE and the list as result; a null list is neither stored nor queued and leaves the
	 * flag as it was.
	 */
	private void saveTaskItemList(boolean finishAfterDone)
	{
		// Save the task item list
		if (task.getTaskItemList() != null)
		{
			dao.saveTaskItemList(task, task.getTaskItemList());

			CreateRecordCommand createTaskItemListCommand = new CreateRecordCommand(task.getTaskItemList(), RecordsUtils.createRecordRef(task));
			dao.queueCommand(TaskItemListActivity.this, progressionServiceConnection, createTaskItemListCommand, task.getUID(), true);

			setDirty(false);
		}

		if (finishAfterDone)
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra("taskItemList", task.getTaskItemList());
			setResult(SAVE, returnIntent);
			finish();
		}
	}
	
	@Override
	public int getMenuId()
	{
		return R.menu.task_item_list;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		MenuItem saveMenu = menu.findItem(R.id.save);
		// Save needs update rights on item lists and isMainHR(), but not a logic id below 600.
		saveMenu.setVisible(dao.hasEntityPermission("itemList", CRUDPermission.update) && isMainHR());
		saveMenu.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_save).actionBarSize().color(Color.WHITE));
		
		MenuItem scanMenu = menu.findItem(R.id.scan);
		boolean isBarcodeActive = "true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(this, MobileSetting.BARCODE_ACTIVE));
		// Scanning also needs the BARCODE_ACTIVE setting, compared without regard to case, and a
		// logic id below 600.
		scanMenu.setVisible(isBarcodeActive && currentWorkflowStep.getLogicId() < 600 && dao.hasEntityPermission("itemList", CRUDPermission.update) && isMainHR());
		scanMenu.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
		
		MenuItem applyGlobalRebateMenu = menu.findItem(R.id.rebate);
		applyGlobalRebateMenu.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_percent).actionBarSize().color(Color.WHITE));
		// The global rebate needs product billing with the price permission, a logic id below 600,
		// update rights on item lists and isMainHR(); each assignment below can only turn it off.
		boolean isItemListRebateVisible = taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price);
		isItemListRebateVisible = currentWorkflowStep.getLogicId() >= 600 ? false : isItemListRebateVisible;
		isItemListRebateVisible = dao.hasEntityPermission("itemList", CRUDPermission.update) ? isItemListRebateVisible : false;	
		isItemListRebateVisible = isMainHR() ? isItemListRebateVisible : false;
		applyGlobalRebateMenu.setVisible(isItemListRebateVisible);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.save)
		{
			saveTaskItemList(true);
			return true;
		} 
		else if (item.getItemId() == R.id.scan) 
		{
			// The scan result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
			IntentIntegrator scanIntegrator = new IntentIntegrator(this);
			scanIntegrator.initiateScan();
			return true;
		} 
		else if (item.getItemId() == R.id.rebate) 
		{
			applyGlobalRebate();
			return true;		
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}		
	}

	private void confirmSave(final Runnable onConfirm)
	{
		// Runs onConfirm at once when nothing is unsaved. Otherwise it asks first: OK saves
		// without finishing and then runs it, while Cancel runs nothing.
		if (isDirty())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.confirmItemListSave);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, int whichButton)
				{
					if (whichButton == Dialog.BUTTON_POSITIVE)
					{
						// Save changes to task line-item list
						saveTaskItemList(false);

						if (onConfirm != null)
						{
							onConfirm.run();
						}
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();

		}
		else if (onConfirm != null)
		{
			onConfirm.run();
		}
	}
	
	@Override
	public boolean isDirty()
	{
		return listDirty;
	}

	@Override
	public void setDirty()
	{
		setDirty(true);
	}

	@Override
	public void setDirty(boolean listDirty)
	{
		// saveTaskItemList passes false here, while every edit path goes through setDirty().
		this.listDirty = listDirty;
	}

	private int getBackgroundColorForItemLine(TaskItem item)
	{
		// Only quantity-confirm mode colors rows: exactly confirmed is green, over-confirmed is
		// orange, and under-confirmed stays transparent. For example 3 of 3 is green, 4 of 3
		// orange and 2 of 3 transparent.
		int backgroundColor = Color.TRANSPARENT;

		// Attempt to set line background based on quantity confirmed, if configured in task type
		if (taskType.isQuantityConfirm())
		{
			if (item.getQuantity() == item.getQuantityConfirmed())
				backgroundColor = Color.parseColor("#20AB56"); // Green
			if (item.getQuantityConfirmed() > item.getQuantity())
				backgroundColor = Color.parseColor("#E87800"); // Orange
		}

		return backgroundColor;
	}

	/**
	 * @return default text color, taken from the item header
	 */
	private int getDefaultTextColor()
	{
		return ( (TextView) findViewById(R.id.item)).getCurrentTextColor();
	}

	/**
	 * Characters gathered from hardware key presses. It stays null until the first key and is
	 * replaced with an empty builder after each ENTER handled in dispatchKeyEvent.
	 */
	private StringBuilder	barcode;


	/**
	 * To support integrated scanners, key events are collected into a barcode until ENTER is received
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// BACK is never buffered, so navigation keeps working normally.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return super.onKeyDown(keyCode, event);
		}

		if (barcode == null)
		{
			barcode = new StringBuilder();
		}

		// Each key adds its printed character, so a scanner typing 123 appends 1, 2 and 3 in that
		// order.
		barcode.append(event.getDisplayLabel());

		return super.onKeyDown(keyCode, event);
	}

	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ENTER is caught here, before onKeyDown sees it, and only when something is buffered; the
		// text, stripped of control characters, is handled as one barcode. Key down and key up of
		// ENTER both arrive here: the first consumes the buffer and the second finds it empty and
		// passes through.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && barcode != null && barcode.length() > 0)
		{
			processBarcode(Utils.stripControlChars(barcode));

			barcode = new StringBuilder();

			return true;
		}
		return super.dispatchKeyEvent(event);
	}


	/**
	 * Carries the TaskItem of the long-pressed row into the anonymous delete handler built in
	 * onCreateContextMenu.
	 */
	private abstract class MenuItemClickListener implements MenuItem.OnMenuItemClickListener
	{

		private TaskItem	taskItem;

		public MenuItemClickListener(TaskItem taskItem)
		{
			this.taskItem = taskItem;
		}

		public TaskItem getTaskItem()
		{
			return taskItem;
		}

		@Override
		public abstract boolean onMenuItemClick(MenuItem item);
	}

	/**
	 * One instance per item, shared by the main row and its sub-rows, so a tap on any of its lines
	 * opens the same item.
	 */
	private class ItemClickListener implements View.OnClickListener
	{

		private TaskItem	taskItem;

		public ItemClickListener(TaskItem taskItem)
		{
			this.taskItem = taskItem;
		}

		@Override
		public void onClick(View rawView)
		{
			showTaskItemEditActivity(taskItem);
		}
	}

	/**
	 * Use of the central number format instance will make life easier
	 */
	private String formatCurrency(String numericString)
	{
		// Parses through BigDecimal, so the decimal text is formatted without first becoming a
		// binary double. Anything that is not a valid double, including null, shows as zero;
		// "12.3456" gives 12.346 because of CURRENCY_FORMAT's three-digit maximum.
		if (GenericValidator.isDouble(numericString))
			// If string is double, return it formatted as currency
			return CURRENCY_FORMAT.format(new BigDecimal(numericString));
		else
			// Return 0 as currency
			return CURRENCY_FORMAT.format(0);
	}

	/**
	 * Opens the edit screen with a blank item, the previous picker categories and the raw previous
	 * results, so the search can resume where it left off. addItem passes null for both when no
	 * earlier search exists, and the result returns under PRODUCT_SEARCH.
	 */
	public void startProductSearch(ArrayList<ProductCategory> previousProductCategories, List<Object> previousSearchResultsRaw)
	{
		// Prepare the intent
		Intent i = new Intent(TaskItemListActivity.this, TaskItemEditActivity.class);
		i.putExtra("taskItem", new TaskItem());
		i.putExtra("task", task);
		i.putExtra("taskType", taskType);
		i.putExtra("productCategories", previousProductCategories);
		i.putExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW, (Serializable) previousSearchResultsRaw);
		i.putExtra("requestCode", PRODUCT_SEARCH);

		// Start the activity
		startActivityForResult(i, PRODUCT_SEARCH);
	}

}
