/*
 * Passes only when the cardholder verification method is exactly SIGNATURE. Null, UNKNOWN and
 * every other method add one coded error to the context and return false.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class CvmSignatureValidator implements Validator {

    private final PaymentDetailsCustomerVerificationDetailed customerVerification;

    public CvmSignatureValidator(PaymentDetailsCustomerVerificationDetailed customerVerification) {
        this.customerVerification = customerVerification;
    }

    @Override
    public boolean validate(ValidatorContext context) {
        String validationMessage = null;
        ValidationErrorCode errorCode = null;

        if (customerVerification == null) {
            validationMessage = "CVM not present";
            errorCode = ValidationErrorCode.CVM_NOT_PRESENT;
        } else {
            // Only SIGNATURE returns early. UNKNOWN gets a separate message, and the offline PIN,
            // combined PIN-and-signature and all other methods fall to default as invalid.
            switch (customerVerification) {
                case UNKNOWN:
                    validationMessage = "CVM cannot be unknown";
                    errorCode = ValidationErrorCode.CVM_INVALID;
                    break;
                case SIGNATURE:
                    return true;
                default:
                    validationMessage = "CVM invalid";
                    errorCode = ValidationErrorCode.CVM_INVALID;
                    break;
            }
        }

        // Each path that reaches here has set errorCode, so getCode is never called on null.
        context.addError(ValidationError.create(validationMessage, errorCode.getCode()));
        return false;
    }
}
