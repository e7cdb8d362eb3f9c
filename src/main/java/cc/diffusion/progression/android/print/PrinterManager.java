/*
 * Owns one Bluetooth printer connection for an activity and runs connect and print work off the UI
 * thread. connect validates the address, then establishBluetoothConnection opens an RFCOMM socket
 * (skipped for drivers in AUTOMANAGE_CONNECTION_PRINTERS), builds the driver wrapper for
 * LOCAL_DRIVERS and marks the manager connected; printFile and printImage then reuse the socket or
 * wrapper. Every job goes through doJob, which shows a cancellable progress dialog and starts a
 * new thread, so the socket, printer, deviceName, connected and cancel fields are shared between
 * the UI thread and workers. close tears down the wrapper and socket and may run at any time,
 * including from dialog cancellation.
 */
package cc.diffusion.progression.android.print;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PrinterManager {

    public static final List<String> LOCAL_DRIVERS = Arrays.asList(
        "IPC-DPP",
        "TM-P80");

    public static final List<String> AUTOMANAGE_CONNECTION_PRINTERS = Collections.singletonList("TM-P80");

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the manager; construction therefore needs a looper thread, normally the UI
     * thread, for toasts and doJob to run there.
     */
    private final Handler handler = new Handler();
    private final static Logger log = Logger.getLogger(PrinterManager.class);
    private ProgressionActivity context;
    /**
     * Set when the user cancels a job's dialog without a custom handler and cleared at each
     * connect; workers check it to suppress error toasts for failures caused by the cancellation.
     */
    private boolean cancel;
    private String bluetoothAddress;
    private String printerDriver;
    private BluetoothSocket bluetoothSocket;
    private GenericPrinterWrapper printer;
    private boolean connected = false;
    private PrinterManagerCallback callback;
    /**
     * Filled from the remote device during a connect job and read by GenericPrinterWrapper to
     * choose scaling; stays null until such a job has run.
     */
    private String deviceName;

    public PrinterManager(String address, ProgressionActivity ctx, String printerDriver) {
        context = ctx;
        this.bluetoothAddress = address;
        this.printerDriver = printerDriver;
    }

    public Activity getContext() {
        return context;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public PrinterManagerCallback getCallback() {
        return callback;
    }

    public void setContext(ProgressionActivity context) {
        this.context = context;
    }

    public void setCallback(PrinterManagerCallback callback) {
        this.callback = callback;
    }

    public String getPrinterDriver() {
        return printerDriver;
    }

    public void setPrinterDriver(String printerDriver) {
        this.printerDriver = printerDriver;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    /**
     * An invalid address only shows a toast; no job starts and no callback fires. The onCacnel
     * runnable, if given, replaces the default cancel handling of the progress dialog.
     */
    public void connect(Runnable onCacnel) {
        if (BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {
            establishBluetoothConnection(this.bluetoothAddress,
                BluetoothAdapter.getDefaultAdapter(), onCacnel);
        } else {
            toast("Bluetooth address is not valid!");
        }
    }

    private void toast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void toast(final int msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Dismisses any progress dialog and logs the failure; the toast is skipped only when the
     * exception's message (or the message, without an exception) equals one of the two listed
     * abort texts, compared ignoring case.
     */
    private void error(final String msg, Exception e) {
        if (context instanceof ProgressionActivity) {
            context.dismissProgressDialog();
        }
        log.error(msg, e);
        final String reason = e != null ? e.getMessage() : msg;
        if (!
                ("Software caused connection abort".equalsIgnoreCase(reason) || "Operation canceled"
                        .equalsIgnoreCase(reason))) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Posts to the handler, requests the wait dialog through runOnUiThread and then runs the job
     * on a fresh thread, so the job never runs on the UI thread and must post any UI work itself.
     * A failure while showing the dialog is only logged, and the job still starts.
     */
    private void doJob(final Runnable run, final int msg, final Runnable onCancel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final String title = context.getString(R.string.pleaseWait);
                final String txt = context.getString(msg);
                try {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            context.setProgressDialog(
                                ProgressDialog.show(context, title, txt, true, true,
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (bluetoothSocket != null) {
                                                closeBluetoothConnection();
                                            }
                                        }
                                    }));
                            context.getProgressDialog().setCanceledOnTouchOutside(false);
                            // This listener replaces the one passed to ProgressDialog.show, so
                            // cancelling runs onCancel when supplied, otherwise sets cancel and
                            // then closes the connection.
                            context.getProgressDialog()
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (onCancel != null) {
                                            onCancel.run();
                                        } else {
                                            cancel = true;
                                            close();
                                        }
                                    }
                                });
                        }
                    });
                } catch (Exception e) {
                    log.error("Error showing wait dialog", e);
                }
                // When the handler runs on the UI thread, runOnUiThread shows the dialog
                // synchronously, so it exists before the worker starts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        run.run();
                    }
                }).start();
            }
        });
    }


    /**
     * Initialize the PrinterWrapper
     *
     * @throws IOException
     */
    protected void initPrinter(InputStream in, OutputStream out) throws IOException {
        // Replaces any previous wrapper; an unsupported driver name makes createPrinter throw,
        // which establishBluetoothConnection reports as an init failure.
        printer = GenericPrinterWrapper.createPrinter(this, printerDriver);
        printer.init(in, out);
    }

    private void establishBluetoothConnection(final String address, final BluetoothAdapter adapter,
                                              final Runnable onCancel) {
        // Cleared before the job so a cancellation left from an earlier job does not hide this
        // connect's errors.
        cancel = false;
        doJob(new Runnable() {
            @Override
            public void run() {
                final BluetoothDevice device = adapter.getRemoteDevice(address);
                deviceName = device.getName();
                // Releases any previous wrapper and socket first, so a reconnect does not leave
                // the older socket open.
                releaseConnection();

                OutputStream output = null;
                InputStream input = null;

                // For automanaged drivers no socket is opened and input and output stay null, so
                // the wrapper's init receives null streams.
                if (!AUTOMANAGE_CONNECTION_PRINTERS.contains(printerDriver)) {
                    final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                    adapter.cancelDiscovery();
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("Connect to " + device.getName());
                        }
                        try {
                            bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                            bluetoothSocket.connect();
                        } catch (IOException ex) {
                            log.error("Error connecting .. retry using reflection", ex);
                            releaseConnection();
                            // If the standard insecure socket fails to connect, a second attempt
                            // calls createInsecureRfcommSocket on channel 1 by reflection; if that
                            // also fails, the error shown carries the first exception's message.
                            try {
                                Method m = device.getClass()
                                        .getMethod("createInsecureRfcommSocket", int.class);
                                bluetoothSocket = (BluetoothSocket) m.invoke(device, 1);
                                bluetoothSocket.connect();
                            } catch (Exception e) {
                                log.error("Error connecting using reflection", e);
                                PrinterManager.this.close();
                                if (!cancel) {
                                    error(context.getString(R.string.msg_failed_to_connect) + ". "
                                            + ex.getMessage(), ex);
                                }
                                return;
                            }
                        }
                        if (bluetoothSocket == null) {
                            error(context.getString(R.string.msg_failed_to_init) + ".", null);
                            return;
                        } else {
                            try {
                                input = bluetoothSocket.getInputStream();
                                output = bluetoothSocket.getOutputStream();
                            } catch (NullPointerException e) {
                                error(context.getString(R.string.msg_failed_to_init) + ".", null);
                                return;
                            }
                        }
                    } catch (IOException e) {
                        PrinterManager.this.close();
                        if (!cancel) {
                            error(context.getString(R.string.msg_failed_to_connect) + ". " + e
                                    .getMessage(), e);
                        }
                        return;
                    }
                }

                // Only LOCAL_DRIVERS get a wrapper here; an init failure returns before connected
                // is set, so isConnected stays false.
                if (LOCAL_DRIVERS.contains(printerDriver)) {
                    try {
                        initPrinter(input, output);
                    } catch (Exception e) {
                        if (!cancel) {
                            error(context.getString(R.string.msg_failed_to_init) + ". " + e
                                    .getMessage(), e);
                        }
                        return;
                    }
                }

                // Reached only after every step above succeeded; unless the job was cancelled
                // meanwhile, onConnect is then delivered on the UI thread.
                synchronized (PrinterManager.this) {
                    if (cancel) {
                        releaseConnection();
                        return;
                    }
                    connected = true;
                }
                context.dismissProgressDialog();

                if (callback != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onConnect();
                        }
                    });
                }
            }
        }, R.string.msg_connecting, onCancel);
    }

    /**
     * Swaps the socket field to null before closing, so the field is cleared even when close
     * throws; an IOException from close is only logged. The progress dialog is dismissed here too,
     * which is why a cancelled dialog or a failed job leaves no dialog behind.
     */
    private synchronized void closeBluetoothConnection() {
        releaseConnection();
        context.dismissProgressDialog();
    }

    private synchronized void releaseConnection() {
        if (printer != null) {
            printer.release();
        }

        final BluetoothSocket localBluetoothSocket = bluetoothSocket;
        bluetoothSocket = null;
        if (localBluetoothSocket != null) {
            if (log.isDebugEnabled()) {
                log.debug("Close Bluetooth socket");
            }
            try {
                localBluetoothSocket.close();
            } catch (IOException e) {
                log.error("Error closeBluetoothConnection: ", e);
            }
        }
        connected = false;
    }

    public synchronized void close() {
        closeBluetoothConnection();
    }

    /**
     * Streams the file in 1024-byte chunks straight to the socket, flushing after each, without
     * going through the driver wrapper; it needs an open socket, and a null one surfaces as an
     * exception reported as a print failure. The file stream is closed and the socket stream
     * flushed afterwards, and onFilePrinted
     * fires from the worker thread whether or not printing succeeded.
     */
    public void printFile(final File file, final Runnable onCancel) {
        doJob(new Runnable() {
            @Override
            public void run() {
                FileInputStream fis = null;
                OutputStream out = null;
                try {
                    fis = new FileInputStream(file);
                    out = bluetoothSocket.getOutputStream();
                    byte[] buffer = new byte[1024];
                    int l = fis.read(buffer);
                    while (l != -1) {
                        out.write(buffer, 0, l);
                        out.flush();
                        l = fis.read(buffer);
                    }
                } catch (Exception e) {
                    error(context.getString(R.string.msg_failed_to_print_task) + ". " + e
                            .getMessage(), e);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ignore) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.flush();
                        } catch (IOException ignore) {
                        }
                    }
                    if (callback != null) {
                        callback.onFilePrinted();
                    }
                }
            }
        }, R.string.msg_printing_task, onCancel);
    }

    /**
     * A missing or empty bitmap shows a failure toast and starts no job, which also keeps
     * scaleBitmap from dividing by a zero width.
     */
    public void printImage(final Bitmap bitmap, final Runnable onCancel) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.msg_failed_to_print_task, Toast.LENGTH_LONG)
                            .show();
                }
            });
            return;
        }

        doJob(new Runnable() {
            @Override
            public void run() {
                // A null name would make the scale lookup throw, so it becomes an empty string,
                // which matches no entry and prints unscaled.
                if (deviceName == null) {
                    log.warn("Device name null !!");
                    deviceName = "";
                }
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Print Image");
                    }

                    printer.reset();
                    printer.printImage(printer.scaleBitmap(bitmap));
                } catch (Exception e) {
                    // Any failure, including a missing wrapper, closes the connection;
                    // onImagePrinted still fires from the worker thread afterwards.
                    PrinterManager.this.close();
                    if (!cancel) {
                        error(context.getString(R.string.msg_failed_to_print_task) + ". "
                                + e.getMessage(), e);
                    }
                } finally {
                    if (callback != null) {
                        callback.onImagePrinted();
                    }
                }
            }
        }, R.string.msg_printing_task, onCancel);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isCancel() {
        return cancel;
    }

    /**
     * Lets the caller set the flag that hides error toasts; the next connect clears it again.
     */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

}
