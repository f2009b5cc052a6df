// Stand-in for the payment SDK's TransactionStatus.
package io.mpos.transactions;

public enum TransactionStatus {
    ACCEPTED,
    DECLINED,
    ABORTED,
    ERROR
}
