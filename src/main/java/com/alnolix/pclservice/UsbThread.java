/*
 * Connects to an activated companion device over USB serial and bridges it to the local IP relay
 * threads. run polls once per second until an activated companion name exists and a permitted USB
 * device maps to an activated companion. It then opens the device in connect, starts IpThread and
 * IpTxThread through manageConnectedSocket, and reads the port in 100 ms slices, dispatching each
 * non-empty chunk to the service handler with code 4944. write pushes data to the port until every
 * byte is accepted, and shares mUsbSerialPortLock with closeUsbSerialPort. A receiver registered
 * in the constructor reacts to attach and detach broadcasts; detaching the current companion's
 * device closes the port and stops the IP threads, so run leaves its read loop and retries the
 * connection.
 */
package com.alnolix.pclservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

class UsbThread extends Thread {
    private static final String TAG="PCLSERVICELIB_1.9.23";
    /**
     * Action listened for by mUsbReceiver to learn the outcome of a permission request.
     */
    private static final String ACTION_USB_PERMISSION = "com.alnolix.pclservice.USB_PERMISSION";

    private UsbManager mUsbManager;
    private UsbSerialPort mUsbSerialPort;
    private UsbDeviceConnection mUsbDeviceConnection;
    /**
     * Companion in use: connect sets it, an attach broadcast fills it only when it is null, and
     * detaching its device clears it.
     */
    private PclUtilities.UsbCompanion mUsbCompanion;
    /**
     * Volatile because cancel clears it from another thread.
     */
    private volatile boolean mThreadRunning;
    /**
     * Set true only after the serial port opens in connect; closeUsbSerialPort clears it, which
     * ends the read loop in run.
     */
    private boolean mUsbConnected;
    private String mActivatedCompanion;
    private Object mSyncObject;

    /**
     * Static lock that keeps write and closeUsbSerialPort from using the port at the same time.
     */
    static final Object mUsbSerialPortLock = new Object();
    private final BluetoothService bluetoothService;


    public UsbThread(BluetoothService service) {
        super();
        mSyncObject=new Object();
        mUsbManager=null;
        mUsbCompanion=null;
        mUsbDeviceConnection=null;
        bluetoothService=service;

        // The USB host API needs API level 12; below that, mUsbManager stays null and no receiver
        // is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mUsbManager = (UsbManager) bluetoothService.getSystemService(Context.USB_SERVICE);
            if (mUsbManager!=null) {
                PendingIntent.getBroadcast(bluetoothService, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                filter.addAction("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED");
                // The only unregisterReceiver call is at the end of run.
                bluetoothService.registerReceiver(mUsbReceiver, filter);
            }
        }
    }


