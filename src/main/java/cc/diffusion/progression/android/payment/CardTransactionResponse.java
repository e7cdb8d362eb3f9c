/*
 * Mutable bean that a payment flow fills through setters and reads back through getters; every
 * field starts null and no setter checks its value. Being Serializable, it can be written out as a
 * whole only while every field value is serializable too.
 */
package cc.diffusion.progression.android.payment;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * What the terminal answered to a CardTransaction: its status, the amount charged, the card's mode and the receipt.
 */
public class CardTransactionResponse implements Serializable {

  private TransactionStatus status;

  /**
   * BigDecimal keeps the charged amount exact, with no binary rounding of cents.
   */
  private BigDecimal effectiveAmount;

  private PaymentMode paymentMode;

  private String transactionNumber;

  private String receiptFilename;

  private String receiptContentType;

  /**
   * Failure cause when the transaction did not complete; Exception is Serializable through
   * Throwable, so the response still serializes with it set as long as the exception's own fields
   * do.
   */
  private Exception exception;

  public TransactionStatus getStatus() {
    return status;
  }

  public void setStatus(TransactionStatus status) {
    this.status = status;
  }

  public BigDecimal getEffectiveAmount() {
    return effectiveAmount;
  }

  public void setEffectiveAmount(BigDecimal effectiveAmount) {
    this.effectiveAmount = effectiveAmount;
  }

  public PaymentMode getPaymentMode() {
    return paymentMode;
  }

  public void setPaymentMode(PaymentMode paymentMode) {
    this.paymentMode = paymentMode;
  }

  public String getTransactionNumber() {
    return transactionNumber;
  }

  public void setTransactionNumber(String transactionNumber) {
    this.transactionNumber = transactionNumber;
  }

  public String getReceiptFilename() {
    return receiptFilename;
  }

  public void setReceiptFilename(String receiptFilename) {
    this.receiptFilename = receiptFilename;
  }

  public String getReceiptContentType() {
    return receiptContentType;
  }

  public void setReceiptContentType(String receiptContentType) {
    this.receiptContentType = receiptContentType;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }
}
