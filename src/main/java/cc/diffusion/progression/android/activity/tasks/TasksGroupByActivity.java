/*
 * Lists tasks in groups, showing for each group a total, a count of unopened tasks and a count of
 * alert-priority tasks. Tapping a group opens TasksActivity filtered to that group, carrying on
 * the closedTasks, groupBy and noRv extras. fillData runs on every resume and after every sync
 * broadcast. It fetches open or closed tasks and folds them into a map keyed by each task's
 * groupByValue. It then sorts the keys and passes both to TasksGroupArrayAdapter. Pull-to-refresh
 * starts a sync through the bound service, and the registered receiver reports the result and
 * reloads. New tasks are created through canCreate and TaskEditActivity, and the created task then
 * opens in TaskActivity.
 */
package cc.diffusion.progression.android.activity.tasks;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.adapter.TasksGroupArrayAdapter;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TaskStatus;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TasksGroupByActivity extends ProgressionActivity {
    private static final Logger log = Logger.getLogger(TasksGroupByActivity.class);
    /**
     * Serves both as the options menu item id and as the request code for TaskEditActivity, so
     * onOptionsItemSelected and onActivityResult both recognise it.
     */
    private static final int MENU_CREATE = 0;

    /**
     * Only forwarded to TasksActivity and shown in the invalid group-by message; the grouping
     * itself uses each row's groupByValue.
     */
    private String groupBy;
    private boolean closedTasks;
    private boolean noRv;
    private String txUID;

    public TasksGroupByActivity() {
        super();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasks);

        this.groupBy = getIntent().getStringExtra("groupBy");
        // closedTasks stays false when the intent carries no extras.
        if (getIntent().getExtras() != null) {
            this.closedTasks = getIntent().getExtras().getBoolean("closedTasks");
        } else {
            this.closedTasks = false;
        }

        this.noRv = getIntent().getBooleanExtra("noRv", false);

        IntentFilter intentFilter = new IntentFilter("android.intent.action.SYNC");
        intentFilter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");

        registerManagedReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "force" marks a manual sync, which alone gets a success toast; an "error" string
                // is shown whether or not the sync was manual.
                if (intent.getExtras() != null) {
                    boolean manualSync = intent.getExtras().getBoolean("force");
                    if (intent.getExtras().getString("error") == null) {
                        if (manualSync) {
                            Toast.makeText(TasksGroupByActivity.this, R.string.syncCompleted, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String error = intent.getExtras().getString("error");
                        Toast.makeText(TasksGroupByActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                }
                // Reloads the list and stops the spinner on every broadcast, including one with no
                // extras.
                fillData();
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
                refreshLayout.setRefreshing(false);
            }
        }, intentFilter);

        ListView list = (ListView) findViewById(R.id.tasksList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TasksGroupByActivity.this, TasksActivity.class);
                // Each list item is a group key string, which is passed on as the filter.
                intent.putExtra("filter", (String) parent.getItemAtPosition(position));
                intent.putExtra("closedTasks", closedTasks);
                intent.putExtra("groupBy", groupBy);
                intent.putExtra("noRv", noRv);
                startActivity(intent);
            }
        });

        // A completed-task list takes the first title, even when noRv is also set.
        if (closedTasks) {
            setTitle(R.string.completedTasks);
        } else if (noRv) {
            setTitle(R.string.tasksNoRvShort);
        } else {
            setTitle(R.string.tasks);
        }

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.plive, R.color.pliveDark);
        
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncTasks();
            }
        });
    }

    @Override
    protected void setupActionButton() {
        FloatingActionButton fb = (FloatingActionButton) findViewById(R.id.fab);
        IconDrawable icon = new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE);
        ColorStateList color = new ColorStateList(new int[][]{new int[]{0}}, new int[]{getResources().getColor(R.color.plive)});
        fb.setBackgroundTintList(color);
        fb.setImageDrawable(icon);


        // The button appears only with create permission on "TX"; without it the button is hidden.
        if (dao.hasEntityPermission("TX", CRUDPermission.create)) {
            fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callCreateTaskActivity();
                }
            });
        } else {
            fb.hide();
        }
    }


    private void syncTasks() {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        // The spinner started here is turned off by the sync receiver when its broadcast arrives.
        refreshLayout.setRefreshing(true);

        final Runnable syncRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Connection status 1 is recorded after fireSyncTasks returns, and status 2
                    // with an error toast, on the UI thread, if it throws.
                    progressionServiceConnection.getProgressionService().fireSyncTasks(true);
                    SyncStatus.getInstance(TasksGroupByActivity.this).setConnectionStatusId(1);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SyncStatus.getInstance(TasksGroupByActivity.this).setConnectionStatusId(2);
                            Toast.makeText(TasksGroupByActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
                        }
                    });
                    log.error("Problem fetching tasks", e);
                }
            }
        };

        // When the service is not bound or not yet available, the runnable is handed to
        // bindToContext; otherwise it runs through Utils.run.
        if (!progressionServiceConnection.isBinded() || progressionServiceConnection.getProgressionService() == null) {
            progressionServiceConnection.bindToContext(this, syncRunnable, null);
        } else {
            Utils.run(syncRunnable);
        }
    }

    public boolean canCreate() {
        // Creating a task requires a current human resource; without one, a dialog is shown whose
        // OK button only closes it, and false is returned.
        if (this.dao.getCurrentHumanResource() == null) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setCancelable(true);
            ad.setMessage(R.string.noHumanResource);
            ad.setPositiveButton(android.R.string.ok, positiveListener);

            ad.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * create a new task
     */
    private void callCreateTaskActivity() {
        if (!canCreate()) {
            return;
        }
        Intent intent = new Intent(TasksGroupByActivity.this, TaskEditActivity.class);
        // An empty txUID is passed for a new task.
        intent.putExtra("txUID", "");
        startActivityForResult(intent, MENU_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful create is handled, and its result extras must carry the txUID, which
        // then opens the new task in TaskActivity.
        if (requestCode == MENU_CREATE && resultCode == RESULT_OK) {
            Intent nextIntent = new Intent(this, TaskActivity.class);
            txUID = intent.getExtras().getString("txUID");

            nextIntent.putExtra("txUID", txUID);
            startActivity(nextIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        fillData();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CREATE:
                callCreateTaskActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The create menu item is added only with create permission on "tx".
        if (dao.hasEntityPermission("tx", CRUDPermission.create)) {
            menu.add(0, MENU_CREATE, 0, R.string.create);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void fillData() {
        ArrayList<HashMap> taskData = null;
        try {
            // The first fetch passes false. If it throws, an invalid group-by dialog is shown and
            // the fetch is retried with true. Since the dialog's preference is set to "true"
            // before it is shown, it appears only once across runs. If the retry also throws,
            // taskData stays null.
            taskData = dao.fetchTasksToDisplay(this, closedTasks ? TaskStatus.CLOSED_TASK : TaskStatus.OPEN_TASK, false, null, null);
        } catch (Exception e) {
            log.error("cannot fetch tasks", e);
            try {
                String invalidGroupByAlert = Utils.getPreference(TasksGroupByActivity.this, ProgressionPreference.INVALID_GROUP_BY_ALERT);
                if (!"true".equals(invalidGroupByAlert)) {
                    Utils.savePreference(TasksGroupByActivity.this, ProgressionPreference.INVALID_GROUP_BY_ALERT, "true");
                    AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setCancelable(false);
                    ad.setMessage(String.format(getString(R.string.invalidGroupBy), groupBy));
                    ad.setPositiveButton(android.R.string.ok, null);

                    ad.show();
                }

                taskData = dao.fetchTasksToDisplay(this, closedTasks ? TaskStatus.CLOSED_TASK : TaskStatus.OPEN_TASK, true, null, null);
            } catch (Exception ex) {
            }
        }
        Map<RecordRef, TaskPriority> priorityCache = new HashMap<RecordRef, TaskPriority>();
        Map<String, Map> groupSet = new HashMap<String, Map>();
        // With no data, the adapter already on the list is left as it is.
        if (taskData == null) {
            return;
        }
        for (HashMap task : taskData) {
            // Null or blank values fall into the "N/A" group. Keys come from String.valueOf, so an
            // Integer 5 and a String "5" share one group.
            Object groupByValue = task.get("groupByValue");
            if (groupByValue == null || GenericValidator.isBlankOrNull(String.valueOf(groupByValue))) {
                groupByValue = "N/A";
            }
            Map values;
            // A new group starts with total, new and alert all at 0. Example: rows with values
            // "A", null and "A", where only the null row has no "opened", give "A" total 2 new 0
            // and "N/A" total 1 new 1.
            if (!groupSet.containsKey(String.valueOf(groupByValue))) {
                values = new HashMap();
                values.put("total", new Integer(0));
                values.put("new", new Integer(0));
                values.put("alert", new Integer(0));
                groupSet.put(String.valueOf(groupByValue), values);
            } else {
                values = groupSet.get(String.valueOf(groupByValue));
            }

            Integer total = (Integer) values.get("total");
            values.put("total", new Integer(total.intValue() + 1));

            Integer newTasks = (Integer) values.get("new");
            // A task counts as new when its "opened" entry is missing or null.
            if (task.get("opened") == null) {
                values.put("new", new Integer(newTasks.intValue() + 1));
            }

            Integer alert = (Integer) values.get("alert");
            // The cache saves repeated dao.get calls for the same priority within one fill. A null
            // result is stored but read back as null, so it is fetched again.
            RecordRef priorityRi = RecordsUtils.createRecordRef(RecordType.TASK_PRIORITY, (Integer) task.get("priorityId"), null);
            TaskPriority priority = priorityCache.get(priorityRi);
            if (priority == null) {
                priority = (TaskPriority) dao.get(priorityRi);
                priorityCache.put(priorityRi, priority);
            }
            if (priority != null) {
                // A task adds to the alert count only if its priority exists and has the alert
                // flag set.
                if (priority.isAlert()) {
                    values.put("alert", new Integer(alert.intValue() + 1));
                }
            }
        }
        List<String> groupByList = new ArrayList<String>();
        groupByList.addAll(groupSet.keySet());

        try {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". If sorting
            // throws, a one-time invalid sort dialog is shown, using the same preference pattern,
            // and the keys stay in hash order.
            Collections.sort(groupByList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return ((String) o1).compareTo((String) o2);
                }
            });
        } catch (Exception e) {
            String invalidSortAlert = Utils.getPreference(TasksGroupByActivity.this, ProgressionPreference.INVALID_SORT_ALERT);
            if (!"true".equals(invalidSortAlert)) {
                Utils.savePreference(TasksGroupByActivity.this, ProgressionPreference.INVALID_SORT_ALERT, "true");
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setCancelable(false);
                ad.setMessage(String.format(getString(R.string.invalidSort), ""));
                ad.setPositiveButton(android.R.string.ok, null);

                ad.show();
            }
        }

        TasksGroupArrayAdapter tasks = new TasksGroupArrayAdapter(this, groupByList, groupSet, closedTasks);
        ListView list = (ListView) findViewById(R.id.tasksList);
        list.setAdapter(tasks);

    }

}
