/*
 * Shows one task's time entries as a table, lets the user add or edit entries through an editor
 * screen, refresh them from the server and bill them. onCreate loads the task from the UID in the
 * launching intent, registers a sync broadcast receiver and draws the list with initView, which
 * reads only the in-memory task.getTimeEntries(). fetchTimeEntries either starts a sync first,
 * when the task still has queued commands, or searches the server directly and replaces the local
 * entries. The `fetching` flag is shared between that method and the receiver: while it is true,
 * the receiver either calls the fetch again or stops waiting. Editor results come back through
 * onActivityResult, which patches the in-memory list and redraws it.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.timeEntry.TaskTimeEntryEditActivity;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.SearchRecordsCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TimesheetUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TaskTimesheetActivity extends BaseTaskActivity implements DirtyAware, ActionMenuActivity
{
    private static final Logger log = Logger.getLogger(TaskTimesheetActivity.class);
    /**
     * Set when the user bills entries or returns from the editor with a result; it is never
     * cleared in this class and is read through isDirty.
     */
    private boolean dirty;
    /**
     * Formats only the day part of an entry's start, with no time of day; it is used only from
     * initView on the UI thread.
     */
    private DateFormat DF = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Starts false so that a sync broadcast arriving before any refresh is requested does
        // nothing beyond showing its error text.
        fetching = false;
        setContentView(R.layout.task_timesheet_list);

        String uid = getIntent().getStringExtra("taskUid");
        // The rest of the class dereferences task without null checks, so the intent must carry
        // the UID of a task the dao can find.
        task = dao.getTaskByUID(uid);
        setTitle(Utils.getTaskTxListNumber(dao, task, this));

        // The receiver gets only sync broadcasts that carry this category; it is registered
        // through registerManagedReceiver.
        IntentFilter filter = new IntentFilter("android.intent.action.SYNC");
        filter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
        registerManagedReceiver(new BroadcastReceiver()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String err = intent.getStringExtra("error");
                ArrayList<String> errorUIDS = (ArrayList<String>) intent.getSerializableExtra("errorsUid");
                // Any error text from the broadcast is shown whether or not a refresh is in
                // progress.
                if (!GenericValidator.isBlankOrNull(err)) {
                    Toast.makeText(TaskTimesheetActivity.this, err, Toast.LENGTH_LONG).show();
                }

                boolean canceled = intent.getBooleanExtra("canceled", false);
                // The refresh stops waiting when the sync was canceled or when this task's UID is
                // among the failed UIDs. The server-problem toast is shown only in the error case,
                // not on cancel.
                if (fetching && (canceled || (errorUIDS != null && errorUIDS.contains(task.getUID())))) {
                    fetching = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (!canceled) {
                        Toast.makeText(TaskTimesheetActivity.this, R.string.serverSideProblem, Toast.LENGTH_LONG).show();
                    }
                } else if (!canceled && dao.getCommandEntriesCount(task.getUID()) == 0 && fetching) {
                    // This path covers a refresh that first had to push queued commands: once the
                    // queue for this task is empty, the server search can run.
                    fetchTimeEntries();
                }
            }
        }, filter);

        initView();
    }

    private void initView()
    {
        TableLayout tl = findViewById(R.id.list);
        // The table is rebuilt from scratch on each call, so repeated redraws after edits or
        // fetches do not duplicate rows.
        tl.removeAllViews();

        List<TimeEntry> timeEntries = new ArrayList<>();
        if (task.getTimeEntries() != null && !task.getTimeEntries().getRecord().isEmpty()) {
            long hrId = humanResource != null ? humanResource.getId() : 0;
            for (Record record : task.getTimeEntries().getRecord()) {
                TimeEntry timeEntry = (TimeEntry) record;
                // The main human resource sees every entry. Other users see only entries whose
                // human resource id equals theirs, and with no current human resource hrId is 0.
                if (isMainHR() || (timeEntry.getHumanResourceRef() != null && hrId == timeEntry.getHumanResourceRef().getId())) {
                    timeEntries.add(timeEntry);
                }
            }
        }

        if (!timeEntries.isEmpty()) {
            Collections.sort(timeEntries, new Comparator<TimeEntry>()
            {
                @Override
                public int compare(TimeEntry o1, TimeEntry o2)
                {
                    // Entries with no start sort after dated ones. For example, if o1 has no start
                    // and o2 has one, the result is 1 and o1 goes last; if only o2 lacks a start,
                    // the result is -1. Two missing starts compare as equal.
                    if (o1.getStart() == null || o2.getStart() == null) {
                        return o1.getStart() == null ? (o2.getStart() == null ? 0 : 1) : -1;
                    }
                    return o1.getStart().compareTo(o2.getStart());
                }
            });


            // A separator goes between entries but not before the first one; the closing separator
            // after the loop ends the list.
            boolean separator = false;
            for (TimeEntry timeEntry : timeEntries) {
                if (separator) {
                    View separatorView = new View(this);
                    separatorView.setBackgroundColor(0xFFCCCCCC);
                    tl.addView(separatorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                } else {
                    separator = true;
                }

                TableRow line = (TableRow) getLayoutInflater().inflate(R.layout.task_timesheet_list_line, null);
                // Both rows of an entry share one listener, so tapping either row opens the editor
                // for that entry.
                ClickListener clickListener = new ClickListener(timeEntry);
                line.setOnClickListener(clickListener);

                if (timeEntry.getActivityRef() != null) {
                    // If the activity reference cannot be resolved in the dao, the row keeps its
                    // layout defaults for the icon and label.
                    Activity activity = (Activity) dao.get(timeEntry.getActivityRef());
                    if (activity != null) {
                        generateActivityIcon((ImageView) line.findViewById(R.id.imgActivity), activity);
                        ((TextView) line.findViewById(R.id.activity)).setText(activity.getLabel());
                    }
                }

                if (timeEntry.getStart() != null) {
                    ((TextView) line.findViewById(R.id.startDate)).setText(DF.format(timeEntry.getStart()));
                }

                tl.addView(line);

                TableRow line2 = (TableRow) getLayoutInflater().inflate(R.layout.task_timesheet_list_line2, null);
                line2.setOnClickListener(clickListener);

                // The second row, with the human resource label, is added to the table only when
                // the entry has a human resource reference.
                if (!(timeEntry.getHumanResourceRef() == null)) {
                    ((TextView) line2.findViewById(R.id.hr)).setText(timeEntry.getHumanResourceRef().getLabel());
                    tl.addView(line2);
                }

                // A duration is written only for entries that have an end.
                if (!(timeEntry.getEnd() == null)) {
                    ((TextView) line2.findViewById(R.id.duration)).setText(Utils.formatDuration(timeEntry.getDuration()));
                }
            }

            View separatorView = new View(this);
            separatorView.setBackgroundColor(0xFFCCCCCC);
            tl.addView(separatorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            addWhiteSpace((ViewGroup) findViewById(R.id.list));
        }
    }

    @Override
    public int getMenuId()
    {
        return R.menu.task_timesheet;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.sync).
                setIcon(new IconDrawable(this, FontAwesomeIcons.fa_refresh).
                        actionBarSize().
                        color(Color.WHITE));

        // The task type and the current workflow step are looked up by reference, and both must
        // resolve, because their fields are read below.
        TaskType taskType = (TaskType) dao.get(task.getTypeRef());

        MenuItem billMenuItem = menu.findItem(R.id.bill);
        billMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_dollar).
                actionBarSize().
                color(Color.WHITE));

        WorkflowStep ws = (WorkflowStep) dao.get(task.getCurrentState().getWorkflowStepRef());
        // Billing is offered only when all of these hold: the task type uses product billing, the
        // company has the "product" module, the step's logic id is below 600, and the user is the
        // main human resource.
        billMenuItem.setVisible(taskType.isProductBilling() &&
                dao.isCieHasModule("product") &&
                ws.getLogicId() < 600 &&
                isMainHR());

        return true;
    }

    /**
     * True while a refresh is in progress. The receiver reads it to decide whether to fetch again
     * or give up, and the background search clears it in its finally block.
     */
    private boolean fetching;

    private void fetchTimeEntries()
    {
        // The dialog is reused when it is already showing, for example when the receiver calls
        // this method again after a sync.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.pleaseWait), true, false);
        }

        // Without a network the dialog is dismissed at once and fetching is left unchanged.
        if (isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            fetching = true;
            // Queued commands for this task are synced before the server is read. fetching stays
            // true, so the receiver calls this method again once the queue for the task is empty.
            if (dao.getCommandEntriesCount(task.getUID()) > 0) {
                getProgressionServiceConnection().getProgressionService().fireSyncTasks(false);
            } else {
                Utils.run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The search looks for entries whose tx.id equals this task's id and
                        // returns at most 100 records.
                        ArrayOfProperty arrayOfProperty = new ArrayOfProperty();
                        Property property = new Property("txID", task.getId());
                        arrayOfProperty.getProperty().add(property);

                        SearchLimit searchLimit = new SearchLimit();
                        searchLimit.setCount(100);

                        try {
                            progressionServiceConnection.getProgressionService().runCommand(new SearchRecordsCommand(RecordType.TIME_ENTRY, "tx.id = :txID", searchLimit, null, arrayOfProperty)
                            {
                                @Override
                                public void processResponse(List<Record> timeEntries)
                                {
                                    // Each current local entry has its id set to 0, and a
                                    // reference built from it is removed from the dao. The server
                                    // results are then saved and become the task's list, replacing
                                    // the old list object.
                                    if (task.getTimeEntries() != null) {
                                        for (Record timeEntry : task.getTimeEntries().getRecord()) {
                                            timeEntry.setId(0L);
                                            dao.remove(RecordsUtils.createRecordRef(timeEntry));
                                        }
                                    }
                                    for (Record timeEntry : timeEntries) {
                                        dao.saveRecord(timeEntry);
                                    }
                                    ArrayOfRecord arrayOfRecord = new ArrayOfRecord();
                                    arrayOfRecord.setRecord(timeEntries);
                                    task.setTimeEntries(arrayOfRecord);
                                    // The response is handled off the UI thread, so the redraw and
                                    // the dialog dismissal are posted back to it.
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            initView();
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            // On failure the task keeps its previous entries, and only the dialog
                            // is closed.
                            log.error("Exception while fetching timeEntry", e);
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressDialog.dismiss();
                                }
                            });
                        } finally {
                            // fetching is cleared once runCommand returns or throws.
                            fetching = false;
                        }
                    }
                });
            }
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.sync) {
            fetchTimeEntries();
            return true;
        }
        if (item.getItemId() == R.id.bill) {
            // An empty or missing entry list shows a message instead of the confirmation dialog.
            if (task.getTimeEntries() == null ||
                    task.getTimeEntries().getRecord().isEmpty()) {
                showMessageDialog(R.string.noTimeEntriesToBill, false);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setMessage(R.string.confimBillTimeEntries);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The screen is marked dirty before billing is attempted, so it stays
                        // dirty even when billTimeEntries returns false.
                        setDirty();
                        // On success, one create command for the task's item list is queued, plus
                        // one update command for each entry that now has an item reference. The
                        // item list and every entry are saved locally before the commands are
                        // queued.
                        if (TimesheetUtils.getInstance().billTimeEntries(TaskTimesheetActivity.this, task)) {
                            List<CommandEntry> commandEntries = new ArrayList<>();
                            commandEntries.add(new CommandEntry(new CreateRecordCommand(task.getTaskItemList(), RecordsUtils.createRecordRef(task)), task.getUID()));
                            for (Record record : task.getTimeEntries().getRecord()) {
                                TimeEntry timeEntry = (TimeEntry) record;
                                if (timeEntry.getItemRef() != null) {
                                    commandEntries.add(new CommandEntry(new UpdateRecordCommand(timeEntry), task.getUID()));
                                }
                            }
                            dao.saveTaskItemList(task, task.getTaskItemList());
                            if (task.getTimeEntries() != null) {
                                for (Record record : task.getTimeEntries().getRecord()) {
                                    dao.saveRecord(record);
                                }
                            }
                            dao.queueCommands(TaskTimesheetActivity.this, progressionServiceConnection, commandEntries);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the screen directly.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A canceled editor changes nothing. For any other result, an entry equal to the returned
        // one is removed first and added back only on RESULT_OK, so any other result code leaves
        // it out of the list.
        if (requestCode == TIME_ENTRY) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            // A non-cancel result is expected to carry the edited entry under "timeEntry", and
            // data is used without a null check.
            TimeEntry timeEntry = (TimeEntry) data.getSerializableExtra("timeEntry");
            setDirty();
            if (task.getTimeEntries() == null) {
                task.setTimeEntries(new ArrayOfRecord());
            }
            if (task.getTimeEntries().getRecord().contains(timeEntry)) {
                task.getTimeEntries().getRecord().remove(task.getTimeEntries().getRecord().indexOf(timeEntry));
            }
            if (resultCode == RESULT_OK) {
                task.getTimeEntries().getRecord().add(timeEntry);
            }
            initView();
        }
    }

    @Override
    protected void setupActionButton()
    {
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(R.color.plive)}));
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(0xFFFFFFFF));
        // Users without create permission on timeEntry get no add button. Existing rows still open
        // the editor.
        if (!dao.hasEntityPermission("timeEntry", CRUDPermission.create)) {
            fab.hide();
        } else {
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showTimeEntryEditActivity(null);
                }
            });
        }
    }

    private void showTimeEntryEditActivity(TimeEntry timeEntry)
    {
        // A new entry needs activities to choose from. Editing an existing entry is allowed even
        // when getActivities returns null.
        if (dao.getActivities(true) == null && timeEntry == null) {
            Toast.makeText(this, R.string.noActivity, Toast.LENGTH_LONG).show();
        } else {
            Intent intentTask = new Intent(this, TaskTimeEntryEditActivity.class);
            intentTask.putExtra("taskUid", task.getUID());
            // A null entry tells the editor to create a new one; the result returns to
            // onActivityResult under TIME_ENTRY.
            intentTask.putExtra("timeEntry", timeEntry);
            startActivityForResult(intentTask, TIME_ENTRY);
        }
    }

    /**
     * Keeps the entry its rows were built for, so each row opens the editor on that exact entry.
     */
    private class ClickListener implements View.OnClickListener
    {
        private TimeEntry timeEntry;

        public ClickListener(TimeEntry timeEntry)
        {
            this.timeEntry = timeEntry;
        }

        @Override
        public void onClick(android.view.View v)
        {
            showTimeEntryEditActivity(timeEntry);
        }
    }

    private void generateActivityIcon(ImageView imageView, Activity activity)
    {
        String activityColor = activity.getColor();
        if (imageView != null && !GenericValidator.isBlankOrNull(activityColor)) {
            // The color is expected as six hex digits, with or without a leading '#'. "#A2" then
            // adds an alpha byte, so "#336699" becomes "#A2336699", a partly transparent fill.
            if (activityColor.startsWith("#")) {
                activityColor = activityColor.substring(1);
            }

            // The grey ring is 55dp and the filled circle 45dp. Layers are drawn in array order,
            // so the ring is painted over the fill.
            int border = Utils.dipToPixels(this, 55);
            String transparentColor = "#A2" + activityColor;

            ShapeDrawable borderDrawable = new ShapeDrawable(new OvalShape());
            borderDrawable.setIntrinsicHeight(border);
            borderDrawable.setIntrinsicWidth(border);
            borderDrawable.setBounds(new Rect(0, 0, border, border));

            borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
            borderDrawable.getPaint().setColor(0xFFCCCCCC);

            int size = Utils.dipToPixels(this, 45);

            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            drawable.setIntrinsicHeight(size);
            drawable.setIntrinsicWidth(size);
            drawable.setBounds(new Rect(0, 0, size, size));

            drawable.getPaint().setStyle(Paint.Style.FILL);
            int parsedColor = Color.parseColor(transparentColor);
            drawable.getPaint().setColor(parsedColor);

            Drawable[] layers = new Drawable[2];
            layers[0] = drawable;
            layers[1] = borderDrawable;

            LayerDrawable layerDrawable = new LayerDrawable(layers);

            imageView.setImageDrawable(layerDrawable);
        }
    }

    @Override
    public boolean isDirty()
    {
        // Reports the flag that setDirty sets after billing or an editor result.
        return dirty;
    }

    @Override
    public void setDirty()
    {
        // The no-argument form always marks the screen dirty.
        this.setDirty(true);
    }

    @Override
    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }
}
