/*
 * Lets a user create or edit an equipment resource attached to a task. The resource has a name, a
 * resource type and optional client, node and human resource links. onCreate restores or builds
 * the Resource, then takes one of two paths. A new record gets a UID, links copied from the task
 * and a type list. A stored record is shown with its type locked. Saving checks the name, copies
 * the form back into the Resource, stores it locally, queues a create or update command under the
 * task UID, and returns task and resource to the caller. Barcodes from the zxing menu scan,
 * DataWedge broadcasts or keystrokes ended by Enter all go through processBarcode into the focused
 * EditText.
 */
package cc.diffusion.progression.android.activity.equipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.BaseRecordEditActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.dao.ProgressionDbHelper;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.GenericValidator;

/**
 * Edit an equipment resource.
 */
public class EquipmentEditActivity extends BaseRecordEditActivity implements DirtyAware, ActionMenuActivity, BarcodeAwareActivity {
 //
 // Variables
 //

 /**
  * The resource.
  */
 private Resource resource;

 /**
  * The type of the resource.
  */
 private ResourceType resourceType;

 /**
  * The drawable for the delete buttons.
  */
 private IconDrawable deleteIcon;

 /**
  * The barcode retrieved with keystrokes.
  */
 private StringBuilder barcode;

 //
 // BaseRecordEditActivity
 //

 /**
  * Get the record.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#getRecord()
  */
 @Override
 protected Record getRecord() {
  // Returns the same object that the receiver, the delete-button listeners and saveRecord change,
  // so the base class sees their edits.
  return resource;
 }

 /**
  * Get the type.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#getType()
  */
 @Override
 protected Type getType() {
  // For a new record this stays unset until initNewRecordView reads the spinner's selected type;
  // onCreate loads it for an existing record.
  return resourceType;
 }

 //
 // Activity
 //

 @Override
 protected void setLocalVariablesFromExtras(Bundle savedInstanceState) {
  // On restore, both objects come from the bundle written by onSaveInstanceState, which first
  // copied the entered name, type and properties into the resource.
  if (savedInstanceState != null) {
   // Avoid the onSelected call when we restore this activity in fillTypeList method.
   findViewById(R.id.type).setTag(R.integer.skip_listener, new Boolean(true));

   // Restore the resource and its type
   resource = (Resource) savedInstanceState.getSerializable("resource");
   resourceType = (ResourceType) savedInstanceState.getSerializable("resourceType");
  } else {
   // Retrieve the resource.
   resource = (Resource) getIntent().getExtras().getSerializable("resource");
  }

  // If neither the bundle nor the intent supplied a resource, an empty one with id 0 is started,
  // which onCreate then treats as new because its UID is blank.
  if (resource == null) {
   resource = new Resource();
   resource.setId(0L);
  }
 }

