/*
 * Lets the user create or edit one client or one node record; any other record type is rejected at
 * startup. setLocalVariablesFromExtras picks the record from saved state or the intent, or builds
 * an empty one with id 0. onCreate then either starts a blank form or fills the widgets from the
 * record. It also listens for edit broadcasts and for barcode scans. The spinners share a
 * skip_listener tag that swallows one selection event. saveRecord checks the name, copies the
 * widgets into the record and stores it locally. It then queues a create or update command,
 * updates the task's references and returns everything in the result intent.
 */
package cc.diffusion.progression.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.item.SpinnerSimpleItem;
import cc.diffusion.progression.android.activity.component.CountryComboBox;
import cc.diffusion.progression.android.activity.component.DecimalDigitsInputFilter;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.InputFilterMinMax;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.PropertyGroupEdit;
import cc.diffusion.progression.android.activity.component.ProvinceComboBox;
import cc.diffusion.progression.android.activity.component.TaxConfigSpinner;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.dao.ProgressionDbHelper;
import cc.diffusion.progression.android.utils.Languages;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.tax.TaxableRecord;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Serves as the base class's edit screen for addressed records. Scanned codes from the camera
 * scanner, DataWedge broadcasts and key-by-key scanner input all end in processBarcode.
 */
public class AddressedRecordEditActivity extends BaseRecordEditActivity implements DirtyAware, ActionMenuActivity, BarcodeAwareActivity {
    private static final Logger LOG = Logger.getLogger(AddressedRecordEditActivity.class);

    /**
     * Only CLIENT or NODE survive setLocalVariablesFromExtras. This value picks the layout, the
     * type table, the labels and every Client/Node cast below.
     */
    private RecordType recordType;

    /**
     * The record being edited. It is never null once setLocalVariablesFromExtras has run, and it
     * is a Client or a Node matching recordType.
     */
    private AddressedRecord addressedRecord;
    /**
     * The record's Type. It is restored from saved state when available; fillViewWithRecord
     * reloads it from the record's typeRef, and initNewRecordView takes it from the type spinner.
     */
    private Type type;

    /**
     * When non-null, the screen was opened to fill a property group of another record. saveRecord
     * then returns that group's values in the result instead of changing the task's client or node
     * reference.
     */
    private String propGroupName;
    /**
     * Property names, each of the form "group.suffix", that saveRecord reads back from the record
     * using entityPropGroupName as the prefix. Stays null when the intent has no "props" extra.
     */
    private ArrayList props;
    private String entityPropGroupName;
    /**
     * True only when neither the saved state nor the intent supplied a record.
     */
    private boolean newRecord;
    /**
     * Collects key labels from onKeyDown until an Enter key in dispatchKeyEvent hands the text to
     * processBarcode and resets the buffer.
     */
    private StringBuilder barcode;

    /**
     * Exposes the edited record to the base class; fillTaxConfigList also reads it through this
     * method.
     */
    @Override
    protected Record getRecord() {
        return addressedRecord;
    }

    @Override
    protected Type getType() {
        return type;
    }

