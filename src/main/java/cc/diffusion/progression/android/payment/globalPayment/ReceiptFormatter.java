/*
 * Builds the HTML merchant copy of a card payment receipt from the Global Payment receipt fields,
 * the card transaction and its response. The constructor caches the company description and
 * address from the stored profile. toHtmlString switches the app resources to the card holder's
 * language, then appends in order: the company block, the receipt headers, the transaction type,
 * any customer endorsement lines, a label/value table, the host response, the EMV data, the legal
 * notice, the endorsement lines and the footers. At the end it restores the original locale. The
 * helper methods read numbered receipt fields by building enum constant names and skip the blank
 * ones.
 */
package cc.diffusion.progression.android.payment.globalPayment;

import android.content.res.Configuration;
import android.content.res.Resources;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.intelcom.R;
import cc.diffusion.progression.android.payment.CardTransaction;
import cc.diffusion.progression.android.payment.CardTransactionResponse;
import cc.diffusion.progression.android.payment.TransactionStatus;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;

public class ReceiptFormatter
{
	/**
	 * Placed in the middle column of every table row, between label and value.
	 */
	private final String LABEL_SPACER = " : ";
	private ProgressionActivity context;
	private GlobalPaymentReceipt receipt;
	private CardTransaction cardTransaction;
	private CardTransactionResponse cardTransactionResponse;

	/**
	 * Both stay null when no profile is stored.
	 */
	private String description;
	private String address;

