/*
 * Creates or edits one task item and returns the task's updated item list to the caller. On a
 * fresh start the item comes from the intent. If the caller asked for a product search, the
 * product picker opens first, and its answer either rebuilds the whole screen around an item built
 * from the chosen product or starts a blank item. Saving runs validateMandatoryProperties, then
 * updateRecordFromFields to parse the widgets into taskItem, then saveRecord to insert or replace
 * the item (plus related-product items) in the task and finish. Barcodes from the zxing scanner,
 * DataWedge broadcasts or keyboard-style key input are all written into the focused text field.
 * The batchProgress flag switches to a reduced layout in which most fields are shown as plain
 * text.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.BaseRecordEditActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.ProductPickerActivity;
import cc.diffusion.progression.android.activity.component.DecimalDigitsInputFilter;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.InputFilterMinMax;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.TaxConfigSpinner;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Supplies the base editor's hooks for a task item: layout choice, static field setup, new-record
 * and existing-record display, field parsing, validation and save. It adds a delete action,
 * product image display and barcode input on top.
 */
public class TaskItemEditActivity extends BaseRecordEditActivity implements DirtyAware, ActionMenuActivity, BarcodeAwareActivity {

    private static final Logger LOG = Logger.getLogger(TaskItemEditActivity.class);

    /**
     * The record being edited. When the picker returns a product, it is replaced by a new item
     * built from that product, and it is the object saveRecord appends to or swaps into the task's
     * item list.
     */
    private TaskItem     taskItem;
    private TaskItemType taskItemType;
    /**
     * Product picked during this session. It is null on a fresh start and set only from a picker
     * result or restored state. It drives related-item creation on insert and the
     * "fromProductPicker" flag sent back on back press.
     */
    private Product      product;
    /**
     * The item's tax config ref, captured when the taxable box is unchecked, so that checking the
     * box again can reselect it.
     */
    private RecordRef    oldTaxConfigRef;
    /**
     * Display labels of keys pressed since the last flush; onKeyDown appends to it and
     * dispatchKeyEvent empties it.
     */
    private StringBuilder barcode;

    /**
     * Read from the "batchProgress" intent extra in setLayout. When true, setup, parsing and
     * validation of name, description, quantity, price and type are skipped, and the edit, delete
     * and scan controls follow batch rules.
     */
    private boolean batchProgress;

    private int layoutId;

    /**
     * Picker state read from the intent or from a picker result. It is passed unchanged to the
     * picker when it is launched and placed in every result intent this screen returns.
     */
    private ArrayList<ProductCategory> productCategories;
    private List<Object> previousSearchResultRaw;

    @Override
    public Task getTask() {
        return null;
    }

    @Override
    protected Record getRecord() {
        return taskItem;
    }

    @Override
    protected Type getType() {
        return taskItemType;
    }

