/*
 * Turns a compact binary pen-stroke stream into a black-on-white bitmap whose longer side is about
 * 250 pixels, and can save that bitmap as a PNG file. Strokes are read as an absolute start point
 * followed by relative moves, and each move becomes a line segment. The segments' bounding box
 * sets the image proportions. Each side is capped, then the image is scaled so its larger side
 * equals SIZE, and a fixed MARGIN is added on every edge.
 */
package cc.diffusion.progression.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class ProgressionSignatureDecoder {
    private static final Logger LOG = Logger.getLogger(ProgressionSignatureDecoder.class);
    /**
     * Blank pixels on each edge; MARGINS is the total added to both width and height.
     */
    private static final int MARGIN = 10;
    private static final int MARGINS = 2*MARGIN;
    private static final int SIZE = 250;
    /**
     * Caps on the raw bounding-box width and height in input units, applied before scaling.
     */
    private static final int MAX_HEIGHT = 2000;
    private static final int MAX_WIDTH = 2000;

    private ProgressionSignatureDecoder() {
    }

    /**
     * Decodes a stream of signature vectors into a bitmap.
     */
    public static Bitmap signatureToBitmap(byte[] vectors) throws IOException {
        LOG.info("Starting signatureToBitmap");

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(vectors));

        List<Vector> v = new ArrayList<Vector>();
        Bitmap bitmap;
        Canvas canvas;
        Paint paint;
        // The format is read big-endian. Each stroke starts with two 4-byte ints x, y, followed by
        // pairs of 2-byte shorts dx, dy; a dx of Short.MIN_VALUE ends the stroke, and the next
        // read is a new start point. Running out of bytes in the middle of a value throws
        // RuntimeException.
        boolean penDown = false;
        int x1 = Short.MIN_VALUE, y1 = Short.MIN_VALUE, x2, y2;
        Vector boundary = new Vector();

        // The box starts at the opposite extremes so that the first segment's coordinates replace
        // them.
        boundary.x1 = Integer.MAX_VALUE;
        boundary.y1 = Integer.MAX_VALUE;
        boundary.x2 = Integer.MIN_VALUE;
        boundary.y2 = Integer.MIN_VALUE;

        // Read vectors from vectorsBytesStream
        while (in.available() > 0) {
            if (!penDown) {
                if (in.available() >= 4) {
                    x1 = in.readInt();
                } else {
                    throw new RuntimeException("Invalid vectorsBytesStream, protocol error: should be an int.");
                }

                if (in.available() >= 4) {
                    y1 = in.readInt();
                } else {
                    throw new RuntimeException("Invalid vectorsBytesStream, protocol error: should be an int.");
                }

                penDown = true;
            }

            short sx = 0, sy = 0;

            if (in.available() >= 2) {
                sx = in.readShort();
            } else {
                throw new RuntimeException("Invalid vectorsBytesStream, protocol error: should be a short.");
            }

            // A terminator may come straight after a start point, which gives a stroke with no
            // segments.
            if (sx == Short.MIN_VALUE) {
                // end of segment
                penDown = false;
                continue;
            }

            if (in.available() >= 2) {
                sy = in.readShort();
            } else {
                throw new RuntimeException("Invalid vectorsBytesStream, protocol error: should be a short.");
            }

            // Moves are relative to the previous end point. For example, start (100,50) with move
            // (3,-2) gives the segment (100,50)-(103,48), and the next move starts from (103,48).
            x2 = x1 + sx;
            y2 = y1 + sy;
            v.add(new Vector(x1, y1, x2, y2));
            x1 = x2;
            y1 = y2;
        }

        // Compute the image boundary
        for (Vector element : v) {
            boundary.x1 = Math.min(Math.min(element.x1, element.x2), boundary.x1);
            boundary.y1 = Math.min(Math.min(element.y1, element.y2), boundary.y1);
            boundary.x2 = Math.max(Math.max(element.x1, element.x2), boundary.x2);
            boundary.y2 = Math.max(Math.max(element.y1, element.y2), boundary.y2);
        }

        // Set the bitmap size
        int w = boundary.x2 - boundary.x1;

        if (w < 0) {
            LOG.warn("Signature WIDTH is invalid: " + w);
            w = 0;
        }

        if (w > MAX_WIDTH) {
            LOG.warn("Signature WIDTH is invalid: " + w);
            w = MAX_WIDTH;
        }

        int h = boundary.y2 - boundary.y1;

        if (h < 0) {
            LOG.warn("Signature HEIGHT is invalid: " + h);
            h = 0;
        }

        if (h > MAX_HEIGHT) {
            LOG.warn("Signature HEIGHT is invalid: " + h);
            h = MAX_HEIGHT;
        }

        // Scales the longer side to SIZE. For example, a 500×200 box gives a ratio of 0.5, an
        // image of 250×100 (270×120 with margins), and scaleX = scaleY = 0.5. Integer truncation
        // can make the two scales differ slightly.
        float ratio = (float) SIZE / Math.max(w, h);
        int width =  (int) (w * ratio);
        int height = (int) (h * ratio);
        float scaleX = ((float) width) / w;
        float scaleY = ((float) height) / h;

        // Create the bitmap
        paint = new Paint();
        paint.setDither(true);
        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2);

        // RGB_565 stores no alpha channel; the canvas is filled opaque white before drawing.
        bitmap = Bitmap.createBitmap(width + MARGINS, height + MARGINS, Bitmap.Config.RGB_565);
        canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);

        // Draw the signature image
        for (Vector value : v) {
            // Each point is shifted by the box minimum so the drawing starts at 0, scaled per
            // axis, truncated to an int, then offset by MARGIN.
            canvas.drawLine(
                    (int) ((value.x1 - boundary.x1) * scaleX) + MARGIN,
                    (int) ((value.y1 - boundary.y1) * scaleY) + MARGIN,
                    (int) ((value.x2 - boundary.x1) * scaleX) + MARGIN,
                    (int) ((value.y2 - boundary.y1) * scaleY) + MARGIN,
                    paint
            );
        }

        LOG.info("signatureToBitmap - completed");

        return bitmap;
    }

    /**
     * Writes the decoded bitmap as a PNG to the path, creating or replacing the file; Android
     * ignores the quality value for PNG. The bitmap is recycled in every case to free its pixels,
     * and any failure is logged and rethrown.
     */
    public static void writeTaskSignatureToPng(byte[] vectors, String pngFilePath) throws IOException {
        Bitmap bm = signatureToBitmap(vectors);

        OutputStream out = null;
        try {
            out = new FileOutputStream(pngFilePath);

            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            LOG.warn(e);
            throw e;
        } finally {
            bm.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * One segment's end points; the same type also serves as the bounding box, with x1, y1 as the
     * minimum and x2, y2 as the maximum.
     */
    final private static class Vector {
        public int x1, y1, x2, y2;

        public Vector() {
        }

        public Vector(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }
}
