/*
 * Checks a card scheme together with its cardholder verification method. Both must be present, the
 * scheme must not be UNKNOWN, and a debit scheme must use an offline PIN method. The first failing
 * rule sets one message and code, which are added to the context before returning false.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class SchemeCvmValidator implements Validator {

    private final PaymentDetailsScheme scheme;
    private final PaymentDetailsCustomerVerificationDetailed customerVerification;

    public SchemeCvmValidator(PaymentDetailsScheme scheme,
                              PaymentDetailsCustomerVerificationDetailed customerVerification) {
        this.scheme = scheme;
        this.customerVerification = customerVerification;
    }

    @Override
    public boolean validate(ValidatorContext context) {
        String validationMessage = null;
        ValidationErrorCode errorCode = null;

        // A null scheme and a null CVM both report SCHEME_NOT_PRESENT, even when only the CVM is
        // missing.
        if (scheme == null || customerVerification == null) {
            validationMessage = "Scheme/CVM not present";
            errorCode = ValidationErrorCode.SCHEME_NOT_PRESENT;
        } else if (scheme == PaymentDetailsScheme.UNKNOWN) {
            validationMessage = "Scheme/CVM invalid";
            errorCode = ValidationErrorCode.SCHEME_INVALID;
        } else if (scheme.isDebit() && !customerVerification.isOfflinePin()) {
            validationMessage = scheme.name() + " supports only OFFLINE_PIN";
            errorCode = ValidationErrorCode.SCHEME_DEBIT_WITHOUT_OFFLINE_PIN;
        } else {
            return true;
        }

        context.addError(ValidationError.create(validationMessage, errorCode.getCode()));
        return false;
    }
}
