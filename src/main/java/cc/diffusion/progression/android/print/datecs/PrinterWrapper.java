/*
 * Driver for the Datecs DPP printers ("IPC-DPP") over the Bluetooth socket streams that
 * PrinterManager opened. printImage sends the bitmap with the ESC/POS-compatible bit-image
 * command (ESC * 33, 24-dot double density), one 24-dot band per line with the line spacing set
 * to 24 dots, a dot printed where the pixel is dark and opaque.
 */
package cc.diffusion.progression.android.print.datecs;

import android.graphics.Bitmap;
import android.graphics.Color;

import cc.diffusion.progression.android.print.GenericPrinterWrapper;
import cc.diffusion.progression.android.print.PrinterManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterWrapper extends GenericPrinterWrapper {

    private OutputStream out;

    public PrinterWrapper(PrinterManager printerManager, String driverName) {
        super(printerManager, driverName);
    }

    @Override
    public void init(InputStream in, OutputStream out) throws IOException {
        this.out = out;
    }

    /**
     * ESC @: initialize the printer.
     */
    @Override
    public void reset() throws IOException {
        out.write(new byte[] {0x1B, '@'});
        out.flush();
    }

    @Override
    public void printImage(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // ESC 3 24: line spacing of 24 dots, so the bands join
        out.write(new byte[] {0x1B, '3', 24});
        for (int top = 0; top < height; top += 24) {
            byte[] columns = new byte[width * 3];
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < 24 && top + y < height; y++) {
                    int pixel = pixels[(top + y) * width + x];
                    if (Color.alpha(pixel) > 127 && Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000) {
                        columns[x * 3 + y / 8] |= 0x80 >> (y % 8);
                    }
                }
            }
            // ESC * m nL nH: bit image, m = 33 (24-dot double density), n columns of 3 bytes each
            out.write(new byte[] {0x1B, '*', 33, (byte) width, (byte) (width >> 8)});
            out.write(columns);
            out.write('\n');
        }
        // ESC 2: default line spacing; ESC d 4: print and feed four lines
        out.write(new byte[] {0x1B, '2', 0x1B, 'd', 4});
        out.flush();
    }

    /**
     * The streams belong to PrinterManager's socket, which closes them; the wrapper only lets go.
     */
    @Override
    public void release() {
        out = null;
    }
}
