/*
 * Accepts a cardholder verification method only if it can be used for an offline transaction.
 * None, signature, customer device and the offline PIN variants pass. Null, UNKNOWN, online PIN
 * and any other value each add one coded error to the context and fail. Every rejecting branch
 * sets both message and code before reaching the shared error step.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class CustomerVerificationValidator implements Validator {
    private final PaymentDetailsCustomerVerificationDetailed customerVerification;

    public CustomerVerificationValidator(PaymentDetailsCustomerVerificationDetailed customerVerification) {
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
            // Accepted cases return at once, so they never reach the error step below.
            switch (customerVerification) {
                case UNKNOWN:
                    validationMessage = "CVM cannot be unknown";
                    errorCode = ValidationErrorCode.CVM_INVALID;
                    break;
                case NONE:
                case SIGNATURE:
                case CUSTOMER_DEVICE:
                case PIN_OFFLINE_PLAINTEXT:
                case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
                case PIN_OFFLINE_ENCIPHERED:
                case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
                    return true;
                // Online PIN gets its own message but shares the invalid code with UNKNOWN and
                // default.
                case PIN_ONLINE:
                    validationMessage = "Cannot do ONLINE_PIN transactions for offline transactions";
                    errorCode = ValidationErrorCode.CVM_INVALID;
                    break;
                // Catches any enum value not listed above and rejects it as invalid.
                default:
                    validationMessage = "CVM invalid";
                    errorCode = ValidationErrorCode.CVM_INVALID;
                    break;
            }
        }

        // Reached only from rejecting branches, each of which has set errorCode, so it is not null
        // here.
        context.addError(ValidationError.create(validationMessage, errorCode.getCode()));
        return  false;
    }
}
