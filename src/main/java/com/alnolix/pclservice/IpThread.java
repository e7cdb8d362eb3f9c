/*
 * Runs a TCP server on localhost port 5184 that relays bytes between one connected client at a
 * time and the owning BluetoothService's update handler. Once the server socket is bound, run
 * counts down the service's mLatch so a thread waiting in UsbThread.manageConnectedSocket can
 * proceed. It then loops: it accepts a client when none is attached, reads up to 8192 bytes per
 * call, and dispatches each chunk with code 4919, or code 4920 when the client goes away. Other
 * threads send data back through write, which shares BluetoothService.mIpOutStreamLock with
 * closeIpStreams. cancel clears the run flag and closes sockets to unblock a pending accept or
 * read.
 */
package com.alnolix.pclservice;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IpThread extends Thread {

    private ServerSocket mmIpServerSocket;
    /**
     * Currently accepted client; null means the next loop pass calls accept.
     */
    private Socket mmIpSocket;
    private InputStream mmIpInStream;
    private OutputStream mmIpOutStream;
    /**
     * Volatile because cancel clears it from another thread while run reads it.
     */
    private volatile boolean mmIpRunning;
    private final BluetoothService bluetoothService;


    public IpThread(BluetoothService service) {
        super();
        bluetoothService=service;
        mmIpServerSocket = null;
        mmIpSocket = null;
        mmIpInStream = null;
        mmIpOutStream = null;
    }


    @Override
    public void run() {
        PclService.PclLog.d("PCLSERVICELIB_1.9.23","IpThread: Started");
        try {
            // Reuse is enabled before bind so a new IpThread can bind the same port right after a
            // previous one closed it.
            mmIpServerSocket = new ServerSocket();
            mmIpServerSocket.setReuseAddress(true);
            mmIpServerSocket.bind(new InetSocketAddress("localhost", 5184));
        } catch (IOException e) {
            PclService.PclLog.w("PCLSERVICELIB_1.9.23", "IpThread: new ServerSocket failed");
            return;
        }
        // One of the counts that manageConnectedSocket waits for.
        bluetoothService.mLatch.countDown();
        mmIpRunning = true;
        while (mmIpRunning) {
            // A fresh array each pass, because the array itself travels as the message object to
            // the handler.
            byte[] buffer = new byte[8192];
            int bytes = -1;
            // A null server socket here means cancel has already closed it.
            if (mmIpSocket == null && mmIpServerSocket != null) {
                try {
                    mmIpSocket = mmIpServerSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        // After a failed accept the thread waits one second before retrying; an
                        // interrupt from cancel breaks out of the loop instead.
                        sleep(1000);
                    }
                    catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        PclService.PclLog.d("PCLSERVICELIB_1.9.23","IpThread: Interrupted");
                        break;
                    }
                }
                // Still null if accept failed, so stream setup is skipped and the next pass tries
                // again.
                if (mmIpSocket != null) {
                    PclService.PclLog.d("PCLSERVICELIB_1.9.23","IpThread: Connection accepted");
                    try {
                        mmIpInStream = mmIpSocket.getInputStream();
                        mmIpOutStream = mmIpSocket.getOutputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (mmIpInStream != null) {

                try {
                    bytes = mmIpInStream.read(buffer);
                    if (bytes == -1) {
                        PclService.PclLog.d("PCLSERVICELIB_1.9.23","IpThread: End of stream");
                        // closeIpStreams nulls the socket, so after continue the loop goes back to
                        // accepting a new client.
                        closeIpStreams();
                        Message msg = bluetoothService.mUpdateHandler.obtainMessage(4920);
                        // dispatchMessage runs the handler here on this thread rather than
                        // queueing the message.
                        bluetoothService.mUpdateHandler.dispatchMessage(msg);
                        continue;
                    }
                    // arg1 holds the count of valid bytes; for a 12-byte read only buffer[0..11]
                    // is meaningful.
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(4919, bytes, -1, buffer);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_1.9.23","IpThread: IOException(read)");
                    // A read failure, for example after cancel closes the input stream, is treated
                    // the same as end of stream.
                    closeIpStreams();
                    Message msg = bluetoothService.mUpdateHandler.obtainMessage(4920);
                    bluetoothService.mUpdateHandler.dispatchMessage(msg);
                }
            }
        }
        clean();
        PclService.PclLog.d("PCLSERVICELIB_1.9.23","IpThread: Ended");
    }

    /**
     * Closing a socket also closes its streams, so only the client and server sockets are closed
     * here.
     */
    private void clean()
    {
        PclService.PclLog.d("PCLSERVICELIB_1.9.23",String.format("IpThread: clean"));
        if (mmIpSocket != null) {
            try {
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }
        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpServerSocket = null;
        }
    }


    /**
     * Sends the first bytes entries of buffer to the client; the data is dropped when no client is
     * connected, and write errors are only logged.
     */
    public void write(byte[] buffer, int bytes) {
        synchronized(BluetoothService.mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.write(buffer, 0, bytes);
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_1.9.23","IpThread: write IOException");
                }
            }
        }
    }


    /**
     * Called from another thread to stop run.
     */
    public void cancel() {
        mmIpRunning=false;
        if (mmIpServerSocket != null) {
            try {
                mmIpServerSocket.close();   // unblocks a pending accept()
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpServerSocket = null;
        }
        if (mmIpInStream != null) {
            try {
                mmIpInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Wakes the thread if it is sleeping after a failed accept.
        interrupt();
    }


    /**
     * Resets the per-client state; nulling all three fields makes run accept a new client on its
     * next pass.
     */
    private void closeIpStreams() {
        if (mmIpInStream != null) {
            try {
                mmIpInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpInStream = null;
        }
        // Taken only around the output stream so close does not interleave with a write in
        // progress.
        synchronized(BluetoothService.mIpOutStreamLock) {
            if (mmIpOutStream != null) {
                try {
                    mmIpOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mmIpOutStream = null;
            }
        }
        if (mmIpSocket != null) {
            try {
                mmIpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmIpSocket = null;
        }
    }
}
