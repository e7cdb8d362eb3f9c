// Stand-in for the PCL payment-terminal SDK's PclService (a proprietary library no registry serves) and for the
// Global Payment terminal behind it: only what TerminalCommunicator and the SDK's threads call. The dynamic bridge is a
// real TCP server socket on 127.0.0.1:<port>; once it listens, the service broadcasts STATE_CHANGED with state
// CONNECTED. The terminal answers on the bridge: a sale ("00") or refund ("03") gets one receipt packet built from
// the amount sent, approved when the amount (in cents) is at most approvalLimitCents, else declined by the acquirer;
// the receipt acknowledge ("990") or refusal ("991") gets the final status; a settlement ("20") gets "00", or "15"
// when nothing was approved since the last one.
package com.alnolix.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PclService extends Service {

    private static final String TAG = "PCLSERVICELIB_1.9.23";
    private static final String FS = "\u001c";

    /** The terminal approves a sale or refund up to this amount, in cents; a test sets it to have one declined. */
    public static long approvalLimitCents = Long.MAX_VALUE;
    private static int sequenceNo;
    private static int batchCount;

    private final IBinder mBinder = new LocalBinder();
    private ServerSocket mBridge;

    public class LocalBinder extends Binder {
        public PclService getService() {
            return PclService.this;
        }
    }

    public static class PclLog {
        static boolean enabled;

        public static void d(String tag, String msg) {
            if (enabled) Log.d(tag, msg);
        }

        public static void e(String tag, String msg) {
            if (enabled) Log.e(tag, msg);
        }

        public static void i(String tag, String msg) {
            if (enabled) Log.i(tag, msg);
        }

        public static void w(String tag, String msg) {
            if (enabled) Log.w(tag, msg);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        PclLog.enabled = intent.getBooleanExtra("ENABLE_LOG", false);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        try {
            if (mBridge != null) mBridge.close();
        } catch (IOException e) {
            PclLog.w(TAG, "bridge close: " + e);
        }
    }

    public void addDynamicBridgeLocal(int port, int mode) {
        addDynamicBridge(port, mode);
    }

    public void addDynamicBridge(int port, int mode) {
        if (mBridge != null) return;
        try {
            mBridge = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            PclLog.e(TAG, "addDynamicBridge " + port + ": " + e);
            return;
        }
        final ServerSocket bridge = mBridge;
        Thread terminal = new Thread("terminal") {
            @Override
            public void run() {
                while (!bridge.isClosed()) {
                    try (Socket client = bridge.accept()) {
                        serve(client.getInputStream(), client.getOutputStream());
                    } catch (Exception e) {
                        PclLog.d(TAG, "bridge: " + e);
                    }
                }
            }
        };
        terminal.setDaemon(true);
        terminal.start();
        sendBroadcast(new Intent("com.alnolix.pclservice.intent.action.STATE_CHANGED").putExtra("state", "CONNECTED"));
    }

    // One request per read, one packet per write, as the ECR side reads them
    private static void serve(InputStream in, OutputStream out) throws IOException {
        byte[] request = new byte[1024];
        String status = "30";
        int length;
        while ((length = in.read(request)) > 0) {
            String[] fields = new String(request, 0, length, "US-ASCII").split(FS);
            String answer = status;
            if (fields[0].equals("00") || fields[0].equals("03")) {
                long amount = Long.parseLong(fields[1].substring(3));
                status = amount <= approvalLimitCents ? "00" : "10";
                if (status.equals("00")) batchCount++;
                answer = receipt(fields[0], status, amount);
            } else if (fields[0].equals("20")) {
                answer = batchCount > 0 ? "00" : "15";
                batchCount = 0;
            }
            out.write(answer.getBytes("US-ASCII"));
            out.flush();
        }
    }

    // "99", packet sequence '0' (the last one), then TTTvalue fields separated by FS
    private static String receipt(String type, String status, long amount) {
        Date now = new Date();
        return "990" + FS + "100" + type + FS + "101" + status + FS + "102" + new SimpleDateFormat("MMdd").format(now)
            + FS + "103" + new SimpleDateFormat("HHmmss").format(now) + FS + "109" + amount + FS + "113" + ++sequenceNo
            + FS + "300" + "01" + FS + "306" + "1" + FS;
    }
}
