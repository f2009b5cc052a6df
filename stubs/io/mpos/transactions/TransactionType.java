// Stand-in for the payment SDK's TransactionType.
package io.mpos.transactions;

public enum TransactionType {
    CHARGE,
    REFUND
}
