/*
 * Collects, for a batch of tasks moving to the workflow step `toStep`, every value that step marks
 * as mandatory and that is still blank. It then writes those values back to the tasks and their
 * items and queues the sync commands. `onCreate` reads the tasks and step from the intent, sorts
 * the tasks and snapshots their tax configs. `fillView` then builds the client, node and billing
 * rows and one shared widget per missing task or item property. Widgets and rows carry their state
 * in view tags: the records they edit, the property definition and group, the type labels, and the
 * label view. On save, `validate` checks the visible inputs, `updateFieldsInTasks` copies widget
 * values into `mapRecordsFields`, and `saveTasks` persists everything, queues the commands and
 * returns `RESULT_FIRST_USER + 2` with the edited tasks.
 */
package cc.diffusion.progression.android.activity.batch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.BaseRecordPropActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.ButtonAction;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.PropertyGroupEdit;
import cc.diffusion.progression.android.activity.component.TaxConfigSpinner;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordsFieldsCommand;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordsFieldsRequest;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;

/**************************************************************************
 * BatchMandatoryFieldsActivity: Permet la saisie des champs obligatoires pour l'étape suivante du flux
 **************************************************************************/
public class BatchMandatoryFieldsActivity extends BaseRecordPropActivity implements DirtyAware {

    /**
     * Id of the only menu item; `onOptionsItemSelected` matches the literal 0, so both must stay
     * equal.
     */
    private static final int MENU_SAVE = 0;
    /**
     * The batch being progressed, sorted by type id in `onCreate`. The same `Task` objects are
     * stored in view tags and changed in place by the spinners, search results and delete buttons,
     * so every edit reaches this list.
     */
    private ArrayList<Task> tasks;
    /**
     * One widget per property name, keyed "task-" or "item-" plus the name. A widget serves every
     * record that lacks that property, and the records it edits are in its records tag. Task
     * widgets are added first and item widgets are merged in afterwards.
     */
    private HashMap<String, ProgressionField> dynamicFields;
    /**
     * Per record, the fields to persist and send. `updateFieldsInTasks` fills it with dynamic
     * properties. `saveTasks` then rebuilds each task entry with the static fields in front, while
     * item entries keep only their properties.
     */
    private Map<RecordRef, ArrayOfRecordField> mapRecordsFields;
    /**
     * Its logic id is looked up in each property configuration's `mandatoryInLogicIds`, and that
     * lookup decides which fields this screen shows.
     */
    private WorkflowStep toStep;
    /**
     * Set only on the path where `saveTasks` has to bind the service first. It is dismissed from
     * the posted UI runnables.
     */
    private ProgressDialog progressDialog;
    /**
     * Indique s'il y a une modification sur l'activité
     */
    private boolean dirty;
    /**
     * Name of the property whose widget had focus when state was saved. `onRestoreInstanceState`
     * gives focus back to it once and then clears it.
     */
    private String focusField;
    /**
     * Becomes true as soon as one task row or task property widget is shown. `fillView` reads it
     * after both task passes to show or hide `propGroupView`.
     */
    private boolean showTaskView = false;
    /**
     * Group id to a map whose "view" entry is the inflated group view, so a group met again during
     * layout reuses the same view instead of inflating a second one.
     */
    private Map<Long, Map> txPropGroupsView;
    /**
     * Same role as `txPropGroupsView`, but for the item property groups built by
     * `displayItemsDynamicProperties`.
     */
    private Map<Long, Map> itemPropGroupsView;
    /**
     * Task ref to the tax config ref each task had when the screen opened. `saveTasks` compares it
     * with the current ref to decide whether the item totals must be recomputed.
     */
    private Map<RecordRef, RecordRef> originalTaxConfigRefs;

    /**
     * Task types loaded once per type ref by `displayStaticFields`. `displayDynamicProperties`
     * reads it without a fallback, so the static pass must run first.
     */
    private Map<RecordRef, TaskType> cacheTypes;
    /**
     * Item types loaded through `dao.get` once per type ref while `displayItemsDynamicProperties`
     * runs.
     */
    private Map<RecordRef, TaskItemType> cacheItemTypes;
    /**
     * Records a search button was pressed for. `onActivityResult` applies the picked entity to
     * this list, so every button sets it before it launches the search.
     */
    private ArrayList<Record> targetRecords;

