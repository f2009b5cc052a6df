// Stand-in for the payment SDK's ErrorType.
package io.mpos.errors;

public enum ErrorType {
    TRANSACTION_ERROR,
    TRANSACTION_DECLINED,
    TRANSACTION_REFERENCE_NOT_FOUND,
    PARAMETER_INVALID,
    INTERNAL_INCONSISTENCY,
    SERVER_UNAVAILABLE
}
