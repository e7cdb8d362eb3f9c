/*
 * Drives the technician's own signature screen against the stub server. setUp turns on the
 * MY_SIGNATURE mobile setting in the test user's profile before any login, so the main menu offers
 * the screen. Each test logs in, draws one stroke on the drawing panel and presses the floating
 * button. It then waits until the server-side human resource points at a new signature record. The
 * second test first seeds a former signature and checks that the save marks it removed. tearDown
 * stops the host after every test.
 */
package cc.diffusion.progression.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.ProgressionTestRunner;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.DrawingPanel;
import cc.diffusion.progression.server.stub.StubStore;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;

@RunWith(ProgressionTestRunner.class)
public class HumanResourceSignatureActivityTest {

    private AppHost host;
    /**
     * The server-side human resource of the test user; the app's save is seen here as a change of
     * its signature reference.
     */
    private HumanResource serverHr;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        serverHr = host.server.getStore().getUser(AppHost.USER).getProfile().getHumanResource();
        // the company lets its technicians register their own signature
        for (Property p : host.server.getStore().getUser(AppHost.USER).getProfile().getMobileConf().getMobileSettings().getProperty()) {
            // Only the property whose name matches the setting is switched on; settings hold their
            // values as text, hence "true" as a string.
            if (p.getName().equals(MobileSetting.MY_SIGNATURE.getName())) {
                p.setValue("true");
            }
        }
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Logs in and opens My signature from the main menu. */
    private HumanResourceSignatureActivity openMySignature() {
        AppHost.clickMainMenu(host.loginResumed(), R.string.mySignature);
        return AppHost.next(HumanResourceSignatureActivity.class);
    }

    /** One stroke on a signature panel. */
    private static DrawingPanel sign(DrawingPanel panel) {
        // One gesture: the three events share down time 0 with event times 0, 1 and 2. It goes
        // down at (10,10), moves to (110,60) and lifts there, a single stroke across a 100 by 50
        // box.
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 110, 60, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 110, 60, 0));
        return panel;
    }

    /** The technician's signature, drawn and saved, becomes their signature on the server. */
    @Test
    public void savedSignatureReachesServer() {
        HumanResourceSignatureActivity screen = openMySignature();
        // The vectors are read right after drawing and before the save, so the assertion compares
        // what was drawn with what the server stored.
        byte[] vectors = sign(screen.findViewById(R.id.drawingPanel)).getVectors();
        screen.findViewById(R.id.fab).performClick();
        // The screen finishes as soon as save is pressed, while the upload reaches the server
        // later, hence the wait below.
        assertTrue(screen.isFinishing());

        AppHost.waitFor(() -> serverHr.getSignatureRef() != null);
        HumanResourceSignature saved = (HumanResourceSignature) host.server.getStore().find(serverHr.getSignatureRef());
        assertArrayEquals(vectors, saved.getData());
    }

    /** Rule: signing again replaces the signature kept on the server; the former one is deleted there. */
    @Test
    public void newSignatureReplacesFormerOne() {
        StubStore store = host.server.getStore();
        HumanResourceSignature former = new HumanResourceSignature();
        former.setContentType("image/x-progression-signature-v2");
        // A panel built on the application context, outside any screen, serves only to produce
        // well-formed vector bytes for the former signature.
        former.setData(sign(new DrawingPanel(RuntimeEnvironment.getApplication())).getVectors());
        store.add(former);
        // Linking the record before login means the screen opens on a signature the server already
        // holds.
        serverHr.setSignatureRef(store.refOf(former));

        // the screen shows the signature kept on the server; the eraser lets the technician sign anew
        HumanResourceSignatureActivity screen = openMySignature();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.signatureView).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.clear);
        sign(screen.findViewById(R.id.drawingPanel));
        screen.findViewById(R.id.fab).performClick();

        // A bare non-null check would pass at once because the former signature is already linked,
        // so the wait also requires a different record id.
        AppHost.waitFor(() -> serverHr.getSignatureRef() != null && serverHr.getSignatureRef().getId() != former.getId());
        assertNotNull(former.getRemoved());
        // The former record stays listed but marked removed, so of all records of that type
        // exactly one, the new signature, has no removal mark.
        assertEquals(1, store.list(former.getRecordType()).stream().filter(r -> r.getRemoved() == null).count());
    }
}
