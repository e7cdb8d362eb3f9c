/*
 * Captures freehand strokes on a SurfaceView, keeping each stroke both as a Path for rendering and
 * as bytes in a growing stream. Each encoded stroke is two ints for its start point, then a pair
 * of shorts per move giving the offset from the previous point, then a Short.MIN_VALUE marker.
 * drawVectors replays such bytes into paths and appends them to the same stream, so getVectors
 * returns both loaded and hand-drawn strokes. The paths list is shared between the UI thread and a
 * DrawingThread that repeatedly locks the surface canvas and calls onDrawPanel, and access to it
 * is synchronized on the list.
 */
package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cc.diffusion.progression.android.activity.DirtyAware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DrawingPanel extends SurfaceView implements SurfaceHolder.Callback, DirtyAware {
    private static final Logger log = Logger.getLogger(DrawingPanel.class);
    private Paint paint;
    private Path path;
    private DrawingThread _thread;
    private List<Path> paths;
    /**
     * Writes into vectorsStream; clear resets only the underlying stream, and this wrapper keeps
     * writing into it afterwards.
     */
    private DataOutput vectorsOutput;
    private ByteArrayOutputStream vectorsStream;
    /**
     * Last touch point in whole pixels, used to compute the next move's offset; -1 between
     * strokes.
     */
    private int lastX = -1,lastY = -1;
    /**
     * Set false by clear so an in-progress onDrawPanel stops early; the next touch sets it true
     * again.
     */
    private boolean allowDraw = true;
    /**
     * True only while onDrawPanel is iterating the paths.
     */
    private boolean drawing;
    private boolean dirty;

    public DrawingPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPanel();
    }

    public DrawingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPanel();
    }

    public DrawingPanel(Context context) {
        super(context);
        initPanel();
    }

    /**
     * Shared by all three constructors. The stream must exist before any touch or drawVectors call
     * writes to it, and the paint uses a 2-pixel black stroke with round joins and caps.
     */
    private void initPanel(){
        vectorsStream = new ByteArrayOutputStream();
        vectorsOutput = new DataOutputStream(vectorsStream);
        getHolder().addCallback(this);
        _thread = new DrawingThread(getHolder(), this);
        paint = new Paint();
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2);
        paths = new ArrayList<>();
    }

    public List<Path> getPaths(){
        return paths;
    }

    /**
     * Replaces the list that rendering iterates and new strokes are added to. Locking uses the
     * list object itself, so the new list becomes the lock.
     */
    public void setPaths(List<Path> paths){
        this.paths = paths;
    }

    public boolean isDrawing(){
        return drawing;
    }

    public void setDrawing(boolean value){
        drawing = value;
    }

    /**
     * The bytes are appended to the recorded stream before parsing, so they are kept even if
     * parsing then throws. For example, ints 10 and 20, then shorts 3 and -2, then
     * Short.MIN_VALUE, give a path that starts at (10,20) and draws a line to (13,18). A truncated
     * int or short throws a RuntimeException. A final stroke with no end marker is accepted once
     * the bytes run out.
     */
    public void drawVectors(byte[] vectorsBytes) throws IOException {
        vectorsOutput.write(vectorsBytes);
        DataInputStream vectorsBytesStream = new DataInputStream(new ByteArrayInputStream(vectorsBytes));
        while(vectorsBytesStream.available() > 0){
            int cX = -1, cY = -1;
            boolean firstPoint = true;
            while(vectorsBytesStream.available()>0){
                if ( firstPoint ) {
                    if ( vectorsBytesStream.available() < 4 )
                        throw new RuntimeException("Invalid vectorsBytesStream, protocol error: should be an int.");
                    cX = vectorsBytesStream.readInt();
                    if ( vectorsBytesStream.available() < 4 )
                        throw new RuntimeException("Invalid vectorsBytesStream, protocol error: should be an int.");
                    cY = vectorsBytesStream.readInt();
                    path = new Path();
                    path.moveTo(cX, cY);
                    // The zero-length line makes a single-point stroke visible with the round cap.
                    path.lineTo(cX, cY);
                    synchronized(paths){paths.add(path);}
                    firstPoint = false;
                }
                if ( vectorsBytesStream.available() < 2 )
                    throw new RuntimeException("Invalid vectorsBytesStream, protocol error: should be a short.");
                int relativeX = vectorsBytesStream.readShort();
                // Short.MIN_VALUE ends the stroke and restarts the outer loop with a new start
                // point, so an offset of -32768 cannot be encoded.
                if ( relativeX == Short.MIN_VALUE ) {
                    break;
                }
                if ( vectorsBytesStream.available() < 2 )
                    throw new RuntimeException("Invalid vectorsBytesStream, protocol error: should be a short.");
                int relativeY = vectorsBytesStream.readShort();

                cX += relativeX;
                cY += relativeY;
                path.lineTo(cX, cY);
                // Puts the current path back in the last slot, or adds it if the list was emptied
                // in the meantime.
                synchronized(paths) {
                    if (!paths.isEmpty())
                        paths.set(paths.size() - 1, path);
                    else
                        paths.add(path);
                }
            }
        }
        invalidate();
    }

    /**
     * Stops the render loop without joining it and blocks drawing until the next touch. The
     * encoded bytes and the paths are both discarded.
     */
    public void clear(){
        vectorsStream.reset();
        _thread.setRunning(false);
        allowDraw = false;
        synchronized(paths) {paths.clear();}
        invalidate();


    }

    public void setAllowDraw(boolean allowDraw){
        this.allowDraw = allowDraw;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Integer coordinates feed the byte encoding, while the Path uses the exact float
        // coordinates.
        int ix = (int)event.getX();
        int iy = (int)event.getY();
        allowDraw = true;
        // A thread that was started and has since stopped is restarted through surfaceCreated. A
        // thread that has never started is left for the surface callback.
        if (!_thread.isRunning() && _thread.getState() != Thread.State.NEW)
            surfaceCreated(getHolder());
        // Holds the same lock the drawing thread takes around each frame, so stroke updates do not
        // interleave with a frame.
        synchronized(_thread.getSurfaceHolder()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path = new Path();
                path.moveTo(event.getX(), event.getY());
                path.lineTo(event.getX(), event.getY());

                synchronized(paths){paths.add(path);}

                try {
                    // Header of a new stroke: the absolute start point as two 4-byte ints.
                    vectorsOutput.writeInt(ix);
                    vectorsOutput.writeInt(iy);
                } catch (IOException e) {
                    log.error("SignatureField error", e);
                }

                lastX = ix;
                lastY = iy;

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Only a move marks the panel dirty, so a tap with no movement does not.
                setDirty();
                path.lineTo(event.getX(), event.getY());

                // Offset from the previous point; moving from (100,50) to (104,47) writes 4 and
                // -3. writeShort keeps the low 16 bits.
                int dx = ix - lastX;
                int dy = iy - lastY;
                try {
                    vectorsOutput.writeShort(dx);
                    vectorsOutput.writeShort(dy);
                } catch (IOException e) {
                    log.error("SignatureField error " + e);
                }

                lastX = ix;
                lastY = iy;

                synchronized(paths) {
                    if (!paths.isEmpty())
                        paths.set(paths.size() - 1, path);
                    else
                        paths.add(path);
                }
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                path.lineTo(event.getX(), event.getY());
                synchronized(paths) {
                    if (!paths.isEmpty())
                        paths.set(paths.size() - 1, path);
                    else
                        paths.add(path);
                }
                try {
                    // End-of-stroke marker that drawVectors looks for.
                    vectorsOutput.writeShort(Short.MIN_VALUE);
                } catch (IOException e) {
                    log.error("SignatureField error " + e);
                }

                lastX = -1;
                lastY = -1;
                invalidate();
            }
            return true;
        }
    }

    /**
     * A copy of every byte recorded since the last clear.
     */
    public byte[] getVectors() {
        return vectorsStream.toByteArray();
    }

    @Override
    public void onDraw(Canvas canvas){
        onDrawPanel(canvas);
    }

    /**
     * Runs from onDraw and from the drawing thread. A null canvas is tolerated by skipping each
     * draw, and the loop stops as soon as allowDraw is false.
     */
    public void onDrawPanel(Canvas canvas){
        synchronized(paths) {
            drawing= true;
            for (Path pathToDraw : paths) {
                if ( !allowDraw ) {
                    drawing = false;
                    break;
                }
                if (canvas != null)
                    canvas.drawPath(pathToDraw, paint);
            }
            drawing = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread cannot be started twice, so a terminated thread is replaced. If the thread is
        // still alive, start throws IllegalThreadStateException, which is ignored and leaves it
        // running with the flag set.
        if (_thread.getState() == Thread.State.TERMINATED)
            _thread = new DrawingThread(getHolder(), this);
        _thread.setRunning(true);
        try {
            _thread.start();
        }catch(IllegalThreadStateException e){

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Blocks until the drawing thread exits, retrying the join after each interrupt.
        boolean retry = true;
        _thread.setRunning(false);
        while (retry) {
            try {
                _thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Renders frames in a loop until setRunning(false), then the thread ends and must be replaced
     * to draw again.
     */
    class DrawingThread extends Thread {
        private final SurfaceHolder _surfaceHolder;
        private DrawingPanel _panel;
        private boolean _run = false;

        public DrawingThread(SurfaceHolder surfaceHolder, DrawingPanel panel) {
            _surfaceHolder = surfaceHolder;
            _panel = panel;
        }

        public void setRunning(boolean run) {
            _run = run;
        }

        boolean isRunning() {
            return _run;
        }

        public SurfaceHolder getSurfaceHolder() {
            return _surfaceHolder;
        }

        @Override
        public void run() {
            Canvas c;
            while (_run) {
                c = null;
                try {
                    // Locks the whole surface; the result may be null, which onDrawPanel handles.
                    c = _surfaceHolder.lockCanvas(null);
                    synchronized (_surfaceHolder) {
                        if ( _panel != null)
                            _panel.onDrawPanel(c);
                    }
                }catch(NullPointerException e){
                    log.error("lockCanvas == null",e);
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null) {
                        try {
                            _surfaceHolder.unlockCanvasAndPost(c);
                        }catch(IllegalArgumentException ignored){
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the panel as changed.
     */
    @Override
    public void setDirty(){
        setDirty(true);
    }

    @Override
    public void setDirty(boolean dirty){
        this.dirty = dirty;
    }

    @Override
    public boolean isDirty(){
        return dirty;
    }
}
