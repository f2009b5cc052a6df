// Stand-in for the payment SDK's MposRuntimeException.
package io.mpos.errors;

public class MposRuntimeException extends RuntimeException {
    private final ErrorType errorType;

    public MposRuntimeException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
