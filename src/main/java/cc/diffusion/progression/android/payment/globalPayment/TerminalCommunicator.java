/*
 * Runs a card sale, refund or settlement on a payment terminal reached through a companion service
 * that bridges it to local TCP port 9999. doTransaction registers a broadcast receiver for the
 * service's state changes, then binds the service under a 30-second timeout; the first CONNECTED
 * broadcast opens a socket on a background task and runs the transaction once. The transaction
 * sends one message, skips heartbeat frames, then either collects multi-packet receipt data,
 * acknowledges it and renders it to a PNG through a WebView, or maps the terminal's status code
 * directly. The socket, timer, task and service connection are shared fields that disconnect tears
 * down.
 */
package cc.diffusion.progression.android.payment.globalPayment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.intelcom.R;
import cc.diffusion.progression.android.payment.CardTransaction;
import cc.diffusion.progression.android.payment.CardTransactionResponse;
import cc.diffusion.progression.android.payment.PaymentMode;
import cc.diffusion.progression.android.payment.PaymentTerminalCommunicator;
import cc.diffusion.progression.android.payment.PaymentTerminalManager;
import cc.diffusion.progression.android.payment.TransactionStatus;
import cc.diffusion.progression.android.utils.Utils;

import com.alnolix.pclservice.PclService;
import com.alnolix.pclutilities.PclUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TerminalCommunicator extends PaymentTerminalCommunicator {
  public static Logger               LOG                     = Logger.getLogger(TerminalCommunicator.class);

  private static final String        STATE_CONNECTED         = "CONNECTED";
  /**
   * Exactly two fraction digits, with a space as both the decimal and grouping separator;
   * TransactionMessage strips the spaces, so 1234.5 formats as "1 234 50" and is sent as "123450",
   * the amount in cents.
   */
  private static final DecimalFormat AMOUNT_FORMAT           = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);

  private static final String        ADDRESS_FILE_NAME       = "pairing_addr.txt";

  /**
   * Applied per read, so each wait for a response is limited to 15 s and every heartbeat frame
   * starts a new wait.
   */
  private static final int           HEARTBEAT_TIMEOUT_MILLIS = 15000;

  static {
    AMOUNT_FORMAT.setMaximumFractionDigits(2);
    AMOUNT_FORMAT.setMinimumFractionDigits(2);
    DecimalFormatSymbols nullSeperator = new DecimalFormatSymbols(Locale.US);
    nullSeperator.setDecimalSeparator(' ');
    nullSeperator.setGroupingSeparator(' ');
    AMOUNT_FORMAT.setDecimalFormatSymbols(nullSeperator);
  }

  /**
   * Created by initServiceConnection and cancelled by any state broadcast or by disconnect.
   */
  private Timer                      timeoutTimer;
  /**
   * Opened by the receiver's background task; null outside a transaction.
   */
  private Socket                     socket                  = null;
  private PclUtilities               pclUtilities;

  private PclService                 pclService;
  private ServiceConnection          pclServiceConnection;
  private OnConnectReceiver          onConnectReceiver;
  private AsyncTask<Void, Void, Boolean> asyncTask;

  public TerminalCommunicator(ProgressionActivity activity, PaymentTerminalManager.TerminalPreferences configPreferences) {
    super(activity, configPreferences);
    // The same pairing file name is passed to the service in initServiceConnection.
    pclUtilities = new PclUtilities(activity, activity.getPackageName(), ADDRESS_FILE_NAME);
  }

  @Override
  public void disconnect() {
    // Unregistration failures are swallowed, so disconnect can run more than once, from the timer
    // thread, the background task or a failed read.
    if (onConnectReceiver != null) {
      try {
        activity.unregisterReceiver(onConnectReceiver);
      } catch (Exception e) {
        // Do nothing
      }
      onConnectReceiver = null;
    }
    
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
    }
    if(asyncTask != null) {
      asyncTask.cancel(true);
    }

    // The socket is closed and the service stopped only after the superclass has disconnected.
    super.disconnect();

    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        // Do nothing
      }
    }
    socket = null;
    closeServiceConnection();
  }

  @Override
  public void doTransaction(final CardTransaction transaction, final PaymentTerminalManager.TransactionCallback callback) {
    // The operation is attached to the receiver before binding the service, so the CONNECTED
    // broadcast that binding triggers already finds work to run.
    onConnectReceiver = new OnConnectReceiver();
    activity.registerManagedReceiver(onConnectReceiver, new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED"));
    onConnectReceiver.setOperation(new Operation(transaction) {
      @Override
      public void run() {
        innerDoTransaction(transaction, callback);
      }
    });
    initServiceConnection();
  }

  /**
   * Runs on the receiver's background task with the socket already open; the callback receives
   * either the parsed result or COMMUNICATION_ERROR.
   */
  private void innerDoTransaction(final CardTransaction transaction, final PaymentTerminalManager.TransactionCallback callback) {
    LOG.info("innerDoTransaction ... ");
    CardTransactionResponse transactionResponse = new CardTransactionResponse();
    try {
      GlobalPayment.MessageType messageType = GlobalPayment.MessageType.fromType(transaction.getTransactionType());
      switch (messageType) {
        case REFUND:
        case SALE:
          sendMessage(new TransactionMessage(transaction).toBytes());
          break;
        case SETTLEMENT:
          sendMessage(messageType.getValue().getBytes());
          break;
        // Other types send nothing but still wait for a response.
        default:
          // Skip
          break;
      }

      TerminalResponse terminalResponse;
      try {
        // A SocketException from setting the timeout or from a read, such as a reset connection,
        // takes this early-return path; a read timeout is a SocketTimeoutException, not a
        // SocketException, so it falls through to the outer IOException handler instead.
        socket.setSoTimeout(HEARTBEAT_TIMEOUT_MILLIS);
        do {
          terminalResponse = readResponse();
        } while (terminalResponse.isHeartbeat());
      } catch (SocketException e) {
        disconnect();
        activity.showMsgDialog(R.string.terminalTimeout);
        LOG.error("GLOBAL PAYMENT TERMINAL - Unable to set socket timeout: ", e);
        transactionResponse.setStatus(TransactionStatus.COMMUNICATION_ERROR);
        transactionResponse.setException(e);
        callback.onTransactionCompleted(transaction, transactionResponse);
        return;
      }

      processResponse(transaction, terminalResponse, transactionResponse);
      // Clears the read limit; skipped if processResponse throws.
      socket.setSoTimeout(0);
    } catch (IOException e) {
      LOG.error("Unable to process transaction : " + transaction.getTransactionType().toString(), e);
      transactionResponse.setStatus(TransactionStatus.COMMUNICATION_ERROR);
      transactionResponse.setException(e);
    }
    // Reached after normal processing or an IOException, so on these paths the callback fires
    // exactly once.
    callback.onTransactionCompleted(transaction, transactionResponse);
  }

  private TerminalResponse readResponse() throws IOException {
    TerminalResponse terminalResponse = new TerminalResponse();
    // One read call is treated as one frame; the length is whatever read returned, -1 at end of
    // stream, with the buffer left zeroed.
    terminalResponse.setResponseLength(socket.getInputStream().read(terminalResponse.getRawResponse()));
    LOG.info("Terminal - received: " + toHumanReadableByteArray(terminalResponse.getRawResponse()));
    return terminalResponse;
  }

  private void processResponse(CardTransaction transaction, TerminalResponse terminalResponse, CardTransactionResponse transactionResponse) throws IOException {
    LOG.info("processing response : " + toHumanReadableByteArray(terminalResponse.getRawResponse()));
    String receiptHtml = null;
    if (terminalResponse.getStatus() == GlobalPayment.TransactionStatus.RECEIPT_RESPONSE) {
      // Each receipt burst is read in full, then the next non-heartbeat frame decides whether
      // another receipt follows; only the last receipt's HTML is kept and finalized, and the frame
      // that ends the loop is discarded without touching the status set from the receipt.
      while (true) {
        receiptHtml = readReceipt(transaction, transactionResponse, terminalResponse);
        while ((terminalResponse = readResponse()).isHeartbeat()) {
          // Skip heartbeat
        }
        if (terminalResponse.getStatus() == GlobalPayment.TransactionStatus.RECEIPT_RESPONSE) {
          continue;
        }
        break;
      }
      // readReceipt clears the file name when generation fails, so a missing name marks the whole
      // response as unhandled.
      if (GenericValidator.isBlankOrNull(transactionResponse.getReceiptFilename())) {
        transactionResponse.setStatus(TransactionStatus.UNHANDLED_RESPONSE);
      }
    } else {
      // The terminal status is mapped by enum name onto the app's TransactionStatus.
      transactionResponse.setStatus(TransactionStatus.valueOf(terminalResponse.getStatus().toString()));
      LOG.warn("Response not a receipt : " + transactionResponse.getStatus().toString());
      // An approved settlement, or one on an empty batch, means nothing is left to settle, so the
      // settlement-available preference is cleared.
      if (transaction.getTransactionType() == CardTransaction.Type.SETTLEMENT && (transactionResponse.getStatus() == TransactionStatus.APPROVED || transactionResponse.getStatus() == TransactionStatus.BATCH_EMPTY)) {
        if (transactionResponse.getStatus() == TransactionStatus.BATCH_EMPTY) {
          LOG.warn("Settlement requested on empty batch...");
        }
        Utils.savePreference(activity, ProgressionPreference.SETTLEMENT_AVAILABLE, "false");
      }
    }
    if (!GenericValidator.isBlankOrNull(receiptHtml)) {
      finalizeReceipt(transaction, transactionResponse, receiptHtml);
    }
  }

  private String generatePrintReceipt(CardTransaction transaction, CardTransactionResponse cardTransactionResponse, GlobalPaymentReceipt receipt) throws Exception {
    File tempDir = new File(Utils.getTempDirectory(activity) + "/receipt/");
    if (!tempDir.exists() && !tempDir.mkdirs()) {
      throw new IOException("Unable to create directory : " + tempDir.getAbsolutePath());
    }
    // The PNG path, temp/receipt/<paymentUid>.png, is set before formatting so the formatter and
    // finalizeReceipt both see it.
    cardTransactionResponse.setReceiptFilename(String.format("%s/%s.png", tempDir.getAbsolutePath(), transaction.getPaymentUid()));
    return new ReceiptFormatter(activity, transaction, cardTransactionResponse, receipt).toHtmlString();
  }

  /**
   * Records the payment on the calling thread, then renders the HTML in the activity's WebView on
   * the UI thread; 500 ms after the page finishes loading, it captures the view as a bitmap,
   * writes the PNG to the preset file name and reports onReceiptGenerated. A failure there shows
   * an error dialog instead.
   */
  private void finalizeReceipt(final CardTransaction cardTransaction, final CardTransactionResponse cardTransactionResponse, final String receiptHtml) {
    final WebView webView = (WebView) activity.findViewById(R.id.webView);
    PaymentTerminalManager.getInstance(activity).createPayment(cardTransaction, cardTransactionResponse);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setAllowFileAccess(true);
        // Replaces any client set by an earlier receipt, so only this transaction's capture runs
        // on the next page load.
        webView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Renders the loaded receipt into a PNG file once the page is shown
            webView.postDelayed(new Runnable() {
              @Override
              public void run() {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    LOG.info("Saving receipt into file : " + cardTransactionResponse.getReceiptFilename());
                    Bitmap bitmap = activity.captureBitmap(webView);
                    try {
                      FileOutputStream receiptFileOutputStream = new FileOutputStream(new File(cardTransactionResponse.getReceiptFilename()));
                      // Android ignores the quality value for lossless PNG output.
                      bitmap.compress(Bitmap.CompressFormat.PNG, 50, receiptFileOutputStream);
                      cardTransactionResponse.setReceiptContentType("image/png");
                      receiptFileOutputStream.close();
                      bitmap.recycle();
                      PaymentTerminalManager.getInstance(activity).onReceiptGenerated(cardTransaction, cardTransactionResponse, receiptHtml);
                    } catch (Exception e) {
                      LOG.error("Problem generating receipt", e);
                      activity.showMsgDialog(R.string.paymentUnknownError);
                    }
                  }
                });
              }
            }, 500);
          }
        });
        webView.loadData(receiptHtml, "text/html; charset=utf-8", "utf-8");
      }
    });
  }

  /**
   * Collects packets until one carries the last-package marker; a failed read or end of stream
   * sends NAK_RECEIPT, discards everything gathered so far, including the first packet, and reads
   * again. Three consecutive failures rethrow, while any good read resets the count.
   */
  private String readReceipt(CardTransaction transaction, CardTransactionResponse transactionResponse, TerminalResponse terminalResponse) throws IOException {
    LOG.debug("readReceipt ....");
    List<TerminalResponse> responses = new ArrayList<>();
    responses.add(terminalResponse);
    int receiptLength = terminalResponse.getResponseLength();
    // Gives up after 3 consecutive read failures
    int failueCount = 0;
    while (!terminalResponse.isLastReceiptPackage() && failueCount < 3) {
      try {
        terminalResponse = readResponse();
        if (terminalResponse.getResponseLength() < 0) {
          throw new IOException("End of stream while reading receipt");
        }
        receiptLength += terminalResponse.getResponseLength();
        responses.add(terminalResponse);
        failueCount = 0;
      } catch (IOException e) {
        LOG.warn("Problem reading receipt ... ");
        sendMessage(GlobalPayment.MessageType.NAK_RECEIPT);
        failueCount++;
        if (failueCount >= 3) {
          throw e;
        }
        responses.clear();
        receiptLength = 0;
      }
    }
    // Packets are joined by their read lengths, for example 1024 and 300 bytes into a 1324-byte
    // receipt.
    byte[] receiptArray = new byte[receiptLength];
    int currentIndex = 0;
    for (TerminalResponse remainedTerminalResponse : responses) {
      System.arraycopy(remainedTerminalResponse.getRawResponse(), 0, receiptArray, currentIndex, remainedTerminalResponse.getResponseLength());
      currentIndex += remainedTerminalResponse.getResponseLength();
    }
    LOG.debug("Sending acknowledge RECEIPT !! ");
    String receiptHtml = null;
    GlobalPaymentReceipt receipt = new GlobalPaymentReceipt(receiptArray);
    transactionResponse.setStatus(TransactionStatus.valueOf(GlobalPayment.TransactionStatus.fromValue(receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_STATUS)).toString()));
    transactionResponse.setPaymentMode(PaymentMode.valueOf(GlobalPayment.CardType.fromValue(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_CARD_TYPE)).toString()));
    transactionResponse.setTransactionNumber(receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_SEQUENCE_NO));
    // The amount field is in cents, so "1250" becomes 12.5.
    transactionResponse.setEffectiveAmount(Utils.newBigDecimal(receipt.get(GlobalPaymentReceipt.DataField.TOTAL_AMOUNT)).divide(Utils.newBigDecimal(100)));
    // ACK_RECEIPT is sent only when receipt HTML was produced; on failure the terminal gets
    // NAK_RECEIPT and the cleared file name later yields UNHANDLED_RESPONSE.
    try {
      receiptHtml = generatePrintReceipt(transaction, transactionResponse, receipt);
      sendMessage(GlobalPayment.MessageType.ACK_RECEIPT);
    } catch (Exception e) {
      LOG.error("Unable to generate receipt", e);
      sendMessage(GlobalPayment.MessageType.NAK_RECEIPT);
      transactionResponse.setReceiptFilename(null);
    }
    return receiptHtml;
  }

  @Override
  protected boolean isCloseSocketOnConnect() {
    return true;
  }

  private void sendMessage(GlobalPayment.MessageType messageType) throws IOException {
    // The message type's string value is sent as platform-default-charset bytes.
    sendMessage(messageType.getValue().getBytes());
  }

  /**
   * Writes and flushes the whole message; it needs the socket opened by the receiver's task.
   */
  private void sendMessage(byte[] message) throws IOException {
    LOG.info("sendMessage : " + toHumanReadableByteArray(message));
    OutputStream outputStream = socket.getOutputStream();
    outputStream.write(message);
    outputStream.flush();
  }

  /**
   * Starts a 30 s timer that, if no state broadcast cancels it first, disconnects and shows a
   * failure dialog from the timer thread. It then activates the companion with the stored terminal
   * address and binds the service.
   */
  private void initServiceConnection() {
    LOG.info("initServiceConnection");
    new Throwable().printStackTrace();    
    timeoutTimer = new Timer();
    timeoutTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        LOG.debug("initServiceConnection timeout !! ");
        disconnect();
        activity.showMsgDialog(R.string.transactionFailedMessage);
        activity.dismissProgressDialog();
      }
    }, 30000);
    try {
      pclUtilities.ActivateCompanion(Utils.getPreference(activity, ProgressionPreference.PAYMENT_TERMINAL_ADDRESS));
      pclServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          PclService.LocalBinder binder = (PclService.LocalBinder) service;
          pclService = binder.getService();
          // Bridges port 9999, the port the receiver's task connects its socket to.
          pclService.addDynamicBridgeLocal(9999, 1);
          pclService.addDynamicBridge(9999, 0);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
          pclService = null;
        }
      };
      Intent serviceIntent = new Intent(activity, PclService.class);
      serviceIntent.putExtra("PACKAGE_NAME", activity.getPackageName());
      serviceIntent.putExtra("FILE_NAME", ADDRESS_FILE_NAME);
      serviceIntent.putExtra("ENABLE_LOG", true);
      activity.bindService(serviceIntent, pclServiceConnection, Context.BIND_AUTO_CREATE);
    } catch (Exception e) {
      LOG.error("initServiceConnection failed : ", e);
      closeServiceConnection();
      activity.showMsgDialog(R.string.transactionFailedMessage);
    }
  }

  /**
   * Safe to repeat: unbind errors are swallowed, the service is stopped regardless of binding, and
   * both references are cleared.
   */
  public void closeServiceConnection() {
    if (pclServiceConnection != null) {
      try {
        activity.unbindService(pclServiceConnection);
      } catch (Exception e) {
        // not binded
      }
    }
    Intent serviceIntent = new Intent(activity, PclService.class);
    activity.stopService(serviceIntent);
    pclServiceConnection = null;
    pclService = null;
  }

  private String toHumanReadableByteArray(byte[] bytes) {
    // Returns an empty string unless debug logging is on, so the info-level log lines in callers
    // show only their prefix otherwise.
    if (!LOG.isDebugEnabled()) {
      return "";
    }
    StringBuilder humanReadableString = new StringBuilder();
    humanReadableString.append('[');

    for (byte currentByte : bytes) {
      // Stops at the first zero byte, which skips the unused tail of the 1024-byte buffer.
      if (currentByte == 0) {
        break;
      }
      // Bytes below '0', including negative ones (0x80 and above as signed bytes), are shown as
      // hex, so 28 prints as " 0x1c ".
      if (currentByte < '0') {
        humanReadableString.append(" 0x").append(Hex.encodeHex(new byte[] { currentByte })).append(" ");
      } else {
        humanReadableString.append((char) currentByte);
      }
    }
    humanReadableString.append(']');
    return humanReadableString.toString();
  }

  /**
   * Wraps one read from the socket in a fixed 1024-byte buffer; the status is the first two bytes
   * read as a string.
   */
  private class TerminalResponse {
    private static final byte HEART_BEAT    = 0x11;
    private static final int  PCK_SEQ_INDEX = 0x02;
    /**
     * The character '0' at index 2 marks the last receipt packet.
     */
    private static final int  PCK_SEQ_DONE  = 0x30;

    private byte[]            rawResponse   = new byte[1024];
    private int               responseLength;

    public byte[] getRawResponse() {
      return rawResponse;
    }

    public int getResponseLength() {
      return responseLength;
    }

    public void setResponseLength(int responseLength) {
      this.responseLength = responseLength;
    }

    public GlobalPayment.TransactionStatus getStatus() {
      return GlobalPayment.TransactionStatus.fromValue(new String(Arrays.copyOfRange(rawResponse, 0, 2)));
    }

    public boolean isHeartbeat() {
      return rawResponse[0] == HEART_BEAT;
    }

    public boolean isLastReceiptPackage() {
      return getStatus() == GlobalPayment.TransactionStatus.RECEIPT_RESPONSE && rawResponse[PCK_SEQ_INDEX] == PCK_SEQ_DONE;
    }
  }

  private class TransactionMessage {
    private static final int       MESSAGE_LENGTH = 6;
    private CardTransaction transaction;

    public TransactionMessage(CardTransaction transaction) {
      this.transaction = transaction;
    }

    /**
     * Layout: the message type value, byte 28 (ASCII field separator), "001", then the amount
     * digits, so 12.50 yields "1250" in a ten-byte buffer.
     */
    public byte[] toBytes() {
      String effectiveAmount = AMOUNT_FORMAT.format(transaction.getAmount()).replaceAll(" ", "");
      // The six extra bytes fit only a two-byte type value; a longer value makes put throw
      // BufferOverflowException.
      ByteBuffer message = ByteBuffer.allocate(MESSAGE_LENGTH + effectiveAmount.length());
      message.put(GlobalPayment.MessageType.fromType(transaction.getTransactionType()).getValue().getBytes());
      message.put((byte) 28);
      message.put("001".getBytes());
      message.put(effectiveAmount.getBytes());
      return message.array();
    }
  }

  private abstract class Operation implements Runnable {
    /**
     * Set on first run so that repeated CONNECTED broadcasts do not start the transaction again.
     */
    private boolean executed;
    private CardTransaction        cardTransaction;
    
    private Operation(CardTransaction cardTransaction) {
      this.cardTransaction = cardTransaction;
    }
    
    public CardTransaction getCardTransaction() {
      return cardTransaction;
    }
  }

  private class OnConnectReceiver extends BroadcastReceiver {
    private final Logger LOG = Logger.getLogger(OnConnectReceiver.class);
    private Operation operation;
    
    public void setOperation(Operation operation) {
      this.operation = operation;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String state = intent.getStringExtra("state");
      LOG.info("State : " + state);
      if (timeoutTimer != null) {
        timeoutTimer.cancel();
      }
      
      int messageResId = R.string.connectionFailed;
      if (STATE_CONNECTED.equalsIgnoreCase(state)) {
        messageResId = R.string.connectionSuccess;
        if(operation == null) {
          activity.dismissProgressDialog();
          return;
        }
        else {
          if(operation.getCardTransaction().getTransactionType() == CardTransaction.Type.SETTLEMENT) {
            activity.showProgressDialog(R.string.terminalActionNeeded);
          } else {
            activity.showProgressDialog(R.string.terminalPaymentActionNeeded);
          }
          if(operation.executed) {
            // Repeat broadcasts return here after refreshing the prompt, without a toast.
            return;
          }
          operation.executed = true;
          LOG.debug("schedule timeout detection for OnConnectReceiver");
          
          asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
              try {
                // The socket reaches the terminal through the service's bridge on this port, and
                // disconnect closes it after the operation.
                socket = new Socket("127.0.0.1", 9999);
                LOG.info("Created socket successfully");
                operation.run();
                disconnect();
              }
              catch (Exception e) {
                // In development mode the exception text is appended to the generic message.
                if(Utils.isDevelopment(activity)) {
                  activity.showMsgDialog(activity.getString(R.string.problemGeneric) + " " + e.toString());
                }
                else {
                  activity.showMsgDialog(R.string.problemGeneric);
                }
                LOG.error("Error executing operation", e);
                return false;
              }
              return true;
            }
          };
          asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
      else {
        activity.dismissProgressDialog();
      }
      activity.showToast(messageResId);
    }
  }
}
