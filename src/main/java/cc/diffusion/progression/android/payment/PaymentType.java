/*
 * Broad payment categories: cash, credit or debit.
 */
package cc.diffusion.progression.android.payment;

public enum PaymentType {
  CASH, CREDIT, DEBIT
}
