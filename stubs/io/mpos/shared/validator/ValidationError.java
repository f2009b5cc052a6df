// Stand-in for the payment SDK's ValidationError: a message with its numeric error code.
package io.mpos.shared.validator;

public class ValidationError {
    private final String message;
    private final int code;

    private ValidationError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public static ValidationError create(String message, int code) {
        return new ValidationError(message, code);
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
