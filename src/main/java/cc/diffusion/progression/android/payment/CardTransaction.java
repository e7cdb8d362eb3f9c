/*
 * Carries one card operation (sale, refund or settlement) into the terminal code. It holds the
 * payment and task uids, the amount, the receipt email and SMS recipients and an optional workflow
 * step. The system name is not set by the constructor. PaymentTerminal.doTransaction stamps it
 * before handing the object to its communicator. toString renders the object as JSON through Gson.
 */
package cc.diffusion.progression.android.payment;

import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.math.BigDecimal;

public class CardTransaction implements Serializable {

  private BigDecimal amount;

  private String taskUid;

  private String paymentUid;

  private String emailTo;

  private String smsTo;

  private Type transactionType;

  /**
   * Left null by the constructor; PaymentTerminal.doTransaction sets it, and createPayment copies
   * it into the saved payment's payment system.
   */
  private String systemName;

  /**
   * Optional. When non-null and the screen is a PaymentTerminalActivity, most failures open a
   * retry prompt instead of a plain message.
   */
  private WorkflowStep toStep;

  public enum Type {
    SALE,
    /**
     * A refund is saved with its effective amount negated.
     */
    REFUND,
    SETTLEMENT;
  }

  public CardTransaction(String paymentUid, String taskUid, BigDecimal amount, String emailTo, String smsTo, Type transactionType, WorkflowStep toStep/*Optional*/) {
    this.paymentUid = paymentUid;
    this.taskUid = taskUid;
    this.amount = amount;
    this.emailTo = emailTo;
    this.smsTo = smsTo;
    this.transactionType = transactionType;
    this.toStep = toStep;
  }

  public BigDecimal getAmount() {
    return amount;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }

  public String getEmailTo() {
    return emailTo;
  }

  public void setEmailTo(String emailTo) {
    this.emailTo = emailTo;
  }

  public String getSmsTo() {
    return smsTo;
  }

  public void setSmsTo(String smsTo) {
    this.smsTo = smsTo;
  }

  public String getSystemName() {
    return systemName;
  }

  public void setSystemName(String systemName) {
    this.systemName = systemName;
  }

  public Type getTransactionType() {
    return transactionType;
  }

  public void setTransactionType(Type transactionType) {
    this.transactionType = transactionType;
  }

  public String getPaymentUid() {
    return paymentUid;
  }

  public void setPaymentUid(String paymentUid) {
    this.paymentUid = paymentUid;
  }

  public String getTaskUid() {
    return taskUid;
  }

  public void setTaskUid(String taskUid) {
    this.taskUid = taskUid;
  }

  public WorkflowStep getToStep() {
    return toStep;
  }

  public void setToStep(WorkflowStep toStep) {
    this.toStep = toStep;
  }

  @Override
  public String toString() {
    // A new Gson instance is built on each call, and with default settings null fields are left
    // out of the JSON.
    return new GsonBuilder().create().toJson(this);
  }
}
