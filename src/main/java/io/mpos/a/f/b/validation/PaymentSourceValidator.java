/*
 * Accepts only card data read from the magnetic stripe. A null source, a magstripe fallback and
 * any other source each add one coded error to the context and return false.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class PaymentSourceValidator implements Validator {

    private PaymentDetailsSource source;

    public PaymentSourceValidator(PaymentDetailsSource source) {
        this.source = source;
    }

    @Override
    public boolean validate(ValidatorContext context) {
        String message = null;
        ValidationErrorCode errorCode = null;

        if (source == null) {
            message = "Source not present";
            errorCode = ValidationErrorCode.SOURCE_NOT_PRESENT;
        } else {
            switch (source) {
                case MAGNETIC_STRIPE:
                    return true;
                // Fallback gets its own code, distinct from the general invalid-source code used
                // by default, so the two cases can be told apart.
                case MAGNETIC_STRIPE_FALLBACK:
                    message = "Magstripe fallback not allowed";
                    errorCode = ValidationErrorCode.SOURCE_INDICATES_FALLBACK;
                    break;
                default:
                    message = "Source invalid";
                    errorCode = ValidationErrorCode.SOURCE_INVALID;
                    break;
            }
        }

        context.addError(ValidationError.create(message, errorCode.getCode()));
        return false;
    }
}
