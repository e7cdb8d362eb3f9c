/*
 * Drives the time sheet against the stub server: today's server entries appear on the weekly
 * sheet, a new entry is filled in through the edit screen and its time dialogs and saved to the
 * server, a save without network is refused, a deleted entry leaves both the server and the sheet,
 * and a duration over a day is capped in net-duration mode. setUp gives the user's role the
 * web_timesheet permission and grants device permissions before any login, and each test opens the
 * sheet from the main menu after a resumed login. The sheet only learns of an edit once the edit
 * screen's result is handed back to it with receiveResult, so the tests do that before checking
 * the sheet.
 */
package cc.diffusion.progression.android.activity.timeSheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.timeEntry.SheetTimeEntryEditActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

@RunWith(ProgressionTestRunner.class)
public class TimeSheetActivityTest {

    private AppHost host;
    private StubStore store;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        store = host.server.getStore();
        store.getUser(AppHost.USER).getProfile().getRole().getPermissions().getValue().add("web_timesheet");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Seconds and milliseconds are zeroed so the result equals a stored start exactly, as the
     * search in fillWeeklyTimeSheet needs. Calendar is lenient by default, so an hour past 23
     * rolls into the next day: today(25, 0) is tomorrow at 01:00.
     */
    private static Date today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Taps the sheet's entry that shows this text and gives its edit screen. */
    private static SheetTimeEntryEditActivity openEntry(View root, String text) {
        // The wait only confirms that the text is shown; the view is then looked up again because
        // the wait does not return it.
        AppHost.waitFor(() -> find(root, text) != null);
        View row = find(root, text);
        // Climbs from the matching text to the nearest ancestor that has a click listener, which
        // is the row that opens the edit screen; some ancestor must have one.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        return AppHost.next(SheetTimeEntryEditActivity.class);
    }

