/*
 * Accepts any known card scheme. A null scheme or UNKNOWN adds a coded error to the context and
 * returns false, and every other value returns true with no error.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class SchemeValidator implements Validator {

    private final PaymentDetailsScheme scheme;

    public SchemeValidator(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    @Override
    public boolean validate(ValidatorContext context) {
        String validationMessage = null;
        ValidationErrorCode errorCode = null;

        if (scheme == null) {
            validationMessage = "Scheme not present";
            errorCode = ValidationErrorCode.SCHEME_NOT_PRESENT;
        } else if (scheme == PaymentDetailsScheme.UNKNOWN) {
            validationMessage = "Scheme cannot be unknown";
            errorCode = ValidationErrorCode.SCHEME_INVALID;
        } else {
            return true;
        }

        // Reached only from the two rejecting branches, both of which set the code.
        context.addError(ValidationError.create(validationMessage, errorCode.getCode()));
        return false;
    }
}
