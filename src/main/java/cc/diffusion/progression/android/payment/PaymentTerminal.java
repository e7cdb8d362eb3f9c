/*
 * Base for a card terminal. It holds the activity, the stored terminal preferences and a
 * communicator, and forwards connect, disconnect and transactions to that communicator. create
 * picks the concrete terminal class from the preferences' adapter. The communicator is not
 * assigned here, so a subclass must set it before any of the forwarding methods run.
 */
package cc.diffusion.progression.android.payment;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.payment.PaymentTerminalManager.TerminalPreferences;
import cc.diffusion.progression.android.payment.globalPayment.GlobalPaymentTerminal;

public abstract class PaymentTerminal {

  protected ProgressionActivity activity;

  protected PaymentTerminalCommunicator terminalCommunicator;

  protected TerminalPreferences terminalPreferences;

  public enum ADAPTER {
    GLOBAL_PAYMENT("Global Payment");
    private String label;

    public String getLabel() {
      return label;
    }

    ADAPTER(String label) {
      this.label = label;
    }
  }

  /**
   * Only GLOBAL_PAYMENT maps to a class; any other adapter value falls through to the exception
   * below.
   */
  public static PaymentTerminal create(ProgressionActivity activity, TerminalPreferences terminalPreferences) {
    switch (terminalPreferences.getAdapter()) {
      case GLOBAL_PAYMENT:
        return new GlobalPaymentTerminal(activity, terminalPreferences);
    }
    throw new UnsupportedOperationException("Adapter not supported : " + terminalPreferences.getAdapter());
  }

  protected PaymentTerminal(ProgressionActivity activity, TerminalPreferences terminalPreferences) {
    this.activity = activity;
    this.terminalPreferences = terminalPreferences;
  }

  public TerminalPreferences getTerminalPreferences() {
    return terminalPreferences;
  }

  public void connect(PaymentTerminalManager.Callback callback) {
    terminalCommunicator.connect(callback);
  }

  public void disconnect() {
    terminalCommunicator.disconnect();
  }

  public void doTransaction(CardTransaction transaction, PaymentTerminalManager.TransactionCallback callback) {
    // Stamps the subclass's system name so the saved payment records which system handled it.
    transaction.setSystemName(getSystemName());
    terminalCommunicator.doTransaction(transaction, callback);
  }

  public abstract String getSystemName();

}
