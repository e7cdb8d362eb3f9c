/*
 * Names the payment methods: cash, debit, card brands and check.
 */
package cc.diffusion.progression.android.payment;

public enum PaymentMode {
  cash,
  debit,
  visa,
  master_card,
  amex,
  check,
  ;
}
