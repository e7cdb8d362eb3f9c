package cc.diffusion.progression.android.activity.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