    /** The text view under this view that shows exactly this text, or null. */
    private static TextView find(View view, String text) {
        // contentEquals compares characters, so styled text matches too; the search is depth-first
        // and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // The instanceof check in the loop condition makes a view that is not a group end the
        // search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Puts a time entry of the technician for today on the server. */
    private TimeEntry travel(int fromHour, int toHour) {
        // Human resource 10 is the technician, the same id fillWeeklyTimeSheet expects on a newly
        // saved entry; activity 1 is a stub activity.
        TimeEntry travel = new TimeEntry();
        travel.setHumanResourceRef(new RecordRef(RecordType.HUMAN_RESOURCE, null, 10));
        travel.setActivityRef(new RecordRef(RecordType.ACTIVITY, null, 1));
        travel.setStart(today(fromHour, 0));
        travel.setEnd(today(toHour, 0));
        // The duration is whole hours in milliseconds: 13 to 14 gives 3,600,000 and 0 to 25 gives
        // 90,000,000.
        travel.setDuration((toHour - fromHour) * 3600000L);
        store.add(travel);
        return travel;
    }

    private TimeSheetActivity openTimeSheet() {
        AppHost.clickMainMenu(host.loginResumed(), R.string.timesheet);
        return AppHost.next(TimeSheetActivity.class);
    }

    private static SheetTimeEntryEditActivity newEntry(TimeSheetActivity sheet, String activity, int fromHour, int toHour, int toMinute) {
        sheet.findViewById(R.id.fab).performClick();
        SheetTimeEntryEditActivity edit = AppHost.next(SheetTimeEntryEditActivity.class);
        // Runs pending main-thread work before the spinner's adapter is read, and again after the
        // selection so that work settles before the times are picked.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner activities = edit.findViewById(R.id.activity);
        // If several activities match, the last one is selected; if none matches, the selection is
        // left as it was.
        for (int i = 0; i < activities.getAdapter().getCount(); i++) {
            if (activity.equals(((Activity) activities.getAdapter().getItem(i)).getLabel())) {
                activities.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        pickTime(edit, R.id.start, fromHour, 0);
        pickTime(edit, R.id.end, toHour, toMinute);
        return edit;
    }

    /**
     * Depends on the button opening its dialog at once, so that the latest dialog is this one; the
     * chosen time is confirmed with the dialog's set button.
     */
    private static void pickTime(SheetTimeEntryEditActivity edit, int button, int hour, int minute) {
        edit.findViewById(button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.timePicker);
        time.setHour(hour);
        time.setMinute(minute);
        picker.findViewById(R.id.set).performClick();
    }

    /** The week's time sheet shows the server's entries of the day; a new entry is saved on the server and shown. */
    @Test
    public void fillWeeklyTimeSheet() {
        travel(13, 14);
        TimeSheetActivity sheet = openTimeSheet();
        View root = sheet.getWindow().getDecorView();
        AppHost.waitFor(() -> find(root, "13:00 - 14:00") != null);

        // 8:00 to 9:30 should be saved as 90 minutes, shown as "08:00 - 09:30".
        SheetTimeEntryEditActivity edit = newEntry(sheet, "Work", 8, 9, 30);
        // The edit screen's own button saves the entry.
        edit.findViewById(R.id.fab).performClick();
        AppHost.waitFor(edit::isFinishing);
        shadowOf(sheet).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppHost.waitFor(() -> find(root, "08:00 - 09:30") != null);

        // Finds the entry starting exactly at today 08:00; if several match, the last one wins.
        TimeEntry saved = null;
        for (Record r : store.list(RecordType.TIME_ENTRY)) {
            if (today(8, 0).equals(((TimeEntry) r).getStart())) {
                saved = (TimeEntry) r;
            }
        }
        assertEquals(10, saved.getHumanResourceRef().getId());
        assertEquals("Work", saved.getActivityRef().getLabel());
        // 90 minutes at 60,000 ms each is 5,400,000 ms.
        assertEquals(90 * 60000L, saved.getDuration());
        assertNull(saved.getTaskRef());
    }

    /** Rule: the time sheet writes straight to the server, so an entry saved without network is refused and not sent. */
    @Test
    public void savingOfflineIsRefused() {
        TimeSheetActivity sheet = openTimeSheet();
        SheetTimeEntryEditActivity edit = newEntry(sheet, "Travel", 7, 8, 0);
        // The network is dropped only after the form is filled, so only the save sees it missing.
        ConnectivityManager connectivity = (ConnectivityManager) edit.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        edit.findViewById(R.id.fab).performClick();

        assertEquals(edit.getString(R.string.noNetwork), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(edit.isFinishing());
        // No entry was put on the server in this test, so an empty list shows that nothing was
        // sent.
        assertTrue(store.list(RecordType.TIME_ENTRY).isEmpty());
    }

    /** Rule: deleting an entry from its edit screen removes it from the server and from the sheet, and leaves the technician's signature. */
    @Test
    public void deleteEntry() {
        // A signature is tied to the technician before login, so the last check can show the
        // delete left the local profile's reference in place.
        HumanResourceSignature mine = new HumanResourceSignature();
        mine.setContentType("image/x-progression-signature-v2");
        store.add(mine);
        store.getUser(AppHost.USER).getProfile().getHumanResource().setSignatureRef(store.refOf(mine));
        TimeEntry travel = travel(13, 14);
        TimeSheetActivity sheet = openTimeSheet();
        View root = sheet.getWindow().getDecorView();
        SheetTimeEntryEditActivity edit = openEntry(root, "13:00 - 14:00");
        shadowOf(edit).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(edit::isFinishing);
        shadowOf(sheet).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        // Reads the removed mark on the object that travel gave to the store.
        assertNotNull(travel.getRemoved());
        AppHost.waitFor(() -> find(root, "13:00 - 14:00") == null);
        assertNotNull(ProgressionDao.getInstance(sheet).getProfile(false).getHumanResource().getSignatureRef());
    }

    /** Rule: in the net-duration mode the picker has no days, so an entry over a day is capped at 23h59, not cut to the hours past the day. */
    @Test
    public void durationOverADayIsCapped() {
        // The net-duration mode is set on the server's mobile settings before the sheet logs in.
        store.getUser(AppHost.USER).getProfile().getMobileConf().getMobileSettings().getProperty()
                .add(new Property(MobileSetting.TIME_ENTRY_MODE.getName(), "NET"));
        travel(0, 25); // today 00:00 to tomorrow 01:00
        TimeSheetActivity sheet = openTimeSheet();
        View root = sheet.getWindow().getDecorView();
        // The 25-hour entry (90,000,000 ms) is shown as "25h00".
        SheetTimeEntryEditActivity edit = openEntry(root, "25h00");
        edit.findViewById(R.id.durationPicker).performClick();
        // The duration dialog is confirmed without changes, so the field shows what the dialog
        // made of 25 hours: 23h59, not 1h00, the hours past the day.
        ShadowDialog.getLatestDialog().findViewById(R.id.set).performClick();

        assertEquals("23h59", ((TextView) edit.findViewById(R.id.durationPicker)).getText().toString());
    }
}
