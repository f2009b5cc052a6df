// Stand-in for the payment SDK's MposError.
package io.mpos.errors;

public interface MposError {
    ErrorType getErrorType();

    String getInfo();
}
