/*
 * Requires magnetic stripe information with SRED data and KSN, masked track 2 and a service code.
 * The checks run in that order and stop at the first absent item, so only one coded error is added
 * to the context even if several values are missing.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class MagstripeInformationValidator implements Validator {

    private final MagstripeInformation magstripeInformation;

    public MagstripeInformationValidator(MagstripeInformation magstripeInformation) {
        this.magstripeInformation = magstripeInformation;
    }

    @Override
    public boolean validate(ValidatorContext context) {
        boolean success = false;
        ValidationErrorCode errorCode = null;
        String message = null;

        if (magstripeInformation == null) {
            errorCode = ValidationErrorCode.INFORMATION_NOT_PRESENT;
            message = "Magstripe information not present";
        } else if (magstripeInformation.getSredData() == null ||
                magstripeInformation.getSredKSN() == null) {
            // Data and KSN share one code, and either one being null produces it.
            errorCode = ValidationErrorCode.INFORMATION_SRED_DATA_NOT_PRESENT;
            message = "SRED data not present";
        } else if (magstripeInformation.getMaskedTrack2() == null) {
            errorCode = ValidationErrorCode.INFORMATION_TRACK2_DATA_NOT_PRESENT;
            message = "Masked track2 not present";
        } else if (magstripeInformation.getServiceCode() == null) {
            errorCode = ValidationErrorCode.SERVICE_CODE_NOT_PRESENT;
            message = "Service code not present";
        } else {
            success = true;
        }

        if (!success) {
            // errorCode is set in every branch that leaves success false, so it is non-null here.
            context.addError(ValidationError.create(message, errorCode.getCode()));
        }

        return success;
    }
}
