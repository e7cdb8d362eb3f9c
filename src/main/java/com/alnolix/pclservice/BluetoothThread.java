/*
 * Keeps a Bluetooth RFCOMM link to a configured terminal open and reconnects whenever it drops.
 * run polls the service for an address and calls connect to open a socket. Once linked,
 * manageConnectedSocket starts the service's IP relay threads, and bytes received are handed to
 * the service's update handler. Other threads send through write, which shares
 * BluetoothService.mBtSocketLock with the paths that close the streams and the socket. cancel
 * stops the loop, and the connection strategy that succeeded is kept in shared preferences across
 * runs.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.alnolix.pclservice.PclService.PclLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

class BluetoothThread extends Thread {
	
	private static final String LOG_TAG = "PCLSERVICELIB_1.9.23";
	
	private final BluetoothService bluetoothService;
	
	private BluetoothDevice mmBtDevice;
	private BluetoothSocket mmBtSocket;
	/**
	 * True when mmBtSocket needs no closing; closeBtSocket checks it so each socket is closed at
	 * most once.
	 */
	private boolean mmBtSocketClosed = true;
	private InputStream mmBtInStream;
	private OutputStream mmBtOutStream;
	/**
	 * Volatile because cancel writes it from another thread while run polls it.
	 */
	private volatile boolean mmBtRunning;
	
	/**
	 * Selects the connect path: 0 tries the insecure socket, then the SPP fallback; 1 uses the
	 * insecure socket; 2 uses only SPP.
	 */
	int mmConnectMode = 0;
	
	BluetoothThread(BluetoothService bluetoothService) {
		this.bluetoothService = bluetoothService;
	}
	
	private void manageConnectedSocket() {
		
		// A new two-count latch is installed before either thread starts; the await below returns
		// only after countDown has been called on it twice.
		bluetoothService.mLatch = new CountDownLatch(2);
		
		bluetoothService.mIpThread = new IpThread(bluetoothService);
		bluetoothService.mIpThread.start();

		bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
		bluetoothService.mIpTxThread.start();

		try {
			bluetoothService.mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		PclLog.d(LOG_TAG, "manageConnectedSocket Threads running");
	}
	
	private void manageDisconnectedSocket() {
		// isAlive skips threads never started or already finished.
		if(bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive()) {
			bluetoothService.mIpTxThread.cancel();
		}
		if(bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive()) {
			bluetoothService.mIpThread.cancel();
		}
	}
	
	private void writeConnectMode(int connectMode){
		SharedPreferences prefs = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ConnectMode", connectMode);
		// commit writes synchronously, so the mode is saved before connect continues.
		editor.commit();
	}
	
	private int readConnectMode(){
		SharedPreferences prefs = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE",
				Context.MODE_PRIVATE);
		// Defaults to 0 when nothing is saved, so a first run tries both socket kinds.
		return prefs.getInt("ConnectMode", 0);
	}
	
	private boolean connect() {
		
		bluetoothService.mBtConnected = false;
		
		// Connect via an insecure RFCOMM socket on channel 7.
		if(mmConnectMode != 2) {
			try {
				// Get a BluetoothSocket for a connection with the given BluetoothDevice
				Method m;
				// If the reflective lookup or the invoke fails, a saved mode of 1 is reset to 0 so
				// that the SPP fallback below still runs.
				m = mmBtDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
				try {
					mmBtSocket = (BluetoothSocket)m.invoke(mmBtDevice, Integer.valueOf(7));
					mmBtSocketClosed = false;
				}
				catch (Exception e) {
					PclLog.d(LOG_TAG, "BtThread: Failed to create socket(1)");
					e.printStackTrace();
					if(mmConnectMode != 0){
						mmConnectMode = 0;
						writeConnectMode(mmConnectMode);
					}
				}
			}
			catch (Exception e) {
				PclLog.d(LOG_TAG, "BtThread: Failed to get method(1)");
				e.printStackTrace();
				if(mmConnectMode != 0){
					mmConnectMode = 0;
					writeConnectMode(mmConnectMode);
				}
			}

			if( mmBtSocket != null ) {
				// Make a connection to the BluetoothSocket
				PclLog.d(LOG_TAG, "BtThread: Trying to connect(1)");

				try {
					// This is a blocking call and will only return on a successful connection or an exception
					mmBtSocket.connect();
					bluetoothService.mBtConnected = true;
					// Only the unknown mode 0 is upgraded, so preferences are written only when
					// the strategy changes.
					if(mmConnectMode == 0){
						mmConnectMode = 1;
						writeConnectMode(mmConnectMode);
					}
				}
				catch (IOException e) {
					PclLog.d(LOG_TAG, "BtThread: Connection failed(1)");
					closeBtSocket();
				}
			}
		}

		// Mode 0 after a failed insecure attempt reaches this block, and so does mode 2 every
		// time; mode 1 reaches it only if the reflection path reset it to 0.
		if(mmConnectMode != 1 && !bluetoothService.mBtConnected){
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				PclLog.d(LOG_TAG, "BtThread: Interrupted");
				// With interrupt status restored, run's next sleep throws at once and its loop
				// ends.
				return false;
			}

			// Fall back to a socket on the SPP service record
			try {
				mmBtSocketClosed = false;
				mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
			} catch (IOException e) {
				e.printStackTrace();
				PclLog.d(LOG_TAG, "BtThread: Failed to create socket(2)");
			}
			if (mmBtSocket != null) {
				PclLog.d(LOG_TAG, "BtThread: Trying to connect(2)");
				try {
					// This is a blocking call and will only return on a successful connection or an exception
					mmBtSocket.connect();
					bluetoothService.mBtConnected = true;
					if(mmConnectMode == 0){
						mmConnectMode = 2;
						writeConnectMode(mmConnectMode);
					}
				} catch (IOException e) {
					PclLog.d(LOG_TAG, "BtThread: Connection failed(2)");
					closeBtSocket();
				}
			}
		}
		
		if (bluetoothService.mBtConnected) PclLog.d(LOG_TAG, "BtThread: Connection succeeded");
		
		return bluetoothService.mBtConnected;
	}
	
	@Override
	public void run() {
		byte[] mmBtRxBuffer;
		
		int numBytes; // bytes returned from read()
		
		PclLog.d(LOG_TAG, "BtThread: Started");
		
		// Cancel discovery before connecting
		bluetoothService.mBtAdapter.cancelDiscovery();

		mmBtRunning = true;
		
		// Read once per run; connect then updates it in place.
		mmConnectMode = readConnectMode();
		
		while (mmBtRunning) {
			
			// retrieve the configured terminal address
			bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
			// With no address configured, this polls once a second until one appears or cancel
			// clears mmBtRunning.
			if( bluetoothService.mBtRemoteAddress == null ) {
				do {
					PclLog.d(LOG_TAG, "BtThread: No terminal configured!");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// check again
					if( !mmBtRunning ) break;
					bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
				} while( bluetoothService.mBtRemoteAddress == null );
			}
			
			if( !mmBtRunning ) break;
			
			// get the allowed device
			mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);
			
			if(connect()) {
			
				if( mmBtRunning ) {
					try {
						mmBtInStream = mmBtSocket.getInputStream();
						mmBtOutStream = mmBtSocket.getOutputStream();
					} catch (IOException e) {
					}
					
					manageConnectedSocket();
				}
				else {
					PclLog.d(LOG_TAG, "BtThread: Cancelled");
				}
	
				// Keep listening to the InputStream while connected
				while (mmBtRunning && bluetoothService.mBtConnected) {
					// Read from the InputStream
					mmBtRxBuffer = new byte[8192];
					// Copied to a local because closeInStream may null the field from another
					// thread between the check and the read.
					InputStream inStream = mmBtInStream;
					if ( inStream != null ) {
						try {
							numBytes = inStream.read(mmBtRxBuffer);
						} catch (IOException e) {
							numBytes = -1;
							PclLog.d(LOG_TAG, "BtThread: read IOException (stream closed)");
						}
					}
					else {
						numBytes = -1;
					}
					
					// On end of stream or a read error, closeBtStreams clears mBtConnected, which
					// ends this loop; after a two-second pause the outer loop reconnects.
					if (numBytes == -1) {
						PclLog.d(LOG_TAG, "BtThread: read returns -1 (end stream)");
						closeBtStreams();
						manageDisconnectedSocket();
						
						try {
							sleep(2000);
						} catch (InterruptedException e) {
							PclLog.d(LOG_TAG, "BtThread: interrupted");
						}
					}
					else {
						// 4944: received data message
						Message readMsg = bluetoothService.mUpdateHandler.obtainMessage(4944, numBytes, -1, mmBtRxBuffer);
						bluetoothService.mUpdateHandler.dispatchMessage(readMsg);
					}
				}
			}
			else {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					PclLog.d(LOG_TAG, "BtThread: Interrupted");
					break;
				}
			}
		}
		// Reached on cancel or interrupt; both calls tolerate an already closed link.
		closeBtStreams();
		manageDisconnectedSocket();
		
		PclLog.d(LOG_TAG, "BtThread: Ended");
	}

	// this function can be called by other threads	
	public void write(byte[] buffer, int length) {
		// The lock stops a write from racing closeBtStreams, which nulls mmBtOutStream under the
		// same lock; a failed write is only logged and its bytes are dropped.
		synchronized (BluetoothService.mBtSocketLock) {
			if( mmBtOutStream != null ) {
				try {
					mmBtOutStream.write(buffer, 0, length);
				} catch (IOException e) {
					PclLog.d(LOG_TAG, "BtThread: write IOException (stream closed)");
				}
			}
		}
	}
	
	/* Shuts down the connection and stops the thread */
	void cancel() {
		PclLog.d(LOG_TAG, "BtThread: Cancelling...");
		// Clearing the flag first lets every loop in run exit, closing the socket aborts a
		// blocking read, and interrupt wakes any sleep.
		mmBtRunning = false;
		closeBtStreams();
		interrupt();
	}

	private void closeBtStreams() {
		// The input stream is closed first, then the output stream, then the socket; each field is
		// nulled, so repeated calls do nothing.
		closeInStream();
		synchronized (BluetoothService.mBtSocketLock) {
			if( mmBtOutStream != null) {
				try {
					mmBtOutStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mmBtOutStream = null;
			}
		}
		closeBtSocket();
		bluetoothService.mBtConnected = false;
	}
	
	public void closeInStream() {
		synchronized (BluetoothService.mBtSocketLock) {
			if( mmBtInStream != null ) {
				try {
					mmBtInStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mmBtInStream = null;
			}
		}
	}

	private static void cleanClose(BluetoothSocket btSocket) {
		if (btSocket == null)
			return; // nothing to do
	
		// Only on API levels 17 through 20 are the socket's internal handles closed by reflection
		// before the regular close.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
				&& android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
			try {
				cleanCloseFix(btSocket);
				} catch (Exception e) {
				PclLog.e(LOG_TAG, "Exception during BluetoothSocket close bug fix: " + e.toString());
			}
		}
	
		try {
				btSocket.close();
		} catch (Exception e) {
			PclLog.e(LOG_TAG, "Exception during BluetoothSocket close: " + e.toString());
		}
	}

	/**
	 * Holds the socket's monitor while it reads the private fields mSocket and mPfd by reflection,
	 * closes each one present and sets the field to null. A field that can't be read is logged and
	 * skipped, but an IOException from closing a handle propagates to cleanClose, which logs it.
	 */
	private static void cleanCloseFix(BluetoothSocket btSocket) throws IOException {
		synchronized (btSocket) {
			Field field_mSocket = null;
			LocalSocket lSocket = null;
			Exception error = null;
			
			Field field_mPfd = null;
	
			// brute force kill of mSocket
			try {
				field_mSocket = btSocket.getClass().getDeclaredField("mSocket");
				field_mSocket.setAccessible(true);
				lSocket = (LocalSocket)field_mSocket.get(btSocket);
			}
			catch (Exception e) { error = e; }
	
			if (error != null)
				PclLog.e(LOG_TAG, "Exception getting mSocket in cleanCloseFix(): " + error.toString());
	
			if (lSocket != null) {
				// close LocalSocket.Impl
				lSocket.shutdownInput();
				lSocket.shutdownOutput();
				lSocket.close();
				try {
					field_mSocket.set(btSocket, null);
				} catch (Exception e) {
					PclLog.e(LOG_TAG, "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
				}
			}
	
			// brute force kill of mPfd
			error = null;
			ParcelFileDescriptor mPfd = null;
	
			try {
				field_mPfd = btSocket.getClass().getDeclaredField("mPfd");
				field_mPfd.setAccessible(true);
				mPfd = (ParcelFileDescriptor)field_mPfd.get(btSocket);
			}
			catch (Exception e) { error = e; }
	
			if (error != null)
				PclLog.e(LOG_TAG, "Exception getting mPfd in cleanCloseFix(): " + error.toString());
	
			if (mPfd != null) {
				mPfd.close(); // close mPfd
				try {
					field_mPfd.set(btSocket, null);
				} catch (Exception e) {
					PclLog.e(LOG_TAG, "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
				}
			}
		}
	}
	
	private void closeBtSocket() {
		synchronized (BluetoothService.mBtSocketLock) {
			// Both the read loop and cancel can reach here, and the flag keeps cleanClose to one
			// call per socket.
			if( mmBtSocket != null && mmBtSocketClosed == false ) {
				BluetoothThread.cleanClose(mmBtSocket);
				mmBtSocketClosed = true;
			}
		}
	}
	
}
