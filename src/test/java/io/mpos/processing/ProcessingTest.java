/*
 * Unit tests for the processing package. The first grows one ProcessingOptionsContainer step by
 * step, adding source-level options, then scheme-level options, then an accessory behaviour, and
 * asserts how its answers on scheme support, source allowance, default CVM and credit/debit
 * selection change after each step. The second runs a table of three abort reasons through
 * AbortHandler.applyAbortReason and asserts the resulting transaction status and status-details
 * code.
 */
package io.mpos.processing;

import static io.mpos.paymentdetails.PaymentDetailsScheme.MAESTRO;
import static io.mpos.paymentdetails.PaymentDetailsScheme.UNION_PAY;
import static io.mpos.paymentdetails.PaymentDetailsScheme.VISA;
import static io.mpos.paymentdetails.PaymentDetailsSource.ICC;
import static io.mpos.paymentdetails.PaymentDetailsSource.MAGNETIC_STRIPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

import org.junit.Test;

public class ProcessingTest {

    /**
     * Builds a ProcessingOption with only its usage state and CVM option set; every other property
     * keeps whatever the no-argument constructor gives it.
     */
    private static ProcessingOption option(ProcessingOption.UsageState usage, ProcessingOption.CvmOption cvm) {
        ProcessingOption option = new ProcessingOption();
        option.setUsage(usage);
        option.setCvmOption(cvm);
        return option;
    }

    @Test
    public void schemeOptionsResolveExactThenSourceThenDefault() {
        // Before any put call, a fresh container is expected to support Visa over chip and to
        // report the default CVM for that pair.
        ProcessingOptionsContainer container = new ProcessingOptionsContainer();
        assertTrue(container.isSchemeSupported(VISA, ICC));
        assertTrue(container.hasDefaultCvm(VISA, ICC));
        // UnionPay is blocked without its own entry, even when the source is allowed.
        assertFalse(container.isSchemeSupported(UNION_PAY, ICC));
        // Allowing ICC at source level with PIN as its CVM changes Visa over ICC, which no longer
        // has the default CVM, so a source entry replaces what the fresh container answered for
        // that source.
        container.putSourceOptions(ICC, option(ProcessingOption.UsageState.ALLOWED, ProcessingOption.CvmOption.PIN));
        assertFalse(container.isSchemeSupported(UNION_PAY, ICC));
        assertFalse(container.hasDefaultCvm(VISA, ICC));

        // A blocked source is expected to make Visa over it unsupported and the source itself
        // disallowed, while Visa over the still-allowed ICC keeps its support.
        container.putSourceOptions(MAGNETIC_STRIPE, option(ProcessingOption.UsageState.BLOCKED, ProcessingOption.CvmOption.DEFAULT));
        assertFalse(container.isSourceAllowed(MAGNETIC_STRIPE));
        assertFalse(container.isSchemeSupported(VISA, MAGNETIC_STRIPE));
        assertTrue(container.isSchemeSupported(VISA, ICC));

        // Scheme-level entries are checked to win over the blocked magnetic-stripe source: Maestro
        // becomes supported, with signature rather than the default CVM. The UnionPay entry counts
        // only for its own source pair, so UnionPay over magnetic stripe stays unsupported.
        container.putSchemeOptions(MAESTRO, MAGNETIC_STRIPE, option(ProcessingOption.UsageState.ALLOWED, ProcessingOption.CvmOption.SIGNATURE));
        container.putSchemeOptions(UNION_PAY, ICC, option(ProcessingOption.UsageState.ALLOWED, ProcessingOption.CvmOption.DEFAULT));
        assertTrue(container.isSchemeSupported(MAESTRO, MAGNETIC_STRIPE));
        assertFalse(container.hasDefaultCvm(MAESTRO, MAGNETIC_STRIPE));
        assertTrue(container.isSchemeSupported(UNION_PAY, ICC));
        assertFalse(container.isSchemeSupported(UNION_PAY, MAGNETIC_STRIPE));

        // Credit/debit selection is expected to be off until the US magstripe accessory behaviour
        // is added to the container.
        assertFalse(container.requiresCreditDebitSelection());
        container.addAccessoryBehavior(ProcessingOption.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER);
        assertTrue(container.requiresCreditDebitSelection());
    }

    @Test
    public void abortReasonSetsStatusAndDetails() {
        // Each row holds an abort reason, the status it must produce and the details code it must
        // produce, in that order; the casts and indexes in the loop rely on this column order.
        Object[][] cases = {
                {AbortReason.MERCHANT_ABORTED, TransactionStatus.ABORTED, TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED},
                {AbortReason.ACCESSORY_ERROR, TransactionStatus.ERROR, TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR},
                {AbortReason.ACCESSORY_NOT_WHITELISTED, TransactionStatus.ERROR,
                        TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT}};
        for (Object[] c : cases) {
            // A new ten-dollar charge for each row keeps a status written by one case from
            // carrying into the next.
            DefaultTransaction transaction = new DefaultTransaction(BigDecimal.TEN, Currency.USD, TransactionType.CHARGE);
            AbortHandler.applyAbortReason((AbortReason) c[0], transaction);
            assertEquals(c[1], transaction.getStatus());
            assertEquals(c[2], transaction.getStatusDetails().getCode());
        }
    }
}
