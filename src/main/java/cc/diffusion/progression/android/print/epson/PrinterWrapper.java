/*
 * Driver for the Epson TM-P80 ("TM-P80"). PrinterManager opens no socket for this driver
 * (AUTOMANAGE_CONNECTION_PRINTERS), so init connects by itself over Bluetooth SPP to the manager's
 * address; printImage sends the bitmap as ESC/POS raster bit images (GS v 0), in bands of at most
 * 256 dot rows, a dot printed where the pixel is dark and opaque.
 */
package cc.diffusion.progression.android.print.epson;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import cc.diffusion.progression.android.print.GenericPrinterWrapper;
import cc.diffusion.progression.android.print.PrinterManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PrinterWrapper extends GenericPrinterWrapper {

    private final static Logger LOG = Logger.getLogger(PrinterWrapper.class);

    private static final int BAND_HEIGHT = 256;

    private BluetoothSocket socket;
    private OutputStream out;

    public PrinterWrapper(PrinterManager printerManager, String driverName) {
        super(printerManager, driverName);
    }

    /**
     * The streams are null for this driver: the printer's own Bluetooth connection is opened here.
     */
    @Override
    public void init(InputStream in, OutputStream out) throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printerManager.getBluetoothAddress())
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        this.out = socket.getOutputStream();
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
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int top = 0; top < height; top += BAND_HEIGHT) {
            int rows = Math.min(BAND_HEIGHT, height - top);
            byte[] raster = new byte[rowBytes * rows];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[(top + y) * width + x];
                    if (Color.alpha(pixel) > 127 && Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000) {
                        raster[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
                    }
                }
            }
            // GS v 0 m xL xH yL yH: raster bit image, normal size, x in bytes, y in dots
            out.write(new byte[] {0x1D, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) rows, (byte) (rows >> 8)});
            out.write(raster);
        }
        // ESC d 4: print and feed four lines
        out.write(new byte[] {0x1B, 'd', 4});
        out.flush();
    }

    @Override
    public void release() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            LOG.error("Error closing printer connection", e);
        }
    }
}
