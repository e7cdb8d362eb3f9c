/*
 * Default task list: intent extras choose open or closed tasks, a group filter and the title.
 * Every refresh fetches the list from the dao and puts a new adapter on the ListView. If the fetch
 * throws, it retries with the default sort and no filter, and shows the one-time invalid-sort
 * alert. Extras are read after super.onCreate, which draws nothing, so the first fill happens in
 * onResume through refresh(). On resume, an empty list combined with a configured group-by closes
 * the screen.
 */
package cc.diffusion.progression.android.activity.tasks;

import android.os.Bundle;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.TasksArrayAdapter;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TaskListLayouts;
import cc.diffusion.progression.android.utils.TaskStatus;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * This class displays a list of tasks. It is the view used when "Tasks" is clicked in the menu
 */
public class TasksActivity extends BaseTasksActivity {

	private static final Logger LOG = Logger.getLogger(TasksActivity.class);

	protected boolean closedTasks; // True if we need to display closed tasks instead of open tasks

	/**
	 * Set from the extras, and reset from the TX_GROUP_BY setting when the list comes back empty;
	 * it only decides whether filter is applied.
	 */
	private String groupBy;

	/**
	 * Passed to the fetch only when groupBy is not blank.
	 */
	private String filter;

	/**
	 * Affects only the title.
	 */
	private boolean noRv;

	/**
	 * List of tasks to display
	 */
	protected ArrayList<HashMap> tasks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without extras, every field keeps its default of false or null.
		if (getIntent().getExtras() != null) {
			closedTasks = getIntent().getExtras().getBoolean("closedTasks", false);
			groupBy = getIntent().getExtras().getString("groupBy");
			filter = getIntent().getExtras().getString("filter");
			noRv = getIntent().getBooleanExtra("noRv", false);
		}

		ListView lv = (ListView) findViewById(R.id.tasksList);
		addOnClickListener(lv);
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		addSwipeRefresh(swipeRefreshLayout);
	}


	@Override
	protected void fillData() {
		try {
			// The first attempt keeps the configured sort and applies the group filter.
			boolean invalidSort = false;
			tasks = dao.fetchTasksToDisplay(
					this,
					closedTasks ? TaskStatus.CLOSED_TASK : TaskStatus.OPEN_TASK,
					invalidSort,
					!GenericValidator.isBlankOrNull(groupBy) ? filter : null,
					null);
		} catch (Exception e) {
			LOG.error("cannot fetch tasks", e);
			// probably a problem with the "sort" setting, so use the default one
			try {
				// The retry uses the default sort and drops the filter. If it fails as well, the
				// exception is ignored and tasks keeps its earlier value.
				showInvalidSortSetting();
				boolean invalidSort = true;
				tasks = dao.fetchTasksToDisplay(
						this,
						closedTasks ? TaskStatus.CLOSED_TASK : TaskStatus.OPEN_TASK,
						invalidSort,
						null,
						null);
			} catch (Exception e1) {
				// should not have any problem there
			}
		}

		// A new adapter is built on every fill, so the list always shows the latest fetch.
		TasksArrayAdapter adapter = new TasksArrayAdapter(
				this,
				tasks,
				TaskListLayouts.getListLayout(TasksActivity.this),
				true,
				null,
				null,
				false);

		ListView lv = (ListView) findViewById(R.id.tasksList);
		lv.setAdapter(adapter);
	}

	@Override
	protected void setRefreshing(boolean flag) {
		((SwipeRefreshLayout) findViewById(R.id.refreshLayout)).setRefreshing(flag);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// super.onResume has already run fillData through refresh(), so tasks holds the fresh list
		// here.
		if (tasks.isEmpty()) {
			groupBy = RecordsUtils
					.getMobileSettingValue(this, MobileSetting.TX_GROUP_BY);

			if (!GenericValidator.isBlankOrNull(groupBy)) {
				finish();
			}
		}
	}

	@Override
	protected ArrayList<HashMap> getTasks() {
		return tasks;
	}

	@Override
	protected boolean isBatchProgressVisible() {
		// Shown only for open tasks and only when ALLOW_BATCH_PROGRESS is exactly "true"; case
		// counts here, unlike the scan setting.
		return !closedTasks && "true".equals((RecordsUtils
				.getMobileSettingValue(TasksActivity.this,
						MobileSetting.ALLOW_BATCH_PROGRESS)));
	}

	@Override
	public void setTitle() {
		// Closed tasks take precedence, so a closed list also marked noRv is titled as completed
		// tasks.
		if (closedTasks) {
			setTitle(R.string.completedTasks);
		} else {
			if (noRv) {
				setTitle(R.string.tasksNoRvShort);
			} else {
				setTitle(R.string.tasks);
			}
		}
	}

}
