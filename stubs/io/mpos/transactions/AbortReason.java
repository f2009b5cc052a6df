// Stand-in for the payment SDK's AbortReason.
package io.mpos.transactions;

public enum AbortReason {
    MERCHANT_ABORTED,
    ACCESSORY_ERROR,
    ACCESSORY_NOT_WHITELISTED
}
