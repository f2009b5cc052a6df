/*
 * Runs each validator on hand-built inputs and checks the one error code it reports, or PASSED
 * when it accepts. run gives every validator a fresh ValidatorContext and asserts that acceptance
 * leaves no errors and rejection exactly one, so a validator that adds two errors fails the test.
 * Chip checks get BER-TLV objects that icc builds from hex strings, and swiped-card checks get
 * track 2 strings and service codes. Refund checks reuse one DefaultTransaction whose status and
 * refund details change between calls.
 */
package io.mpos.a.f.b.validation;

import static io.mpos.a.f.b.validation.codes.ValidationErrorCode.*;
import static org.junit.Assert.assertEquals;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.emv.TagTerminalVerificationResults;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.Test;

public class ValidatorsTest {

    /**
     * Stands for acceptance where run would otherwise return an error code.
     */
    private static final int PASSED = -1;

    /** The one error code the validator put on the context, or PASSED when it accepted. */
    private static int run(Validator validator) {
        ValidatorContext context = new ValidatorContext();
        boolean ok = validator.validate(context);
        // The boolean result and the error list must agree: no errors on true, exactly one on
        // false.
        assertEquals(ok ? 0 : 1, context.getErrors().size());
        return ok ? PASSED : context.getErrors().get(0).getCode();
    }

    /**
     * Builds the three tags the chip validators read, each a primitive TLV whose value bytes come
     * from hex.
     */
    private static TlvObject[] icc(String amountHex, String currencyHex, String tvrHex) {
        return new TlvObject[]{
                new PrimitiveTlv(TagAmountAuthorized.TAG_BYTES, hex(amountHex)),
                new PrimitiveTlv(TagTransactionCurrencyCode.TAG_BYTES, hex(currencyHex)),
                new PrimitiveTlv(TagTerminalVerificationResults.TAG_BYTES, hex(tvrHex))};
    }

