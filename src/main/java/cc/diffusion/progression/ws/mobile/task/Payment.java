/*
 * Holds one payment of the mobile web-service model as plain mutable fields, each with a getter
 * and setter, and reports PAYMENT as its record type to the Record base. The sign of amount
 * doubles as the refund marker that isRefund reads, so there is no separate refund flag. The
 * payment mode is held only as a reference to another record. Receipt delivery is kept as two
 * independent flag-and-destination pairs, one for email and one for SMS, next to a receipt file
 * name and content type.
 */
package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.math.BigDecimal;
import java.util.Date;

public class Payment extends Record {

    private static final long serialVersionUID = 3349178014523046613L;

    /**
     * Negative for a refund.
     */
    protected BigDecimal amount;
    protected Date datetime;
    protected String note;
    /**
     * Only the reference is kept here; resolving it to the mode record is left to the caller.
     */
    protected RecordRef paymentModeRef;
    /**
     * The card terminal system the payment went through; blank for a payment entered by hand.
     */
    protected String paymentSystem;
    protected String transactionNumber;
    /**
     * No setter checks this flag against emailTo, so a receipt can be flagged with no address set;
     * the same holds for smsReceipt and smsTo.
     */
    protected boolean emailReceipt;
    protected String emailTo;
    protected boolean smsReceipt;
    protected String smsTo;
    protected String receiptFilename;
    protected String paymentReceiptContentType;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Uses signum, so scale does not matter: -12.50 gives -1 and counts as a refund, while 0.00
     * gives 0 and returns false, and a null amount short-circuits to false.
     */
    public boolean isRefund() {
        return amount != null && amount.signum() < 0;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public RecordRef getPaymentModeRef() {
        return paymentModeRef;
    }

    public void setPaymentModeRef(RecordRef paymentModeRef) {
        this.paymentModeRef = paymentModeRef;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public boolean isEmailReceipt() {
        return emailReceipt;
    }

    public void setEmailReceipt(boolean emailReceipt) {
        this.emailReceipt = emailReceipt;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }

    public boolean isSmsReceipt() {
        return smsReceipt;
    }

    public void setSmsReceipt(boolean smsReceipt) {
        this.smsReceipt = smsReceipt;
    }

    public String getSmsTo() {
        return smsTo;
    }

    public void setSmsTo(String smsTo) {
        this.smsTo = smsTo;
    }

    public String getReceiptFilename() {
        return receiptFilename;
    }

    public void setReceiptFilename(String receiptFilename) {
        this.receiptFilename = receiptFilename;
    }

    public String getPaymentReceiptContentType() {
        return paymentReceiptContentType;
    }

    public void setPaymentReceiptContentType(String paymentReceiptContentType) {
        this.paymentReceiptContentType = paymentReceiptContentType;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.PAYMENT;
    }

}
