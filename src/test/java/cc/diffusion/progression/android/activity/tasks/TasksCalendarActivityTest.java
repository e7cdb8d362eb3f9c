package cc.diffusion.progression.android.activity.tasks;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.task.Task;

@RunWith(ProgressionTestRunner.class)
public class TasksCalendarActivityTest {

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

    /** The page the pager shows among a fragment manager's pages. */
    private static Fragment shown(List<Fragment> pages) {
        for (Fragment page : pages) {
            if (page.getUserVisibleHint() && page.getView() != null) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Calendar mode: the Tasks entry opens the week calendar on today, which lists today's tasks; the tasks without
     * an appointment are listed apart, under their own entry.
     */
    @Test
    public void calendarShowsTodayAndTasksWithoutDateApart() {
        TasksActivityTest.setMobileSetting(host, MobileSetting.CALENDAR_MODE.getName(), "true");
        ((Task) host.server.getStore().get(RecordType.TASK, 3L)).setRv(null);
        MainActivity main = TasksActivityTest.loginAndSync(host);

        assertEquals(List.of("SC000001", "SC000002"), TasksActivityTest.codes(todayPage(main)));

        AppHost.clickMainMenu(main, R.string.tasksNoRv);
        TasksActivity noDate = AppHost.next(TasksActivity.class);
        assertEquals(List.of("SC000003"), TasksActivityTest.codes(noDate.findViewById(R.id.tasksList)));
        assertEquals(main.getString(R.string.tasksNoRvShort), noDate.getTitle().toString());
    }

    /** Calendar mode: a task cancelled at the start of today is not listed on today's page. */
    @Test
    public void calendarDayLeavesOutCancelledTask() {
        TasksActivityTest.setMobileSetting(host, MobileSetting.CALENDAR_MODE.getName(), "true");
        StubStore store = host.server.getStore();
        Task task = (Task) store.get(RecordType.TASK, 3L);
        task.setRv(CalendarUtils.startOfTheDay(Calendar.getInstance()).getTime());
        task.setCurrentState(TasksActivityTest.state(store, 15L)); // Cancelled
        MainActivity main = TasksActivityTest.loginAndSync(host);

        assertEquals(List.of("SC000001", "SC000002"), TasksActivityTest.codes(todayPage(main)));
    }

    /** Opens the Tasks entry, in calendar mode, and gives the list of today's page. */
    private static ListView todayPage(MainActivity main) {
        AppHost.clickMainMenu(main, R.string.tasks);
        TasksCalendarActivity calendar = AppHost.next(TasksCalendarActivity.class);
        AppHost.waitFor(() -> true);
        Fragment week = shown(calendar.getSupportFragmentManager().getFragments());
        return shown(week.getChildFragmentManager().getFragments()).getView().findViewById(R.id.tasksList);
    }
}
