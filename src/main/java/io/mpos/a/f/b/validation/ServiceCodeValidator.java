/*
 * Accepts a magstripe service code only when it is present and allows goods and services without
 * needing chip or PIN; each of the two rejections adds its own error code to the context and
 * returns false.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class ServiceCodeValidator implements Validator
{
    private final MagstripeServiceCode serviceCode;

    public ServiceCodeValidator(MagstripeServiceCode serviceCode)
    {
        this.serviceCode = serviceCode;
    }

    @Override
    public boolean validate(ValidatorContext context)
    {
        if (serviceCode == null)
        {
            context.addError(ValidationError.create("Service code not present", ValidationErrorCode.SERVICE_CODE_NOT_PRESENT.getCode()));
            return false;
        }

        // Any one condition rejects: for example, a code that allows goods and services but
        // indicates a chip fails, and so does one that requires PIN.
        if (!serviceCode.serviceCodeIndicatesGoodsAndServicesAllowed() ||
            serviceCode.serviceCodeIndicatesChipPresent() ||
            serviceCode.serviceCodeIndicatesPINRequired())
        {
            context.addError(ValidationError.create("Service code invalid", ValidationErrorCode.SERVICE_CODE_INVALID.getCode()));
            return false;
        }

        return true;
    }
}
