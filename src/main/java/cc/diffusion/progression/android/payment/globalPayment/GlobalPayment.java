/*
 * Maps the short codes used in payment terminal messages to enum constants, and ties most
 * constants to Android string resource ids used as display labels. Each enum has a static
 * fromValue lookup, but they react differently to an unknown code: some return null, one returns a
 * fallback constant, and others throw UnsupportedOperationException. Callers must handle each case
 * the way its enum does. CardEntryMode and AccountType have no code of their own and are looked up
 * by declaration position instead.
 */
package cc.diffusion.progression.android.payment.globalPayment;

import cc.diffusion.progression.android.intelcom.R;
import cc.diffusion.progression.android.payment.CardTransaction;

import org.apache.commons.validator.GenericValidator;

public class GlobalPayment {

    public enum TransactionType {
        SALE("00", R.string.sale),
        PRE_AUTH("01", R.string.preAuth),
        PRE_AUTH_COMPLETION("02", R.string.preAuthCompletion),
        REFUND("03", R.string.refund),
        VOID("05", R.string.Void),
        AUTH_ONLY("07", R.string.authOnly),
        REPRINT_RECEIPT("22", R.string.reprintReceipt);


        private String value;
        private int labelKey;

        TransactionType(String value, int labelKey) {
            this.value = value;
            this.labelKey = labelKey;
        }

        public int getLabelKey() {
            return labelKey;
        }
        public String getValue() {
            return value;
        }
        /**
         * Linear scan comparing exact strings. An unknown code, or null, yields null, so callers
         * must null-check before calling getValue or getLabelKey.
         */
        public static TransactionType fromValue(String value) {
            for (TransactionType t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }

            return null;
        }
    }

    public enum TransactionStatus {
        APPROVED("00"),
        PARTIAL_APPROVED("01"),
        DECLINED_BY_ACQUIRER("10"),
        COMMUNICATION_ERROR("11"),
        CANCELLED_BY_USER("12"),
        TIMED_OUT("13"),
        TRANSACTION_NOT_COMPLETED("14"),
        BATCH_EMPTY("15"),
        DECLINED_BY_MERCHANT("16"),
        BATTERY_LOW("31"),
        INVALID_ECR_PARAMETER("30"),
        RECEIPT_RESPONSE("99"),
        TERMINAL_BUSY("95"),
        /**
         * Also the fallback from fromValue, so both the code "-1" and any unlisted code map here.
         */
        UNHANDLED_RESPONSE("-1");


        private final String value;

        TransactionStatus(String value) {this.value = value;}

        /**
         * Never returns null: "00" gives APPROVED, while "42" or null falls through to
         * UNHANDLED_RESPONSE.
         */
        public static TransactionStatus fromValue(String value) {
            for (TransactionStatus t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }
            return UNHANDLED_RESPONSE;
        }
    }

    public enum CardType {
        debit("00", R.string.debit), visa("01", R.string.visa), master_card("02", R.string.mastercard), amex("03", R.string.amex);
        private String value;
        private int labelKey;
        CardType(String value, int labelKey) {
            this.value = value;
            this.labelKey = labelKey;
        }
        public String getValue() {
            return value;
        }
        public int getLabelKey() {
            return labelKey;
        }

        /**
         * Unlike TransactionType and TransactionStatus, an unknown card code throws, with the
         * rejected value in the message; for example "04" fails while "03" gives amex.
         */
        public static CardType fromValue(String value) {
            for (CardType t : values()) {
                if (t.getValue().equals(value)) {
                    return t;
                }
            }
            throw new UnsupportedOperationException("CardType not supported : " + value);

        }
    }

    public enum CardEntryMode {
        /**
         * Declaration order is the code that fromValue matches, so this list must not be
         * reordered.
         */
        MAG_STRIPE(R.string.magneticStripe),
        CHIP(R.string.chip),
        TAP(R.string.tap),
        MANUAL(R.string.manualEntry),
        CHIP_FALLBACK_SWIPE(R.string.fallbackToSwipe),
        CHIP_FALLBACK_MANUAL(R.string.fallbackToManual),
        CARD_NOT_PRESENT_MANUAL(R.string.cardNotPresent);

        private int labelKey;

        CardEntryMode(int labelKey) {
            this.labelKey = labelKey;
        }

        public int getLabelKey() {
            return labelKey;
        }

        /**
         * The numeric string is compared with ordinal(), so the value is the constant's zero-based
         * position: "0" gives MAG_STRIPE and "3" gives MANUAL. Inserting or reordering constants
         * changes which code maps where. Non-integer text and numbers outside 0 to 6 throw
         * UnsupportedOperationException.
         */
        public static CardEntryMode fromValue(String value) {
            if (GenericValidator.isInt(value)) {
                for (CardEntryMode e : values()) {
                    if (e.ordinal() == Integer.parseInt(value)) {
                        return e;
                    }
                }
            }
            throw new UnsupportedOperationException("CardEntryMode not supported : " + value);
        }
    }

    public enum AccountType {
        DEFAULT(R.string.Default),
        SAVINGS(R.string.savings),
        CHEQUING(R.string.chequing);

        private int labelKey;

        AccountType(int labelKey) {
            this.labelKey = labelKey;
        }

        public int getLabelKey() {
            return labelKey;
        }

        /**
         * Uses the same ordinal scheme as CardEntryMode: "0" is DEFAULT, "1" is SAVINGS and "2" is
         * CHEQUING. Anything else, including non-numeric text, throws.
         */
        public static AccountType fromValue(String value) {
            if (GenericValidator.isInt(value)) {
                for (AccountType a : values()) {
                    if (a.ordinal() == Integer.parseInt(value)) {
                        return a;
                    }
                }
            }
            throw new UnsupportedOperationException("accountType not supported : " + value);
        }
    }

    public enum MessageType {
        SALE("00"), REFUND("03"), SETTLEMENT("20"), ACK_RECEIPT("990"), NAK_RECEIPT("991");

        private final String value;

        MessageType(String value) {this.value = value;}

        public String getValue() {
            return value;
        }

        public static MessageType fromValue(String value) {
            for (MessageType m : values()) {
                // Matched case-insensitively, unlike the other lookups; an unknown code returns
                // null.
                if (m.value.equalsIgnoreCase(value)) {
                    return m;
                }
            }

            return null;
        }

        /**
         * Converts by constant name, not by code. It works only for CardTransaction.Type constants
         * whose names also exist here; any other name makes Enum.valueOf throw
         * IllegalArgumentException.
         */
        public static MessageType fromType(CardTransaction.Type type) {
            return MessageType.valueOf(type.name());
        }
    }
}