    /**
     * Saved state takes precedence, so after a restore the item, its type and the product come
     * from the bundle. The two picker-state fields are read only from the intent, on a fresh
     * start.
     */
    @Override
    protected void setLocalVariablesFromExtras(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            taskItem = (TaskItem) savedInstanceState.getSerializable("taskItem");
            taskItemType = (TaskItemType) savedInstanceState.getSerializable("taskItemType");
            product = (Product) savedInstanceState.getSerializable("product");
        } else {
            taskItem = (TaskItem) getIntent().getSerializableExtra("taskItem");
            productCategories = (ArrayList<ProductCategory>) getIntent().getSerializableExtra(
                "productCategories");
            previousSearchResultRaw = (List<Object>) getIntent()
                .getSerializableExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Marks the type spinner so that its listener, installed in fillTypeList, ignores its next
        // selection event and clears the mark. This way a restore neither sets the dirty flag nor
        // rebuilds the dynamic properties.
        if (icicle != null) {
            findViewById(R.id.type).setTag(
                R.integer.skip_listener, new Boolean(true));
        }
        if (icicle == null) {
            product = null;
        }
        recordType = RecordType.TASK_ITEM;

        // When the caller requested a product search, the picker opens immediately and its answer
        // is handled in onActivityResult; the rest of onCreate still runs on the item taken from
        // the intent.
        if (requestCode == PRODUCT_SEARCH) {
            final Intent pickerIntent = new Intent(this, ProductPickerActivity.class);
            pickerIntent.putExtra("task", task);
            pickerIntent.putExtra("taskType", taskType);
            pickerIntent.putExtra("productCategories", productCategories);
            pickerIntent.putExtra(
                ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW,
                (Serializable) previousSearchResultRaw);
            startActivityForResult(pickerIntent, PRODUCT_SEARCH);
        }

        // Scanner broadcasts go through the same processBarcode path as camera scans and key-wedge
        // input.
        MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
            @Override
            public void process(String barcodeValue) {
                processBarcode(barcodeValue);
            }
        });

        // A blank UID together with id 0 marks a new item. It gets a fresh UID, the current user
        // as creator and the type from the intent, then the empty form is prepared. Otherwise the
        // item already exists, and its type is loaded from the DAO unless state restoration
        // provided one.
        if (GenericValidator.isBlankOrNull(taskItem.getUID()) && taskItem.getId() == 0) {
            this.taskItemType = (TaskItemType) this.getIntent().getSerializableExtra("taskItemType");

            taskItem.setUID(Utils.createUID());
            taskItem.setCreatorRef(dao.getCurrentUserRef());
            taskItem.setId(0L);
            initNewRecordView();
        } else {
            if (taskItemType == null) {
                this.taskItemType = (TaskItemType) dao.get(taskItem.getTaskItemTypeRef());
            }
            fillViewWithRecord();
        }

        setupTaxableListener();

        fixImageViewSize();
    }

    /**
     * Unchecking taxable stores the item's own tax config ref (the record's value, not the
     * spinner's current choice), clears the spinner and disables it. Checking reselects the stored
     * ref and enables the spinner only if tax configs may be edited. If the box is checked before
     * ever being unchecked, the stored ref is null and the spinner is cleared.
     */
    private void setupTaxableListener() {
        final CheckBox taxableCheckBox = (CheckBox) findViewById(R.id.taxable);
        if (taxableCheckBox != null) {
            taxableCheckBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (!((CheckBox) v).isChecked()) {
                        oldTaxConfigRef = taskItem.getTaxConfigRef();
                        ((TaxConfigSpinner) findViewById(R.id.taxConfig)).select(null);
                        findViewById(R.id.taxConfig).setEnabled(false);
                    } else {
                        ((TaxConfigSpinner) findViewById(R.id.taxConfig)).select(oldTaxConfigRef);
                        findViewById(R.id.taxConfig).setEnabled(isEditTaxConfigAllowed());
                    }
                }
            });
        }
    }

    /**
     * Image loading waits for the service binding because a product image that is not stored
     * locally is fetched through progressionServiceConnection.
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        manageProductImage();
    }

    /**
     * Applies only to small layouts that contain the image view. After every layout pass, the
     * image's maximum height is set to its maximum width, which keeps it within a square box. The
     * listener is never removed, so this repeats on each pass.
     */
    protected void fixImageViewSize() {
        final ImageView productImageView = (ImageView) findViewById(R.id.productImage);
        if (productImageView == null) {
            return;
        }

        if (isLargeLayout()) {
            return;
        }

        ViewTreeObserver.OnGlobalLayoutListener productImageViewListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                productImageView.setMaxHeight(productImageView.getMaxWidth());
            }
        };
        productImageView
            .getViewTreeObserver()
            .addOnGlobalLayoutListener(productImageViewListener);
    }

    @Override
    public int getMenuId() {
        return R.menu.task_item_edit;
    }

    /**
     * The scan item is visible only outside batch mode, for main HR users, when the BARCODE_ACTIVE
     * setting equals "true" ignoring case. The delete item is visible only outside batch mode, in
     * UPDATE mode, with delete permission on this item, for main HR users.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuItem barcodeScanButton = menu.findItem(R.id.scan);
        barcodeScanButton.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
        barcodeScanButton.setVisible(!batchProgress &&
            "true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(this, MobileSetting.BARCODE_ACTIVE)) && isMainHR());

        final MenuItem deleteMenuItem = menu.findItem(R.id.delete);
        deleteMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_trash).actionBarSize().color(Color.WHITE));
        deleteMenuItem.setVisible(!batchProgress && mode == EditMode.UPDATE
            && taskItem.isEditAllowed(CRUDPermission.delete, dao) && isMainHR());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Starts the zxing scanner; its answer comes back to onActivityResult under
        // IntentIntegrator.REQUEST_CODE.
        if (item.getItemId() == R.id.scan) {
            new IntentIntegrator(this).initiateScan();

            return true;
        } else if (item.getItemId() == R.id.delete) {
            // Only "yes" acts: the item goes through deleteItem, the task's item list is returned
            // with the DELETE result code, and the screen closes. "No" only dismisses the dialog.
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface confirmDialog, final int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteItem(task, taskItem);

                        final Intent result = new Intent();
                        result.putExtra("taskItemList", task.getTaskItemList());
                        TaskItemEditActivity.this.setResult(DELETE, result);

                        finish();
                    }
                }
            };
            final Builder builder = new Builder(this);
            builder.setCancelable(false);
            // A null label appears as an empty string in the confirmation text.
            builder.setMessage(String.format(getString(R.string.deleteItem),
                taskItem.getLabel() != null ? taskItem.getLabel() : ""));
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupActionButton() {
        // The save button gets a single tint colour and is hidden when isEditAllowed is false;
        // without it, the screen can only be left through back.
        FloatingActionButton saveButton = (FloatingActionButton) findViewById(R.id.fab);
        saveButton.setBackgroundTintList(new ColorStateList(new int[][] { new int[] { 0 } }, new int[] { getResources().getColor(R.color.plive) }));
        saveButton.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRecord();
            }
        });
        if (!isEditAllowed()) {
            saveButton.hide();
        }
    }

    /**
     * Every exit through here returns the picker state and whether a product was picked in this
     * session. With unsaved changes and edit rights, a non-cancelable dialog offers three choices.
     * Yes calls saveRecord, which sets its own result and finishes, or stays open if validation
     * fails. No leaves with RESULT_CANCELED. Cancel stays on the screen. Otherwise the screen
     * leaves at once with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        final Intent prevIntent = new Intent();
        prevIntent.putExtra("fromProductPicker", product != null);
        prevIntent.putExtra("productCategories", productCategories);
        prevIntent.putExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW,
            (Serializable) previousSearchResultRaw);

        if (isDirty() && isEditAllowed()) {
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            saveRecord();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            setResult(RESULT_CANCELED, prevIntent);
                            finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // nothing
                            break;
                    }
                }
            };
            final Builder builder = new Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.saveChanges);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNeutralButton(R.string.no, dialogClickListener);
            builder.setNegativeButton(R.string.cancel, dialogClickListener);
            builder.show();
        } else {
            setResult(RESULT_CANCELED, prevIntent);
            finish();
        }
    }

    /**
     * Appends a colon to each label present in the current layout. Calling this again after
     * setLayout does not double the colon, because setContentView inflates fresh labels.
     */
    @Override
    protected void setupStaticFields() {
        final boolean editAllowed = isEditAllowed();

        final int[] labelIds = new int[] { R.id.lblName, R.id.lblDescription, R.id.lblQuantity, R.id.lblQuantityConfirmed,
            R.id.lblPrice, R.id.lblProductCode, R.id.lblTaxable, R.id.lblType, R.id.lblRebate, R.id.lblTaxConfig };

        for (int labelId = 0; labelId < labelIds.length; labelId++) {
            if (findViewById(labelIds[labelId]) != null) {
                ((TextView) findViewById(labelIds[labelId])).setText(((TextView) findViewById(labelIds[labelId]))
                    .getText().toString() + ":");
            }
        }

        if (!batchProgress) {
            // The four numeric fields accept signed decimals and are editable only when the record
            // may be edited.
            final int[] editTextIds = new int[] { R.id.quantity, R.id.price, R.id.rebate, R.id.quantityConfirmed };
            for (int editTextId = 0; editTextId < editTextIds.length; editTextId++) {
                final EditText editText = (EditText) findViewById(editTextIds[editTextId]);
                if (editText != null) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    editText.setEnabled(editAllowed);
                }
            }

            findViewById(R.id.name).setEnabled(editAllowed);
            findViewById(R.id.description).setEnabled(editAllowed);
            findViewById(R.id.taxable).setEnabled(editAllowed);
            findViewById(R.id.quantityConfirmed).setEnabled(editAllowed);

            // Once the item has a type ref, the type spinner is disabled.
            if (taskItem.getTaskItemTypeRef() != null) {
                findViewById(R.id.type).setEnabled(false);
            } else {
                findViewById(R.id.type).setEnabled(editAllowed);
            }

            final EditText rebateText = ((EditText) findViewById(R.id.rebate));
            // The rebate is typed as a percentage and kept between 0 and 100 by InputFilterMinMax;
            // updateRecordFromFields divides it by 100 before storing it.
            rebateText.setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(3, 2),
                new InputFilterMinMax("0", "100")});
        }

        // Price, taxable, rebate and the tax config row are hidden unless the task type bills
        // products and the user may see item prices. The same condition makes price mandatory in
        // validateMandatoryProperties. This block is skipped in batch mode.
        if (!batchProgress && (!taskType.isProductBilling() || !dao.hasPermission(Permission.show_item_price))) {
            findViewById(R.id.lblPrice).setVisibility(View.GONE);
            findViewById(R.id.price).setVisibility(View.GONE);
            findViewById(R.id.lblTaxable).setVisibility(View.GONE);
            findViewById(R.id.taxable).setVisibility(View.GONE);
            findViewById(R.id.lblRebate).setVisibility(View.GONE);
            findViewById(R.id.rebate).setVisibility(View.GONE);
            findViewById(R.id.taxConfigRow).setVisibility(View.GONE);
        }

        // Hidden in both modes when the task type does not confirm quantities;
        // updateRecordFromFields then forces the confirmed quantity to 0.
        if (!taskType.isQuantityConfirm()) {
            findViewById(R.id.rowQuantityConfirmed).setVisibility(View.GONE);
        }
    }

    /**
     * Batch mode always uses the batch layout. Otherwise, the image layout is used only on a large
     * screen with product images enabled, when the item's product exists and has an image ref.
     * onActivityResult calls this again after a pick, so a newly chosen product can switch the
     * layout.
     */
    @Override
    protected void setLayout() {
        batchProgress = getIntent().getBooleanExtra("batchProgress", false);

        int layoutId = R.layout.task_item_edit;
        if (batchProgress) {
            layoutId = R.layout.task_item_edit_batch_progress;
        } else if (isLargeLayout() && isShowProductImage() && taskItem != null && taskItem.getProductRef() != null) {
            Product product = (Product) dao.get(taskItem.getProductRef());
            if (product != null && product.getProductImageRef() != null) {
                LOG.debug("layout tablette image");
                layoutId = R.layout.task_item_edit_image;
            }
        }
        setContentView(layoutId);
    }

    @Override
    protected void initNewRecordView() {
        this.setTitle(R.string.item);
        // New items start dirty, so leaving asks to save even if nothing was typed.
        setDirty();

        final Spinner typeSpinner = (Spinner) findViewById(R.id.type);

        ((EditText) findViewById(R.id.quantity)).setText("1");
        ((EditText) findViewById(R.id.name)).setText(taskItem.getLabel());
        ((EditText) findViewById(R.id.description)).setText(taskItem.getDescription());

        // Price starts at 0.00. The rebate starts at the client's rebate times 100 in US format,
        // so a client rebate of 0.1 shows as "10".
        if (taskType.isProductBilling()) {
            ((EditText) findViewById(R.id.price)).setText("0.00");
            ((EditText) findViewById(R.id.rebate)).setText(NumberFormat.getInstance(Locale.US).format(dao.getClientRebate(task) * 100.f));
        }

        if (taskType.isQuantityConfirm()) {
            ((EditText) findViewById(R.id.quantityConfirmed)).setText("0");
        }

        // Passing 0 when no type is known lets fillTypeList preselect the task type's default. The
        // spinner's resulting choice becomes the item type, and the placeholder entry, which has a
        // null id, maps to no type.
        fillTypeList(this.taskItemType == null ? 0 : this.taskItemType.getId());

        this.taskItemType = (TaskItemType) typeSpinner.getSelectedItem();
        if (this.taskItemType != null && this.taskItemType.getId() == null) {
            this.taskItemType = null;
        }

        displayDynamicProperties(this.taskItemType, taskItem, task);

        // The tax config spinner is filled only for billing tasks when the user may edit tax
        // configs; with the Acomba module, fillList also gets a filter expression.
        if (dao.hasPermission(Permission.edit_tax_config) && taskType.isProductBilling()) {
            final String filter = dao.hasModuleAcomba() ?
                "externalId is not null AND exception = 1" : null;
            ((TaxConfigSpinner) findViewById(R.id.taxConfig)).fillList(taskItem, filter);
        } else {
            findViewById(R.id.taxConfigRow).setVisibility(View.GONE);
        }
    }

    /**
     * The base whitespace is added only when no product image is visible.
     */
    @Override
    protected boolean addWhiteSpace(final ViewGroup childRecordGroup) {
        ImageView productImage = (ImageView) findViewById(R.id.productImage);
        return (productImage == null || !isShowProductImage() || productImage.getVisibility() != View.VISIBLE)
            && super.addWhiteSpace(childRecordGroup);
    }

    @Override
    protected void fillViewWithRecord() {
        this.setTitle(taskItem.getLabel());
        // The type is reloaded from the DAO on every call, replacing any type restored from saved
        // state.
        this.taskItemType = (TaskItemType) dao.get(taskItem.getTaskItemTypeRef());

        // US format without grouping writes 1234.5 rather than "1,234.5", which is the form
        // updateRecordFromFields parses back.
        final NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setGroupingUsed(false);

        if (!batchProgress) {
            final EditText name = ((EditText) findViewById(R.id.name));
            name.setText(taskItem.getLabel());
            new ProgressionField(this, name);

            final EditText description = ((EditText) findViewById(R.id.description));
            description.setText(taskItem.getDescription());
            new ProgressionField(this, description);

            final EditText quantity = (EditText) findViewById(R.id.quantity);
            quantity.setText(nf.format(taskItem.getQuantity()));
            new ProgressionField(this, quantity);

            final EditText quantityConfirmed = (EditText) findViewById(R.id.quantityConfirmed);
            quantityConfirmed.setText(nf.format(taskItem.getQuantityConfirmed()));
            new ProgressionField(this, quantityConfirmed);

            // The product code row appears only when the item's product exists and has a non-blank
            // code.
            final Product product = (Product) dao.get(taskItem.getProductRef());
            if (product != null && !GenericValidator.isBlankOrNull(product.getCode())) {
                final TableRow productRow = (TableRow) findViewById(R.id.productRow);
                productRow.setVisibility(View.VISIBLE);
                ((TextView) productRow.findViewById(R.id.productCode)).setText(product.getCode());
            }

            if (taskType.isProductBilling()) {
                final EditText rebate = ((EditText) findViewById(R.id.rebate));
                // Rebates are stored as fractions and shown as percentages, so 0.25 is displayed
                // as "25".
                rebate.setText(nf.format(taskItem.getRebate() * 100.f));
                new ProgressionField(this, rebate);

                final EditText price = (EditText) findViewById(R.id.price);
                price.setText(Utils.formatCurrency(String.valueOf(taskItem.getPrice())));
                new ProgressionField(this, price);
            }

            final CheckBox taxable = (CheckBox) findViewById(R.id.taxable);
            taxable.setChecked(taskItem.isTaxable());
            new ProgressionField(this, taxable);

            fillTypeList(taskItem.getTaskItemTypeRef() == null ? 0 : taskItem.getTaskItemTypeRef().getId());

            final boolean editTaxConfigAllowed = isEditTaxConfigAllowed();
            // For billing tasks, the tax row is shown when the item already has a tax config or
            // the user may set one. The spinner is enabled only if tax configs may be edited and
            // the item is taxable, which matches the taxable listener.
            if (taskType.isProductBilling() &&
                (taskItem.getTaxConfigRef() != null || editTaxConfigAllowed)) {
                findViewById(R.id.taxConfigRow).setVisibility(View.VISIBLE);

                final String filter = dao.hasModuleAcomba() ?
                    "externalId is not null AND exception = 1" : null;
                ((TaxConfigSpinner) findViewById(R.id.taxConfig)).fillList(taskItem, filter);
                ((TaxConfigSpinner) findViewById(R.id.taxConfig)).setEnabled(editTaxConfigAllowed && taxable.isChecked());
            } else {
                findViewById(R.id.taxConfigRow).setVisibility(View.GONE);
            }

        } else {
            ((TextView) findViewById(R.id.name)).setText(taskItem.getLabel());
            ((TextView) findViewById(R.id.description)).setText(taskItem.getDescription());
            ((TextView) findViewById(R.id.quantity)).setText(nf.format(taskItem.getQuantity()));

            // In batch mode, name, description, quantity and type are plain text, and the
            // confirmed quantity is the only fixed edit field. The type row is hidden when there
            // is no type; otherwise the dynamic properties are drawn.
            EditText quantityConfirmed = (EditText) findViewById(R.id.quantityConfirmed);
            quantityConfirmed.setText(nf.format(taskItem.getQuantityConfirmed()));
            new ProgressionField(this, quantityConfirmed);

            if (taskItemType == null) {
                findViewById(R.id.rowType).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.type)).setText(taskItemType.getLabel());
                displayDynamicProperties();
            }
        }
    }

    /**
     * The editable form is shown when the user may edit, with null passed for a type without an
     * id, such as the placeholder. Otherwise a read-only display is shown. Either way,
     * taskItemType must be non-null here, because its id is read first.
     */
    private void displayDynamicProperties() {
        if (isEditAllowed()) {
            displayEditDynamicProperties("item", this, task, taskItem,
                taskItemType.getId() != null ? taskItemType : null, dynamicFields, focusField, mode, false);
        } else {
            displayDynamicProperties(taskItemType, taskItem, task);
        }
    }

    /**
     * Lists every task item type that is either the currently selected one or allowed for mobile
     * creation, so an existing item keeps its type even when that type is no longer creatable.
     */
    @Override
    protected void fillTypeList(final long selectedTypeId) {

        final Spinner spinner = (Spinner) findViewById(R.id.type);

        final List<Type> types = dao.getTypes(RecordType.TASK_ITEM_TYPE, 0, 0);
        List<TaskItemType> taskItemTypes = new ArrayList<TaskItemType>();
        for (final Type type : types) {
            final TaskItemType taskItemType = (TaskItemType) type;
            if (taskItemType.getId() == selectedTypeId || taskItemType.isMobileAllowCreate()) {
                taskItemTypes.add(taskItemType);
            }
        }

        // An empty placeholder type is put at index 0 when the CREATE_NO_TYPE_ITEM setting is
        // "true" or no type is selected yet.
        if ("true".equals(RecordsUtils.getMobileSettingValue(this, MobileSetting.CREATE_NO_TYPE_ITEM)) || selectedTypeId == 0) {
            taskItemTypes.add(0, new TaskItemType());
        }

        final ArrayAdapter<TaskItemType> adapter = new ArrayAdapter<TaskItemType>(this, android.R.layout.simple_spinner_item, taskItemTypes);
        spinner.setAdapter(adapter);

        // In CREATE mode with no selected type, the task type's default item type is chosen;
        // otherwise the entry whose id equals selectedTypeId is chosen. For example, with
        // selectedTypeId 0, the placeholder at index 0 and the default type at index 2, the
        // selection becomes 2. Entries with a null id are never matched, and with no match the
        // spinner keeps its first entry.
        int i = -1;
        for (final TaskItemType taskItemType : taskItemTypes) {
            i++;
            if (taskItemType.getId() != null &&
                ((mode == EditMode.CREATE && selectedTypeId == 0
                    && taskItemType.getId() == taskType.getTaskItemTypeRef().getId())
                    || (taskItemType.getId() != null && taskItemType.getId() == selectedTypeId))) {
                spinner.setSelection(i);
                break;
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> pos, final View view, final int i,
                                        final long l) {
                // Consumes the one-time skip tag set in onCreate after a restore.
                if (spinner.getTag(R.integer.skip_listener) != null &&
                    (Boolean) spinner.getTag(R.integer.skip_listener)) {
                    spinner.setTag(R.integer.skip_listener, new Boolean(false));
                    return;
                }
                // skipDirty, from the base class, suppresses dirty marking for a single selection
                // and is reset here.
                if (!skipDirty) {
                    setDirty();
                } else {
                    skipDirty = false;
                }
                taskItemType = (TaskItemType) spinner.getSelectedItem();

                displayDynamicProperties();
            }

            // With nothing selected, the item has no type and the editable dynamic properties are
            // drawn without one.
            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                taskItemType = null;
                displayEditDynamicProperties("item", TaskItemEditActivity.this, task, taskItem, null, dynamicFields, focusField, mode, false);
            }
        });
    }

    /**
     * Copies the widgets into taskItem and returns false on the first field that fails to parse,
     * after showing a toast and focusing that field. Parsing uses US format: NumberFormat.parse
     * returns a Long for whole numbers and a Double otherwise, hence the branches. For example,
     * "2" gives Long 2 and "2.5" gives Double 2.5. parse ignores trailing text after a leading
     * number, so "12x" reads as 12.
     */
    @Override
    protected boolean updateRecordFromFields(final boolean isQuitting) {
        final NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(3);
        nf.setGroupingUsed(false);

        if (taskItem.getProperties() == null) {
            taskItem.setProperties(new ArrayOfProperty());
        }

        // A blank confirmed quantity leaves the stored value unchanged; task types that do not
        // confirm quantities always store 0.
        if (taskType.isQuantityConfirm()) {
            final EditText quantityConfirmedEditText = (EditText) findViewById(R.id.quantityConfirmed);
            if (quantityConfirmedEditText != null &&
                !GenericValidator.isBlankOrNull(quantityConfirmedEditText.getText().toString())) {
                try {
                    Number quantityConfirmed = nf.parse(quantityConfirmedEditText.getText().toString());
                    if (quantityConfirmed instanceof Float || quantityConfirmed instanceof Double) {
                        taskItem.setQuantityConfirmed(quantityConfirmed.floatValue());
                    } else {
                        taskItem.setQuantityConfirmed(quantityConfirmed.longValue());
                    }
                } catch (final Exception e) {
                    Toast.makeText(this, R.string.formatError, Toast.LENGTH_LONG).show();
                    quantityConfirmedEditText.requestFocus();
                    LOG.error("Error", e);
                    return false;
                }
            }
        } else {
            taskItem.setQuantityConfirmed(0f);
        }

        if (!batchProgress) {

            final EditText name = ((EditText) findViewById(R.id.name));
            taskItem.setLabel(name.getText().toString());

            final EditText description = ((EditText) findViewById(R.id.description));
            taskItem.setDescription(description.getText().toString());

            // A blank quantity is stored as 0.
            final EditText itemQuantity = ((EditText) findViewById(R.id.quantity));
            if (!GenericValidator.isBlankOrNull(itemQuantity.getText().toString())) {
                try {
                    Number quantity = nf.parse(itemQuantity.getText().toString());
                    if (quantity instanceof Float || quantity instanceof Double) {
                        taskItem.setQuantity(quantity.floatValue());
                    } else {
                        taskItem.setQuantity(quantity.longValue());
                    }
                } catch (final Exception e) {
                    Toast.makeText(this, R.string.formatError, Toast.LENGTH_LONG).show();
                    itemQuantity.requestFocus();
                    LOG.error("Error", e);
                    return false;
                }
            } else {
                taskItem.setQuantity(0f);
            }

            // The percentage typed is divided by 100: "15" is parsed as Long 15 and stored as
            // 0.15, and "12.5" is stored as 0.125.
            if (taskType.isProductBilling()) {
                final EditText rebate = (EditText) findViewById(R.id.rebate);
                if (!GenericValidator.isBlankOrNull(rebate.getText().toString())) {
                    try {
                        Number rebateNumber = nf.parse(rebate.getText().toString());
                        if (rebateNumber instanceof Float || rebateNumber instanceof Double) {
                            taskItem.setRebate(rebateNumber.floatValue() / 100);
                        } else {
                            taskItem.setRebate(rebateNumber.longValue() / 100f);
                        }
                    } catch (final Exception e) {
                        Toast.makeText(this, R.string.formatError, Toast.LENGTH_LONG).show();
                        rebate.requestFocus();
                        LOG.error("Error", e);
                        return false;
                    }
                } else {
                    taskItem.setRebate(0f);
                }

                // An empty price leaves the stored price unchanged; a non-empty one goes through
                // Utils.CURRENCY_FORMAT.
                final EditText price = (EditText) findViewById(R.id.price);
                if (price.getText().toString().length() > 0) {
                    try {
                        taskItem.setPrice(Utils.newBigDecimal(Utils.CURRENCY_FORMAT.parse(price.getText().toString())));
                    } catch (final Exception e) {
                        Toast.makeText(this, R.string.formatError, Toast.LENGTH_LONG).show();
                        LOG.error("Error", e);
                        price.requestFocus();
                        return false;
                    }
                }
            }

            final CheckBox taxable = (CheckBox) findViewById(R.id.taxable);
            taskItem.setTaxable(taxable.isChecked());
            // The total is computed only after quantity, rebate, price and taxable have all been
            // set above.
            taskItem.computeTotal(dao);

            final Spinner spinner = (Spinner) findViewById(R.id.type);
            // A selected type with no label, such as the placeholder, clears the item's type ref.
            final TaskItemType selectedType = (TaskItemType) spinner.getSelectedItem();
            if (selectedType != null && selectedType.getLabel() != null) {
                taskItem.setTaskItemTypeRef(RecordsUtils.createRecordRef(selectedType));
            } else {
                taskItem.setTaskItemTypeRef(null);
            }
        }

        // Dynamic properties are copied in both modes, including batch mode.
        updatePropertyInRecord(isQuitting);
        return true;
    }

    @Override
    protected void saveRecord() {
        // Creates an empty item list with id 0 when the task has none, so that insert and update
        // can work on it.
        if (task.getTaskItemList() == null) {
            task.setTaskItemList(new TaskItemList());
            task.getTaskItemList().setId(0L);
        }
        if (task.getTaskItemList().getTaskItems() == null) {
            task.getTaskItemList().setTaskItems(new ArrayOfRecord());
        }

        // Either a missing mandatory field or a parse error stops the save and leaves the screen
        // open.
        if (!validateMandatoryProperties()) {
            return;
        }

        if (!updateRecordFromFields(true)) {
            return;
        }

        Date now = new Date(System.currentTimeMillis());

        // resultCode is a base-class field that picks between appending a new item and replacing
        // an existing one.
        switch (resultCode) {
            case INSERT:
                task.getTaskItemList().getTaskItems().getRecord().add(taskItem);
                taskItem.setCreated(now);
                // For each related product that still exists and is not removed, a new item is
                // added with quantity equal to this item's quantity times the related quantity (3
                // × 2 gives 6). Its price comes from the task's price list when the task has one,
                // and its ref is recorded in this item's relatedItems.
                if (product != null && product.getRelatedProducts() != null && !product.getRelatedProducts().getRecord().isEmpty()) {
                    taskItem.setRelatedItems(new ArrayOfRecordRef());

                    for (final RelatedProduct relatedProduct : (List<RelatedProduct>) (List) product.getRelatedProducts().getRecord()) {
                        final Product relProduct = (Product) dao.get(relatedProduct.getRelatedProductRef());
                        if (relProduct != null && relProduct.getRemoved() == null) {
                            final TaskItem newItem = createTaskItemFromProduct(relProduct, task);
                            newItem.setUpdated(now);
                            newItem.setCreated(now);
                            newItem.setQuantity(taskItem.getQuantity() * relatedProduct.getQuantity());
                            if (task.getProductPriceListRef() != null) {
                                newItem.setPrice(dao.getProductPrice(relProduct, task.getProductPriceListRef()));
                            }
                            if (task.getClientRef() != null) {
                                final Client client = (Client) dao.get(task.getClientRef());
                                // The main item's rebate is copied only when the task's client has
                                // a non-null, non-zero rebate.
                                if (client != null && client.getRebate() != null && client.getRebate() != 0) {
                                    newItem.setRebate(taskItem.getRebate());
                                }
                            }
                            newItem.computeTotal(dao);
                            taskItem.getRelatedItems().getRecordRef().add(RecordsUtils.createRecordRef(newItem));
                            task.getTaskItemList().getTaskItems().getRecord().add(newItem);
                        }
                    }
                }
                if (product != null) {
                    Toast.makeText(this, R.string.itemAdded, Toast.LENGTH_LONG).show();
                }
                break;
            case UPDATE:
                // The stored item is matched by equal UID, or by equal non-zero id. The first
                // match is replaced in place at the same index, so the list order is kept.
                ListIterator<Record> listIterator = task.getTaskItemList().getTaskItems().getRecord().listIterator();
                while (listIterator.hasNext()) {
                    TaskItem currentItem = (TaskItem) listIterator.next();
                    if ((taskItem.getUID() != null && currentItem.getUID() != null && currentItem.getUID().equals(
                        taskItem.getUID()))
                        || (taskItem.getId() != 0 && currentItem.getId() != 0 && currentItem.getId().equals(
                        taskItem.getId()))) {
                        // Compared before the replacement, while currentItem still holds the old
                        // quantity.
                        boolean quantityChanged = taskItem.getQuantity() != currentItem.getQuantity();

                        task.getTaskItemList().getTaskItems().getRecord().set(listIterator.previousIndex(), taskItem);

                        Product taskItemProduct = (Product) dao.get(taskItem.getProductRef());
                        // When the quantity changed, each related item whose product appears in
                        // this product's related list gets the new product of quantities, a
                        // confirmed quantity reset to 0 and a recomputed total.
                        if (taskItemProduct != null && quantityChanged && taskItem.getRelatedItems() != null && !taskItem.getRelatedItems().getRecordRef().isEmpty()) {
                            for (final RecordRef relItemRef : taskItem.getRelatedItems().getRecordRef()) {
                                final TaskItem existingItem = task.getTaskItemList().getTaskItem(relItemRef);

                                for (final RelatedProduct relatedProduct : (List<RelatedProduct>) (List) taskItemProduct.getRelatedProducts().getRecord()) {
                                    if (relatedProduct.getRelatedProductRef().getId() == existingItem.getProductRef().getId()) {

                                        existingItem.setUpdated(now);
                                        existingItem.setQuantity(taskItem.getQuantity() * relatedProduct.getQuantity());
                                        existingItem.setQuantityConfirmed(0);
                                        existingItem.computeTotal(dao);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                break;
        }

        taskItem.setUpdated(now);

        // The caller receives the whole item list, the saved item, the picked product and the
        // picker state under resultCode.
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("taskItemList", task.getTaskItemList());
        returnIntent.putExtra("taskItem", taskItem);
        returnIntent.putExtra("product", product);
        returnIntent.putExtra("productCategories", productCategories);
        returnIntent.putExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW,
            (Serializable) previousSearchResultRaw);

        setResult(resultCode, returnIntent);
        finish();
    }

    @Override
    protected boolean validateMandatoryProperties() {
        if (!batchProgress) {
            final int[][] edits = new int[][] { { R.id.name, R.string.name },
                { R.id.quantity, R.string.quantity }, { R.id.price, R.string.price } };

            for (final int[] edit : edits) {
                if ((taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price) && edit[0] == R.id.price) || edit[0] != R.id.price) {
                    EditText editText = ((EditText) findViewById(edit[0]));
                    if (editText.getText().toString().length() == 0) {
                        Toast.makeText(this,
                            String.format(getString(R.string.fieldMandatory), getText(edit[1])),
                            Toast.LENGTH_SHORT).show();
                        editText.requestFocus();
                        return false;
                    }
                }
            }
        }
        return validateMandatoryDynamicProperties();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(
        final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        final String propDefName;
        final String propGroupName;

        switch (requestCode) {

            // A property group result writes the group's ".id" and ".uid" values into the item,
            // then refreshes each dynamic field named in the returned map. A single-property
            // result updates that field from the returned recordRef.
            case SEARCH:
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                propGroupName = data.getStringExtra("propGroupName");
                propDefName = data.getStringExtra("propDefName");

                if (propGroupName != null) {
                    final Map<String, String> props = (HashMap<String, String>) data.getSerializableExtra("props");
                    if (props != null) {
                        RecordsUtils.updatePropertyValue(taskItem, propGroupName +
                            ".id", props.get(propGroupName + ".id"));
                        RecordsUtils.updatePropertyValue(taskItem, propGroupName +
                            ".uid", props.get(propGroupName + ".uid"));
                        for (final Map.Entry<String, String> prop : props.entrySet()) {
                            final ProgressionField field = dynamicFields.get(prop.getKey());
                            if (field != null) {
                                FieldFactory.updateField(field.getComponent(), prop.getValue());
                            }
                        }
                    }
                } else if (propDefName != null) {
                    updateDynamicField(propDefName, (RecordRef) data.getSerializableExtra("recordRef"));
                }
                break;

            // Any non-cancelled pick sets the dirty flag. A non-zero productId replaces the item
            // with one built from the product and keeps the returned picker state.
            case PRODUCT_SEARCH:
                if (resultCode != RESULT_CANCELED) {
                    setDirty();
                    this.requestCode = 1;

                    final long productId = data.getLongExtra("productId", 0);
                    if (productId != 0) {
                        product = (Product) dao.get(RecordType.PRODUCT, productId);
                        productCategories = (ArrayList<ProductCategory>) data.getSerializableExtra(
                            "productCategories");
                        previousSearchResultRaw = (List<Object>) data
                            .getSerializableExtra(ProductPickerActivity.INTENT_PREVIOUS_SEARCH_RESULT_RAW);
                        taskItem = createTaskItemFromProduct(product, task);

                        // The whole screen is rebuilt in this order because setLayout may switch
                        // to the image layout and replaces every view. Static setup, the taxable
                        // listener, the image and the values must all be attached again to the new
                        // views.
                        setLayout();
                        setupStaticFields();
                        setupTaxableListener();
                        manageProductImage();
                        fillViewWithRecord();
                    } else {
                        // A productId of 0 means no product was chosen. The item is reset as a new
                        // record with the type returned by the picker, and that type is also set
                        // as its type ref.
                        this.taskItemType = (TaskItemType) data.getSerializableExtra("taskItemType");

                        taskItem.setUID(Utils.createUID());
                        taskItem.setCreatorRef(dao.getCurrentUserRef());
                        taskItem.setId(0L);

                        taskItem.setTaskItemTypeRef(RecordsUtils.createRecordRef(this.taskItemType));

                        initNewRecordView();
                    }
                } else {
                    // Backing out of the picker closes this screen too, with RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;

            case IntentIntegrator.REQUEST_CODE:
                // Only a successful zxing result with parsed contents reaches processBarcode.
                if (resultCode == RESULT_OK) {
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanResult != null) {
                        processBarcode(scanResult.getContents());
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void processBarcode(final String barcodeValue) {
        if (GenericValidator.isBlankOrNull(barcodeValue)) {
            return;
        }
        View view = getCurrentFocus();
        if (view != null && view instanceof EditText) {
            ((EditText) view).setText(barcodeValue);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        // Widget values are copied into taskItem before it is serialized, so that in-progress
        // edits come back after a restore.
        updateRecordFromFields(false);
        savedInstanceState.putSerializable("taskItem", taskItem);
        savedInstanceState.putSerializable("taskItemType", taskItemType);
        savedInstanceState.putSerializable("product", product);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        if (barcode == null) {
            barcode = new StringBuilder();
        }
        barcode.append(event.getDisplayLabel());

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == 66 && barcode != null &&
            barcode.length() > 0) {
            processBarcode(Utils.stripControlChars(barcode));
            barcode = new StringBuilder();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Users who are not main HR can never edit. In batch mode, main HR users always can; otherwise
     * the item's update or create permission applies, depending on the mode.
     */
    private boolean isEditAllowed() {
        if (!isMainHR()) {
            return false;
        }
        return batchProgress || (mode == EditMode.UPDATE && taskItem
                    .isEditAllowed(CRUDPermission.update, dao)) || (mode == EditMode.CREATE &&
                taskItem.isEditAllowed(CRUDPermission.create, dao));
    }

    private boolean isEditTaxConfigAllowed() {
        return isEditAllowed() &&
            dao.hasPermission(Permission.edit_tax_config);
    }

    /**
     * Does nothing when the layout has no image view, the item has no product, or product images
     * are turned off. Without a network connection it shows the placeholder, and a product without
     * an image ref leaves the view unchanged.
     */
    private void manageProductImage() {

        final ImageView productImage = (ImageView) findViewById(R.id.productImage);
        if (productImage == null || taskItem.getProductRef() == null
                || !isShowProductImage()) {
            return;
        }

        if (!isNetworkAvailable(this, false, 0, null)) {
            showPlaceholder();
            return;
        }

        final Product product = (Product) dao.get(taskItem.getProductRef());
        if (product == null || product.getProductImageRef() == null) {
            return;
        }

        final ProductImage productImageFile = (ProductImage) dao.get(product.getProductImageRef());
        if (productImageFile == null) {
            // An image record missing from local storage is fetched through the service, then read
            // back from the DAO in the callback and shown; a local record is shown on the UI
            // thread.
            progressionServiceConnection.getProgressionService().getRecord(this, product.getProductImageRef(), new Runnable() {
                @Override
                public void run() {
                    showProductImage((ProductImage) dao.get(product.getProductImageRef()));
                }
            }, null);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProductImage(productImageFile);
                }
            });
        }
    }

    /**
     * Shows the image view and adjusts the whitespace, then decodes the file to fit a square of
     * the screen width. A missing file is logged and replaced by the placeholder.
     */
    private void showProductImage(ProductImage productImage) {
        ImageView productImageView = (ImageView) findViewById(R.id.productImage);
        productImageView.setVisibility(View.VISIBLE);
        manageWhiteSpace();

        final File file = new File(productImage.getFilename());
        if (file.exists()) {
            int size = getScreenWidth();
            final Bitmap productImageBitmap = PictureUtils.decodeImageFileToBitmap(file, size, size);
            productImageView.setImageBitmap(productImageBitmap);
        } else {
            LOG.error("Error showing image for product : "
                + (product != null ? product.getLabel() : taskItem.getLabel()));
            showPlaceholder();
        }
    }

    /**
     * Draws an image icon the width of the screen, with 30 dp of padding on the sides and bottom.
     */
    private void showPlaceholder() {
        ImageView imageView = (ImageView) findViewById(R.id.productImage);
        imageView.setVisibility(View.VISIBLE);
        manageWhiteSpace();
        imageView.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_image)
            .colorRes(R.color.defaultText)
            .sizePx(getScreenWidth()));
        int padding = Utils.dipToPixels(this, 30);
        imageView.setPadding(padding, 0, padding, padding);
    }

    private int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Only for small layouts: hides the existing whitespace view and calls the base addWhiteSpace
     * on the image group directly. This bypasses this class's override, which would refuse while
     * the image is visible.
     */
    private void manageWhiteSpace() {
        if (isLargeLayout()) {
            return;
        }
        View whitespace = findViewById(WHITESPACE_ID);
        if (whitespace != null) {
            whitespace.setVisibility(View.GONE);
        }
        ViewGroup childRecordGroup = (ViewGroup) findViewById(R.id.productImageGroup);
        if (childRecordGroup != null) {
            super.addWhiteSpace(childRecordGroup);
        }
    }
}
