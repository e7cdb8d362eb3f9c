package cc.diffusion.progression.android.activity.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.diffusion.progression.android.AppHost;
import cc.diffusion.progression.android.utils.ProgressionSignatureDecoder;

@RunWith(RobolectricTestRunner.class)
public class DrawingPanelTest {

    /** A stroke drawn on the signature panel decodes back to a bitmap as wide as the stroke. */
    @Test
    public void strokeIsEncodedAndDecodedToABitmap() throws Exception {
        DrawingPanel panel = new DrawingPanel(RuntimeEnvironment.getApplication());
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 110, 60, 0));
        panel.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 110, 60, 0));

        assertTrue(panel.isDirty());
        Bitmap bitmap = ProgressionSignatureDecoder.signatureToBitmap(panel.getVectors());
        assertTrue(bitmap.getWidth() > bitmap.getHeight());
        assertEquals(1, panel.getPaths().size());
    }

    /** Whether a drawing thread, the one that renders the strokes on the surface, is alive. */
    private static boolean drawingThreadRuns() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.isAlive() && thread.getClass().getName().endsWith("DrawingPanel$DrawingThread"));
    }

    /** Rules: rendering starts again when the surface comes back, and when the technician draws after clearing. */
    @Test
    public void renderingResumesAfterSurfaceReturnsAndAfterClear() {
        DrawingPanel panel = new DrawingPanel(RuntimeEnvironment.getApplication());
        SurfaceHolder holder = panel.getHolder();
        panel.surfaceCreated(holder);
        panel.surfaceDestroyed(holder);
        assertFalse(drawingThreadRuns());
        panel.surfaceCreated(holder); // the app comes back to the foreground
        assertTrue(drawingThreadRuns());

        panel.clear();
        AppHost.waitFor(() -> !drawingThreadRuns());
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(drawingThreadRuns());
        panel.surfaceDestroyed(holder);
    }
}
