/*
 * Requires that ICC information exists and carries both SRED data and its KSN. It adds one coded
 * error to the context for the first missing item and returns whether everything was present.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class IccInformationValidator implements Validator {

    private final IccInformation iccInformation;

    public IccInformationValidator(IccInformation iccInformation) {
        this.iccInformation = iccInformation;
    }

    @Override
    public boolean validate(ValidatorContext context) {
        boolean success = false;
        ValidationErrorCode errorCode = null;
        String message = null;

        if (iccInformation == null) {
            errorCode = ValidationErrorCode.INFORMATION_NOT_PRESENT;
            message = "Icc information not present";
        } else if (iccInformation.getSredData() == null ||
                iccInformation.getSredKSN() == null) {
            // A missing data value and a missing KSN give the same code, so the error does not say
            // which of the two was absent.
            errorCode = ValidationErrorCode.INFORMATION_SRED_DATA_NOT_PRESENT;
            message = "SRED data not present";
        } else {
            success = true;
        }

        if (!success) {
            context.addError(ValidationError.create(message, errorCode.getCode()));
        }

        return success;
    }
}
