/*
 * Shows task items drawn from several tasks in one table, so their confirmed quantities can be
 * raised or lowered with plus/minus buttons, barcode scans (camera scanner, DataWedge receiver or
 * keyboard-wedge keystrokes) or the item edit screen. Every change goes through the same steps:
 * the item is kept in modifiedTaskItems, moved to the end of taskItems, the list is marked dirty
 * and initView rebuilds the whole table. Two broadcast receivers keep the tasks list in step when
 * a task receives its ids or is deleted. Saving stores each modified item, queues an
 * UpdateRecordCommand for it under its parent task's UID and finishes with SAVE. Backing out of a
 * dirty list asks whether to save, discard or stay.
 */
package cc.diffusion.progression.android.activity.batch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.activity.task.TaskItemEditActivity;
import cc.diffusion.progression.android.activity.task.TaskItemListActivity;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Cette activité permet de confirmer rapidement les quantités d'une liste
 * d'items de tâches, provenant de plusieurs tâches, par clic ou par scan
 * de code-barres.
 */
public class BatchTaskItemListActivity extends ProgressionActivity implements
        DirtyAware, ActionMenuActivity, BarcodeAwareActivity {

    private static final Logger log = Logger.getLogger(BatchTaskItemListActivity.class);
    
    /**
     * Item id of the single Edit entry added by onCreateContextMenu.
     */
    private static final int MENU_EDIT = Menu.FIRST;

    private static final int MENU_ADD = Menu.FIRST;

    private static final int MENU_SAVE = Menu.FIRST+1;

    private static final int MENU_SEARCH = Menu.FIRST+2;

    private static final int MENU_DELETE = Menu.FIRST+1;

    /**
     * Distinct parent tasks of the listed items, used by the receivers to match broadcast UIDs and
     * to find the items to drop when a task is deleted.
     */
    private ArrayList<Task> tasks;

    /**
     * Items in display order; each changed item is moved to the end, so the most recent change
     * shows last.
     */
    private ArrayList<TaskItem> taskItems;

    /**
     * Items changed since the screen opened; save writes only these, and contains/remove rely on
     * TaskItem equality to replace older copies.
     */
    private ArrayList<TaskItem> modifiedTaskItems;

    /**
     * Set by any quantity change or accepted edit; onBackPressed reads it to decide whether to ask
     * before leaving.
     */
    private boolean listDirty;

    /**
     * Keystroke buffer for keyboard-mode scanners; stays null until the first key arrives and is
     * emptied after each ENTER.
     */
    private StringBuilder barcode;

    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_item_list);
        listDirty = false;
        // The extra is read as a raw list of identifiers and passed to the dao, which returns the
        // items whose quantities are to be confirmed.
        ArrayList taskItemUids = (ArrayList) getIntent().getSerializableExtra("tasksUid");

        this.modifiedTaskItems = new ArrayList<>();
        this.tasks = new ArrayList<>();
        taskItems = dao.getTaskItemsForQuantityConfirmed(taskItemUids);
        // Collects each parent task only once; contains stops duplicates when several items belong
        // to the same task.
        for (TaskItem ti : taskItems) {
            Task task = dao.getTaskFromItem(ti);
            if (!tasks.contains(task)) {
                tasks.add(task);
            }
        }
        
        // Met à jour les identifiants d'une tâche lors de sa création.
        IntentFilter filter = new IntentFilter("cc.diffusion.progression.android.ACTION_CREATE_TASK");
        filter.addCategory("cc.diffusion.progression.android.NEW_TASK_ID");
        // Matches tasks by UID and copies the new id, code and item-list id from the extras, with
        // the list id defaulting to 0 when absent; a blank UID is ignored.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                String txUid = intent.getExtras().getString("uid");
                if (GenericValidator.isBlankOrNull(txUid)) {
                    return;
                }
                // There is no break, so every task with that UID is updated.
                for (Task t : tasks) {
                    if (txUid.equals(t.getUID())) {
                        t.setId(intent.getExtras().getLong("task_id"));
                        t.setCode(intent.getExtras().getString("code"));
                        t.getTaskItemList().setId(
                                intent.getLongExtra("task_item_list_id", 0));
                    }
                }
            }
        };
        registerManagedReceiver(broadcastReceiver, filter);

        // Gère la suppression d'une tâche.
        IntentFilter f = new IntentFilter("cc.diffusion.progression.android.ACTION_DELETE");
        f.addCategory("cc.diffusion.progression.android.OTHER");
        // On deletion, the task's items leave both lists before the task itself, then the table is
        // redrawn without them.
        registerManagedReceiver(new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                String txUid = intent.getExtras().getString("txUID");
                if (!GenericValidator.isBlankOrNull(txUid)) {
                    for (Task t : tasks) {
                        if (t.getUID().equals(txUid)) {
                            // Supprime tous les items de la tâche de la liste
                            for (Record r : t.getTaskItemList().getTaskItems().getRecord()) {
                                TaskItem taskItem = (TaskItem) r;
                                taskItems.remove(taskItem);
                                modifiedTaskItems.remove(taskItem);
                            }
                            tasks.remove(t);
                            initView();
                            // The break is required because tasks was just modified inside its own
                            // for-each loop; continuing would make the iterator throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }
        }, f);
        
        // DataWedge scans go through processBarcode, the same path as camera and keyboard scans.
        MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
            
            @Override
            public void process(String barcode) {
                processBarcode(barcode);
            }
        });

        initView();
    }
    
    /**
     * Permet de rafraîchir ce qui a besoin d'être rafraîchi quand un changement
     * est fait au niveau de la configuration (display, etc.).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TableLayout tableLayout = (TableLayout) findViewById(R.id.list);
        // Columns are collapsed only when the layout is neither landscape nor large: a portrait
        // phone hides them, while a landscape or large screen shows them.
        for (int i : TaskItemListActivity.COLUMNS_TO_HIDE) {
            tableLayout.setColumnCollapsed(i, !isLandscapeLayout() && !isLargeLayout());
        }
    }
    
    /**
     * Rebuilds the table from scratch. Each item gets a separator before it (except the first), a
     * main row, then one row for each displayed property, in taskItems order.
     */
    private void initView() {
        TableLayout tableLayout = (TableLayout) findViewById(R.id.list);
        
        tableLayout.removeAllViews();
        
        // Colonnes à cacher en orientation portrait
        for (int i : TaskItemListActivity.COLUMNS_TO_HIDE) {
            tableLayout.setColumnCollapsed(i, !isLandscapeLayout() && !isLargeLayout());
        }
        
        TableRow itemRow;
        // Starts false so that no separator precedes the first item; it becomes true after the
        // first row.
        boolean first = false;
        /* Ligne par item de tâche */
        for (TaskItem taskItem : taskItems) {
        	if (first) {
        		// Ligne de séparation entre les items de tâches
        		TableRow line = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_line_ruler, null);
        		tableLayout.addView(line);
        	} else {
        		first = true;
        	}
        	
            // Réutilise la version modifiée de l'item de tâche, si elle existe
            if (modifiedTaskItems.contains(taskItem)) {
                taskItem = modifiedTaskItems.get(modifiedTaskItems
                        .indexOf(taskItem));
            }
            ItemClickListener itemClickListener = new ItemClickListener(
                    taskItem);
            itemRow = (TableRow) getLayoutInflater().inflate(
                    R.layout.task_item_list_line, null);
            final TaskItem item = taskItem;
            ImageButton inc = (ImageButton) itemRow
                    .findViewById(R.id.increaseQty);
            inc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// Plus does nothing once confirmed equals requested, so 5/5 stays 5/5. It
                	// still adds when confirmed already differs, including when it is above the
                	// request, so 6/5 becomes 7/5.
                	if (item.getQuantity() != item.getQuantityConfirmed()) {
                		incrementQuantity(item, 1);
                	}
                }
            });

            ImageButton dec = (ImageButton) itemRow
                    .findViewById(R.id.decreaseQty);
            dec.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Minus applies unconditionally, so 0/5 becomes -1/5.
					incrementQuantity(item, -1);
				}
			});

            // Couleur des + et - selon la couleur de texte par défaut
            final int textColor = getDefaultTextColor();
            ((ImageButton) itemRow
                    .findViewById(R.id.increaseQty))
                            .setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus_circle).color(textColor));
            ((ImageButton) itemRow
                    .findViewById(R.id.decreaseQty))
                            .setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_minus_circle).color(textColor));

            // Permet de retrouver l'item à partir de la ligne
            itemRow.setTag(taskItem);
            
            // Menu contextuel
            registerForContextMenu(itemRow);

            itemRow.setOnClickListener(itemClickListener);
            
            // Runs before any property rows exist, which is why those rows take their colors
            // separately below.
            showQuantityAndTotalForItem(itemRow, taskItem);

            TextView description = (TextView) itemRow
                    .findViewById(R.id.description);
            description.setText(taskItem.getLabel());

            tableLayout.addView(itemRow);

            // Ligne par propriétés
            if (taskItem.getProperties() != null && taskItem.getTaskItemTypeRef() != null) {

                List<TableRow> propRows = new ArrayList<>();
                // Stores the property rows on the main row under the prop_lines key so that
                // showQuantityAndTotalForItem recolors them with the item.
                itemRow.setTag(R.integer.prop_lines, propRows);

                final TaskItemType taskItemType = (TaskItemType) dao.get(taskItem.getTaskItemTypeRef());

                for (Property property : taskItem.getProperties().getProperty()) {

                    final PropertyGroup propGroup = RecordsUtils.getPropertyGroupByPropName(taskItemType, property.getName());
                    // Properties whose group has visibility NONE are skipped.
                    if (propGroup != null && propGroup.getVisibility() == Visibility.NONE) {
                        continue;
                    }

                    final PropertyDefinition propertyDefinition = RecordsUtils.getPropertyDefinitionByName(taskItemType, property.getName());
                    // Since && binds tighter than ||, a property is skipped when it has no
                    // definition and a dotted name, or when its definition is hidden. A property
                    // without a definition whose name has no dot is still shown, with its raw name
                    // as the label.
                    if (propertyDefinition == null && property.getName().indexOf('.') > -1 || (propertyDefinition != null && propertyDefinition.getVisibility() == Visibility.NONE)) {
                        continue;
                    }

                    // Label precedence: the definition's label, then the group's label, then the
                    // property name.
                    final String label = propertyDefinition != null ? propertyDefinition.getLabel() :
                        propGroup != null ? propGroup.getLabel() : property.getName();

                    // Null or empty values produce no row.
                    if (property.getValue() != null
                            && property.getValue().toString().length() > 0) {

                        TableRow propRow = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_line_prop,
                                null);

                        propRow.setOnClickListener(itemClickListener);

                        TextView pDescription = (TextView) propRow.findViewById(R.id.description);

                        // Utilise la couleur de fond de l'item
                        int color = getBackgroundColorForItemLine(taskItem);
                        pDescription.setPadding(5, 0, 0, 0);
                        pDescription.setTextColor(Utils.getReadableColor(this, color));
                        String value = property.getValue().toString();
                        // Only values with a definition are formatted; the others are shown as
                        // their plain string.
                        if (propertyDefinition != null) {
                            value = FieldFactory.formatProperty(
                                    propertyDefinition, value, this);
                        }
                        pDescription.setText(label + ": " + value);

                        propRow.setBackgroundColor(color);

                        tableLayout.addView(propRow);
                        propRows.add(propRow);
                    }
                }
            }
        }
    }

    /**
     * Records the time of change, adds quantBy to the confirmed quantity, marks the list dirty,
     * makes this instance the stored modification and redraws. For example, with items A, B, C,
     * incrementing A leaves taskItems as B, C, A.
     */
    private void incrementQuantity(TaskItem taskItem, int quantBy) {
        TableLayout tableLayout = (TableLayout) findViewById(R.id.list);

        // Finds the item's main row through its tag; findViewWithTag compares tags with equals.
        ViewGroup view = (ViewGroup) tableLayout.findViewWithTag(taskItem);

        taskItem.setUpdated(new Date(System.currentTimeMillis()));

        float quant = taskItem.getQuantityConfirmed();
        // Quantities are floats, so 2.5 confirmed plus 1 gives 3.5.
        taskItem.setQuantityConfirmed(quant + quantBy);
        showQuantityAndTotalForItem(view, taskItem);

        setDirty();
        
        // Permet de remplacer l'affichage et/ou de s'assurer que le contenu est mis à jour.
        if (modifiedTaskItems.contains(taskItem)) {
            // Removing first and then adding replaces any equal older instance with the one just
            // changed.
            modifiedTaskItems.remove(taskItem);
        }
        modifiedTaskItems.add(taskItem);
        // Remove-then-add moves the item to the end of the display order.
        taskItems.remove(taskItem);
        taskItems.add(taskItem);
        
        // Redessine la liste
        initView();
    }

    // Permet de mettre à jour la quantité ainsi que les couleurs de la ligne
    private void showQuantityAndTotalForItem(View view, TaskItem taskItem) {
        
        // Callers may pass null; the row is then looked up through its item tag.
        if (view == null) {
            TableLayout tableLayout = (TableLayout) findViewById(R.id.list);

            view = (ViewGroup) tableLayout.findViewWithTag(taskItem);
        }

        // Permet de modifier la couleur de ligne suivant les quantités
        int color = getBackgroundColorForItemLine(taskItem);
        view.setBackgroundColor(color);
        int textColor = Utils.getReadableColor(this, color);
        ((TextView) view.findViewById(R.id.description)).setTextColor(textColor);

        // Appliquer les modifications sur les propriétés également
        @SuppressWarnings("unchecked")
        List<TableRow> propRows = (List<TableRow>) view.getTag(R.integer.prop_lines);
        if (propRows != null) {
            for (TableRow propRow : propRows) {
                propRow.setBackgroundColor(color);
                ((TextView) propRow.findViewById(R.id.description)).setTextColor(textColor);
            }
        }

        TextView qty = (TextView) view.findViewById(R.id.qty);
        
        // US locale without grouping gives a stable format: 1234.5 confirmed of 2000 requested
        // shows as "1234.5/2000".
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setGroupingUsed(false);

        qty.setText(formatter.format(taskItem.getQuantityConfirmed()) + "/"
                + formatter.format(taskItem.getQuantity()));
        qty.setTextColor(textColor);

        ((ImageButton) view.findViewById(R.id.increaseQty))
        		.setImageDrawable(new IconDrawable(this,
        				FontAwesomeIcons.fa_plus_circle).color(textColor));
        ((ImageButton) view.findViewById(R.id.decreaseQty))
                .setImageDrawable(new IconDrawable(this,
                        FontAwesomeIcons.fa_minus_circle).color(textColor));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tasks list is not saved; on recreation onCreate rebuilds it from the intent before
        // the restore step runs.
        outState.putSerializable("taskItems", taskItems);
        outState.putSerializable("modifiedTaskItems", modifiedTaskItems);
        outState.putBoolean("listDirty", listDirty);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored lists replace those that onCreate loaded from the dao, and the view is
        // redrawn from them.
        taskItems = (ArrayList<TaskItem>) savedInstanceState.getSerializable("taskItems");
        modifiedTaskItems = (ArrayList<TaskItem>) savedInstanceState.getSerializable("modifiedTaskItems");
        // The current value is used as the default when the key is absent.
        listDirty = savedInstanceState.getBoolean("listDirty", listDirty);
        initView();
    }

    private void showTaskItemEditActivity(TaskItem taskItemToEdit) {
        // Préparation des arguments
        Task task = dao.getTaskFromItem(taskItemToEdit);
        // Items without a parent task cannot be edited, so nothing opens.
        if (task == null) {
            return;
        }

        TaskType taskType = (TaskType) dao.get(task.getTypeRef());

        Intent taskItemEdit = new Intent(this, TaskItemEditActivity.class);
        taskItemEdit.putExtra("taskItem", taskItemToEdit);
        taskItemEdit.putExtra("task", task);
        taskItemEdit.putExtra("taskType", taskType);
        // Indique que l'édition provient de la confirmation en lot
        taskItemEdit.putExtra("batchProgress", true);

        // Request code 0 lets onActivityResult tell an edit result apart from a scanner result.
        startActivityForResult(taskItemEdit, 0);
    }

    
    /* ********************************************************************* */
    /* CLASSE INTERNES ET MÉTHODES REQUISES
     * ********************************************************************* */
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuItem edit = menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.edit
        );
        // The listener captures the item tagged on the pressed row when the menu is built, not
        // when the entry is clicked.
        edit.setOnMenuItemClickListener(new MenuItemClickListener((TaskItem) v.getTag()) {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showTaskItemEditActivity(getTaskItem());
                return false;
            }
        });
    }


    @Override
    public void onBackPressed() {
        // A clean list closes without setting a result. Otherwise a non-cancelable dialog offers
        // Yes (save and finish), No (finish with RESULT_CANCELED) and Cancel (stay on the screen).
        if (!isDirty()) {
            finish();
        } else {
            
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        save();
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        break;
                    case Dialog.BUTTON_NEUTRAL:
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.saveChanges);
            builder.setPositiveButton(R.string.yes, onClickListener);
            builder.setNeutralButton(R.string.no, onClickListener);
            builder.setNegativeButton(R.string.cancel, onClickListener);
            builder.show();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Scanner results come back with IntentIntegrator's request code; any other request code
        // comes from the edit screen.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Récupère le résultat
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    String barcode = result.getContents();
                    processBarcode(barcode);
                }
            }            
        } else {
            // Any result other than cancel counts as an edit. The returned item replaces its older
            // copy in both lists and moves to the end, just as in incrementQuantity.
            if (resultCode != Activity.RESULT_CANCELED) {
                setDirty();
                TaskItem item = (TaskItem) intent.getSerializableExtra("taskItem");
                 // Remplacer l'affichage et/ou m'assurer que le contenu est mis à jour.
                if (modifiedTaskItems.contains(item)) {
                    modifiedTaskItems.remove(item);
                }
                modifiedTaskItems.add(item);
                taskItems.remove(item);
                taskItems.add(item);
                initView();
            }
        }

    }

    /**
     * Searches in three passes of falling priority: product code, then product description or
     * label, then item label or any string property value. Each match is case-insensitive and only
     * counts items whose confirmed quantity differs from the requested one. The first match gains
     * 1; otherwise a toast names the barcode.
     */
    @Override
    public void processBarcode(String barcode) {
        // Recherche du TaskItem concerné
        TaskItem taskItem = null;
        for (TaskItem current : taskItems) {
            if (current.getProductRef() != null) {
                // Skipping items at 5/5 lets a second item for the same product, say at 2/5,
                // receive the scan instead.
                if (current.getQuantityConfirmed() != current.getQuantity()) {
                    Product product = (Product) dao.get(current.getProductRef());
                    if (barcode.equalsIgnoreCase(product.getCode())) {
                        taskItem = current;
                        break;
                    }            
                }
            }
        }
        
        // Si pas trouvé via le code, essayer via la description ou le libellé
        if (taskItem == null) {
            for (TaskItem current : taskItems) {
                if (current.getProductRef() != null) {
                    if (current.getQuantityConfirmed() != current.getQuantity()) {
                        // The product is fetched again for each candidate item in this pass.
                        Product product = (Product) dao.get(current.getProductRef());
                        if (barcode.equalsIgnoreCase(product.getDescription()) || barcode.equalsIgnoreCase(product.getLabel())) {
                            taskItem = current;
                            break;
                        }
                    }
                }
            }
        }
        
        // Cherche du côté de l'item de tâche
        if (taskItem == null) {
            for (TaskItem current : taskItems) {
                if (barcode.equalsIgnoreCase(current.getLabel())) {
                    if (current.getQuantityConfirmed() != current.getQuantity()) {
                        taskItem = current;
                        break;
                    }
                }
                // A string property equal to the barcode selects the item, but only while its
                // quantity is still open. The inner break leaves only the property loop, so the
                // check below ends the item loop.
                if (current.getProperties() != null && current.getProperties().getProperty() != null) {
                    for (Property p : current.getProperties().getProperty()) {
                        if (p.getValue() instanceof String) {
                            if (barcode.equalsIgnoreCase((String) p.getValue()) && 
                                    current.getQuantityConfirmed() != current.getQuantity()) {
                                
                                taskItem = current;
                                break;
                            }                    
                        }
                    }            
                }
                if (taskItem != null) {
                    break;
                }
            }
        }
        
        if (taskItem != null) {
            incrementQuantity(taskItem, 1);
        } else {
            Toast.makeText(
                    this,
                    String.format(getString(R.string.barcodeNotFound),
                            barcode), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public int getMenuId() {
        return R.menu.batch_task_item_list;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuItem scanItem = menu.findItem(R.id.scan);
        // The scan entry is visible only when the BARCODE_ACTIVE mobile setting equals "true",
        // ignoring case.
        scanItem.setVisible("true".equalsIgnoreCase(
                RecordsUtils.getMobileSettingValue(this, MobileSetting.BARCODE_ACTIVE)));
        scanItem.setIcon(new IconDrawable(this,
                FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.scan) {
            // The scanner's answer comes back through onActivityResult under
            // IntentIntegrator.REQUEST_CODE.
            new IntentIntegrator(this).initiateScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void setupActionButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
        
        // Places the button at the bottom right with a 20-pixel margin on the right and bottom
        // edges.
        params.setMargins(0, 0, 20, 20);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        
        fab.setLayoutParams(params);
        // The tint list has a single entry, giving the button the plive color as its background
        // tint.
        fab.setBackgroundTintList(new ColorStateList(
                new int[][] { new int[] { 0 } }, new int[] { getResources()
                        .getColor(R.color.plive) }));

        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save)
                .color(Color.WHITE));
        
        // The button saves immediately, with no confirmation.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
          });
    }

    /**
     * Stores each modified item through the dao and queues an UpdateRecordCommand for it under its
     * parent task's UID. It then finishes with SAVE even when nothing was modified.
     */
    private void save() {
        if (!modifiedTaskItems.isEmpty()) {
            for (TaskItem taskItem : modifiedTaskItems) {
                dao.saveTaskItem(taskItem, 0);
                Task task = dao.getTaskFromItem(taskItem);
                dao.queueCommand(this, progressionServiceConnection,
                        new UpdateRecordCommand(taskItem), task.getUID(), true);
            }
        }
        setResult(SAVE, new Intent());
        finish();
    }
    
    @Override
    public boolean isDirty() {
        return listDirty;
    }

    @Override
    public void setDirty() {
        setDirty(true);
    }

    @Override
    public void setDirty(boolean listDirty) {
        this.listDirty = listDirty;
    }
    
    /**
     * Quantities are compared exactly as floats: 3/5 stays transparent, 5/5 turns green and 6/5
     * turns orange, because the second test runs after the first.
     */
    private int getBackgroundColorForItemLine(TaskItem taskItem) {
        int color = Color.TRANSPARENT;
        // Changer la couleur pour vert si quantité confirmé = quantité demandée
        if (taskItem.getQuantity() == taskItem.getQuantityConfirmed()) {
            color = Color.parseColor("#20AB56");
        }
        // Changer la couleur pour orange si quantité confirmé supérieure à la
        // quantité demandée
        if (taskItem.getQuantityConfirmed() > taskItem.getQuantity()) {
            color = Color.parseColor("#E87800");
        }
        
        return color;
    }

    private int getDefaultTextColor() {
        // Takes the current text color of the item view in this layout so the plus/minus icons
        // match the theme's text.
        TextView textView = (TextView) findViewById(R.id.item);
        return textView.getCurrentTextColor();
    }
    
    /**
     * Binds a task item to a menu entry when the menu is built; subclasses read it back through
     * getTaskItem.
     */
    private abstract class MenuItemClickListener implements
            MenuItem.OnMenuItemClickListener {

        private TaskItem taskItem;

        public MenuItemClickListener(TaskItem taskItem) {
            this.taskItem = taskItem;
        }

        public TaskItem getTaskItem() {
            return taskItem;
        }

        @Override
        public abstract boolean onMenuItemClick(MenuItem item);
    }
    
    /**
     * Attached to both the main row and its property rows, so tapping any of them opens the editor
     * for the same item.
     */
    private class ItemClickListener implements View.OnClickListener {

        private TaskItem taskItem;

        public ItemClickListener(TaskItem taskItem) {
            super();
            this.taskItem = taskItem;
        }

        @Override
        public void onClick(View v) {
            showTaskItemEditActivity(taskItem);
            return;
        }

    }
    
    /**
     * Accumule les caractères reçus d'une douchette en mode clavier ;
     * la touche ENTER termine le code (voir dispatchKeyEvent).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is left out of the buffer so that leaving the screen does not add a
        // character to a pending code.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (barcode == null) {
            barcode = new StringBuilder();
        }
        // Each key's display label is appended; the collected text is only used when
        // dispatchKeyEvent sees ENTER.
        barcode.append(event.getDisplayLabel());
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ENTER with a non-empty buffer sends the code to processBarcode, resets the buffer and
        // consumes the event, so ENTER itself never reaches onKeyDown. The key-up that follows
        // finds the buffer empty and passes through normally, and an ENTER pressed with an empty
        // buffer goes on to onKeyDown like any other key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                barcode != null && barcode.length() > 0) {
            processBarcode(Utils.stripControlChars(barcode));
            barcode = new StringBuilder();
            
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