    private static byte[] hex(String s) {
        // Two hex digits per byte: an odd-length string drops its last digit, and a non-hex
        // character makes parseInt throw NumberFormatException.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // parseInt gives 0 to 255 and the cast keeps the low eight bits, so "FF" becomes the
            // byte -1.
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void amountCurrencyAndTvrAreCheckedAgainstTheChipData() {
        // The test expects amount 000000001234 to match 12.340 but not 12.35, so scale does not
        // count, and currency 0840 to match USD but not EUR.
        TlvObject[] good = icc("000000001234", "0840", "0000000000");
        assertEquals(PASSED, run(new AmountValidator(new BigDecimal("12.340"), Currency.USD, good)));
        assertEquals(AMOUNT_MISMATCH.getCode(), run(new AmountValidator(new BigDecimal("12.35"), Currency.USD, good)));
        // An empty TLV array is reported as not present, not as a mismatch.
        assertEquals(AMOUNT_NOT_PRESENT.getCode(), run(new AmountValidator(BigDecimal.ONE, Currency.USD, new TlvObject[0])));
        assertEquals(PASSED, run(new CurrencyValidator(Currency.USD, good)));
        assertEquals(CURRENCY_MISMATCH.getCode(), run(new CurrencyValidator(Currency.EUR, good)));
        assertEquals(CURRENCY_NOT_PRESENT.getCode(), run(new CurrencyValidator(Currency.USD, new TlvObject[0])));

        assertEquals(PASSED, run(new TerminalVerificationResultsValidator(good, ProviderMode.LIVE)));
        // Offline data authentication not performed (byte 1, bit 8) only fails in live mode.
        TlvObject[] noOda = icc("000000001234", "0840", "8000000000");
        assertEquals(TVR_INVALID.getCode(), run(new TerminalVerificationResultsValidator(noOda, ProviderMode.LIVE)));
        assertEquals(PASSED, run(new TerminalVerificationResultsValidator(noOda, ProviderMode.TEST)));
        // PIN try limit exceeded (byte 3, bit 6) fails; floor limit exceeded (byte 4, bit 8) is no failure.
        assertEquals(TVR_INVALID.getCode(), run(new TerminalVerificationResultsValidator(icc("00", "00", "0000200000"), ProviderMode.TEST)));
        // Amount and currency are single zero bytes here, because only the TVR decides these
        // cases.
        assertEquals(PASSED, run(new TerminalVerificationResultsValidator(icc("00", "00", "0000008000"), ProviderMode.LIVE)));
        // A null TLV array is reported as TVR not present.
        assertEquals(TVR_NOT_PRESENT.getCode(), run(new TerminalVerificationResultsValidator(null, ProviderMode.LIVE)));
    }

    @Test
    public void swipedCardNeedsDataServiceCodeAndExpiryAhead() {
        // Expiry is built from the clock as YYMM, so the test never goes stale: this month still
        // passes and last month fails.
        Calendar now = Calendar.getInstance();
        String thisMonth = String.format("%02d%02d", now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1);
        // Stepping back one month through Calendar turns January into December of the year before.
        now.add(Calendar.MONTH, -1);
        String lastMonth = String.format("%02d%02d", now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1);
        assertEquals(PASSED, run(new ExpiryDateValidator("476173******0119=" + thisMonth + "101")));
        assertEquals(EXPIRY_INVALID.getCode(), run(new ExpiryDateValidator("476173******0119=" + lastMonth + "101")));
        // Without the = separator no expiry is found; a null track 2 reports the track itself as
        // missing.
        assertEquals(EXPIRY_NOT_PRESENT.getCode(), run(new ExpiryDateValidator("476173******0119")));
        assertEquals(INFORMATION_TRACK2_DATA_NOT_PRESENT.getCode(), run(new ExpiryDateValidator(null)));

        assertEquals(PASSED, run(new ServiceCodeValidator(new MagstripeServiceCode("101"))));
        // Of the codes tried only 101 passes; changing any one digit, to 201, 120 or 104, is
        // rejected.
        assertEquals(SERVICE_CODE_INVALID.getCode(), run(new ServiceCodeValidator(new MagstripeServiceCode("201"))));
        assertEquals(SERVICE_CODE_INVALID.getCode(), run(new ServiceCodeValidator(new MagstripeServiceCode("120"))));
        assertEquals(SERVICE_CODE_INVALID.getCode(), run(new ServiceCodeValidator(new MagstripeServiceCode("104"))));
        assertEquals(SERVICE_CODE_NOT_PRESENT.getCode(), run(new ServiceCodeValidator(null)));

        // Track 2 is checked before service code: with both null, the track 2 code is the one
        // reported.
        assertEquals(PASSED, run(new MagstripeInformationValidator(new MagstripeInformation("d", "k", "t2", new MagstripeServiceCode("101")))));
        assertEquals(INFORMATION_TRACK2_DATA_NOT_PRESENT.getCode(), run(new MagstripeInformationValidator(new MagstripeInformation("d", "k", null, null))));
        assertEquals(SERVICE_CODE_NOT_PRESENT.getCode(), run(new MagstripeInformationValidator(new MagstripeInformation("d", "k", "t2", null))));
        // For ICC information a null second argument is reported as missing SRED data, and a null
        // object as missing information.
        assertEquals(INFORMATION_SRED_DATA_NOT_PRESENT.getCode(), run(new IccInformationValidator(new IccInformation("d", null))));
        assertEquals(INFORMATION_NOT_PRESENT.getCode(), run(new IccInformationValidator(null)));

        // Only a plain magnetic stripe passes; fallback has its own code, and a chip source is
        // invalid here.
        assertEquals(PASSED, run(new PaymentSourceValidator(PaymentDetailsSource.MAGNETIC_STRIPE)));
        assertEquals(SOURCE_INDICATES_FALLBACK.getCode(), run(new PaymentSourceValidator(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK)));
        assertEquals(SOURCE_INVALID.getCode(), run(new PaymentSourceValidator(PaymentDetailsSource.ICC)));
    }

    @Test
    public void schemeAndCardholderVerificationRules() {
        PaymentDetailsCustomerVerificationDetailed signature = PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
        PaymentDetailsCustomerVerificationDetailed offlinePin = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED;
        // UNKNOWN is invalid while null is not present, two different codes.
        assertEquals(PASSED, run(new SchemeValidator(PaymentDetailsScheme.VISA)));
        assertEquals(SCHEME_INVALID.getCode(), run(new SchemeValidator(PaymentDetailsScheme.UNKNOWN)));
        assertEquals(SCHEME_NOT_PRESENT.getCode(), run(new SchemeValidator(null)));
        // Maestro passes with offline enciphered PIN but fails with signature under the debit
        // code, while Visa takes signature; a null verification method gives SCHEME_NOT_PRESENT,
        // not a CVM code.
        assertEquals(PASSED, run(new SchemeCvmValidator(PaymentDetailsScheme.VISA, signature)));
        assertEquals(PASSED, run(new SchemeCvmValidator(PaymentDetailsScheme.MAESTRO, offlinePin)));
        assertEquals(SCHEME_DEBIT_WITHOUT_OFFLINE_PIN.getCode(), run(new SchemeCvmValidator(PaymentDetailsScheme.MAESTRO, signature)));
        assertEquals(SCHEME_NOT_PRESENT.getCode(), run(new SchemeCvmValidator(PaymentDetailsScheme.VISA, null)));

        // Offline enciphered PIN passes the general check and online PIN fails it; the signature
        // check takes SIGNATURE but not PIN plus signature.
        assertEquals(PASSED, run(new CustomerVerificationValidator(offlinePin)));
        assertEquals(CVM_INVALID.getCode(), run(new CustomerVerificationValidator(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE)));
        assertEquals(CVM_NOT_PRESENT.getCode(), run(new CustomerVerificationValidator(null)));
        assertEquals(PASSED, run(new CvmSignatureValidator(signature)));
        assertEquals(CVM_INVALID.getCode(), run(new CvmSignatureValidator(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE)));
    }

    @Test
    public void refundRules() {
        DefaultTransaction original = new DefaultTransaction(new BigDecimal("10.00"), Currency.USD, TransactionType.CHARGE);
        original.setStatus(TransactionStatus.ACCEPTED);
        // Refund details come from a lambda, so the status can be swapped for each check below on
        // the same transaction.
        original.setRefundDetails(() -> RefundDetailsStatus.REFUNDABLE_FULL_ONLY);
        // full names only the transaction; ten adds 10.0 USD, the same value as the original
        // 10.00.
        TransactionParameters full = new TransactionParameters.Builder().refund("tx1").build();
        TransactionParameters ten = new TransactionParameters.Builder().refund("tx1").amountAndCurrency(new BigDecimal("10.0"), Currency.USD).build();

        assertEquals(PASSED, run(new RefundParametersValidator(full)));
        assertEquals(PASSED, run(new RefundParametersValidator(ten)));
        // An amount with no currency, and a charge in place of a refund, are both rejected as
        // invalid parameters.
        assertEquals(REFUND_PARAMETERS_INVALID.getCode(), run(new RefundParametersValidator(
                new TransactionParameters.Builder().refund("tx1").amountAndCurrency(BigDecimal.ONE, null).build())));
        assertEquals(REFUND_PARAMETERS_INVALID.getCode(), run(new RefundParametersValidator(
                new TransactionParameters.Builder().charge(BigDecimal.ONE, Currency.USD).build())));

        assertEquals(PASSED, run(new RefundAmountValidator(original, full)));
        // 10.0 against 10.00 passes, so the amount check ignores scale; the same 10 in EUR fails
        // on currency.
        assertEquals(PASSED, run(new RefundAmountValidator(original, ten)));
        assertEquals(REFUND_TRANSACTION_AMOUNT_CURRENCY_INVALID.getCode(), run(new RefundAmountValidator(original,
                new TransactionParameters.Builder().refund("tx1").amountAndCurrency(new BigDecimal("10"), Currency.EUR).build())));

        // Full-only and partial-and-full both pass, REFUNDED is not refundable and null is not
        // found. A declined original whose details still say REFUNDED gives the status code, so
        // status is checked first.
        assertEquals(PASSED, run(new RefundStatusValidator(original)));
        assertEquals(REFUND_TRANSACTION_IDENTIFIER_NOT_FOUND.getCode(), run(new RefundStatusValidator(null)));
        original.setRefundDetails(() -> RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
        assertEquals(PASSED, run(new RefundStatusValidator(original)));
        original.setRefundDetails(() -> RefundDetailsStatus.REFUNDED);
        assertEquals(REFUND_TRANSACTION_NOT_REFUNDABLE.getCode(), run(new RefundStatusValidator(original)));
        original.setStatus(TransactionStatus.DECLINED);
        assertEquals(REFUND_TRANSACTION_STATUS_INVALID.getCode(), run(new RefundStatusValidator(original)));

        // fromCode maps 1019 back to EXPIRY_INVALID and 999, which has no entry, to UNKNOWN.
        assertEquals(EXPIRY_INVALID, ValidationErrorCode.fromCode(1019));
        assertEquals(UNKNOWN, ValidationErrorCode.fromCode(999));
    }
}