    /**
     * Reads the launch state. recordType is set here and later read by setLayout,
     * setupStaticFields and the fill methods, so it must be in place before they run.
     */
    @Override
    protected void setLocalVariablesFromExtras(Bundle savedInstanceState) {
        recordType = (RecordType) getIntent().getSerializableExtra("recordType");
        // A missing recordType extra also enters this branch; calling toString on null then throws
        // a NullPointerException instead of the IllegalArgumentException.
        if (recordType != RecordType.CLIENT && recordType != RecordType.NODE)
            throw new IllegalArgumentException("Unsupported recordType : " + recordType.toString());
        
        // On recreation the record and type saved by onSaveInstanceState win over the intent
        // extras, so unsaved edits survive a configuration change.
        if (savedInstanceState != null) {
            addressedRecord = (AddressedRecord) savedInstanceState.getSerializable("addressedRecord");

            type = (Type) savedInstanceState.getSerializable("type");
        } else {
            addressedRecord = (AddressedRecord) getIntent().getSerializableExtra("addressedRecord");
        }

        propGroupName = getIntent().getStringExtra("propGroupName");

        // props and entityPropGroupName stay null when the intent lacks them; saveRecord reads
        // props only when propGroupName is set.
        if (getIntent().getSerializableExtra("props") != null) {
            props = (ArrayList) getIntent().getSerializableExtra("props");
        }

        if (getIntent().getStringExtra("entityPropGroupName") != null) {
            entityPropGroupName = getIntent().getStringExtra("entityPropGroupName");
        }

        // This is computed after the saved-state restore, so a record restored from the bundle
        // counts as existing here.
        newRecord = addressedRecord == null;

        // A fresh Client or Node gets id 0 and no UID. onCreate uses exactly that combination to
        // treat it as new.
        if (addressedRecord == null) {
            if (recordType == RecordType.CLIENT) {
                addressedRecord = new Client();
            } else if (recordType == RecordType.NODE) {
                addressedRecord = new Node();
            } else
                throw new IllegalArgumentException("Unsupported recordType : " + recordType.toString());
            addressedRecord.setId(0L);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the type spinner's first selection event comes from restoring the
        // selection, not from the user. The tag makes fillTypeList's listener swallow it once, so
        // the dirty flag and dynamic fields are not reset.
        if (savedInstanceState != null) {
            if (findViewById(R.id.type) != null)
                findViewById(R.id.type).setTag(R.integer.skip_listener, new Boolean(true));
        }
        
        // Clients and nodes listen on different action names, and both use the same EDIT category
        // added below.
        IntentFilter filter;
        if (recordType == RecordType.CLIENT) {
             filter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_CLIENT");
        } else {
            // Only the node layout has the button that detaches the client, so only here does it
            // get its trash icon.
            filter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_NODE");
            
            ((ImageButton) findViewById(R.id.deleteClient)).setImageDrawable(
                    new IconDrawable(this, FontAwesomeIcons.fa_trash)
                            .sizeDp(24)
                            .colorRes(R.color.defaultText));
        }
         
        filter.addCategory("cc.diffusion.progression.android.EDIT");
        // When a broadcast carries a record whose RecordRef equals the edited record's, the
        // activity takes its id. It also takes the new label, but only while the name field still
        // shows the old label, so a name the user has typed is kept.
        registerManagedReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
               final AddressedRecord addressedRec = (AddressedRecord) intent.getSerializableExtra("addressedRecord");
                if (addressedRecord != null && RecordsUtils.createRecordRef(addressedRecord).equals(RecordsUtils.createRecordRef(addressedRec))) {
                    addressedRecord.setId(addressedRec.getId());

                    TextView name = (EditText) findViewById(R.id.name);
                    // Example: the label is "Acme" and the field still reads "Acme", so both the
                    // field and the title switch to the broadcast label. If the user typed "Acme
                    // Inc", the field and title stay as typed.
                    if (name.getText().toString().equals(addressedRecord.getLabel())) {
                        addressedRecord.setLabel(addressedRec.getLabel());
                        name.setText(addressedRec.getLabel());
                        setTitle(addressedRec.getLabel());
                    }
                }
            }
        }, filter);

        // DataWedge scans go through the same processBarcode path as camera scans and key-by-key
        // scanner input.
        MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
            @Override
            public void process(String value) {
                processBarcode(value);
            }
        });
        
        // Only a record with no UID and id 0 is treated as new; it gets a UID now and an empty
        // form. A new record restored after recreation already has a UID, so it goes through
        // fillViewWithRecord.
        if (!StringUtils.isNotEmpty(addressedRecord.getUID()) && addressedRecord.getId() == 0) {
            addressedRecord.setUID(Utils.createUID());
            initNewRecordView();
         } else {
             if (type == null)
                 type = (Type) dao.get(addressedRecord.getTypeRef());
             fillViewWithRecord();
         }

        // Without company-specific fields the address and contact inputs are hidden. The large
        // layout hides the whole address group and stops column 1 from stretching or shrinking.
        // Other layouts hide each of the nine rows one by one.
        if (!dao.isCieUseSpecificField()) {
            if (isLargeLayout()) {
                findViewById(R.id.addressGroup).setVisibility(View.GONE);
                TableLayout tlayout = (TableLayout) this.findViewById(R.id.tableLayout);
                if (tlayout != null)
                {
                    tlayout.setColumnStretchable(1, false);
                    tlayout.setColumnShrinkable(1, false);    
                }
            } else {
                Integer[] rows = new Integer[] {R.id.rowAddress, R.id.rowApp, R.id.rowCity, R.id.rowProvince, R.id.rowCountry, R.id.rowPostalCode,
                        R.id.rowPhone, R.id.rowFax, R.id.rowEmail};
                for (int i = 0; i < rows.length; i++) {
                    View row = findViewById(rows[i]);
                    row.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getMenuId() {
        return R.menu.addressed_record_edit;
    }

    /**
     * Adds a trailing colon to each label. Address labels are set only when specific fields are in
     * use, which matches the rows onCreate hides otherwise.
     */
    @Override
    protected void setupStaticFields() {
        TextView textView = (TextView) findViewById(R.id.lblName);
        textView.setText(getString(R.string.name) + ":");

        textView = (TextView) findViewById(R.id.lblType);
        textView.setText(getString(R.string.type) + ":");

        if (dao.isCieUseSpecificField()) {
            textView = (TextView) findViewById(R.id.lblAddress);
            textView.setText(getString(R.string.address) + ":");

            textView = (TextView) findViewById(R.id.lblApp);
            textView.setText(getString(R.string.app) + ":");

            textView = (TextView) findViewById(R.id.lblCity);
            textView.setText(getString(R.string.city) + ":");

            textView = (TextView) findViewById(R.id.lblProvince);
            textView.setText(getString(R.string.province) + ":");

            textView = (TextView) findViewById(R.id.lblCountry);
            textView.setText(getString(R.string.country) + ":");

            textView = (TextView) findViewById(R.id.lblPostalCode);
            textView.setText(getString(R.string.postalCode) + ":");

            textView = (TextView) findViewById(R.id.lblPhone);
            textView.setText(getString(R.string.phone) + ":");

            textView = (TextView) findViewById(R.id.lblFax);
            textView.setText(getString(R.string.fax) + ":");

            textView = (TextView) findViewById(R.id.lblEmail);
            textView.setText(getString(R.string.email) + ":");
        }

        // The node layout has a client row, while the client layout has price list, tax and
        // language rows instead.
        if (recordType == RecordType.NODE) {
            textView = (TextView) findViewById(R.id.lblClient);
            textView.setText(getString(R.string.client) + ":");
        } else if (recordType == RecordType.CLIENT) {
            textView = (TextView) findViewById(R.id.lblPriceList);
            textView.setText(getString(R.string.priceList) + ":");
            
            textView = (TextView) findViewById(R.id.lblTaxConfig);
            textView.setText(getString(R.string.taxes) + ":");
            
            textView = (TextView) findViewById(R.id.lblLang);
            textView.setText(getString(R.string.lang) + ":");
        }
    }

    @Override
    protected void setLayout() {
        if (recordType == RecordType.CLIENT) {
            setContentView(R.layout.client_edit);
        } else if (recordType == RecordType.NODE) {
            setContentView(R.layout.node_edit);
        }
    }

    /**
     * Prepares the form for a new record. It returns early with a message when the matching type
     * table is empty, because the type spinner would have nothing to offer.
     */
    @Override
    protected void initNewRecordView() {
        String typeTable = "";
        if (recordType == RecordType.CLIENT) {
            setTitle(getTitleString());
            typeTable = ProgressionDbHelper.CLIENT_TYPE;
        } else if (recordType == RecordType.NODE) {
            setTitle(getTitleString());
            
            typeTable = ProgressionDbHelper.NODE_TYPE;
        }

        // The early return leaves the form unfilled and the dirty flag unset.
        if (dao.isTableEmpty(typeTable)) {
            showMessageDialog(R.string.noType, true);
            return;
        }

        // A new record is marked dirty before any input.
        setDirty();
        Spinner spinner = (Spinner) findViewById(R.id.type);

        EditText editText = (EditText) findViewById(R.id.name);
        editText.setText(addressedRecord.getLabel());

        // A new node takes the task's client. If the task has none, the detach button is disabled
        // because there is nothing to clear.
        if (recordType == RecordType.NODE) {
            if (task.getClientRef() != null) {
                ((Node) addressedRecord).setClientRef(task.getClientRef());
                TextView name = (TextView) findViewById(R.id.client);
                name.setText(task.getClientRef().getLabel());
    
                findViewById(R.id.deleteClient).setOnClickListener(new DeleteClientClick());
            } else {
                findViewById(R.id.deleteClient).setEnabled(false);
            }
            
        }

        // A non-zero entityTypeId from the intent preselects that type and locks the spinner. The
        // default 0 matches no real id, so the first type stays selected and the spinner stays
        // editable.
        long entityTypeId = getIntent().getLongExtra("entityTypeId", 0);

        fillTypeList(entityTypeId);
        spinner.setEnabled(entityTypeId == 0);

        fillLangList();

        // Price list and tax rows belong to the product module. Only the client layout has them,
        // so only that branch hides them; both fill methods return early for nodes.
        if (dao.isCieHasModule("product")) {
            fillTaxConfigList();
            fillProductPriceList();
        } else if (recordType == RecordType.CLIENT) {
            findViewById(R.id.rowPriceList).setVisibility(View.GONE);
            findViewById(R.id.rowTaxConfig).setVisibility(View.GONE);
        }

        // type comes from the spinner's current selection, which is the first entry unless
        // entityTypeId matched another one. A type with a null id is passed as null. The entity
        // name is the record type lowercased.
        type = (Type) spinner.getSelectedItem();
        displayEditDynamicProperties(recordType.toString().toLowerCase(Locale.FRENCH), AddressedRecordEditActivity.this, task,
                addressedRecord, type.getId() != null ? type : null, dynamicFields, focusField, mode, false);
    }

    /**
     * Loads the stored record into the widgets. The price list, tax and language rows are filled
     * only for clients because each fill method returns early for nodes.
     */
    @Override
    protected void fillViewWithRecord() {
        setTitle(addressedRecord.getLabel());
        
        type = (Type) dao.get(addressedRecord.getTypeRef());

        final EditText name = (EditText) findViewById(R.id.name);
        name.setText(addressedRecord.getLabel());
        new ProgressionField(this, name);
       
        if (recordType == RecordType.NODE) {
            Node node = (Node) addressedRecord;
            
            // A node with no client hides the detach button entirely, while initNewRecordView only
            // disables it.
            if (node.getClientRef() != null) {
                TextView tname = (TextView) findViewById(R.id.client);
                tname.setText(node.getClientRef().getLabel());
    
                findViewById(R.id.deleteClient).setOnClickListener(new DeleteClientClick());
            } else {
                findViewById(R.id.deleteClient).setVisibility(View.GONE);
            }
            
        }

        // Preselects the record's own type. fillTypeList then locks the spinner because an
        // existing record has a non-zero id.
        fillTypeList(addressedRecord.getTypeRef() != null ? addressedRecord.getTypeRef().getId() : 0);

        fillLangList();

        if (dao.isCieHasModule("product")) {
            fillTaxConfigList();
            fillProductPriceList();
        } else {
            findViewById(R.id.rowPriceList).setVisibility(View.GONE);
            findViewById(R.id.rowTaxConfig).setVisibility(View.GONE);
        }

        // Address widgets are filled only when specific fields are in use and the record has an
        // address; otherwise they keep their layout defaults.
        if (dao.isCieUseSpecificField() && addressedRecord.getAddress() != null) {
            EditText editText = (EditText) findViewById(R.id.address);
            editText.setText(addressedRecord.getAddress().getAddress());

            editText = (EditText) findViewById(R.id.city);
            editText.setText(addressedRecord.getAddress().getCity());

            editText = (EditText) findViewById(R.id.app);
            editText.setText(addressedRecord.getAddress().getApp());
            
            ProvinceComboBox province = (ProvinceComboBox) findViewById(R.id.province);
            province.setText(addressedRecord.getAddress().getProvince());

            CountryComboBox country = (CountryComboBox) findViewById(R.id.country);
            country.setText(addressedRecord.getAddress().getCountry());

            editText = (EditText) findViewById(R.id.postalCode);
            editText.setText(addressedRecord.getAddress().getPostalCode());

            editText = (EditText) findViewById(R.id.phone);
            editText.setText(addressedRecord.getAddress().getPhone());

            editText = (EditText) findViewById(R.id.fax);
            editText.setText(addressedRecord.getAddress().getFax());

            editText = (EditText) findViewById(R.id.email);
            editText.setText(addressedRecord.getAddress().getEmail());
        }

        // The rebate is stored as a fraction and shown as a percentage: 0.25 becomes "25", and a
        // null rebate becomes "0". Locale.US guarantees a '.' decimal separator, which
        // Float.parseFloat in updateRecordFromFields can read back.
        if (recordType == RecordType.CLIENT) {
            final Client client = (Client) addressedRecord;

            EditText editText = (EditText) findViewById(R.id.rebate);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);

            InputFilter[] filters = new InputFilter[2];
            filters[0] = new DecimalDigitsInputFilter(3, 2);
            filters[1] = new InputFilterMinMax("0", "100");
            editText.setFilters(filters);

            NumberFormat format = NumberFormat.getInstance(Locale.US);
            editText.setText(format.format((client.getRebate() == null ? 0 : client.getRebate()) * 100));
        }

    }

    /**
     * Fills the client's price list spinner. Index 0 holds an empty ProductPriceList so that "no
     * list" can be chosen. A removed list that the client still references is appended, so it can
     * still be shown and selected.
     */
    private void fillProductPriceList() {
        if (recordType != RecordType.CLIENT)
            return;

        final Spinner spinner = (Spinner) findViewById(R.id.priceList);
        List<ProductPriceList> priceLists = dao.getProductPriceListsForSpinner();
        priceLists.add(0, new ProductPriceList());

        final Client client = (Client) addressedRecord;
        if (client.getProductPriceListRef() != null) {
            ProductPriceList priceList = (ProductPriceList) dao.get(client.getProductPriceListRef());
            if (priceList != null && priceList.getRemoved() != null) {
                priceLists.add(priceList);
            }
        }

        spinner.setAdapter(new ArrayAdapter<ProductPriceList>(this, android.R.layout.simple_spinner_item, priceLists));
        
        // Android reports an initial selection after the adapter is set. The tag makes the
        // listener ignore that one event, so filling the form neither marks it dirty nor
        // overwrites the client's reference.
        spinner.setTag(R.integer.skip_listener, new Boolean(true));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (spinner.getTag(R.integer.skip_listener) != null && (Boolean) spinner.getTag(R.integer.skip_listener)) {
                    spinner.setTag(R.integer.skip_listener, new Boolean(false));
                } else {
                    setDirty();
                    ProductPriceList priceList = (ProductPriceList) spinner.getSelectedItem();
                    client.setProductPriceListRef(RecordsUtils.createRecordRef(priceList));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Selects the entry whose id matches the client's reference. The blank entry has a null id
        // and is skipped; if nothing matches, the blank entry stays selected.
        if (client.getProductPriceListRef() != null) {
            int i = -1;
            for (ProductPriceList priceList : priceLists) {
                i++;
                if (priceList.getId() != null && priceList.getId().longValue() == client.getProductPriceListRef().getId()) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }
    }

    /**
     * With the Acomba module, the tax list passed to fillList is narrowed to configurations that
     * have an externalId and an exception value of 0; otherwise no filter is applied.
     */
    private void fillTaxConfigList() {
        if (recordType != RecordType.CLIENT)
            return;

        final TaxConfigSpinner spinner = (TaxConfigSpinner) findViewById(R.id.taxConfig);

        String filter = null;
        if (dao.hasModuleAcomba()) {
            filter = "externalId is not null AND exception = 0";
        }
        spinner.fillList( (TaxableRecord) getRecord(), filter);
    }

    /**
     * Fills the client's language spinner. The preselected language is the client's own, then the
     * company default from the profile, and finally Locale.FRANCE's language code "fr" when both
     * are blank.
     */
    protected void fillLangList() {
        if (recordType != RecordType.CLIENT)
            return;

        final Spinner spinner = (Spinner) findViewById(R.id.lang);
        List<SpinnerSimpleItem> list = Languages.getInstance(this).getList();

        String language = ((Client)addressedRecord).getLang();
        if (GenericValidator.isBlankOrNull(language)) {
            Profile profile = dao.getProfile(false);
            if (profile != null) {
                language = profile.getCie().getDefaultLang();
            }
        }
        if (GenericValidator.isBlankOrNull(language)) {
            language   = Locale.FRANCE.getLanguage();
        }
        
        spinner.setAdapter(new ArrayAdapter<SpinnerSimpleItem>(this, android.R.layout.simple_spinner_item, list));
        
        // As with the price list, the tag swallows the selection event caused by filling the
        // spinner, so only a user's choice marks the form dirty and changes the client's language.
        spinner.setTag(R.integer.skip_listener, new Boolean(true));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (spinner.getTag(R.integer.skip_listener) != null && (Boolean) spinner.getTag(R.integer.skip_listener)) {
                    spinner.setTag(R.integer.skip_listener, new Boolean(false));
                } else {
                    setDirty();
                    SpinnerSimpleItem lang = (SpinnerSimpleItem) spinner.getSelectedItem();
                    ((Client)addressedRecord).setLang(lang.getValue());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                displayEditDynamicProperties(recordType.toString(), AddressedRecordEditActivity.this, task, addressedRecord,
                    null, dynamicFields, focusField, mode, false);
            }
        });

        // Selects the first item whose value equals the chosen language. With no match the
        // adapter's first item stays selected.
        int i = -1;
        for (SpinnerSimpleItem item : list) {
            ++i;
            
            if (item.getValue().equals(language)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Fills the type spinner with the client or node types and preselects the entry whose id
     * equals entityTypeId. Each type change the listener accepts rebuilds the dynamic property
     * fields for the newly chosen type.
     */
    protected void fillTypeList(final long entityTypeId) {
        final Spinner spinner = (Spinner) findViewById(R.id.type);

        RecordType groupType = recordType == RecordType.CLIENT ? RecordType.CLIENT_TYPE : RecordType.NODE_TYPE;
        List<Type> list= dao.getTypes(groupType, 0, 0);

        spinner.setAdapter(new ArrayAdapter<Type>(this, android.R.layout.simple_spinner_item, list));

        int i = -1;
        for (Type type : list) {
            ++i;
            if (type.getId() != null && type.getId() != null && (type.getId().longValue() == entityTypeId)) {
                spinner.setSelection(i);
                break;
            }
        }

        // Selection handling: a set skip tag swallows one event and clears itself. Otherwise
        // skipDirty, when set, lets one change pass without marking the form dirty and is then
        // cleared. In both of those cases the dynamic fields are rebuilt for the selected type,
        // with a null-id type passed as null.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (spinner.getTag(R.integer.skip_listener) != null && (Boolean) spinner.getTag(R.integer.skip_listener)) {
                    spinner.setTag(R.integer.skip_listener, new Boolean(false));
                } else {
                    if (!skipDirty) {
                        setDirty();
                    } else {
                        skipDirty = false;
                    }

                    Type type = (Type) spinner.getSelectedItem();
                    displayEditDynamicProperties(recordType.toString(), AddressedRecordEditActivity.this, task, addressedRecord,
                            type.getId() == null ? null : type, dynamicFields, focusField, mode, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                displayEditDynamicProperties(recordType.toString(), AddressedRecordEditActivity.this, task, addressedRecord,
                        null, dynamicFields, focusField, mode, false);
            }
        });

        // An existing record's type cannot be changed; only records with id 0 get an enabled
        // spinner.
        if (addressedRecord.getId() != 0) {
            spinner.setEnabled(false);
        }
    }

    /**
     * The save button appears only when the user holds the permission for the current mode: update
     * in UPDATE mode, create in CREATE mode. In any other case it is hidden, leaving no way to
     * save.
     */
    protected void setupActionButton() {
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
       
        fab.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(R.color.plive)}));

        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save)
                .color(Color.WHITE));

        if ((mode == EditMode.UPDATE && dao.hasEntityPermission(recordType.toString(), CRUDPermission.update))
                    || (mode == EditMode.CREATE && dao.hasEntityPermission(recordType.toString(), CRUDPermission.create))) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveRecord();
                }
            });
        } else {
            fab.hide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.scan);
        item.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode)
                .actionBarSize()
                .color(Color.WHITE));
        // The scan item shows only when the mobile setting BARCODE_ACTIVE reads "true" in any
        // letter case; an absent setting leaves it hidden.
        item.setVisible("true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(this, MobileSetting.BARCODE_ACTIVE)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.scan) {
            // Starts the ZXing scan; its result comes back through onActivityResult under
            // IntentIntegrator.REQUEST_CODE.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the widgets into addressedRecord. saveRecord calls it with toSave true and
     * onSaveInstanceState with false, and that flag is passed on to updatePropertyInRecord. The
     * result is true in every case.
     */
    protected boolean updateRecordFromFields(boolean toSave) {
        // The property list is created first, so updatePropertyInRecord always has a list to write
        // into.
        if (addressedRecord.getProperties() == null) {
            addressedRecord.setProperties(new ArrayOfProperty());
        }

        EditText name = (EditText) findViewById(R.id.name);
        addressedRecord.setLabel(name.getText().toString());

        Spinner spinner = (Spinner) findViewById(R.id.type);
        Type type = (Type) spinner.getSelectedItem();
        addressedRecord.setTypeRef(RecordsUtils.createRecordRef(type));

        if (recordType == RecordType.CLIENT) {
            Client client = (Client) addressedRecord ;
            
            spinner = (Spinner) findViewById(R.id.lang);
            SpinnerSimpleItem lang = (SpinnerSimpleItem) spinner.getSelectedItem();
            client.setLang(lang.getValue());

            // The percentage text becomes a fraction: "12.5" gives 0.125. Empty or non-numeric
            // text stores 0.
            String rebate = ((EditText) findViewById(R.id.rebate)).getText().toString();
            if (NumberUtils.isNumber(rebate)) {
                client.setRebate(Float.parseFloat(rebate) / 100);
            } else {
                client.setRebate(0f);
            }
        }
        
        
        // The address object is created only when specific fields are in use. Otherwise any
        // existing address on the record is left as it was.
        if (dao.isCieUseSpecificField()) {
            if (addressedRecord.getAddress() == null) {
                addressedRecord.setAddress(new Address());
            }

            EditText editText = (EditText) findViewById(R.id.address);
            addressedRecord.getAddress().setAddress(editText.getText().toString());

            editText = (EditText) findViewById(R.id.app);
            addressedRecord.getAddress().setApp(editText.getText().toString());
            
            editText = (EditText) findViewById(R.id.city);
            addressedRecord.getAddress().setCity(editText.getText().toString());

            ProvinceComboBox province = (ProvinceComboBox) findViewById(R.id.province);
            addressedRecord.getAddress().setProvince(province.getText());

            CountryComboBox country = (CountryComboBox) findViewById(R.id.country);
            addressedRecord.getAddress().setCountry(country.getText());
            
            editText = (EditText) findViewById(R.id.postalCode);
            addressedRecord.getAddress().setPostalCode(editText.getText().toString());

            editText = (EditText) findViewById(R.id.phone);
            addressedRecord.getAddress().setPhone(editText.getText().toString());

            editText = (EditText) findViewById(R.id.fax);
            addressedRecord.getAddress().setFax(editText.getText().toString());

            editText = (EditText) findViewById(R.id.email);
            addressedRecord.getAddress().setEmail(editText.getText().toString());
        }
        updatePropertyInRecord(toSave);

        return true;
    }

    /**
     * Saves in a fixed order: validate, copy the widgets, store locally, queue the server command,
     * update the task, then return the result and close. Because the copy happens before
     * dao.saveRecord, the stored and queued record matches the form.
     */
    protected void saveRecord() {
        if (!validateMandatoryProperties()) {
            return;
        }

        Intent result = new Intent();

        updateRecordFromFields(true);

        dao.saveRecord(addressedRecord);

        RecordRef recordRef = RecordsUtils.createRecordRef(task);
        // The command is keyed by the task's UID, so it is queued against the task rather than
        // against this record.
        generateCommand(recordRef, addressedRecord);

        // Only outside property-group mode does the task's client or node reference point to this
        // record. With specific fields on, the task also gets a copy of this record's address.
        if (task != null && GenericValidator.isBlankOrNull(propGroupName)) {
            if (recordType == RecordType.CLIENT) {
                task.setClientRef(RecordsUtils.createRecordRef(addressedRecord));

                if (dao.isCieUseSpecificField() && addressedRecord.getAddress() != null) {
                    task.setClientAddress(addressedRecord.getAddress());
                }

            } else {
                task.setNodeRef(RecordsUtils.createRecordRef(addressedRecord));

                if (dao.isCieUseSpecificField() && addressedRecord.getAddress() != null) {
                    task.setNodeAddress(addressedRecord.getAddress());
                }
            }
        }

        // Property-group mode returns a map holding the label, the id and the uid under the group
        // name, plus each requested prop. Example: with entityPropGroupName "client", the prop
        // "billTo.phone" is read from "client.phone". Each prop must contain a dot, because
        // substring(-1) throws otherwise.
        if (propGroupName != null) {
            HashMap<String, String> newProps = new HashMap<String, String>();
            newProps.put(propGroupName, (String) addressedRecord.getPropertyValue("label"));
            newProps.put(propGroupName  + ".id", String.valueOf(addressedRecord.getId()));
            newProps.put(propGroupName  + ".uid", addressedRecord.getUID());

            for (String prop : (ArrayList<String>) props) {
                String propertyName = entityPropGroupName + prop.substring(prop.indexOf(".")) ;
                String value = (String) RecordsUtils.getPropertyValue(addressedRecord, propertyName);
                // For an existing record, empty values are left out so the caller keeps what it
                // had. A new record sends every prop, including empty ones.
                if (!StringUtils.isNotEmpty(value) && !newRecord) {
                    continue;
                }
                newProps.put(prop, value);
            }

            result.putExtra("propGroupName", propGroupName);
            result.putExtra("props", newProps);
        }

        result.putExtra("task", task);
        result.putExtra("addressedRecord", addressedRecord);
        result.putExtra("recordType", recordType);
        result.putExtra("newRecord", newRecord);

        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * CREATE mode queues a create command that also carries the task reference. Every other mode
     * queues an update command for the record alone.
     */
    private void generateCommand(RecordRef recordRef, AddressedRecord addressedRecord) {
        if (mode == EditMode.CREATE) {
            CreateRecordCommand command = new CreateRecordCommand(addressedRecord, recordRef);
            dao.queueCommand(this, progressionServiceConnection, command, recordRef.getUID(), true);
        } else {
            UpdateRecordCommand command = new UpdateRecordCommand(addressedRecord);
            dao.queueCommand(this, progressionServiceConnection, command, recordRef.getUID(), true);
        }
    }

    /**
     * Checks a table of {view id, label string} pairs, which currently holds only the name. The
     * first empty EditText shows a toast naming the field, takes focus and stops the save. Views
     * that are not EditTexts are skipped. If all pass, the result of the dynamic-property check
     * decides.
     */
    @Override
    protected boolean validateMandatoryProperties() {
        List<Integer[]> fields = new ArrayList<Integer[]>();
                                          //{id,  name}
        fields.add(new Integer[] {R.id.name, R.string.name});

        for (Integer[] field : fields) {
            int id = field[0];
            int name = field[1];

            View t = findViewById(id);
            if (t instanceof EditText) {
                if (((EditText) t).getText().toString().length() == 0) {
                    Toast.makeText(
                            AddressedRecordEditActivity.this,
                            String.format(getString(R.string.fieldMandatory),
                            getText(name)), Toast.LENGTH_SHORT).show();
                    findViewById(id).requestFocus();

                    return false;
                }
            }
        }

        return validateMandatoryDynamicProperties();
    }

    /**
     * Applies the result of a search or edit of another entity. A client or node (case-insensitive
     * name) is first saved locally. With a property group, the returned id and uid are stored in
     * this record's properties, each returned key updates its dynamic field, and the group's
     * buttons are refreshed. Otherwise the single named property gets the returned reference.
     */
    private void postEditEntity(Record record, String entityName, String propGroupName, Map props,
                                 String propertyName, boolean isNew, RecordRef recordRef) {
        
        if ("client".equalsIgnoreCase(entityName) || "node".equalsIgnoreCase(entityName)) {
            dao.saveRecord(record);
        }
        
        if (propGroupName != null) {
            RecordsUtils.updatePropertyValue(addressedRecord, propGroupName  + ".id", props.get(propGroupName + ".id"));
            RecordsUtils.updatePropertyValue(addressedRecord, propGroupName  + ".uid", props.get(propGroupName + ".uid"));
            for (Object k : props.entrySet()) {
                Map.Entry<String, Object> e = (Map.Entry<String, Object>) k;
                updateDynamicField(e.getKey(), e.getValue());
            }

            View v = findViewById(R.id.propGroupView);
            if (v != null) {
                PropertyGroupEdit propGroup = (PropertyGroupEdit) v.findViewWithTag(propGroupName);
                if (propGroup != null) {
                    propGroup.setupButtons();

                }
            }

        } else {
            updateDynamicField(propertyName, recordRef);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Two request codes are handled: the ZXing scan and SEARCH, which returns a selected or
        // edited entity.
        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

                    if (scanResult != null && scanResult.getContents() != null) {
                       processBarcode(scanResult.getContents().trim());
                    }
                }
                break;
            }
            
            // result of an entity edition
            case SEARCH: {
                if (resultCode == RESULT_OK && intent != null) {
                    Record record = (Record) intent.getSerializableExtra("selectedRecord");
                    RecordRef recordRef = (RecordRef) intent.getSerializableExtra("recordRef");
                    String entityName = intent.getStringExtra("entityName");
                    
                    String propGroupName = intent.getStringExtra("propGroupName");
                    String propertyName = intent.getStringExtra("propDefName");
                    Map props = (HashMap) intent.getSerializableExtra("props");


                    postEditEntity(record, entityName, propGroupName, props, propertyName, false, recordRef);

                    // Any accepted search result marks the form dirty, since it changed this
                    // record's properties.
                    setDirty();
                }
                break;
            }

        }
    }

    /**
     * Replaces the text of the focused EditText with the trimmed code. Nothing happens when the
     * code is null or blank, or when focus is on another kind of view.
     */
    public void processBarcode(String scannedCode) {
        if (scannedCode != null) {
            scannedCode = scannedCode.trim();
        }

        if (StringUtils.isNotEmpty(scannedCode)) {
            View view = getCurrentFocus();
            if (view != null && view instanceof EditText) {
                ((EditText) view).setText(scannedCode);
            }
        }
    }


    /**
     * Copies the widgets into the record before saving it, so unsaved edits are in the bundle that
     * setLocalVariablesFromExtras restores. toSave is false because nothing is persisted here.
     */
    protected void onSaveInstanceState(Bundle outState) {
        updateRecordFromFields(false);

        outState.putSerializable("addressedRecord", addressedRecord);
        outState.putSerializable("type", type);

        super.onSaveInstanceState(outState);
    }

    /**
     * Keys that reach the activity, other than Back, have their display labels appended to the
     * barcode buffer. Both branches then defer to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        } else {
            if (barcode == null ) {
                barcode = new StringBuilder();
            }
            barcode.append(keyEvent.getDisplayLabel());
        }
        
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each Enter event checks the buffer. The first one that finds text trims it, sends it to
        // processBarcode, empties the buffer and consumes the event; later Enter events with an
        // empty buffer pass through normally.
        if (event.getKeyCode() ==  66) { //equivalent to KEYCODE_ENTER
            if (barcode != null && barcode.length() > 0) {
                String value = barcode.toString().trim();
                processBarcode(value);
                barcode = new StringBuilder();

                return true;
            }
        } 

        return super.dispatchKeyEvent(event);
    }

    /**
     * A hook for dynamic-property checks; this implementation accepts everything, so validation
     * here rests on the name alone.
     */
    protected boolean validateMandatoryDynamicProperties() {
        return true;
    }

    /**
     * Detaches the client from a node by clearing the label and resetting the existing clientRef
     * in place to id 0 with a null UID and label, rather than setting the reference to null. The
     * button then hides itself.
     */
    private class DeleteClientClick implements View.OnClickListener {
        public void onClick(View v) {
            TextView client = (TextView) findViewById(R.id.client);
            client.setText("");
            
            RecordRef clientRef = ((Node) addressedRecord).getClientRef();
            if (clientRef != null) {
                clientRef.setId(0L);
                clientRef.setUID(null);
                clientRef.setLabel(null);
            }
            
            v.setVisibility(View.GONE);
        }
    }
}
