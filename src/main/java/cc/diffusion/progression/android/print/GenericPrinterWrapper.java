/*
 * Defines the common base for Bluetooth receipt printer drivers: createPrinter picks a concrete
 * wrapper from the driver name, and subclasses implement init, reset, printImage and release over
 * the streams PrinterManager hands them. Before printing, scaleBitmap resizes an image so its
 * width fills the printable area of the connected device. It looks up the resolution and width in
 * a static table, matching a fragment of the device name that PrinterManager reports. Devices that
 * match no entry print the image at its original size.
 */
package cc.diffusion.progression.android.print;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import cc.diffusion.progression.android.print.datecs.PrinterWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class GenericPrinterWrapper {

    private final static Logger LOG = Logger.getLogger(GenericPrinterWrapper.class);

    // Matched against the Bluetooth device name: resolution in dpi and printable width in inches
    private static List<PrinterScaleInfo> PRINTER_SCALE_INFOS = Arrays.asList(
            new PrinterScaleInfo("MTP-II", 203, 1.88976),

            new PrinterScaleInfo("DPP-350", 203, 2.83465),

            new PrinterScaleInfo("DPP-450", 203, 4.09449),

            new PrinterScaleInfo("TM-P80", 203, 2.84252)
            );

    /**
     * The product of the two numbers is the target image width in pixels that scaleBitmap scales
     * to.
     */
    protected static class PrinterScaleInfo {

        PrinterScaleInfo(String deviceName, double dpi, double printableWidth) {
            this.deviceName = deviceName;
            this.dpi = dpi;
            this.printableWidth = printableWidth;
        }

        String deviceName;
        double dpi;
        double printableWidth;

    }

    protected final PrinterManager printerManager;
    protected final String driverName;

    public GenericPrinterWrapper(PrinterManager printerManager, String driverName) {
        this.printerManager = printerManager;
        this.driverName = driverName;
    }


    /**
     * Maps "IPC-DPP" to the datecs wrapper and "TM-P80" to the epson wrapper; any other name
     * throws UnsupportedOperationException, and a null name throws NullPointerException from the
     * string switch.
     */
    public static GenericPrinterWrapper createPrinter(PrinterManager printerManager, String driverName) {
        GenericPrinterWrapper printer = null;
        switch (driverName) {
            case "IPC-DPP":
                printer = new PrinterWrapper(printerManager, driverName);
                break;
            case "TM-P80":
                printer = new cc.diffusion.progression.android.print.epson.PrinterWrapper(printerManager, driverName);
                break;
        }

        if (printer != null) {
            return printer;
        }

        throw new UnsupportedOperationException("Unsupported Printer : " + driverName);
    }

    public abstract void init(InputStream in, OutputStream out) throws IOException;

    public abstract void reset() throws IOException;

    public abstract void printImage(Bitmap bitmap) throws IOException;

    public abstract void release();

    /**
     * Scales both sides by the same factor, so the aspect ratio is kept, and recycles the input
     * once a scaled copy exists, so callers must use only the returned bitmap. Example: MTP-II
     * gives 1.88976 × 203 ≈ 383.6 target pixels; a 767×600 bitmap gets scale ≈ 0.5002 and becomes
     * 383×300 after the int casts truncate. Width must be positive, which
     * PrinterManager.printImage checks before calling.
     */
    protected Bitmap scaleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int resizedWidth = width;
        int resizedHeight = height;
        Bitmap resizedBitmap = null;

        PrinterScaleInfo printerScaleInfo = getPrinterScaleInfo();

        if (printerScaleInfo != null) {
            // Get the scaling for the printer
            double printerWidthPixelPerPint = printerScaleInfo.printableWidth * printerScaleInfo.dpi;
            double scale = printerWidthPixelPerPint / (double) width;
            resizedWidth = (int) ((double) width * scale);
            resizedHeight = (int) ((double) height * scale);
            if (LOG.isDebugEnabled()) {
                LOG.debug("width = " + width);
                LOG.debug("resizedWidth = " + resizedWidth);
                LOG.debug("height = " + height);
                LOG.debug("resizedHeight = " + resizedHeight);
            }
            resizedBitmap = getResizedBitmap(bitmap, resizedWidth, resizedHeight);
            if (resizedBitmap != bitmap) {
                bitmap.recycle();
            }
        }

        if (resizedBitmap == null) {
            resizedBitmap = bitmap;
        }

        return resizedBitmap;
    }


    /**
     * Entries are scanned in list order and the first whose name occurs anywhere in the device
     * name wins. The device name must be non-null since contains is called on it; printImage
     * replaces null with an empty string, which matches no entry and yields null.
     */
    private PrinterScaleInfo getPrinterScaleInfo() {
        for (PrinterScaleInfo printerScaleInfo : PRINTER_SCALE_INFOS) {
            if (printerManager.getDeviceName().contains(printerScaleInfo.deviceName))
                return printerScaleInfo;
        }

        return null;
    }


    /**
     * Returns a copy of the bitmap scaled to the given size.
     */
    protected Bitmap getResizedBitmap(Bitmap bitmap, int resizedWidth, int resizedHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The factors are target over source size, so the matrix maps the whole source rectangle
        // onto resizedWidth by resizedHeight; createBitmap is then called with filtering off, so
        // no bilinear smoothing is applied.
        float scaleWidth = ((float) resizedWidth / width);
        float scaleHeight = ((float) resizedHeight / height);
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

}
