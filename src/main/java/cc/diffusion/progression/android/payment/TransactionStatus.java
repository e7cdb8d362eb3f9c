/*
 * Outcomes a terminal can report, each tied to a string resource for its user message.
 */
package cc.diffusion.progression.android.payment;

import cc.diffusion.progression.android.intelcom.R;

public enum TransactionStatus {
  APPROVED(R.string.approvedTransaction),
  PARTIAL_APPROVED(R.string.partialApproved),
  DECLINED_BY_ACQUIRER(R.string.declinedByAcquirer),
  COMMUNICATION_ERROR(R.string.communicationError),
  CANCELLED_BY_USER(R.string.cancelledByUser),
  TIMED_OUT(R.string.paymentTimedOut),
  TRANSACTION_NOT_COMPLETED(R.string.transactionNotCompleted),
  BATCH_EMPTY(R.string.batchEmpty),
  DECLINED_BY_MERCHANT(R.string.declinedByMerchant),
  BATTERY_LOW(R.string.paymentBatteryLow),
  /**
   * Shares the unknown-error text with UNHANDLED_RESPONSE.
   */
  INVALID_ECR_PARAMETER(R.string.paymentUnknownError),
  /**
   * Has no message: the no-argument constructor stores 0.
   */
  RECEIPT_RESPONSE,
  TERMINAL_BUSY(R.string.paymentTerminalBusy),
  UNHANDLED_RESPONSE(R.string.paymentUnknownError),
  ;

  /**
   * 0 means no text; PaymentTerminalManager checks for a non-zero key before showing the label or
   * using it as a note.
   */
  private final int labelKey;

  TransactionStatus() {
    this(0);
  }

  TransactionStatus(int labelKey) {
    this.labelKey = labelKey;
  }

  public int getLabelKey() {
    return labelKey;
  }
}