	public ReceiptFormatter(ProgressionActivity context, CardTransaction cardTransaction,
							CardTransactionResponse response, GlobalPaymentReceipt receipt)
	{
		this.context = context;
		this.receipt = receipt;
		this.cardTransaction = cardTransaction;
		this.cardTransactionResponse = response;

		Profile profile = ProgressionDao.getInstance(context).getProfile(false);

		if(profile != null) {
			this.description = profile.getCie().getDescription();
			this.address = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.address).getValue();
		}
	}

	/**
	 * Maps CUSTOMER_LANGUAGE: "1" gives Canadian French, while "2" and every other value fall
	 * through to English.
	 */
	private Locale getLocaleCardLang()
	{
		switch(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_LANGUAGE))
		{
			case "1":
				return Locale.CANADA_FRENCH;
			case "2":
			default:
				return Locale.ENGLISH;
		}
	}

	/**
	 * Every label is read after the locale switch, so receipt text follows the card's language
	 * rather than the device's.
	 */
	public String toHtmlString() throws ParseException
	{
		Resources res = this.context.getResources();
		Configuration resConfig = res.getConfiguration();
		// Kept so the resources can be switched back once the receipt is built.
		Locale resOriginalLocale = resConfig.locale;

		resConfig.locale =  getLocaleCardLang();

		// Without this call, the getString calls below would still return strings in the device
		// locale.
		res.updateConfiguration(resConfig, null);

		StringBuilder builder = new StringBuilder();

		builder.append("<html>")
			.append("<head><style> th { text-align: left; } </style></head>")
			.append("<body>")
			.append("<div style=\"text-align: center\"><div style=\"display: inline-block;\">")
			.append(this.description).append("<br>");

		if(this.address != null)
		{
			builder.append(this.address).append("<br>");
		}

		appendHeaders(builder);
		builder.append(res.getString(R.string.paymentReceiptHeader)).append("<br>");
		builder.append(context.getString(GlobalPayment.TransactionType.fromValue(receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_TYPE)).getLabelKey())).append("<br>");

		// The returned flag is used further down to decide whether the merchant endorsement lines
		// are still needed.
		boolean customerEndorsementPrinted = appendCustomerEndorsementLines(builder);

		builder.append("</div></div>")
			.append("<table>");
		// Rows passed true print even with a blank value; reference number and CVM appear only
		// when the receipt has them.
		appendTableBodyElement(builder, "HRC", receipt.get(GlobalPaymentReceipt.DataField.HOST_RESPONSE_CODE), true);
		appendTableBodyElement(builder, res.getString(R.string.tid), receipt.get(GlobalPaymentReceipt.DataField.TERMINAL_ID), true);
		appendTableBodyElement(builder, res.getString(R.string.referenceNo), receipt.get(GlobalPaymentReceipt.DataField.REFERENCE_NO), false);
		appendTableBodyElement(builder, "CVM", receipt.get(GlobalPaymentReceipt.DataField.CVM_RESULT), false);
		appendTableBodyElement(builder, res.getString(R.string.batchNo), receipt.get(GlobalPaymentReceipt.DataField.BATCH_NUMBER), true);
		appendTableBodyElement(builder, res.getString(R.string.sequenceNumber), receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_SEQUENCE_NO), true);
		appendTableBodyElement(builder, res.getString(R.string.date), getFormattedTransactionDate(), true);
		appendTableBodyElement(builder, res.getString(R.string.hour), getFormattedTransactionTime(), true);
		appendTableBodyElement(builder, res.getString(R.string.commandNumber), receipt.get(GlobalPaymentReceipt.DataField.PURCHASE_ORDER_NO), true);
		appendTableBodyElement(builder, res.getString(R.string.approvalCode), receipt.get(GlobalPaymentReceipt.DataField.AUTHORIZATION_NO), true);

		// Stays empty when the receipt has no card type, which also suppresses the card entry mode
		// row below.
		String ccType = "";

		if (!GenericValidator.isBlankOrNull(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_CARD_TYPE)))
		{
			ccType = context.getString(
				GlobalPayment.CardType.fromValue(
					receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_CARD_TYPE)
				).getLabelKey());
		}

		// Without an account type the row shows only the card label; with one it shows both labels
		// joined by " / ".
		if (GenericValidator.isBlankOrNull(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_ACCOUNT_TYPE)))
		{
			appendTableBodyElement(builder, res.getString(R.string.paymentMode), ccType, true);
		}
		else
		{
			String paymentMode = context.getString(
				GlobalPayment.AccountType.fromValue(
					receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_ACCOUNT_TYPE)
				)
					.getLabelKey());

			appendTableBodyElement(builder, res.getString(R.string.paymentMode), ccType + " / " + paymentMode, true);
		}

		if(!GenericValidator.isBlankOrNull(ccType))
		{
			String cardEntry = context.getString(GlobalPayment.CardEntryMode.fromValue(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_CARD_ENTRY_MODE)).getLabelKey());
			appendTableBodyElement(builder, res.getString(R.string.cardEntryMode), cardEntry, true);
		}

		appendTableBodyElement(builder, res.getString(R.string.cardAccountNumber), receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_ACCOUNT_NUMBER), true);

		builder.append("<tr style=\"height: 15px\"></tr>");

		// The amount row is emitted only for approved transactions.
		if(cardTransactionResponse.getStatus() == TransactionStatus.APPROVED) {
			builder.append("<tr>")
					.append("<th>").append(res.getString(R.string.amount)).append("</th>")
					.append("<th>").append(LABEL_SPACER).append("</th>")
					.append("<th>")
					.append("$")
					.append(this.getFormattedTransactionAmount())
					.append("</th>")
					.append("</tr>");
		}

		// The response line reads ISO code, localized status label and host response code,
		// separated by " - ".
		builder.append("</table>")
			.append("<div style=\"text-align: center\">")
			.append("<div style=\"display: inline-block;\"> <br>")
			.append(receipt.get(GlobalPaymentReceipt.DataField.HOST_RESPONSE_ISO_CODE)).append(" - ")
			.append(context.getString(cardTransactionResponse.getStatus().getLabelKey())).append(" - ")
			.append(receipt.get(GlobalPaymentReceipt.DataField.HOST_RESPONSE_CODE)).append("<br>")
			.append("</div></div>")
			.append("<table>")
			.append("<tr style=\"height: 15px\"></tr>")
			.append("<tr><th>")
				.append(receipt.get(GlobalPaymentReceipt.DataField.EMV_APPLICATION_LABEL_OR_PREFERRED_NAME))
				.append("</th></tr>")
			.append("<tr><th>AID:").append(receipt.get(GlobalPaymentReceipt.DataField.AID)).append("</th></tr>")
			.append("<tr><th>TVR:").append(receipt.get(GlobalPaymentReceipt.DataField.EMV_TVR)).append("</th></tr>")
			.append("<tr><th>TSI:").append(receipt.get(GlobalPaymentReceipt.DataField.EMV_TSI)).append("</th></tr>")
			.append("</table>")
			.append("<div style=\"text-align: center\">")
			.append("<div style=\"display: inline-block;\"> <br>");

		// The legal notice appears only on approved transactions that are not refunds.
		if (cardTransaction.getTransactionType() != CardTransaction.Type.REFUND
			&& cardTransactionResponse.getStatus() == TransactionStatus.APPROVED)
		{
			builder.append(res.getString(R.string.receiptLegalNotice)).append("<br>");
		}

		// Merchant endorsement lines are printed only when no customer endorsement block was
		// printed and the transaction is not a refund.
		if (!customerEndorsementPrinted)
		{
			if (cardTransaction.getTransactionType() != CardTransaction.Type.REFUND)
			{
				appendEndorsementLines(builder);
			}
		}

		appendFooters(builder);

		builder.append(res.getString(R.string.merchantCopy))
			.append("</div></div>")
			.append("</body></html>");

		resConfig.locale = resOriginalLocale; // restore
		res.updateConfiguration(resConfig, null);

		return builder.toString();
	}

	/**
	 * Reads RECEIPT_HEADER1 to RECEIPT_HEADER7 through valueOf, so the enum must define all seven
	 * names or an IllegalArgumentException is thrown. Non-blank values each end with a line break,
	 * and the whole block is framed by blank lines.
	 */
	private void appendHeaders(StringBuilder builder)
	{
		builder.append("<br>");

		for (int i = 1; i <= 7; ++i)
		{
			String value = this.receipt.get(GlobalPaymentReceipt.DataField.valueOf("RECEIPT_HEADER" + i));

			if (!GenericValidator.isBlankOrNull(value))
			{
				builder.append(value).append("<br>");
			}
		}

		builder.append("<br>");
	}

	/**
	 * Same pattern as the headers, over RECEIPT_FOOTER1 to RECEIPT_FOOTER7.
	 */
	private void appendFooters(StringBuilder builder)
	{
		builder.append("<br>");

		for (int i = 1; i <= 7; ++i)
		{
			String value = this.receipt.get(GlobalPaymentReceipt.DataField.valueOf("RECEIPT_FOOTER" + i));

			if (!GenericValidator.isBlankOrNull(value))
			{
				builder.append(value).append("<br>");
			}
		}

		builder.append("<br>");
	}

	/**
	 * Appends non-blank ENDORSEMENT_LINE1 to ENDORSEMENT_LINE6, followed by one blank line.
	 */
	private void appendEndorsementLines(StringBuilder builder)
	{
		for (int i = 1; i <= 6; ++i)
		{
			String value = this.receipt.get(GlobalPaymentReceipt.DataField.valueOf("ENDORSEMENT_LINE" + i));

			if (!GenericValidator.isBlankOrNull(value))
			{
				builder.append(value).append("<br>");
			}
		}

		builder.append("<br>");
	}

	/**
	 * For refunds it appends nothing and returns false. Otherwise it collects non-blank
	 * CUSTOMER_ENDORSEMENT_LINE1 to CUSTOMER_ENDORSEMENT_LINE6 in a separate builder, so the
	 * framing line breaks are added only when at least one line exists. The return value reports
	 * whether anything was appended.
	 */
	private boolean appendCustomerEndorsementLines(StringBuilder builder)
	{
		if (cardTransaction.getTransactionType() == CardTransaction.Type.REFUND)
		{
			return false;
		}

		StringBuilder endorsementBuilder = new StringBuilder();

		for (int i = 1; i <= 6; ++i)
		{
			String value = this.receipt.get(GlobalPaymentReceipt.DataField.valueOf("CUSTOMER_ENDORSEMENT_LINE" + i));

			if (!GenericValidator.isBlankOrNull(value))
			{
				endorsementBuilder.append(value).append("<br>");
			}
		}

		if (endorsementBuilder.length() > 0)
		{
			builder.append("<br>");
			builder.append(endorsementBuilder.toString());
			builder.append("<br>");
		}

		return endorsementBuilder.length() > 0;
	}

	/**
	 * Writes one three-cell row (label, spacer, value) when forcePrint is set or the value is
	 * non-blank.
	 */
	private void appendTableBodyElement(StringBuilder builder, String label, String value, boolean forcePrint)
	{
		if(forcePrint || !GenericValidator.isBlankOrNull(value))
		{
			builder.append("<tr>")
				.append("<th>").append(label).append("</th>")
				.append("<th>").append(LABEL_SPACER).append("</th>")
				.append("<th>").append(value).append("</th>")
				.append("</tr>");
		}
	}

	/**
	 * The current calendar year is prepended because the pattern expects the TRANSACTION_DATE
	 * field to hold month and day only. For example, "0315" becomes the current year followed by
	 * 0315, which parses as March 15 of that year.
	 */
	private String getFormattedTransactionDate()
	{
		Date date;

		try
		{
			date = new SimpleDateFormat("yyyyMMdd").parse(
				String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) +
				receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_DATE));
		}
		catch (ParseException e)
		{
			// If parsing fails, the receipt shows today's date instead of failing.
			date = Calendar.getInstance().getTime();
		}

		return Utils.DATE_FORMAT.format(date);
	}

	/**
	 * Parses TRANSACTION_TIME as HHmmss, so "143005" becomes 14:30:05 and is then rendered with
	 * Utils.TIME_FORMAT. A ParseException is not caught here and propagates out of toHtmlString.
	 */
	private String getFormattedTransactionTime() throws ParseException
	{
		DateFormat format = new SimpleDateFormat("HHmmss");
		return Utils.TIME_FORMAT.format(format.parse(receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_TIME)));
	}

	private String getFormattedTransactionAmount()
	{
		// TOTAL_AMOUNT is in cents, so "123456" becomes 1234.56 after the division by 100.
		BigDecimal amount = Utils.newBigDecimal(receipt.get(GlobalPaymentReceipt.DataField.TOTAL_AMOUNT));
		amount = amount.divide(Utils.newBigDecimal(100));

		// Works on a clone so that changing the grouping separator leaves the shared
		// Utils.CURRENCY_FORMAT untouched.
		DecimalFormat formatter = (DecimalFormat) Utils.CURRENCY_FORMAT.clone();

		// getDecimalFormatSymbols() returns a copy, so it must be set back on the formatter
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

		// French receipts group thousands with a space and all others with a comma, so the same
		// amount prints as 1 234.56 or 1,234.56 when the pattern groups digits.
		if(getLocaleCardLang().equals(Locale.CANADA_FRENCH))
		{
			symbols.setGroupingSeparator(' ');
		}
		else
		{
			symbols.setGroupingSeparator(',');
		}

		formatter.setDecimalFormatSymbols(symbols);

		return formatter.format(amount);
	}
}
