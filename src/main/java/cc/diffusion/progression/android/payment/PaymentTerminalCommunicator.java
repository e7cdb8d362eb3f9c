/*
 * Opens and closes the Bluetooth serial link to a payment terminal and leaves the transaction
 * protocol to subclasses. connect hands its work to Utils.run. It first tries a standard insecure
 * RFCOMM socket to the stored address, then a reflective socket on channel 1 if that throws, and
 * reports through the callback. bluetoothPaired and bluetoothSocket are shared state: connect sets
 * them, closeBluetoothConnection clears them, and both are protected for subclasses.
 */
package cc.diffusion.progression.android.payment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.intelcom.R;
import cc.diffusion.progression.android.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class PaymentTerminalCommunicator {

  private final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(PaymentTerminalCommunicator.class);

  /**
   * With 1 the loop makes a single pass: one standard attempt, then at most one reflective
   * attempt.
   */
  private static int MAX_RETRY = 1;

  protected boolean bluetoothPaired = false;

  protected BluetoothSocket bluetoothSocket;

  protected PaymentTerminalManager.TerminalPreferences terminalPreferences;

  protected ProgressionActivity activity;

  public PaymentTerminalCommunicator(ProgressionActivity activity, PaymentTerminalManager.TerminalPreferences terminalPreferences) {
    this.terminalPreferences = terminalPreferences;
    this.activity = activity;
  }

  /**
   * Connect to the Bluetooth socket used to communicate with the terminal
   */
  public void connect(final PaymentTerminalManager.Callback callback) {
    Utils.run(new Runnable() {
      @Override
      public void run() {

        // The loop is skipped when bluetoothPaired is already true, so the callback gets onSuccess
        // without a new socket.
        for (int i = 0; i < MAX_RETRY && !bluetoothPaired; i++) {
          BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
          // Drops any previous socket first so only one is held at a time.
          closeBluetoothConnection();

          BluetoothDevice blueToothDevice = bluetooth.getRemoteDevice(terminalPreferences.getAddress());

          // The well-known Serial Port Profile UUID.
          UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

          // An ongoing discovery scan slows down connect, so it is stopped first.
          bluetooth.cancelDiscovery();

          if (LOG.isDebugEnabled()) {
            LOG.debug("Connect to " + blueToothDevice.getName());
          }
          try {
            bluetoothSocket = blueToothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();

            // For subclasses returning true the connect only proves the link works; the socket is
            // closed, yet bluetoothPaired still becomes true.
            if (isCloseSocketOnConnect()) {
              bluetoothSocket.close();
            }

            bluetoothPaired = true;
          }
          catch (IOException e) {
            LOG.error("Error connecting .. retry using reflection", e);
            // Clears the failed socket before the fallback attempt.
            closeBluetoothConnection();
            try {
              // Fall back to the hidden createInsecureRfcommSocket method on channel 1
              Method m = blueToothDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
              // Channel 1 is fixed here, so no service lookup by UUID takes place.
              bluetoothSocket = (BluetoothSocket) m.invoke(blueToothDevice, 1);
              bluetoothSocket.connect();
              if (isCloseSocketOnConnect()) {
                bluetoothSocket.close();
              }

              bluetoothPaired = true;
            }
            catch (Exception e2) {
              LOG.error(
                  "Error connecting using " + "reflection", e2);
              closeBluetoothConnection();

            }
          }
        }

        if (bluetoothPaired) {
          callback.onSuccess();
        }
        else {
          // Only the failure path dismisses the progress dialog; on success the callback decides.
          activity.dismissProgressDialog();
          callback.onError(R.string.paymentTerminalConnectionFailRetry);
        }

      }
    });
  }

  /**
   * Disconnect from the Bluetooth socket
   */
  public void disconnect() {
    closeBluetoothConnection();
  }

  /**
   * Closes the Bluetooth connection with the payment terminal device.
   */
  private synchronized void closeBluetoothConnection() {

    if (bluetoothSocket != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Close Bluetooth socket");
      }
      try {
        bluetoothSocket.close();
        bluetoothPaired = false;
      }
      catch (IOException e) {
        LOG.error("Error closeBluetoothConnection: ", e);
      }
    }
    bluetoothSocket = null;

  }

  /**
   * Hook for subclasses; the default keeps the socket open after connect.
   */
  protected boolean isCloseSocketOnConnect() {
    return false;
  }

  public abstract void doTransaction(CardTransaction transaction, final PaymentTerminalManager.TransactionCallback callback);
}
