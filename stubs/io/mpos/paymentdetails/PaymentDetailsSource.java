// Stand-in for the payment SDK's PaymentDetailsSource: how the card was read.
package io.mpos.paymentdetails;

public enum PaymentDetailsSource {
    MAGNETIC_STRIPE,
    MAGNETIC_STRIPE_FALLBACK,
    ICC
}