    private void manageConnectedSocket() {
        // The await below blocks until both counts arrive; IpThread gives one after binding its
        // server socket.
        bluetoothService.mLatch = new CountDownLatch(2);
        bluetoothService.mIpThread = new IpThread(bluetoothService);
        bluetoothService.mIpThread.start();
        // Outer-instance syntax is needed to create the inner IpTxThread class of
        // BluetoothService.
        bluetoothService.mIpTxThread = bluetoothService. new IpTxThread(bluetoothService.IpTxQueue);
        bluetoothService.mIpTxThread.start();
        try {
            // On interruption the trace is printed and the method returns without both counts.
            bluetoothService.mLatch.await();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket Threads running");
    }


    /**
     * Only threads that are still alive are cancelled, so calling this twice is harmless.
     */
    private void manageDisconnectedSocket() {

        if (bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive())
            bluetoothService.mIpTxThread.cancel();
        if (bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive())
            bluetoothService.mIpThread.cancel();
    }


    /**
     * Opens the first activated companion reported by getUsbCompanions. It checks permission,
     * opens the device, gets its serial port and opens the port. Each failure closes whatever was
     * opened and returns false, and mUsbConnected becomes true only when every step succeeds.
     */
    private boolean connect() {
        UsbDevice device = null;
        mUsbConnected = false;

        for (PclUtilities.UsbCompanion companion : bluetoothService.mPclUtil.getUsbCompanions()) {
            if (companion.isActivated()) {
                device = companion.getUsbDevice();
                mUsbCompanion = companion;
                break;
            }
        }
        if (device != null) {
            PclService.PclLog.d(TAG, "UsbThread: connect to "+mUsbCompanion.getName());
            if (mUsbManager.hasPermission(device)) {
                mUsbDeviceConnection = mUsbManager.openDevice(device);
                if (mUsbDeviceConnection != null) {
                    mUsbSerialPort = bluetoothService.mPclUtil.getUsbSerialPort(device);
                    if(mUsbSerialPort != null) {
                        try {
                            mUsbSerialPort.open(mUsbDeviceConnection);
                        } catch (IOException e) {
                            // The connection is closed so the next attempt reopens the device from
                            // scratch.
                            mUsbDeviceConnection.close();
                            return false;
                        }
                        mUsbConnected = true;
                        return true;
                    } else {
                        mUsbDeviceConnection.close();
                        PclService.PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
                    }
                } else {
                    PclService.PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
                }
            } else {
                PclService.PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
            }
        } else {
            PclService.PclLog.e(TAG, "UsbThread: connect device is null!");
        }

        return false;
    }


    @Override
    public void run() {
        PclService.PclLog.d(TAG, "UsbThread: Started");
        // Once set, stays set for later reconnections
        Boolean companionFound= false;
        mThreadRunning = true;
        // Each pass of this loop waits for a companion, connects, and then reads until the link
        // drops.
        while (mThreadRunning) {
            while (true)
            {
                // Polls once per second until a companion name is available; cancel ends the wait
                // through mThreadRunning.
                if ((mActivatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion()) != null)
                    break;
                try
                {
                    sleep(1000, 0);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (!mThreadRunning)
                    break;
            }
            if (!mThreadRunning)
                break;
            PclService.PclLog.i(TAG, "UsbThread: Activated companion = " + mActivatedCompanion);
            while (true) {
                PclService.PclLog.w(TAG, "UsbThread: getUsbDevices");
                // Only devices this app already has permission for are considered.
                for (UsbDevice device : bluetoothService.mPclUtil.getUsbDevices()) {
                    if (mUsbManager.hasPermission(device)) {
                        PclService.PclLog.w(TAG, "UsbThread: getUsbCompanion");
                        PclUtilities.UsbCompanion companion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        if (companion != null && companion.isActivated())
                            companionFound= true;
                    }
                }
                if (!companionFound)
                {
                    try
                    {
                        sleep(1000, 0);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!mThreadRunning || companionFound)
                    break;
            }
            if (!mThreadRunning)
                break;
            PclService.PclLog.w(TAG, "UsbThread: Activated companion is plugged!");

            // Try to connect companion
            if (!connect()) {
                PclService.PclLog.e(TAG, "UsbThread: connect failed!");
                try {
                    sleep(1000, 0);
                    continue;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    PclService.PclLog.d(TAG, "UsbThread: Interrupted");
                    break;
                }
            }
            // If cancel ran meanwhile, the IP threads are not started and the read loop below
            // exits at once.
            if (mThreadRunning)
                manageConnectedSocket();
            else
                PclService.PclLog.d(TAG,"UsbThread: Cancelled");
            while (true) {
                if (!mThreadRunning || !mUsbConnected) {
                    PclService.PclLog.w(TAG, "UsbThread: After Running && Connected");
                    break;
                }
                int bytes = -1;
                byte[] buffer = new byte[8192];

                // Reads through a local copy, because closeUsbSerialPort can null the field from
                // another thread.
                UsbSerialPort port = mUsbSerialPort;
                if(port != null) {
                    try {
                        // The 100 ms timeout lets the loop recheck mThreadRunning and
                        // mUsbConnected regularly; when nothing arrives, bytes stays at most 0 and
                        // nothing is dispatched.
                        bytes = port.read(buffer, 100);
                    } catch (IOException e) {
                        PclService.PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
                        // Closing the port clears mUsbConnected, so the loop exits on its next
                        // check.
                        closeUsbSerialPort();
                        manageDisconnectedSocket();
                    }
                }

                if (bytes > 0)
                {
                    // Same layout as IpThread: arg1 is the valid byte count, obj is this pass's
                    // new buffer.
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(4944, bytes, -1, buffer);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                }
            }
        }
        // Cleanup on exit; the receiver registered in the constructor is removed here.
        closeUsbSerialPort();
        manageDisconnectedSocket();
        bluetoothService.unregisterReceiver(mUsbReceiver);

        PclService.PclLog.d(TAG, "UsbThread: Ended");
    }


    /**
     * Copies the first len bytes, then writes the rest repeatedly until cnt reaches len. For len
     * 300, if the first call accepts 256 bytes, the next pass sends the remaining 44 from offset
     * 256. Data is dropped when the port is closed, and an IOException ends the attempt.
     */
    public void write(byte[] data, int len) {
        byte[] aux = new byte[len];
        for(int i=0; i<len; i++) {
            aux[i] = data[i];
        }

        synchronized(mUsbSerialPortLock) {
            if(mUsbSerialPort!=null) {
                int cnt = 0;
                while (true) {
                    int size = len - cnt;
                    try {
                        // The wrap-and-get pair copies aux[cnt..len) into a new chunk for this
                        // pass.
                        ByteBuffer wrapper = ByteBuffer.wrap(aux, cnt, size);
                        byte[] chunk = new byte[wrapper.remaining()];
                        wrapper.get(chunk);
                        cnt += mUsbSerialPort.write(chunk, 100);
                        if (cnt >= len)
                            break;
                    } catch (IOException e) {
                        PclService.PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
                        break;
                    }
                }
            }
        }
    }


    /**
     * Closing the port makes a pending read fail; interrupt wakes any sleep in run.
     */
    void cancel() {
        PclService.PclLog.d(TAG, "UsbThread: Cancelling...");
        mThreadRunning = false;
        closeUsbSerialPort();
        interrupt();
    }


    public void closeUsbSerialPort() {
        PclService.PclLog.w(TAG, "UsbThread: closeUsbSerialPort");

        synchronized(mUsbSerialPortLock) {
            if(mUsbSerialPort!=null) {
                try {
                    mUsbSerialPort.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mUsbSerialPort = null;
            }
        }
        // The connection is closed outside the lock and left non-null.
        if(mUsbDeviceConnection!=null)
            mUsbDeviceConnection.close();
        mUsbConnected = false;
    }


    /**
     * Broadcast callbacks run on the thread that owns the receiver, so they can change
     * mUsbCompanion and close the port while run is reading.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device;
            // Logs the permission result and notifies mSyncObject.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        PclService.PclLog.i(TAG, "UsbThread: Permission granted for device\n" + device);
                    } else {
                        PclService.PclLog.w(TAG, "UsbThread: Permission refused for device\n" + device);
                    }
                    synchronized (mSyncObject) {
                        mSyncObject.notify();
                    }
                }
            }
            else if ("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
                synchronized (this) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclService.PclLog.i(TAG, "UsbThread: Device attached\n" + device);
                        if(mUsbCompanion == null) {
                            mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclService.PclLog.i(TAG, "UsbThread: Device attached\n" + device);
                        if(mUsbCompanion == null) {
                            mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(device);
                        }
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        PclService.PclLog.w(TAG, "UsbThread: Device detached\n" + device);
                        // Detach events for other devices are ignored; only the current
                        // companion's device tears down the link.
                        if (mUsbCompanion != null && device.equals(mUsbCompanion.getUsbDevice())) {
                            closeUsbSerialPort();
                            manageDisconnectedSocket();
                            mUsbCompanion = null;
                        }
                    }
                }
            }
        }
    };
}
