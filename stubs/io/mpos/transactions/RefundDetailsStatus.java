// Stand-in for the payment SDK's RefundDetailsStatus.
package io.mpos.transactions;

public enum RefundDetailsStatus {
    UNKNOWN,
    NON_REFUNDABLE,
    REFUNDABLE_PARTIAL_AND_FULL,
    REFUNDABLE_FULL_ONLY,
    REFUNDED
}
