// Stand-in for the payment SDK's RefundDetails: whether a transaction can still be refunded.
package io.mpos.transactions;

public interface RefundDetails {
    RefundDetailsStatus getStatus();
}
