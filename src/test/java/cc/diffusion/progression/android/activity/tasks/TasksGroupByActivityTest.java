/*
 * Checks the grouped task list: with the group-by mobile setting on the priority label, the Tasks
 * menu entry opens a screen with one row per group, showing its label, task count, new count and
 * alert count, and tapping a group opens a task list holding only that group's tasks. Each test
 * gets a fresh AppHost with permissions granted through TasksActivityTest's helper, and stops it
 * afterwards; setting the option, logging in and syncing all go through TasksActivityTest's
 * helpers.
 */
package cc.diffusion.progression.android.activity.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;

@RunWith(ProgressionTestRunner.class)
public class TasksGroupByActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        TasksActivityTest.grantPermissions();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The lines the group list shows: label and count, then the new and alert counts. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is built by asking the adapter for a new view (no view to recycle), so every
        // group is read even when the list has not laid its rows out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.line1)).getText() + " / " + ((TextView) row.findViewById(R.id.line2)).getText());
        }
        return rows;
    }

    /** Grouped list: with a group-by setting the Tasks entry shows the groups with their counts; a group lists its tasks. */
    @Test
    public void groupsCountTasksAndOpenTheirList() {
        // The setting is placed on the server before the login and sync on the next line.
        TasksActivityTest.setMobileSetting(host, MobileSetting.TX_GROUP_BY.getName(), "priorityRef.label");
        AppHost.clickMainMenu(TasksActivityTest.loginAndSync(host), R.string.tasks);
        TasksGroupByActivity groups = AppHost.next(TasksGroupByActivity.class);
        ListView list = groups.findViewById(R.id.tasksList);

        // Normal holds two tasks, both new and neither on alert; Urgent holds one task, new and on
        // alert; Normal comes first.
        assertEquals(List.of("Normal: 2 / 2 new, 0 alert", "Urgent: 1 / 1 new, 1 alert"), rows(list));

        // Position 1 is the Urgent row, so the list that opens should hold only its one task.
        shadowOf(list).performItemClick(1);
        TasksActivity urgent = AppHost.next(TasksActivity.class);
        assertEquals(List.of("SC000002"), TasksActivityTest.codes(urgent.findViewById(R.id.tasksList)));
    }
}
