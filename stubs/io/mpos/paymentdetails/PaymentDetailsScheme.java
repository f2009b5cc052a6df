// Stand-in for the payment SDK's PaymentDetailsScheme: card schemes, debit ones marked.
package io.mpos.paymentdetails;

public enum PaymentDetailsScheme {
    UNKNOWN(false),
    VISA(false),
    MASTERCARD(false),
    MAESTRO(true),
    GH_LINK(true),
    UNION_PAY(false),
    UNION_PAY_COMMON_DEBIT(true);

    private final boolean debit;

    PaymentDetailsScheme(boolean debit) {
        this.debit = debit;
    }

    public boolean isDebit() {
        return debit;
    }
}
