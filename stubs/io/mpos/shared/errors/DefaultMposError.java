// Stand-in for the payment SDK's DefaultMposError: an error type with its message.
package io.mpos.shared.errors;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;

public class DefaultMposError implements MposError {
    private final ErrorType errorType;
    private final String info;

    public DefaultMposError(ErrorType errorType, String info) {
        this.errorType = errorType;
        this.info = info;
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String getInfo() {
        return info;
    }
}
