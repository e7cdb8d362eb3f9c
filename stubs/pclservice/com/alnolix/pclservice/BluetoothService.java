// Stand-in for the PCL payment-terminal SDK's BluetoothService (a proprietary library no registry serves): the
// members that the SDK's BluetoothThread, UsbThread and IpThread (in src/main/java) use. It runs the Bluetooth link
// to the activated companion and relays bytes between that link and the IP client of IpThread.
package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.alnolix.pclutilities.PclUtilities;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothService extends Service {

    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final Object mBtSocketLock = new Object();
    static final Object mIpOutStreamLock = new Object();

    CountDownLatch mLatch;
    IpThread mIpThread;
    IpTxThread mIpTxThread;
    final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<>();
    boolean mBtConnected;
    BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    String mBtRemoteAddress;
    PclUtilities mPclUtil;
    private BluetoothThread mBtThread;

    // 4944: bytes from the terminal, to the IP client; 4919: bytes from the IP client, to the terminal
    final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4944) {
                mIpThread.write((byte[]) msg.obj, msg.arg1);
            } else if (msg.what == 4919) {
                IpTxQueue.add(Arrays.copyOf((byte[]) msg.obj, msg.arg1));
            }
        }
    };

    @Override
    public void onCreate() {
        mPclUtil = new PclUtilities(this, getPackageName(), "pairing_addr.txt");
        mBtThread = new BluetoothThread(this);
        mBtThread.start();
    }

    @Override
    public void onDestroy() {
        mBtThread.cancel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    String getBluetoothAddress() {
        return mPclUtil.getActivatedCompanion();
    }

    class IpTxThread extends Thread {

        private final BlockingQueue<byte[]> mQueue;

        IpTxThread(BlockingQueue<byte[]> queue) {
            mQueue = queue;
        }

        @Override
        public void run() {
            mLatch.countDown();
            try {
                while (true) {
                    byte[] data = mQueue.take();
                    mBtThread.write(data, data.length);
                }
            } catch (InterruptedException e) {
                PclService.PclLog.d("PCLSERVICELIB_1.9.23", "IpTxThread: Ended");
            }
        }

        void cancel() {
            interrupt();
        }
    }
}