 /**
  * Called when the activity is starting.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#onCreate(android.os.Bundle)
  */
 @Override
 public void onCreate(Bundle savedInstanceState) {
  // resource is read right after this call, so the base class must already have populated it
  // through setLocalVariablesFromExtras.
  super.onCreate(savedInstanceState);

  recordType = RecordType.RESOURCE;

  // Delete icons
  deleteIcon = new IconDrawable(this, FontAwesomeIcons.fa_trash)
   .sizeDp(24)
   .colorRes(R.color.defaultText);
  ((ImageButton) findViewById(R.id.deleteClient)).setImageDrawable(deleteIcon);
  ((ImageButton) findViewById(R.id.deleteNode)).setImageDrawable(deleteIcon);
  ((ImageButton) findViewById(R.id.deleteHR)).setImageDrawable(deleteIcon);

  // Listen to resource updates.
  IntentFilter filter = new IntentFilter("cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");
  filter.addCategory("cc.diffusion.progression.android.EDIT");
  // The receiver is handed to registerManagedReceiver rather than registered directly.
  registerManagedReceiver(new BroadcastReceiver() {
   @Override
   public void onReceive(Context context, Intent intent) {
    Resource newResource = (Resource) intent.getExtras().getSerializable("resource");
    // Acts only when the broadcast resource maps to the same record reference as the one being
    // edited; any other resource is ignored.
    if (RecordsUtils.createRecordRef(resource).equals(RecordsUtils.createRecordRef(newResource))) {
     // The id is always adopted. The label is replaced only if the name field still equals the
     // current label, so a name the user has typed is not overwritten.
     resource.setId(newResource.getId());
     EditText editText = (EditText) findViewById(R.id.name);
     if (editText.getText().toString().equals(resource.getLabel())) {
      resource.setLabel(newResource.getLabel());
      editText.setText(newResource.getLabel());
      setTitle(newResource.getLabel());
     }
    }
   }
  }, filter);

  // DataWedge scans reach the same processBarcode used by the menu scan and the keystroke capture.
  MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
   @Override
   public void process(String data) {
    processBarcode(data);
   }
  });

  // A blank UID together with id 0 marks a new record. It gets a fresh UID and the empty form.
  // Example: after a rotation, a new record comes back from the bundle already carrying this UID,
  // so it takes the fillViewWithRecord branch instead.
  if (GenericValidator.isBlankOrNull(resource.getUID()) && resource.getId() == 0) {
   resource.setUID(Utils.createUID());
   initNewRecordView();
  } else {
   // Keeps a type restored from the bundle; otherwise it is loaded by the record's type reference.
   // fillViewWithRecord reloads it from dao either way.
   if (resourceType == null) {
    resourceType = (ResourceType) dao.get(resource.getTypeRef());
   }
   fillViewWithRecord();
  }
 }

 //
 // BaseRecordEditActivity
 //

 /**
  * Setup static fields.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#setupStaticFields()
  */
 @Override
 protected void setupStaticFields() {
  ((TextView) findViewById(R.id.lblName)).setText(getString(R.string.name) + ":");
  ((TextView) findViewById(R.id.lblType)).setText(getString(R.string.type) + ":");
  ((TextView) findViewById(R.id.lblClient)).setText(getString(R.string.client) + ":");
  ((TextView) findViewById(R.id.lblNode)).setText(getString(R.string.node) + ":");
  ((TextView) findViewById(R.id.lblHR)).setText(getString(R.string.humanResource) + ":");
 }

 /**
  * Set the layout.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#setLayout()
  */
 @Override
 protected void setLayout() {
  setContentView(R.layout.equipment_edit);
 }

 /**
  * Initialize the view for a new record.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#initNewRecordView()
  */
 @Override
 protected void initNewRecordView() {
  setTitle(getText(R.string.equipment));

  // Check if any resource type exists.
  if (dao.isTableEmpty(ProgressionDbHelper.RESOURCE_TYPE)) {
   showMessageDialog(R.string.noType, true);
   return;
  }

  // A new record counts as unsaved from the moment its form is built.
  setDirty();

  Spinner typeSpinner = (Spinner) findViewById(R.id.type);

  EditText name = (EditText) findViewById(R.id.name);
  name.setText(resource.getLabel());

  // Client
  if (task.getClientRef() != null) {
   // The task's client, node and human resource are copied into the resource up front, so new
   // equipment starts attached to them. The delete buttons can clear them again.
   resource.setClientRef(task.getClientRef());
   TextView client = (TextView) findViewById(R.id.client);
   client.setText(task.getClientRef().getLabel());
   findViewById(R.id.deleteClient).setOnClickListener(new DeleteClientClick());
  } else {
   // With no link there is nothing to remove, so the delete button is hidden.
   findViewById(R.id.deleteClient).setVisibility(View.GONE);
  }

  // Node
  if (task.getNodeRef() != null) {
   resource.setNodeRef(task.getNodeRef());
   TextView node = (TextView) findViewById(R.id.node);
   node.setText(task.getNodeRef().getLabel());
   findViewById(R.id.deleteNode).setOnClickListener(new DeleteNodeClick());
  } else {
   findViewById(R.id.deleteNode).setVisibility(View.GONE);
  }

  // Human Resource
  if (task.getHumanResourceRef() != null) {
   resource.setHumanResourceRef(task.getHumanResourceRef());
   TextView hrView = (TextView) findViewById(R.id.hr);
   hrView.setText(task.getHumanResourceRef().getLabel());
   findViewById(R.id.deleteHR).setOnClickListener(new DeleteHRClick());
  } else {
   findViewById(R.id.deleteHR).setVisibility(View.GONE);
  }

  // Passing 0 selects nothing unless some type has id 0, so the spinner stays on its first item.
  fillTypeList(0);

  // Display or hide the properties available for the type selected.
  resourceType = (ResourceType) typeSpinner.getSelectedItem();
  // The selected type is passed on only if it has an id, otherwise null, so the dynamic properties
  // match the type shown in the spinner.
  displayEditDynamicProperties("resource", this, task, resource, (resourceType.getId() == null ? null : resourceType), dynamicFields, focusField, mode, false);
 }

 /**
  * Fill the view with the resource values.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#fillViewWithRecord()
  */
 @Override
 protected void fillViewWithRecord() {
  setTitle(resource.getLabel());

  // Loaded from dao by the record's type reference, replacing any type restored from the bundle.
  resourceType = (ResourceType) dao.get(resource.getTypeRef());

  EditText name = (EditText) findViewById(R.id.name);
  name.setText(resource.getLabel());
  new ProgressionField(this, name);

  // Client
  if (resource.getClientRef() != null) {
   TextView client = (TextView) findViewById(R.id.client);
   client.setText(resource.getClientRef().getLabel());
   findViewById(R.id.deleteClient).setOnClickListener(new DeleteClientClick());
  } else {
   findViewById(R.id.deleteClient).setVisibility(View.GONE);
  }

  // Node
  if (resource.getNodeRef() != null) {
   TextView nodeTextView = (TextView) findViewById(R.id.node);
   nodeTextView.setText(resource.getNodeRef().getLabel());
   findViewById(R.id.deleteNode).setOnClickListener(new DeleteNodeClick());
  } else {
   findViewById(R.id.deleteNode).setVisibility(View.GONE);
  }

  // Human Resource
  if (resource.getHumanResourceRef() != null) {
   TextView hrTextView = (TextView) findViewById(R.id.hr);
   hrTextView.setText(resource.getHumanResourceRef().getLabel());
   findViewById(R.id.deleteHR).setOnClickListener(new DeleteHRClick());
  } else {
   findViewById(R.id.deleteHR).setVisibility(View.GONE);
  }

  // Type
  fillTypeList(resource.getTypeRef() == null ? 0 : resource.getTypeRef().getId());
  // The type of an existing resource cannot be changed: the spinner shows it but is disabled.
  findViewById(R.id.type).setEnabled(false);
 }

 /**
  * Fill the type list.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#fillTypeList(long)
  */
 @Override
 protected void fillTypeList(long typeId) {
  final Spinner spinner = (Spinner) findViewById(R.id.type);

  // Every returned Type is cast to ResourceType below, so the dao must return only that class for
  // RESOURCE_TYPE.
  List<Type> types = dao.getTypes(RecordType.RESOURCE_TYPE, 0, 0);
  List<ResourceType> list = new ArrayList<ResourceType>();
  for (Type type : types) {
   list.add((ResourceType) type);
  }

  ArrayAdapter<ResourceType> adapter = new ArrayAdapter<ResourceType>(this, android.R.layout.simple_spinner_item, list);

  spinner.setAdapter(adapter);

  // Select the item with type.id
  int position = -1;
  typeLoop:
  for (ResourceType spinnerType : list) {
   // position tracks the list index, and the first entry whose id equals typeId is selected.
   // Example: ids [3, 7, 9] with typeId 7 select position 1; typeId 0 selects nothing.
   position++;
   // Entries with a null id are skipped, which also keeps the Long unboxing in the comparison from
   // failing.
   if (spinnerType.getId() != null) {
    if (spinnerType.getId() != null && spinnerType.getId() == typeId) {
     spinner.setSelection(position);
     break typeLoop;
    }
   }
  }

  // Listeners
  spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
   // The listener is attached after the adapter and selection are set, and Android still reports
   // that selection once, not only user picks.
   @Override
   public void onItemSelected(AdapterView<?> parent, View child, int position, long id) {
    // Ignore these callbacks.
    if (spinner.getTag(R.integer.skip_listener) != null && (Boolean) spinner.getTag(R.integer.skip_listener)) {
     // The restore flag absorbs exactly one callback and then clears itself, so a restored record
     // is not marked dirty by it.
     spinner.setTag(R.integer.skip_listener, new Boolean(false));
     return;
    }

    // skipDirty from the base class likewise absorbs one change without marking the record dirty,
    // then resets.
    if (!skipDirty) {
     setDirty();
    } else {
     skipDirty = false;
    }

    // A type change redraws the dynamic property fields for that type; mode and focusField come
    // from the base class.
    ResourceType type = (ResourceType) spinner.getSelectedItem();

    // Display or hide the properties available for the type selected.
    displayEditDynamicProperties("resource", EquipmentEditActivity.this, task, resource, (type.getId() == null ? null : type), dynamicFields, focusField, mode, false);
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
    // With nothing selected, dynamic fields are redrawn with no type.
    displayEditDynamicProperties("resource", EquipmentEditActivity.this, task, resource, null, dynamicFields, focusField, mode, false);
   }
  });
 }

 //
 // ActionMenuActivity
 //

 /**
  * Get the menu.
  *
  * @see cc.diffusion.progression.android.activity.ActionMenuActivity#getMenuId()
  */
 @Override
 public int getMenuId() {
  return R.menu.equipment_edit;
 }

 /**
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#onCreateOptionsMenu(android.view.Menu)
  */
 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  super.onCreateOptionsMenu(menu);

  MenuItem menuItem = menu.findItem(R.id.scan);
  menuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
  // The scan item is visible only when the BARCODE_ACTIVE mobile setting reads "true" in any
  // letter case. Any other value, including none, hides it.
  menuItem.setVisible("true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(this, MobileSetting.BARCODE_ACTIVE)));

  return true;
 }

 /**
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#onOptionsItemSelected(android.view.MenuItem)
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  if (item.getItemId() == R.id.scan) {
   // Starts the zxing scanner. Its result comes back through onActivityResult under
   // IntentIntegrator.REQUEST_CODE.
   IntentIntegrator integrator = new IntentIntegrator(this);
   integrator.initiateScan();

   return true;
  }

  return super.onOptionsItemSelected(item);
 }

 //
 // BaseRecordEditActivity
 //

 /**
  * Set up the fab.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#setupActionButton()
  */
 @Override
 protected void setupActionButton() {
  FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
  fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{getResources().getColor(R.color.plive)}));
  fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));

  // The save listener is attached only when the dao grants the permission that matches the mode:
  // update for UPDATE, create for CREATE. Any other combination hides the button.
  if ((mode == EditMode.UPDATE && dao.hasEntityPermission("Resource", CRUDPermission.update))
   || (mode == EditMode.CREATE && dao.hasEntityPermission("Resource", CRUDPermission.create))) {
   fab.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
     saveRecord();
    }
   });
  } else {
   fab.hide();
  }

  // Check if mode and permission is coherent. Hide action button when not.
  if ((mode != EditMode.UPDATE || !dao.hasEntityPermission("Resource", CRUDPermission.update))
   && (mode != EditMode.CREATE || !dao.hasEntityPermission("Resource", CRUDPermission.create))) {
   fab.hide();
  }
 }

 /**
  * Update the resource from the entered data.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#updateRecordFromFields(boolean)
  */
 @Override
 protected boolean updateRecordFromFields(boolean showValidationError) {
  // If no property exists for this resource, create the value array.
  if (resource.getProperties() == null) {
   // Makes sure the resource carries a properties array before updatePropertyInRecord runs.
   resource.setProperties(new ArrayOfProperty());
  }

  EditText labelEditText = (EditText) findViewById(R.id.name);
  // The name and the spinner's selected type are copied into the resource, even when the spinner
  // is disabled for an existing record.
  resource.setLabel(labelEditText.getText().toString());
  Spinner typeSpinner = (Spinner) findViewById(R.id.type);
  ResourceType type = (ResourceType) typeSpinner.getSelectedItem();
  resource.setTypeRef(RecordsUtils.createRecordRef(type));

  // showValidationError is passed through: saveRecord uses true and onSaveInstanceState uses
  // false.
  updatePropertyInRecord(showValidationError);

  // Returns true whatever the fields hold; saveRecord runs its checks before calling this.
  return true;
 }

 /**
  * Save the resource data and set the result with the task.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#saveRecord()
  */
 @Override
 protected void saveRecord() {
  // The task's reference list is created on demand because create mode appends to it below.
  if (task.getResourceRefs() == null) {
   task.setResourceRefs(new ArrayOfRecordRef());
  }

  EditText labelEditText = (EditText) findViewById(R.id.name);

  // Check label uniqueness
  String name = labelEditText.getText().toString();
  // Checks the typed name, together with the resource's id and UID, before any field is copied
  // into the resource. On failure a toast shows and nothing is stored or queued.
  if (!dao.isResourceLabelUnique(name, resource.getId(), resource.getUID())) {
   Toast.makeText(EquipmentEditActivity.this, R.string.nonUniqueResource, Toast.LENGTH_LONG).show();
   return;
  }

  // Validate mandatory properties
  if (!validateMandatoryProperties()) {
   // validateMandatoryProperties has already shown a toast and focused the empty field.
   return;
  }

  // Update
  updateRecordFromFields(true);

  // Save in local database.
  dao.saveResource(resource);

  // Queue the command for the server.
  if (mode == EditMode.CREATE) {
   // Creation
   CreateRecordCommand command = new CreateRecordCommand(resource);
   // The resource is stored locally before the command is queued under the task UID. In create
   // mode its reference is also appended to the task, so the caller gets the task with the new
   // link.
   dao.queueCommand(this, progressionServiceConnection, command, task.getUID(), true);

   task.getResourceRefs().getRecordRef().add(RecordsUtils.createRecordRef(resource));
  } else {
   // Update
   UpdateRecordCommand command = new UpdateRecordCommand(resource);
   // An update only queues the command; the task's resource list is left unchanged.
   dao.queueCommand(this, progressionServiceConnection, command, task.getUID(), true);
  }

  // Create intent
  Intent returnIntent = new Intent();
  // Add task
  returnIntent.putExtra("task", task);
  // Add resource
  returnIntent.putExtra("resource", resource);

  // Send intent
  setResult(resultCode, returnIntent);
  // resultCode is the base-class field, as this method declares none. Both task and resource are
  // returned to the caller.
  finish();
 }

 /**
  * Validate the mandatory fields.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#validateMandatoryProperties()
  */
 @Override
 protected boolean validateMandatoryProperties() {
  // A table of [field id, label string id] pairs; only the name is listed, and more fields can be
  // checked by adding rows.
  for (int[] mandatoryInfo : new int[][]{
   new int[]{R.id.name, R.string.name},
  }) {
   int editTextId = mandatoryInfo[0];
   int stringId = mandatoryInfo[1];

   EditText editText = (EditText) findViewById(editTextId);
   // Only an empty name fails; a name of spaces passes this check.
   if (editText.getText().toString().length() == 0) {
    // The fieldMandatory text is formatted with the label of the failing field.
    Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getText(stringId)), Toast.LENGTH_SHORT).show();
    findViewById(editTextId).requestFocus();
    return false;
   }
  }

  // Dynamic properties are checked last, and this class's override always returns true.
  return validateMandatoryDynamicProperties();
 }

 /**
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#onActivityResult(int, int, android.content.Intent)
  */
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
  super.onActivityResult(requestCode, resultCode, intent);

  // Request code 5: a record was selected for a dynamic field.
  if (requestCode == SEARCH && resultCode == RESULT_OK) {
   // The search result carries the chosen RecordRef and the property definition it fills. The
   // matching dynamic field is updated and the form becomes dirty.
   if (intent != null) {
    RecordRef recordRef = (RecordRef) intent.getSerializableExtra("recordRef");
    String propDefName = intent.getStringExtra("propDefName");
    updateDynamicField(propDefName, recordRef);
    setDirty();
   }
  } else if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
   // A zxing result is parsed, and its text goes to the focused field like every other scan path.
   IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
   if (result != null) {
    // Null or blank contents are ignored inside processBarcode.
    processBarcode(result.getContents());
   }
  }
 }

 //
 // BarcodeAwareActivity
 //

 /**
  * @see cc.diffusion.progression.android.activity.BarcodeAwareActivity#processBarcode(java.lang.String)
  */
 @Override
 public void processBarcode(String barcode) {
  // The code replaces the text of whichever EditText has focus. If focus is on another view, or on
  // none, the scan is dropped.
  if (!GenericValidator.isBlankOrNull(barcode)) {
   View view = getCurrentFocus();
   if (view != null && view instanceof EditText) {
    EditText editText = (EditText) view;
    editText.setText(barcode);
   }
  }
 }

 /**
  * Save the instance state.
  *
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#onSaveInstanceState(android.os.Bundle)
  */
 @Override
 protected void onSaveInstanceState(Bundle savedInstanceState) {
  // Update fields with what the entered state.
  updateRecordFromFields(false);

  // Keep the resource.
  savedInstanceState.putSerializable("resource", resource);

  // Keep the type.
  savedInstanceState.putSerializable("resourceType", resourceType);

  // The form was copied into the resource before it is stored, so setLocalVariablesFromExtras
  // restores what was typed rather than the last saved values.
  super.onSaveInstanceState(savedInstanceState);
 }

 /**
  * Detect barcodes sent as keystrokes.
  *
  * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
  */
 @Override
 public boolean onKeyDown(final int keyCode, KeyEvent event) {
  // Back is passed on without being recorded, so it never ends up in a barcode.
  if (keyCode == KeyEvent.KEYCODE_BACK) {
   return super.onKeyDown(keyCode, event);
  }

  // Capture all keystrokes. Scanner apps will report scanned
  // codes as rapid keystrokes followed by a carriage return value of 66.
  if (barcode == null) {
   barcode = new StringBuilder();
  }
  // The buffer is created on first use and cleared only when Enter ends a barcode. Example: keys
  // 1, 2, 3 reaching here build "123". The next Enter is caught first in dispatchKeyEvent, which
  // sends "123" on and resets the buffer.
  barcode.append(event.getDisplayLabel());

  return super.onKeyDown(keyCode, event);
 }

 /**
  * Detect barcodes sent as keystrokes.
  *
  * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
  */
 @Override
 public boolean dispatchKeyEvent(KeyEvent event) {
  // Enter with a non-empty buffer ends a barcode: control characters are stripped, the text is
  // processed and the event is consumed. Enter with an empty buffer, such as the matching key-up,
  // passes through.
  if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && barcode != null && barcode.length() > 0) {
   processBarcode(Utils.stripControlChars(barcode));
   barcode = new StringBuilder();

   return true;
  }

  return super.dispatchKeyEvent(event);
 }

 /**
  * @see cc.diffusion.progression.android.activity.BaseRecordEditActivity#validateMandatoryDynamicProperties()
  */
 @Override
 protected boolean validateMandatoryDynamicProperties() {
  // Always true: this screen adds no check on mandatory dynamic properties.
  return true;
 }

 //
 // Internal
 //

 private class DeleteClientClick implements View.OnClickListener {
  /**
   * Removing the client also removes the node, both on screen and in the resource, then hides this
   * button.
   */
  @Override
  public void onClick(View v) {
   ((TextView) findViewById(R.id.client)).setText("");
   ((TextView) findViewById(R.id.node)).setText("");
   resource.setClientRef(null);
   resource.setNodeRef(null);
   v.setVisibility(View.GONE);
  }
 }

 private class DeleteNodeClick implements View.OnClickListener {
  /**
   * Clears only the node reference and its text, then hides this button; the client stays.
   */
  @Override
  public void onClick(View v) {
   ((TextView) findViewById(R.id.node)).setText("");
   resource.setNodeRef(null);
   v.setVisibility(View.GONE);
  }
 }

 private class DeleteHRClick implements View.OnClickListener {
  /**
   * Clears the human resource reference and its text, then hides this button.
   */
  @Override
  public void onClick(View v) {
   ((TextView) findViewById(R.id.hr)).setText("");
   resource.setHumanResourceRef(null);
   v.setVisibility(View.GONE);
  }
 }
}