    /**
     * Builds the whole screen from the intent extras "tasks" (an `ArrayList<Task>`) and "toStep".
     * There are no null checks, so both extras are required.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mandatory_fields);

        // Both maps must exist before `fillView`, because the display passes fill `dynamicFields`
        // and the save path fills `mapRecordsFields`.
        dynamicFields = new HashMap<String, ProgressionField>();
        mapRecordsFields = new HashMap<RecordRef, ArrayOfRecordField>();
        dirty = false;
        tasks = (ArrayList<Task>) getIntent().getExtras().getSerializable("tasks");

        // Sorts tasks by ascending type id so tasks of one type sit together. For example, type
        // ids 7, 3, 7 become 3, 7, 7, which makes property widgets and their type labels come out
        // grouped by type.
        Collections.sort(tasks, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                return lhs.getTypeRef().getId() < rhs.getTypeRef().getId() ? -1
                        : (lhs.getTypeRef().getId() > rhs.getTypeRef().getId() ? 1 : 0);
            }
        });

        // Snapshot taken before any UI exists, because the tax spinner and the client pick
        // overwrite `taxConfigRef` on the same `Task` objects later.
        originalTaxConfigRefs = new HashMap<RecordRef, RecordRef>(tasks.size());
        for (Task task : tasks) {
            originalTaxConfigRefs.put(RecordsUtils.createRecordRef(task), task.getTaxConfigRef());
        }
        // On recreation the widgets are built on the saved tasks, the same list that
        // `onRestoreInstanceState` reads back.
        if (savedInstanceState != null) {
            tasks = (ArrayList<Task>) savedInstanceState.getSerializable("tasks");
            mapRecordsFields.putAll((Map<RecordRef, ArrayOfRecordField>) savedInstanceState.getSerializable("recordsFields"));
        }

        // Must be read before `fillView`, since every mandatory check compares against
        // `toStep.getLogicId()`.
        toStep = (WorkflowStep) getIntent().getExtras().getSerializable("toStep");

        fillView();
    }

    /**
     * Turns the floating button into a save button with the plive tint and a white save icon. A
     * tap runs `saveTasks`, just like the menu item and the Yes choice of the back dialog.
     */
    @Override
    protected void setupActionButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}},
                new int[]{getResources().getColor(R.color.plive)}));
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTasks();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Adds a single save entry with id `MENU_SAVE`, which `onOptionsItemSelected` handles.
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save);
        return (super.onCreateOptionsMenu(menu));
    }

    /**
     * Returns false on the first failed check and shows a toast naming the field. It checks the
     * tax config, price list, client, node and then the dynamic properties, and only inputs whose
     * container is present and visible are checked.
     */
    private boolean validate() {
        //Validation des tax configs
        if (findViewById(R.id.taxConfigInfo) != null
                && findViewById(R.id.taxConfigInfo).getVisibility() == View.VISIBLE
                && ((Spinner) findViewById(R.id.taxConfig)).getSelectedItemPosition() == 0) {
            // Spinner position 0 is the empty choice the fill methods insert, so a visible tax
            // spinner left at 0 counts as missing.
            Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.taxes)), Toast.LENGTH_SHORT).show();
            return false;
        }
        //Validation des product price list
        if (findViewById(R.id.productPriceListInfo) != null
                && findViewById(R.id.productPriceListInfo).getVisibility() == View.VISIBLE
                && ((Spinner) findViewById(R.id.productPriceList)).getSelectedItemPosition() == 0) {
            Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.priceList)), Toast.LENGTH_SHORT).show();
            return false;
        }
        //Validation de la présence d'un client
        if (findViewById(R.id.clientInfo) != null
                && findViewById(R.id.clientInfo).getVisibility() == View.VISIBLE
                && ((TextView) findViewById(R.id.txtClientLabel)).getText().length() == 0) {
            Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.client)), Toast.LENGTH_SHORT).show();
            return false;
        }
        //Validation de la présence d'un noeud
        if (findViewById(R.id.nodeInfo) != null
                && findViewById(R.id.nodeInfo).getVisibility() == View.VISIBLE
                && ((TextView) findViewById(R.id.txtNodeLabel)).getText().length() == 0) {
            Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.node)), Toast.LENGTH_SHORT).show();
            return false;
        }
        //Validation des propriétés dynamiques
        List<ProgressionField> fields = new ArrayList<ProgressionField>(dynamicFields.values());
        // Sorted so that, among several blank widgets, the first one in sorted order is the one
        // that gets focus and is reported.
        Collections.sort(fields);
        for (ProgressionField progressionField : fields) {
            RecordRef recordRef = (RecordRef) progressionField.getComponent().getTag(R.integer.record_ref);
            // Stops at the first blank widget that was laid out, focuses it and builds the toast
            // label from the label view stored in its label tag.
            if (FieldFactory.fieldValueIsBlankOrNull(progressionField.getComponent())) {
                TextView txtPropLabel = (TextView) progressionField.getComponent().getTag(R.integer.label);
                if (txtPropLabel == null) {
                    continue;
                }
                progressionField.getComponent().requestFocus();
                String label = txtPropLabel.getText().toString();
                // Keeps the text before the first colon. For example, "Due date:" becomes "Due
                // date", and a label without a colon gives an empty name in the message.
                label = label.contains(":") ? label.substring(0, label.indexOf(":")) : "";
                Toast.makeText(this, String.format(getString(R.string.fieldMandatory), label), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        // Reached only when every visible mandatory input has a value.
        return true;
    }

    /**
     * Tente de sauvegarder les informations en fonction des restrictions sur les champs
     */
    private void saveTasks() {
        // Nothing is written or queued when validation fails. The screen stays open, so the back
        // dialog's Yes can leave the user where they were.
        if (!validate()) {
            return;
        }

        // Flushes current widget values into `mapRecordsFields` and the records before the task
        // entries are rebuilt below.
        updateFieldsInTasks();

        // The commands to queue. The combined field update goes first, followed by one item list
        // update per task whose tax config changed.
        List<CommandEntry> cmdEntries = new ArrayList<CommandEntry>();
        for (Task task : tasks) {
            RecordRef taskRef = RecordsUtils.createRecordRef(task);
            ArrayOfRecordField taskProperties = mapRecordsFields.get(taskRef);

            // Every task gets a fresh field list: seven static values read from the `Task` as
            // edited on this screen, followed by its dynamic properties. The `put` below replaces
            // whatever entry the task had.
            ArrayOfRecordField fields = new ArrayOfRecordField();
            fields.getRecordField().addAll(Arrays.asList(
                    new RecordField(RecordFieldType.FIELD, "lang", task.getLang()),
                    new RecordField(RecordFieldType.FIELD, "productPriceListRef", task.getProductPriceListRef()),
                    new RecordField(RecordFieldType.FIELD, "taxConfigRef", task.getTaxConfigRef()),
                    new RecordField(RecordFieldType.FIELD, "clientRef", task.getClientRef()),
                    new RecordField(RecordFieldType.FIELD, "clientAddress", task.getClientAddress()),
                    new RecordField(RecordFieldType.FIELD, "nodeRef", task.getNodeRef()),
                    new RecordField(RecordFieldType.FIELD, "nodeAddress", task.getNodeAddress())));
            // A task that had no missing property still gets an entry, holding only the static
            // fields.
            if (taskProperties != null) {
                fields.getRecordField().addAll(taskProperties.getRecordField());
            }
            mapRecordsFields.put(taskRef, fields);

            // True when the tax config changed since the screen opened, including null to set and
            // set to a different ref. For example, original A and current B reloads the items,
            // while null and null skips them.
            RecordRef originalTx = originalTaxConfigRefs.get(taskRef);
            if ((originalTx != null && !originalTx.equals(task.getTaxConfigRef()))
                    || originalTx == null && task.getTaxConfigRef() != null) {
                // Reloads the task's item list through `dao` rather than using the copy on the
                // task, then recomputes totals with the newly chosen tax config.
                task.setTaskItemList(dao.getTaskItemList(task));
                if (task.getTaskItemList() != null) {
                    task.getTaskItemList().recomputeTotals(dao, (TaxConfig) dao.get(task.getTaxConfigRef()));
                    // The recomputed list is stored locally before its update command is queued,
                    // so the local copy and the command carry the same totals.
                    dao.saveTaskItemList(task, task.getTaskItemList());
                    // Each item list update is tied to its task's UID.
                    cmdEntries.add(new CommandEntry(new UpdateRecordCommand(task.getTaskItemList(), taskRef), task.getUID()));
                }
            }
        }

        // Walks every entry, task and item alike, and stores its fields locally. It collects one
        // request entry and one UID per record for a single batched command.
        List<UpdateRecordsFieldsRequest.RecordFields> listFields = new ArrayList<UpdateRecordsFieldsRequest.RecordFields>();
        List<String> uidTasks = new ArrayList<String>();
        for (Map.Entry<RecordRef, ArrayOfRecordField> entry : mapRecordsFields.entrySet()) {
            RecordRef recordRef = entry.getKey();
            dao.updateFieldsValue(entry.getKey(), entry.getValue());
            listFields.add(new UpdateRecordsFieldsRequest.RecordFields(entry.getKey(), entry.getValue()));
            uidTasks.add(recordRef.getUID());
        }

        UpdateRecordsFieldsCommand updateRecordsCommand = new UpdateRecordsFieldsCommand(listFields);
        // Inserted at index 0 so the field update is queued ahead of the item list updates added
        // in the loop above.
        cmdEntries.add(0, new CommandEntry(updateRecordsCommand, uidTasks));

        // With the service already bound, the commands are queued at once and the screen closes.
        // Otherwise a blocking dialog is shown while the connection binds, and queuing happens in
        // the callback.
        if (progressionServiceConnection.getProgressionService() != null) {
            dao.queueCommands(this, progressionServiceConnection, cmdEntries);
            Intent intent = new Intent();
            intent.putExtra("toStep", toStep);
            intent.putExtra("tasks", tasks);
            // The caller gets `RESULT_FIRST_USER + 2` (3) with the target step and the edited task
            // list.
            setResult(Activity.RESULT_FIRST_USER + 2, intent);
            this.finish();
        } else {
            // Indeterminate and not cancelable, so the user cannot leave while the service is
            // binding.
            progressDialog = ProgressDialog.show(BatchMandatoryFieldsActivity.this, "", getString(R.string.pleaseWait), true, false);
            progressionServiceConnection.bindToContext(BatchMandatoryFieldsActivity.this, new Runnable() {

                @Override
                public void run() {
                    try {
                        // The bind callback may run off the UI thread, so queuing and finishing
                        // are posted to the UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    dao.queueCommands(BatchMandatoryFieldsActivity.this, progressionServiceConnection, cmdEntries);
                                    Intent intent = new Intent();
                                    intent.putExtra("toStep", toStep);
                                    intent.putExtra("tasks", tasks);
                                    setResult(Activity.RESULT_FIRST_USER + 2, intent);
                                    BatchMandatoryFieldsActivity.this.finish();
                                } finally {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    } finally {
                        // A second dismiss is posted from `finally`, and any exception it throws
                        // is swallowed. This covers the case where the first runnable already
                        // closed the dialog.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e) {
                                    // rien à faire
                                }
                            }
                        });
                    }
                }
            }, null);
        }
    }

    /**
     * Copies every widget's value into both the records it edits and `mapRecordsFields`. The
     * search buttons call it too, so it must stay safe to run several times.
     */
    @SuppressWarnings("unchecked")
    private void updateFieldsInTasks() {
        // A widget shared by several records writes the same value to each of them, parsed once
        // per record.
        for (ProgressionField progressionField : dynamicFields.values()) {
            // on applique le changement de valeur à la task correspondante
            for (Record record : (List<Record>) progressionField.getComponent().getTag(R.integer.records)) {
                PropertyDefinition propDef = (PropertyDefinition) progressionField.getComponent().getTag(R.integer.prop_def);
                Serializable value = FieldFactory.parseValue(this, record, progressionField.getComponent(), true);
                // on traite les valeurs nulles
                if (value == null) {
                    // A blank widget is recorded as an empty string, so the property is still
                    // sent.
                    value = "";
                }
                // Item records get their own entries here. `saveTasks` later persists them
                // unchanged, while task entries are rebuilt.
                RecordRef recordRef = RecordsUtils.createRecordRef(record);
                ArrayOfRecordField fields = mapRecordsFields.get(recordRef);
                if (fields == null) {
                    fields = new ArrayOfRecordField();
                    mapRecordsFields.put(recordRef, fields);
                }
                // A reference value becomes two entries: the property name with the label and
                // "name.id" with the id.
                if (value instanceof RecordRef) {
                    RecordRef ref = (RecordRef) value;
                    RecordField rfLabel = new RecordField(RecordFieldType.PROPERTY,
                            propDef.getName() + "", ref.getLabel());
                    // Removing before adding keeps a single entry equal to the new one when this
                    // method runs again after a search.
                    fields.getRecordField().remove(rfLabel);
                    fields.getRecordField().add(rfLabel);
                    RecordField rfId = new RecordField(RecordFieldType.PROPERTY,
                            propDef.getName() + ".id", ref.getId());
                    fields.getRecordField().remove(rfId);
                    fields.getRecordField().add(rfId);
                } else {
                    RecordField rf = new RecordField(RecordFieldType.PROPERTY,
                            propDef.getName(), value);
                    fields.getRecordField().remove(rf);
                    fields.getRecordField().add(rf);
                }
                // The record object is updated as well, so later reads of the record, such as
                // saving instance state, see the edited value.
                RecordsUtils.updatePropertyValue(record, propDef.getName(), value);
            }
        }
    }

    /**
     * Closes at once when nothing is marked dirty. Otherwise it asks whether to save: Yes saves
     * (and closes only if validation passes), No closes without saving, and Cancel stays.
     */
    @Override
    public void onBackPressed() {
        if (!isDirty()) {
            finish();
            return;
        }
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        saveTasks();
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        // No button clicked
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick one of the three buttons.
        builder.setCancelable(false);
        builder.setMessage(R.string.saveChanges);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNeutralButton(R.string.no, dialogClickListener);
        builder.setNegativeButton(R.string.cancel, dialogClickListener);
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Matches `MENU_SAVE`; any other item falls through to the superclass.
            case 0:
                saveTasks();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen edits many tasks at once, so the single-task accessor always throws, and any
     * inherited path that calls it must not run here.
     */
    @Override
    public Task getTask() {
        throw new IllegalArgumentException("Ne doit pas être appelé de cette fenêtre!");
    }

    /**
     * Always throws for the same reason: this screen changes both tasks and their items, so no
     * single record exists.
     */
    @Override
    protected Record getRecord() {
        throw new IllegalArgumentException("Ne doit pas être appelé de cette fenêtre parce qu'on touche à la fois à la task et aux items");
    }

    /**
     * Prépare la vue actuelle pour accueillir les ProgressionField d'une task
     */
    private void fillView() {
        // The order of these passes matters. The static pass fills `cacheTypes` and may set
        // `showTaskView`, the task property pass reads that cache, and only then is the task
        // section's visibility decided.
        setTitle(getText(R.string.mandatoryFieldsTitle));

        // Champs statiques
        displayStaticFields();
        // propriétés dynamique des tasks
        displayDynamicProperties();
        // Hides the task property section when neither the static nor the dynamic pass showed
        // anything for tasks.
        if (showTaskView == false) {
            findViewById(R.id.propGroupView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.propGroupView).setVisibility(View.VISIBLE);
        }
        // Starts disabled; `showAddresses` enables it once a task in the client list has a client.
        findViewById(R.id.deleteClient).setEnabled(false);
        //propriétés dynamiques de items de la task
        displayItemsDynamicProperties();
        // Adds spacing to the root view after all sections have been built.
        addWhiteSpace((ViewGroup) findViewById(R.id.rootView));
    }

    /**
     * Affiche les champs statiques ( <code>this.TX_STATIC_FIELDS</code>) s'ils ont le status mandatoryForProgress=true
     */
    private void displayStaticFields() {
        // Rebuilt on every call, and `displayDynamicProperties` relies on it holding every task
        // type.
        cacheTypes = new HashMap<RecordRef, TaskType>();
        //Cache les champs statiques pour rendre visible uniquement les mandatory
        for (int i = 0; i < TX_STATIC_FIELDS.length; i++) {
            // Hides each static row first. A row is shown again only when a task needs it, and its
            // view id is column 0 of `TX_STATIC_FIELDS`.
            if (findViewById((Integer) TX_STATIC_FIELDS[i][0]) != null) {
                findViewById((Integer) TX_STATIC_FIELDS[i][0]).setVisibility(View.GONE);
            }
        }
        // The client and node blocks are not in that table, so they are hidden separately.
        findViewById(R.id.clientInfo).setVisibility(View.GONE);
        findViewById(R.id.nodeInfo).setVisibility(View.GONE);

        // Once a task without a client needs a node, the node row stays hidden for every later
        // task in this pass.
        boolean hideNode = false;

        // Each task reveals the rows it needs and adds itself to that row's records tag, so one
        // row serves every task missing the same field.
        for (Task task : tasks) {
            // Each task type is loaded at most once, however many tasks share it.
            TaskType taskType = cacheTypes.get(task.getTypeRef());
            if (taskType == null) {
                taskType = dao.getTaskType(task.getTypeRef().getId(), true);
                cacheTypes.put(task.getTypeRef(), taskType);
            }
            // Column 1 of `TX_STATIC_FIELDS` is the configuration name and column 3 is the task
            // property checked for a value.
            PropertyConfigurations propConfigurations = RecordsUtils.getPropertyConfigurations(taskType);
            for (int i = 0; i < TX_STATIC_FIELDS.length; i++) {
                // The tax config and price list rows are skipped entirely for types without
                // product billing, or without the `show_item_price` permission. They stay hidden
                // from the first loop.
                if ((!taskType.isProductBilling() || !dao.hasPermission(Permission.show_item_price))
                        && ("tx.taxConfig".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])
                        || "tx.priceList".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]))) {
                    continue;
                }
                // Summary and description are never offered on this screen, whatever their
                // configuration.
                if ("tx.summary".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])
                        || "tx.description".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])) {
                    continue;
                }
                // Node and client rows also need their edit permissions, otherwise the row is
                // skipped and stays hidden.
                if ("tx.node".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])
                        && !dao.hasPermission(Permission.edit_tx_node)) {
                    continue;
                }
                if ("tx.client".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])
                        && !dao.hasPermission(Permission.edit_tx_client)) {
                    continue;
                }
                // Without edit permission, the whole tax or price list block is hidden, not just
                // the spinner.
                if ("tx.taxConfig".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])
                        && !dao.hasPermission(Permission.edit_tax_config)) {
                    findViewById(R.id.taxConfigInfo).setVisibility(View.GONE);
                } else if ("tx.priceList".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])
                        && !dao.hasPermission(Permission.edit_price_list)) {
                    findViewById(R.id.productPriceListInfo).setVisibility(View.GONE);
                } else if (isMandatoryForProgress(propConfigurations, (String) TX_STATIC_FIELDS[i][1])) {
                    // The value is compared through `String.valueOf`, so any non-blank text form
                    // counts as present.
                    if (task.getPropertyValue((String) TX_STATIC_FIELDS[i][3]) == null
                            || GenericValidator.isBlankOrNull(String.valueOf(task.getPropertyValue((String) TX_STATIC_FIELDS[i][3])))) {

                        showTaskView = true;
                        // A node belongs to a client. If the task has a client, the node row is
                        // shown; if not, the client row is shown instead (given permission) so a
                        // client can be picked first.
                        if ("tx.node".equals(TX_STATIC_FIELDS[i][1])) {

                            if (task.getClientRef() != null) {
                                if (!hideNode) {
                                    findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
                                    findViewById(R.id.txtNodeLabel).setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (!dao.hasPermission(Permission.edit_tx_client)) {
                                    findViewById(R.id.clientInfo).setVisibility(View.GONE);
                                } else {
                                    findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
                                }
                                findViewById(R.id.nodeInfo).setVisibility(View.GONE);
                                // Locks the node row off for the remaining tasks of the batch.
                                hideNode = true;
                                @SuppressWarnings("unchecked")
                                ArrayList<Task> clientTasks = (ArrayList<Task>) findViewById(R.id.txtClientLabel).getTag(R.integer.records);
                                if (clientTasks == null) {
                                    clientTasks = new ArrayList<Task>();
                                    findViewById(R.id.txtClientLabel).setTag(R.integer.records, clientTasks);
                                }
                                if (!clientTasks.contains(task)) {
                                    clientTasks.add(task);
                                }
                            }
                        } else if ("tx.client".equals(TX_STATIC_FIELDS[i][1])) {
                            findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
                        } else {
                            findViewById((Integer) TX_STATIC_FIELDS[i][0]).setVisibility(View.VISIBLE);
                        }
                        // Adds the task to the records tag of the row view from column 0. The
                        // spinner listeners, `validate`, `showAddresses` and the client and node
                        // buttons read this tag from `txtClientLabel`, `txtNodeLabel` and the
                        // spinners.
                        @SuppressWarnings("unchecked")
                        ArrayList<Task> taskInView = (ArrayList<Task>) findViewById((Integer) TX_STATIC_FIELDS[i][0]).getTag(R.integer.records);
                        if (taskInView == null) {
                            taskInView = new ArrayList<Task>();
                            findViewById((Integer) TX_STATIC_FIELDS[i][0]).setTag(R.integer.records, taskInView);
                        }
                        taskInView.add(task);
                    }
                }
            }
        }

        // Each billing block follows its spinner: a block whose spinner stayed hidden is hidden
        // too.
        if (findViewById(R.id.productPriceList).getVisibility() == View.GONE) {
            findViewById(R.id.productPriceListInfo).setVisibility(View.GONE);
        }
        if (findViewById(R.id.taxConfig).getVisibility() == View.GONE) {
            findViewById(R.id.taxConfigInfo).setVisibility(View.GONE);
        }

        // Lists are loaded only for visible blocks, so a hidden spinner has no adapter.
        // `selectTaxConfig` returns early in that case.
        if (findViewById(R.id.productPriceListInfo).getVisibility() != View.GONE) {
            fillProductPriceList();
        }
        if (findViewById(R.id.taxConfigInfo).getVisibility() != View.GONE) {
            fillTaxConfigList();
        }
        // The billing section disappears when neither the tax nor the price list block remains.
        if (findViewById(R.id.taxConfigInfo).getVisibility() == View.GONE
                && findViewById(R.id.productPriceListInfo).getVisibility() == View.GONE) {
            findViewById(R.id.billingInfo).setVisibility(View.GONE);
        }
        // The client buttons are wired only when the client row is visible after the loop.
        if (findViewById(R.id.clientInfo).getVisibility() == View.VISIBLE) {
            ImageButton b = (ImageButton) findViewById(R.id.searchClient);
            b.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24).color(Utils.getDefaultColor(this)));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves the widget values into the records before the search opens, so nothing
                    // typed is lost while the other screen is up.
                    updateFieldsInTasks();
                    // The pick made there is applied in `onActivityResult` to these tasks.
                    targetRecords = (ArrayList<Record>) findViewById(R.id.txtClientLabel).getTag(R.integer.records);
                    showEntitySearchActivity("task", null, targetRecords, null, null, "client", null, null);
                }
            });

            ImageButton deleteClient = (ImageButton) findViewById(R.id.deleteClient);
            deleteClient.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).color(Utils.getDefaultColor(this)));
            // Clears client and node on every task in the client list and blanks all four labels.
            // With the client label empty, `validate` then refuses to save while the client row is
            // visible.
            deleteClient.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Task> entities = (ArrayList<Task>) findViewById(R.id.txtClientLabel).getTag(R.integer.records);
                    for (Task task : entities) {
                        task.setClientAddress(null);
                        task.setClientRef(null);
                        task.setNodeAddress(null);
                        task.setNodeRef(null);
                    }
                    ((TextView) findViewById(R.id.txtClientLabel)).setText("");
                    ((TextView) findViewById(R.id.txtClientAddress)).setText("");
                    ((TextView) findViewById(R.id.txtNodeLabel)).setText("");
                    ((TextView) findViewById(R.id.txtNodeAddress)).setText("");
                    // The node depends on the client: small layouts hide the node row, and large
                    // ones keep it but make its search and delete buttons invisible.
                    if (!isLargeLayout()) {
                        findViewById(R.id.nodeInfo).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.deleteNode).setVisibility(View.INVISIBLE);
                        findViewById(R.id.searchNode).setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        // Node buttons are wired whether or not the node row is visible, since `showAddresses` can
        // reveal it later.
        ImageButton b = (ImageButton) findViewById(R.id.searchNode);
        b.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24).color(Utils.getDefaultColor(this)));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateFieldsInTasks();
                targetRecords = (ArrayList<Record>) findViewById(R.id.txtNodeLabel).getTag(R.integer.records);
                // The first task of the node list is passed as context, so this button requires
                // that list to be non-empty.
                showEntitySearchActivity("task", (Task) targetRecords.get(0), targetRecords, null, null, "node", null, null);
            }
        });

        ImageButton deleteNode = (ImageButton) findViewById(R.id.deleteNode);
        deleteNode.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).color(Utils.getDefaultColor(this)));
        // Also run through `performClick` after a client pick, which clears nodes belonging to the
        // previous client.
        deleteNode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                @SuppressWarnings("unchecked")
                List<Task> entities = (ArrayList<Task>) findViewById(R.id.txtNodeLabel).getTag(R.integer.records);
                // The list is null when no task needed a node, and the labels are still cleared.
                if (entities != null) {
                    for (Task task : entities) {
                        task.setNodeAddress(null);
                        task.setNodeRef(null);
                    }
                }
                ((TextView) findViewById(R.id.txtNodeLabel)).setText("");
                ((TextView) findViewById(R.id.txtNodeAddress)).setText("");
            }
        });
    }

    /**
     * Affiche les propriétés dynamiques qui sont sans valeur
     */
    private void displayDynamicProperties() {
        // For each task, builds widgets for properties that are mandatory for `toStep` and still
        // blank. Tasks missing the same property name share one widget, and the widgets are then
        // laid out by property group.
        txPropGroupsView = new HashMap<Long, Map>();
        //Création des fields dynamiques
        for (Task task : tasks) {
            // Read from the cache filled by `displayStaticFields`; a type missing from it would
            // fail here.
            TaskType type = cacheTypes.get(task.getTypeRef());
            PropertyConfigurations propConfigurations = RecordsUtils.getPropertyConfigurations(type);
            // Types without property configurations or property groups add no widgets.
            if (propConfigurations == null || propConfigurations.getPropertyConfigurations() == null
                    || propConfigurations.getPropertyConfigurations().getProperty().isEmpty()
                    || type.getPropertyGroups() == null || type.getPropertyGroups().getRecord().isEmpty()) {
                continue;
            }
            // An entity-linked group gets an extra text widget named after the group and labelled
            // with the generic name string. It appears when the group's value on the task is blank
            // and the group itself is mandatory for `toStep`.
            for (Record r1 : type.getPropertyGroups().getRecord()) {
                PropertyGroup group = (PropertyGroup) r1;
                // Champ pour le nom si le PropertyGroup est lié à une entité
                if (!GenericValidator.isBlankOrNull(group.getEntityName())
                        && GenericValidator.isBlankOrNull((String) RecordsUtils.getPropertyValue(task, group.getName()))
                        ) {
                    PropertyConfiguration conf = RecordsUtils.getPropertyConfiguration(propConfigurations, group.getName());
                    if (conf != null) {
                        // A missing `mandatoryInLogicIds` list means the property is never
                        // mandatory here.
                        List<Integer> mandatoryLogicIds = conf.getMandatoryInLogicIds() != null ? conf.getMandatoryInLogicIds().getValue() : null;
                        if (mandatoryLogicIds != null && mandatoryLogicIds.contains(toStep.getLogicId())) {
                            // This definition is built on the spot from the group, since the group
                            // name is not one of its own property definitions.
                            PropertyDefinition pd = new PropertyDefinition();
                            pd.setName(group.getName());
                            pd.setWidget("text");
                            pd.setVisibility(group.getVisibility());
                            pd.setLabel(getString(R.string.name));
                            Object propertyValue = RecordsUtils.getPropertyValue(task, pd.getName());
                            // The key is shared across tasks. For example, two tasks of types A
                            // and B both missing "po" get one widget with labels [A, B] and
                            // records [t1, t2].
                            ProgressionField progressionField = dynamicFields.get("task-" + pd.getName());
                            if (progressionField == null) {
                                progressionField = new ProgressionField(this, FieldFactory
                                        .createField(this, task, pd, propertyValue, null, conf, EditMode.PROGRESS));
                                // The index is the count at creation, which numbers widgets in the
                                // order the sorted tasks create them.
                                progressionField.setIndex(dynamicFields.size());
                                // The group tag drives the layout pass below, and the labels tag
                                // collects the distinct type labels shown in the group header.
                                progressionField.getComponent().setTag(R.integer.prop_group, group);
                                progressionField.getComponent().setTag(R.integer.labels, new ArrayList<String>());
                                showTaskView = true;
                            }
                            @SuppressWarnings("unchecked")
                            List<String> labels = (List<String>) progressionField.getComponent().getTag(R.integer.labels);
                            // Each type label is listed once, however many tasks of that type
                            // share the widget.
                            if (!labels.contains(type.getLabel())) {
                                labels.add(type.getLabel());
                            }
                            @SuppressWarnings("unchecked")
                            ArrayList<Task> taskInView = (ArrayList<Task>) progressionField.getComponent().getTag(R.integer.records);
                            if (taskInView == null) {
                                taskInView = new ArrayList<Task>();
                                progressionField.getComponent().setTag(R.integer.records, taskInView);
                            }
                            // The task joins the widget's records tag. `updateFieldsInTasks`
                            // writes the value to every task in it.
                            taskInView.add(task);
                            dynamicFields.put("task-" + pd.getName(), progressionField);
                        }
                    }
                }
                // Groups without definitions can only contribute the name widget above.
                if (group.getPropertyDefinitions() == null || group.getPropertyDefinitions().getRecord().isEmpty()) {
                    continue;
                }
                for (Record r : group.getPropertyDefinitions().getRecord()) {
                    PropertyDefinition pd = (PropertyDefinition) r;
                    // Only blank properties are offered, so values already present are never shown
                    // for editing.
                    if (!GenericValidator.isBlankOrNull((String) RecordsUtils
                            .getPropertyValue(task, pd.getName()))) {
                        continue;
                    }
                    PropertyConfiguration conf = RecordsUtils.getPropertyConfiguration(propConfigurations, pd.getName());
                    // A property with no configuration cannot be mandatory and is skipped.
                    if (conf == null) {
                        continue;
                    }
                    Object propertyValue = RecordsUtils.getPropertyValue(task, pd.getName());
                    List<Integer> mandatoryLogicIds = conf.getMandatoryInLogicIds() != null ? conf.getMandatoryInLogicIds().getValue() : null;
                    if (mandatoryLogicIds != null && mandatoryLogicIds.contains(toStep.getLogicId())) {
                        // The widget is created only when both its group and its definition are
                        // read-write.
                        if (group != null && group.getVisibility().equals(Visibility.READ_WRITE)
                                && pd.getVisibility().equals(Visibility.READ_WRITE)) {
                            // Same sharing rule as the group name widget: one widget per property
                            // name across all tasks.
                            ProgressionField progressionField = dynamicFields.get("task-" + pd.getName());
                            if (progressionField == null) {
                                progressionField = new ProgressionField(this, FieldFactory.createField(
                                        this, task, pd, propertyValue, null, conf, EditMode.PROGRESS));
                                progressionField.setIndex(dynamicFields.size());
                                progressionField.getComponent().setTag(R.integer.prop_group, group);
                                progressionField.getComponent().setTag(R.integer.labels, new ArrayList<String>());
                                showTaskView = true;
                            }
                            @SuppressWarnings("unchecked")
                            List<String> labels = (List<String>) progressionField.getComponent().getTag(R.integer.labels);
                            if (!labels.contains(type.getLabel())) {
                                labels.add(type.getLabel());
                            }
                            @SuppressWarnings("unchecked")
                            ArrayList<Task> taskInView = (ArrayList<Task>) progressionField.getComponent().getTag(R.integer.records);
                            if (taskInView == null) {
                                taskInView = new ArrayList<Task>();
                                progressionField.getComponent().setTag(R.integer.records, taskInView);
                            }
                            taskInView.add(task);
                            dynamicFields.put("task-" + pd.getName(), progressionField);
                        }
                    }
                }
            }
        }

        // Lays the sorted widgets out in group views. A new group view starts each time the group
        // name changes, and the previous one is attached to the section only if it received a row.
        ViewGroup propGroupView = (ViewGroup) findViewById(R.id.propGroupView);

        List<ProgressionField> fields = new ArrayList<ProgressionField>(dynamicFields.values());
        Collections.sort(fields);
        int i = 0;
        // An empty start makes the first widget always open a group view.
        String previousGroup = "";
        ViewGroup viewGroup = null;
        ViewGroup properties = null;
        for (ProgressionField progressionField : fields) {
            PropertyDefinition pd = (PropertyDefinition) progressionField.getComponent().getTag(R.integer.prop_def);
            PropertyGroup group = (PropertyGroup) progressionField.getComponent().getTag(R.integer.prop_group);
            // Widgets of groups that are not read-write are not laid out, but they still count as
            // the previous group.
            if (group.getVisibility().equals(Visibility.READ_WRITE)) {
                if (!group.getName().equals(previousGroup)) {
                    // The per-group row counter tells whether the finished group view got any row,
                    // so empty views are not attached.
                    if (i > 0 && propGroupView != null && viewGroup.getParent() == null) {
                        propGroupView.addView(viewGroup);
                    }
                    @SuppressWarnings("unchecked")
                    List<String> labels = (List<String>) progressionField.getComponent().getTag(R.integer.labels);
                    // A group met again after a different group reuses its view from
                    // `txPropGroupsView` rather than inflating a new one.
                    if (!txPropGroupsView.containsKey(group.getId())) {
                        viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group_edit, null);
                        viewGroup.setPadding(20, 0, 20, 20);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("view", viewGroup);
                        txPropGroupsView.put(group.getId(), map);
                    } else {
                        viewGroup = (ViewGroup) txPropGroupsView.get(group.getId()).get("view");
                    }
                    // Entity-linked groups get a search button on the right and no left button. A
                    // tap searches for an entity and fills the group from it.
                    if (!GenericValidator.isBlankOrNull(group.getEntityName())) {
                        PropertyGroupEdit pge = (PropertyGroupEdit) viewGroup;
                        ImageButton leftBtn = pge.getLeftButton();
                        leftBtn.setVisibility(View.GONE);
                        ImageButton rightBtn = pge.getRightButton();
                        rightBtn.setImageDrawable(pge.getIcon(ButtonAction.search));
                        rightBtn.setBackground(null);
                        ((RelativeLayout.LayoutParams) rightBtn.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                        // Every non-hidden property name of the group is passed to the search so
                        // its result can return values for them.
                        final ArrayList<String> props = new ArrayList<String>();
                        for (Record recProp : group.getPropertyDefinitions().getRecord()) {
                            PropertyDefinition propDef = (PropertyDefinition) recProp;
                            if (!propDef.getVisibility().equals(Visibility.NONE)) {
                                props.add(propDef.getName());
                            }
                        }
                        rightBtn.setOnClickListener(new View.OnClickListener() {

                            @SuppressWarnings("unchecked")
                            @Override
                            public void onClick(View v) {
                                // The widget's records tag becomes `targetRecords`, so the pick
                                // applies to exactly the tasks sharing that widget.
                                targetRecords = (ArrayList<Record>) progressionField.getComponent().getTag(R.integer.records);
                                showEntitySearchActivity("task", null, targetRecords, props, group.getName(), group.getEntityName(),
                                        group.getEntityPropGroupName(), group.getEntityTypeId());
                            }
                        });
                    }
                    // The header is the group label, a line break, then the type labels joined by
                    // commas. For example, "Billing\nType A, Type B".
                    TextView txtPropGroupLabel = (TextView) viewGroup.findViewById(R.id.txtPropGroupLabel);
                    txtPropGroupLabel.setPadding(10, 0, 0, 0);
                    if (labels != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(group.getLabel());
                        sb.append('\n');
                        boolean firstLabel = true;
                        for (String l : labels) {
                            if (!firstLabel) {
                                sb.append(", ");
                            }
                            sb.append(l);
                            firstLabel = false;
                        }

                        txtPropGroupLabel.setText(sb.toString());
                    }
                    // Column 1 of the group's table shrinks and stretches so long inputs fit the
                    // screen width.
                    properties = (ViewGroup) viewGroup.findViewById(R.id.properties);
                    ((TableLayout) properties).setColumnShrinkable(1, true);
                    ((TableLayout) properties).setColumnStretchable(1, true);

                    // Resets the row counter for the group just opened.
                    i = 0;
                }
                // Only read-write definitions get a labelled row. The label view is stored on the
                // widget so `validate` can name it.
                if (pd.getVisibility().equals(Visibility.READ_WRITE)) {
                    ViewGroup propEditView = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_edit, null);
                    TextView txtPropLabel = (TextView) propEditView.findViewById(R.id.txtPropLabel);
                    // The colon added here is what `validate` cuts at when building its toast
                    // text.
                    txtPropLabel.setText(pd.getLabel() + ":");
                    progressionField.getComponent().setTag(R.integer.label, txtPropLabel);
                    propEditView.addView(progressionField.getComponent());
                    properties.addView(propEditView);
                    ++i;
                }
            }
            previousGroup = group.getName();
        }
        // The last group view is attached after the loop. If there is none, or it has no children,
        // the whole section is hidden.
        if (propGroupView != null) {
            if (viewGroup == null || viewGroup.getChildCount() <= 0) {
                propGroupView.setVisibility(View.GONE);
            } else if (viewGroup.getParent() == null) {
                propGroupView.addView(viewGroup);
            }
        }
    }

    /**
     * Handles the entity search result (request 5); a cancelled search changes nothing. Three
     * paths exist: a single property widget, a client or node pick for tasks, and a property group
     * fill.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SEARCH:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                // The search screen returns the picked record, the group and entity names, the
                // target entity ("task" or "item"), and optionally a record ref with the property
                // name it belongs to.
                Record selectedRecord = (Record) data.getExtras().getSerializable("selectedRecord");
                String propGroupName = data.getExtras().getString("propGroupName");
                String entityName = data.getExtras().getString("entityName");
                String targetEntityName = data.getExtras().getString("targetEntityName");
                RecordRef objectRecordRef = (RecordRef) data.getSerializableExtra("recordRef");
                String propDefName = data.getStringExtra("propDefName");
                // When a property name comes back, only the widget keyed by target entity and name
                // is updated, with the picked ref, and it is marked dirty.
                if (propDefName != null) {
                    ProgressionField field = dynamicFields.get(targetEntityName + "-" + propDefName);
                    if (field != null) {
                        field.setDirty();
                        FieldFactory.updateField(field.getComponent(), objectRecordRef);
                    }
                } else if ("task".equalsIgnoreCase(targetEntityName)) {
                    // Applies the pick to every task that was in the list when the search was
                    // launched.
                    for (Record r : targetRecords) {
                        Task task = (Task) r;
                        // Without a group name the pick came from the client or node row, so the
                        // ref, label and address go straight onto the task.
                        if (propGroupName == null) {
                            if (selectedRecord instanceof Client) {
                                Client client = (Client) selectedRecord;
                                task.setClientRef(RecordsUtils.createRecordRef(client));
                                task.getClientRef().setLabel(client.getLabel());
                                task.setClientAddress(client.getAddress());
                            } else if (selectedRecord instanceof Node) {
                                Node node = (Node) selectedRecord;
                                task.setNodeRef(RecordsUtils.createRecordRef(node));
                                task.getNodeRef().setLabel(node.getLabel());
                                task.setNodeAddress(node.getAddress());
                            }
                        }
                        // A picked client brings its defaults: tax config, price list and
                        // language. Each is copied only when set, so a missing default keeps the
                        // task's current value.
                        if (entityName.equalsIgnoreCase("client")) {
                            Client client = (Client) selectedRecord;
                            if (client.getTaxConfigRef() != null) {
                                task.setTaxConfigRef(client.getTaxConfigRef());
                            }
                            if (client.getProductPriceListRef() != null) {
                                task.setProductPriceListRef(client.getProductPriceListRef());
                            }
                            if (client.getLang() != null) {
                                task.setLang(client.getLang());
                            }
                            // A price list not found locally triggers a prompt to download it. The
                            // prompt is built inside the task loop, so each target task with an
                            // unknown list raises its own.
                            if (task.getProductPriceListRef() != null) {
                                if (dao.get(task.getProductPriceListRef()) == null) {
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                // Yes loads the list through the service and selects
                                                // it when loading succeeds.
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // Yes button clicked
                                                    progressionServiceConnection.getProgressionService().loadProductPriceList(task.getProductPriceListRef(), AsyncJob.create(BatchMandatoryFieldsActivity.this, true, new AsyncJobCallback() {

                                                        @Override
                                                        public void execute(AsyncJob job, boolean success) {
                                                            if (success) {
                                                                selectProductPriceList(task.getProductPriceListRef(), task);
                                                            } else {
                                                                // A cancelled load clears the task's price list and
                                                                // moves the spinner back to the empty choice. Other
                                                                // failures leave both as they are.
                                                                if (job.isCancel()) {
                                                                    task.setProductPriceListRef(null);
                                                                    Spinner ppList = (Spinner) findViewById(R.id.productPriceList);
                                                                    ppList.setSelection(0);
                                                                }
                                                            }
                                                        }
                                                    }));
                                                    break;

                                                // No clears the task's price list and resets the
                                                // spinner to the empty choice.
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    // No button clicked
                                                    task.setProductPriceListRef(null);
                                                    Spinner ppList = (Spinner) findViewById(R.id.productPriceList);
                                                    ppList.setSelection(0);
                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setCancelable(false);
                                    builder.setMessage(R.string.missingProductPriceList);
                                    builder.setPositiveButton(R.string.yes, dialogClickListener);
                                    builder.setNegativeButton(R.string.no, dialogClickListener);
                                    builder.show();
                                } else {
                                    // A list that is already local is selected at once, and the
                                    // task's ref is set to it.
                                    selectProductPriceList(task.getProductPriceListRef(), task);
                                }
                            }
                        }
                        // Moving the tax spinner fires its listener, which writes the chosen
                        // config to every task in the spinner's records tag and recomputes their
                        // item totals.
                        if (task.getTaxConfigRef() != null) {
                            selectTaxConfig(task.getTaxConfigRef());
                        }
                    }
                }
                // For a group fill, the returned map holds "group.id", "group.uid" and the
                // requested property values keyed by property name.
                if (propGroupName != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> ppv = (HashMap<String, String>) data.getExtras().getSerializable("props");
                    if (ppv != null) {
                        for (Record r : targetRecords) {
                            // The id and uid are written straight to each record, since no widget
                            // exists for them.
                            RecordsUtils.updatePropertyValue(r, propGroupName + ".id", ppv.get(propGroupName + ".id"));
                            RecordsUtils.updatePropertyValue(r, propGroupName + ".uid", ppv.get(propGroupName + ".uid"));
                            for (Map.Entry<String, String> entry : ppv.entrySet()) {
                                String propName = entry.getKey();
                                // A returned property with a widget on screen updates only the
                                // widget, and `updateFieldsInTasks` writes it to the records
                                // later. Without a widget, the value goes directly into every
                                // target record.
                                ProgressionField field = dynamicFields.get(targetEntityName + "-" + propName);
                                if (field != null) {
                                    FieldFactory.updateField(field.getComponent(), entry.getValue());
                                } else {
                                    for (Record r2 : targetRecords) {
                                        RecordsUtils.updatePropertyValue(r2, propName, ppv.get(propName));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // After a client or node pick the rows are refreshed. A client pick also
                    // clears nodes through the delete button, since a node from the previous
                    // client no longer applies.
                    showAddresses();
                    if (entityName.equalsIgnoreCase("client")) {
                        findViewById(R.id.deleteNode).performClick();
                    }
                }
                break;
        }
    }

    /**
     * Redraws the client and node rows from the first task in each row's records tag. Both rows
     * stay hidden unless `dao.isCieUseSpecificField()` is true.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void showAddresses() {
        // Both rows start hidden, so a row appears only when the checks below show it.
        findViewById(R.id.clientInfo).setVisibility(View.GONE);
        findViewById(R.id.nodeInfo).setVisibility(View.GONE);
        if (!dao.isCieUseSpecificField()) {
            return;
        }
        // These are the lists `displayStaticFields` stored in the label tags. Either may be null
        // when no task needed that row.
        ArrayList<Task> clients = (ArrayList<Task>) findViewById(R.id.txtClientLabel).getTag(R.integer.records);
        ArrayList<Task> nodes = (ArrayList<Task>) findViewById(R.id.txtNodeLabel).getTag(R.integer.records);
        if (clients != null && !clients.isEmpty()
                || nodes != null && !nodes.isEmpty()) {
            TextView txtClientLabel = (TextView) findViewById(R.id.txtClientLabel);
            // The label and address shown come from the first task only. Because every task in the
            // list gets the same pick, they agree after a search.
            if (clients != null && !clients.isEmpty()) {
                findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
                txtClientLabel.setVisibility(View.VISIBLE);
                Task task = clients.get(0);
                if (task.getClientRef() != null && task.getClientRef().getLabel() != null) {
                    txtClientLabel.setText(task.getClientRef().getLabel());
                    TextView txtClientAddress = (TextView) findViewById(R.id.txtClientAddress);
                    if (task.getClientAddress() != null) {
                        txtClientAddress.setText(task.getClientAddress().toString());
                    }
                }
                // Delete is usable only when the shown task has a client.
                findViewById(R.id.deleteClient).setEnabled(task.getClientRef() != null);
            }
            TextView txtNodeLabel = (TextView) findViewById(R.id.txtNodeLabel);
            if (nodes != null && !nodes.isEmpty()) {
                Task task = nodes.get(0);
                // With no client yet, the node cannot be chosen. The client row is offered instead
                // when the user may edit clients, and the node row stays hidden.
                if (task.getClientRef() == null) {
                    if (!dao.hasPermission(Permission.edit_tx_client)) {
                        findViewById(R.id.clientInfo).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
                    }
                } else {
                    findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
                    // On large layouts the node search button is shown again, since the client
                    // delete made it invisible.
                    if (isLargeLayout()) {
                        findViewById(R.id.searchNode).setVisibility(View.VISIBLE);
                    }
                    // Delete is usable only when the shown task already has a node.
                    findViewById(R.id.deleteNode).setEnabled(task.getNodeRef() != null);
                    if (task.getNodeRef() != null && task.getNodeRef().getLabel() != null) {
                        txtNodeLabel.setText(task.getNodeRef().getLabel());
                        TextView txtNodeAddress = (TextView) findViewById(R.id.txtNodeAddress);
                        if (task.getNodeAddress() != null) {
                            txtNodeAddress.setText(task.getNodeAddress().toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like the task pass but for the typed items of every task. Keys are "item-" plus the
     * name, and indexes continue after the task widgets so items sort after them. The widgets are
     * merged into `dynamicFields` at the end, so validation and saving treat items like tasks.
     */
    private void displayItemsDynamicProperties() {
        // Collects items across all tasks. Items without a type ref are skipped, since their
        // properties cannot be configured.
        List<TaskItem> items = new ArrayList<TaskItem>();
        for (Task task : tasks) {
            if (task.getTaskItemList() != null && task.getTaskItemList().getTaskItems() != null
                    && !task.getTaskItemList().getTaskItems().getRecord().isEmpty()) {
                for (Record r : task.getTaskItemList().getTaskItems().getRecord()) {
                    TaskItem taskItem = (TaskItem) r;
                    if (taskItem.getTaskItemTypeRef() != null) {
                        items.add(taskItem);
                    }
                }
            }
        }
        ViewGroup itemPropGroupView = (ViewGroup) findViewById(R.id.itemPropGroupView);
        // The item section hides at once when no task has typed items, and the passes below then
        // add nothing.
        if (items.isEmpty()) {
            itemPropGroupView.setVisibility(View.GONE);
        }
        // Items are ordered by ascending type id so the widgets and their labels group by item
        // type.
        Collections.sort(items, new Comparator<TaskItem>() {
            @Override
            public int compare(TaskItem lhs, TaskItem rhs) {
                return lhs.getTaskItemTypeRef().getId() < rhs.getTaskItemTypeRef().getId() ? -1
                        : (lhs.getTaskItemTypeRef().getId() > rhs.getTaskItemTypeRef().getId() ? 1 : 0);
            }
        });
        // Item widgets are kept apart until the end so `dynamicFields.size()` stays fixed while
        // indexes are assigned.
        Map<String, ProgressionField> mapDynamicFields = new HashMap<String, ProgressionField>();
        itemPropGroupsView = new HashMap<Long, Map>();
        cacheItemTypes = new HashMap<RecordRef, TaskItemType>();
        // Unlike the task pass, nothing here sets `showTaskView`; item widgets only affect the
        // item section.
        for (TaskItem taskItem : items) {
            // Each item type is loaded through `dao.get` at most once per ref.
            TaskItemType type = cacheItemTypes.get(taskItem.getTaskItemTypeRef());
            if (type == null) {
                type = (TaskItemType) dao.get(taskItem.getTaskItemTypeRef());
                cacheItemTypes.put(taskItem.getTaskItemTypeRef(), type);
            }
            // Items whose type has no groups or no property configurations contribute nothing.
            if (type.getPropertyGroups() == null || type.getPropertyGroups().getRecord().isEmpty()) {
                continue;
            }
            PropertyConfigurations propConfigurations = RecordsUtils.getPropertyConfigurations(type);
            if (propConfigurations == null || propConfigurations.getPropertyConfigurations() == null
                    || propConfigurations.getPropertyConfigurations().getProperty().isEmpty()) {
                continue;
            }
            for (Record r1 : type.getPropertyGroups().getRecord()) {
                PropertyGroup group = (PropertyGroup) r1;
                // Champ pour le nom si le PropertyGroup est lié à une entité
                if (!GenericValidator.isBlankOrNull(group.getEntityName())
                        && GenericValidator.isBlankOrNull((String) RecordsUtils.getPropertyValue(taskItem, group.getName()))) {
                    // Same entity-group rule as for tasks: the group name widget appears when that
                    // value is blank on the item and the group is mandatory for `toStep`.
                    PropertyConfiguration conf = RecordsUtils.getPropertyConfiguration(propConfigurations, group.getName());
                    if (conf != null) {
                        List<Integer> mandatoryLogicIds = conf.getMandatoryInLogicIds() != null ? conf.getMandatoryInLogicIds().getValue() : null;
                        if (mandatoryLogicIds != null && mandatoryLogicIds.contains(toStep.getLogicId())) {
                            PropertyDefinition pd = new PropertyDefinition();
                            pd.setName(group.getName());
                            pd.setWidget("text");
                            pd.setVisibility(group.getVisibility());
                            pd.setLabel(getString(R.string.name));
                            // The value is cast to `String`, so item property values here are
                            // expected to be text.
                            String propertyValue = (String) RecordsUtils.getPropertyValue(taskItem, pd.getName());
                            // Items sharing a property name share one widget, and its records tag
                            // gathers them all.
                            ProgressionField progressionField = mapDynamicFields.get("item-" + pd.getName());
                            if (progressionField == null) {
                                progressionField = new ProgressionField(this, FieldFactory
                                        .createField(this, taskItem, pd, propertyValue, null, conf,
                                                EditMode.PROGRESS));
                                // The task widget count plus the item widgets so far. For example,
                                // with 3 task widgets the first item widget gets index 3.
                                progressionField.setIndex(dynamicFields.size() + mapDynamicFields.size());
                                progressionField.getComponent().setTag(R.integer.prop_group, group);
                                progressionField.getComponent().setTag(R.integer.labels, new ArrayList<String>());
                            }
                            @SuppressWarnings("unchecked")
                            List<String> labels = (List<String>) progressionField.getComponent().getTag(R.integer.labels);
                            if (!labels.contains(type.getLabel())) {
                                labels.add(type.getLabel());
                            }
                            @SuppressWarnings("unchecked")
                            ArrayList<Record> recordInView = (ArrayList<Record>) progressionField.getComponent().getTag(R.integer.records);
                            if (recordInView == null) {
                                recordInView = new ArrayList<Record>();
                                progressionField.getComponent().setTag(R.integer.records, recordInView);
                            }
                            // Each item joins the records that the widget's value is written to.
                            recordInView.add(taskItem);
                            mapDynamicFields.put("item-" + pd.getName(), progressionField);
                        }
                    }
                }
                // A group without definitions can only contribute the name widget above.
                if (group.getPropertyDefinitions() == null
                        || group.getPropertyDefinitions().getRecord().isEmpty()) {
                    continue;
                }
                for (Record r : group.getPropertyDefinitions().getRecord()) {
                    PropertyDefinition pd = (PropertyDefinition) r;
                    // Only blank properties are offered for items too.
                    if (!GenericValidator.isBlankOrNull((String) RecordsUtils
                            .getPropertyValue(taskItem, pd.getName()))) {
                        continue;
                    }
                    PropertyConfiguration conf = RecordsUtils.getPropertyConfiguration(propConfigurations, pd.getName());
                    if (conf == null) {
                        continue;
                    }
                    String propertyValue = (String) RecordsUtils.getPropertyValue(taskItem, pd.getName());
                    List<Integer> mandatoryLogicIds = conf.getMandatoryInLogicIds() != null ? conf.getMandatoryInLogicIds().getValue() : null;
                    if (mandatoryLogicIds != null && mandatoryLogicIds.contains(toStep.getLogicId())) {
                        // Both the group and the definition must be read-write.
                        if (group != null && group.getVisibility().equals(Visibility.READ_WRITE)
                                && pd.getVisibility().equals(Visibility.READ_WRITE)) {
                            ProgressionField progressionField = mapDynamicFields.get("item-" + pd.getName());
                            if (progressionField == null) {
                                progressionField = new ProgressionField(this, FieldFactory.createField(
                                        this, taskItem, pd, propertyValue, null, conf, EditMode.PROGRESS));
                                progressionField.setIndex(dynamicFields.size() + mapDynamicFields.size());
                                progressionField.getComponent().setTag(R.integer.prop_group, group);
                                progressionField.getComponent().setTag(R.integer.labels, new ArrayList<String>());
                            }
                            @SuppressWarnings("unchecked")
                            List<String> labels = (List<String>) progressionField.getComponent().getTag(R.integer.labels);
                            if (!labels.contains(type.getLabel())) {
                                labels.add(type.getLabel());
                            }
                            @SuppressWarnings("unchecked")
                            ArrayList<Record> recordInView = (ArrayList<Record>) progressionField.getComponent().getTag(R.integer.records);
                            if (recordInView == null) {
                                recordInView = new ArrayList<Record>();
                                progressionField.getComponent().setTag(R.integer.records, recordInView);
                            }
                            recordInView.add(taskItem);
                            mapDynamicFields.put("item-" + pd.getName(), progressionField);
                        }
                    }
                }
            }
        }

        // Same layout walk as for task properties: group views change with the group name and are
        // reused by id from `itemPropGroupsView`.
        List<ProgressionField> fields = new ArrayList<ProgressionField>(mapDynamicFields.values());
        Collections.sort(fields);
        int i = 0;
        String previousGroup = "";
        ViewGroup viewGroup = null;
        ViewGroup properties = null;
        for (ProgressionField progressionField : fields) {
            PropertyDefinition pd = (PropertyDefinition) progressionField.getComponent().getTag(R.integer.prop_def);
            PropertyGroup group = (PropertyGroup) progressionField.getComponent().getTag(R.integer.prop_group);
            // Groups that are not read-write are skipped, but they still update the previous group
            // name.
            if (group.getVisibility().equals(Visibility.READ_WRITE)) {
                if (!group.getName().equals(previousGroup)) {
                    // A finished group view is attached only when it got at least one row.
                    if (i > 0 && itemPropGroupView != null && viewGroup.getParent() == null) {
                        itemPropGroupView.addView(viewGroup);
                    }
                    @SuppressWarnings("unchecked")
                    List<String> labels = (List<String>) progressionField.getComponent().getTag(R.integer.labels);
                    //vue d'édition d'un prop group
                    if (!itemPropGroupsView.containsKey(group.getId())) {
                        // A new item group view is inflated once per group id.
                        viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group_edit, null);
                        viewGroup.setPadding(10, 0, 10, 20);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("view", viewGroup);
                        itemPropGroupsView.put(group.getId(), map);
                    } else {
                        viewGroup = (ViewGroup) itemPropGroupsView.get(group.getId()).get("view");
                    }
                    // Entity-linked item groups get a search button, which searches with target
                    // "item" for the records sharing that widget.
                    if (!GenericValidator.isBlankOrNull(group.getEntityName())) {
                        PropertyGroupEdit pge = (PropertyGroupEdit) viewGroup;
                        ImageButton leftBtn = pge.getLeftButton();
                        leftBtn.setVisibility(View.GONE);
                        ImageButton rightBtn = pge.getRightButton();
                        rightBtn.setImageDrawable(pge.getIcon(ButtonAction.search));
                        ((RelativeLayout.LayoutParams) rightBtn.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                        final ArrayList<String> props = new ArrayList<String>();
                        for (Record recProp : group.getPropertyDefinitions().getRecord()) {
                            PropertyDefinition propDef = (PropertyDefinition) recProp;
                            if (!propDef.getVisibility().equals(Visibility.NONE)) {
                                props.add(propDef.getName());
                            }
                        }
                        rightBtn.setOnClickListener(new View.OnClickListener() {

                            @SuppressWarnings("unchecked")
                            @Override
                            public void onClick(View v) {
                                // The pick in `onActivityResult` is applied to exactly these
                                // items.
                                targetRecords = (ArrayList<Record>) progressionField.getComponent().getTag(R.integer.records);
                                showEntitySearchActivity("item", null, targetRecords, props, group.getName(), group.getEntityName(),
                                        group.getEntityPropGroupName(), group.getEntityTypeId());
                            }
                        });
                    }
                    // Padding is set again here for both new and reused views, which overrides the
                    // value set at inflation.
                    viewGroup.setPadding(20, 0, 20, 20);
                    TextView txtPropGroupLabel = (TextView) viewGroup.findViewById(R.id.txtPropGroupLabel);
                    txtPropGroupLabel.setPadding(10, 0, 0, 0);
                    // The header is the group label and the comma-joined item type labels, built
                    // as in the task pass.
                    if (labels != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(group.getLabel());
                        sb.append('\n');
                        boolean firstLabel = true;
                        for (String l : labels) {
                            if (!firstLabel) {
                                sb.append(", ");
                            }
                            sb.append(l);
                            firstLabel = false;
                        }
                        txtPropGroupLabel.setText(sb.toString());
                    }
                    properties = (ViewGroup) viewGroup.findViewById(R.id.properties);
                    ((TableLayout) properties).setColumnShrinkable(1, true);
                    ((TableLayout) properties).setColumnStretchable(1, true);
                    // Resets the row counter for the newly opened group.
                    i = 0;
                }
                // groupe de propriétés pour l'édition
                if (pd.getVisibility().equals(Visibility.READ_WRITE)) {
                    // Only read-write definitions get a row. The label view goes into the label
                    // tag for `validate`.
                    ViewGroup propEditView = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_edit, null);
                    TextView txtPropLabel = (TextView) propEditView.findViewById(R.id.txtPropLabel);
                    txtPropLabel.setText(pd.getLabel() + ":");
                    progressionField.getComponent().setTag(R.integer.label, txtPropLabel);
                    propEditView.addView(progressionField.getComponent());
                    // Rows are added only when a group table exists.
                    if (properties != null) {
                        properties.addView(propEditView);
                    }
                    ++i;
                }
            }
            previousGroup = group.getName();
        }
        // From here on, item widgets take part in `validate`, `updateFieldsInTasks` and state
        // saving.
        dynamicFields.putAll(mapDynamicFields);

        // The last group view is attached, or the section is hidden when it is missing or empty.
        if (itemPropGroupView != null) {
            if (viewGroup == null || viewGroup.getChildCount() <= 0) {
                itemPropGroupView.setVisibility(View.GONE);
            } else if (viewGroup.getParent() == null) {
                itemPropGroupView.addView(viewGroup);
            }
        }
    }

    /**
     * Reads the plain flag that decides whether `onBackPressed` asks before closing.
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Marks the screen as changed, which makes leaving ask for confirmation.
     */
    @Override
    public void setDirty() {
        setDirty(true);
    }

    /**
     * Sets the flag directly; it is also restored from saved state.
     */
    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Saves the tasks, target step, dirty flag, current widget values and the focused property.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("tasks", tasks);
        outState.putSerializable("toStep", toStep);
        outState.putBoolean("dirty", dirty);
        outState.putSerializable("recordsFields", new HashMap<RecordRef, ArrayOfRecordField>(mapRecordsFields));

        // propriétés dynamiques
        HashMap<String, String> dynamicFieldValues = new HashMap<String, String>();
        for (ProgressionField i : dynamicFields.values()) {
            PropertyDefinition pd = (PropertyDefinition) i.getComponent().getTag(R.integer.prop_def);
            if (pd != null) {
                dynamicFieldValues.put(pd.getName(), (String) FieldFactory.parseValue(i.getComponent()));
                // `focusField` changes only when a focused widget is found; otherwise it keeps its
                // previous value.
                if (i.getComponent().isFocused()) {
                    focusField = ((PropertyDefinition) i.getComponent().getTag(R.integer.prop_def)).getName();
                }
            }
        }
        outState.putSerializable("fieldValues", dynamicFieldValues);
        outState.putString("focusField", focusField);
        // The superclass call comes last, after this screen's entries are in the bundle.
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after `onCreate`, which has already rebuilt the widgets from the intent. The saved
     * tasks and values then replace the fresh ones.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The task list is read from the same bundle `onCreate` built the widgets' records tags
        // with.
        tasks = (ArrayList<Task>) savedInstanceState.getSerializable("tasks");
        toStep = (WorkflowStep) savedInstanceState.getSerializable("toStep");
        dirty = savedInstanceState.getBoolean("dirty");
        focusField = savedInstanceState.getString("focusField");
        HashMap<String, String> dynamicFieldValues = (HashMap<String, String>) savedInstanceState.getSerializable("fieldValues");
        // champs dynamiques
        for (ProgressionField field : dynamicFields.values()) {
            // Every widget needs a prop_def tag here, because its name is the lookup key.
            PropertyDefinition pd = (PropertyDefinition) field.getComponent().getTag(R.integer.prop_def);
            String val = dynamicFieldValues.get(pd.getName());
            // A name with no saved entry passes null to the widget update.
            FieldFactory.updateField(field.getComponent(), val);
            // Focus goes back to the first matching widget only, and `focusField` is cleared so no
            // other widget takes it.
            if (!GenericValidator.isBlankOrNull(focusField) && focusField.equalsIgnoreCase(pd.getName())) {
                field.getComponent().requestFocus();
                focusField = null;
            }
        }
    }

    /**
     * Fills the price list spinner with the lists from `dao`, plus an empty first entry. A
     * selection writes the chosen list, or null for the empty entry, to every task in the
     * spinner's records tag.
     */
    private void fillProductPriceList() {
        final Spinner spinner = (Spinner) findViewById(R.id.productPriceList);
        // Position 0 gets a blank `ProductPriceList` with no id. `validate` treats that position
        // as missing, and the listener turns it into a null ref.
        List<ProductPriceList> productPriceLists = dao.getProductPriceListsForSpinner();
        // Empty choice
        productPriceLists.add(0, new ProductPriceList());

        ArrayAdapter<ProductPriceList> adapter = new ArrayAdapter<ProductPriceList>(this, android.R.layout.simple_spinner_item, productPriceLists);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // One choice applies to all tasks in the tag, so tasks that share this row end up
                // with the same list.
                ProductPriceList productPriceList = (ProductPriceList) spinner.getSelectedItem();
                for (Task task : (List<Task>) spinner.getTag(R.integer.records)) {
                    task.setProductPriceListRef(productPriceList.getId() != null ? RecordsUtils.createRecordRef(productPriceList) : null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the tax spinner behind an empty first entry. A selection writes the ref to every task
     * in the spinner's records tag and recomputes their item totals.
     */
    private void fillTaxConfigList() {
        final TaxConfigSpinner spinner = (TaxConfigSpinner) findViewById(R.id.taxConfig);
        // With the Acomba module, only configs with an external id and exception 0 are listed.
        String whereClause = dao.hasModuleAcomba() ? "externalId is not null AND exception = 0" : null;
        List<TaxConfig> taxConfigs = dao.getTaxConfigs(whereClause, null);
        // Empty choice
        taxConfigs.add(0, new TaxConfig());

        // Position 0 is the blank `TaxConfig`, which `validate` rejects and the listener maps to a
        // null ref.
        ArrayAdapter<TaxConfig> adapter = new ArrayAdapter<TaxConfig>(this, android.R.layout.simple_spinner_item, taxConfigs);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TaxConfig selectedTaxConfig = (TaxConfig) spinner.getSelectedItem();
                for (Task task : (List<Task>) spinner.getTag(R.integer.records)) {
                    task.setTaxConfigRef(selectedTaxConfig.getId() != null ? RecordsUtils.createRecordRef(selectedTaxConfig) : null);
                    // Item totals are recomputed at once with the chosen config, or with null for
                    // the empty choice. The recomputed item lists are reloaded and saved only if
                    // `saveTasks` sees a changed ref.
                    if (task.getTaskItemList() != null) {
                        task.getTaskItemList().recomputeTotals(dao, selectedTaxConfig.getId() != null ? selectedTaxConfig : null);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Sélectionne dans la liste déroulante la tax config voulue
     *
     * @param taxConfigRef
     */
    @SuppressWarnings("unchecked")
    private void selectTaxConfig(RecordRef taxConfigRef) {
        // Moves the tax spinner to the config matching the ref. This fires the spinner listener,
        // so every task in its records tag follows the choice.
        Spinner spinner = ((Spinner) findViewById(R.id.taxConfig));
        ArrayAdapter<TaxConfig> adapter = (ArrayAdapter<TaxConfig>) spinner.getAdapter();
        // A spinner that was never filled (its block hidden) has no adapter and is left alone.
        if (adapter == null) {
            return;
        }

        // Starts at 1 so the empty choice is never matched.
        for (int i = 1; i < adapter.getCount(); i++) {
            TaxConfig tx = adapter.getItem(i);
            // A null ref picks the default config. Otherwise a positive id must equal the config
            // id, or the labels must match ignoring case. For example, a ref with id 0 and label
            // "Standard" matches a config labelled "standard".
            if ((taxConfigRef == null && tx.isDefaultConfig())
                    || (taxConfigRef != null && ((taxConfigRef.getId() > 0 && tx.getId().equals(taxConfigRef.getId()))
                    || tx.getLabel().equalsIgnoreCase(taxConfigRef.getLabel())))) {
                spinner.setSelection(i);
                return;
            }
        }
        // No match falls back to the empty choice, which `validate` then reports as missing.
        spinner.setSelection(0);
    }

    /**
     * Sélectionne dans la liste déroulante la liste de prix voulue
     *
     * @param productPriceListRef
     * @param selectedTask
     */
    private void selectProductPriceList(RecordRef productPriceListRef, Task selectedTask) {
        // Loads the list through `dao`; if it is not available locally, nothing is changed.
        ProductPriceList productPriceList = (ProductPriceList) dao.get(productPriceListRef);
        if (productPriceList == null) {
            return;
        }
        selectProductPriceList(productPriceList, selectedTask);
    }

    /**
     * Sélectionne dans la liste déroulante la liste de prix voulue
     *
     * @param productPriceList
     * @param selectedTask
     */
    @SuppressWarnings("unchecked")
    private void selectProductPriceList(final ProductPriceList productPriceList, final Task selectedTask) {
        // Sets the given task's ref first, so the task keeps the list even when the spinner is
        // hidden.
        if (productPriceList == null) {
            return;
        }
        selectedTask.setProductPriceListRef(RecordsUtils.createRecordRef(productPriceList));
        Spinner spinner = ((Spinner) findViewById(R.id.productPriceList));
        // With the spinner hidden there is no adapter to select in.
        if (spinner.getVisibility() == View.GONE) {
            return;
        }
        ArrayAdapter<ProductPriceList> adapter = (ArrayAdapter<ProductPriceList>) spinner.getAdapter();
        // Looks for the same id, skipping the empty choice at position 0.
        for (int i = 1; i < adapter.getCount(); i++) {
            ProductPriceList pp = adapter.getItem(i);
            if (pp.getId().equals(productPriceList.getId())) {
                spinner.setSelection(i);
                return;
            }
        }
        // A list not offered yet is appended and selected. For example, with [empty, A(1), B(2)]
        // and a list with id 5, it is added at position 3 and selected.
        adapter.add(productPriceList);
        spinner.setSelection(adapter.getCount() - 1);
    }

    /**
     * Indique si un champ est obligatoire pour un logicId quelque soit le fromStep
     *
     * @param propConfigurations contient les informations sur les propriétés
     * @param propName           propriété à tester
     * @return <code>true</code> si le champ est obligatoire pour un logicId quelque soit le fromStep
     */
    private boolean isMandatoryForProgress(PropertyConfigurations propConfigurations, String propName) {
        // A property without configuration is never mandatory.
        PropertyConfiguration conf = RecordsUtils.getPropertyConfiguration(propConfigurations, propName);
        if (conf == null) {
            return false;
        }
        boolean isMandatory = false;
        if (conf.getMandatoryInLogicIds() != null) {
            List<Integer> mandatoryLogicIds = conf.getMandatoryInLogicIds().getValue();
            // True only when the list exists and holds `toStep`'s logic id. For example, ids [2,
            // 4] with logic id 4 gives true, and with logic id 3 gives false.
            isMandatory = mandatoryLogicIds != null
                    && (mandatoryLogicIds.contains(toStep.getLogicId()));
        }
        return isMandatory;
    }

}
