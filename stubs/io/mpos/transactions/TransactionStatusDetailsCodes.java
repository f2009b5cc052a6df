// Stand-in for the payment SDK's TransactionStatusDetailsCodes: the detail codes the project code
// sets or reads.
package io.mpos.transactions;

public enum TransactionStatusDetailsCodes {
    DECLINED_CARD_EXPIRED,
    DECLINED_INVALID_SCHEME,
    DECLINED_PROCESSOR,
    ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS,
    ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED,
    ABORTED_MERCHANT_ABORTED,
    ERROR_TERMINAL_ERROR,
    ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT
}
