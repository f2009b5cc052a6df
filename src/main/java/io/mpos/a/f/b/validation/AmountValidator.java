/*
 * Checks that the amount authorized in the card's ICC TLV data equals the expected transaction
 * amount. validate finds the first amount-authorized tag and decodes its BCD value as an unscaled
 * integer. It scales that integer by the currency's exponent and records a coded error in the
 * context when the tag is missing or the values differ.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class AmountValidator implements Validator {

    private final BigDecimal amount;
    private final Currency currency;
    private final TlvObject[] tlvObjects;

    public AmountValidator(BigDecimal amount, Currency currency, TlvObject[] tlvObjects) {
        this.amount = amount;
        this.currency = currency;
        this.tlvObjects = tlvObjects;
    }

    @Override
    public boolean validate(ValidatorContext context) {
        PrimitiveTlv amountTlv =
                TLVHelper.findFirstPrimitiveItemInArray(TagAmountAuthorized.TAG_BYTES, tlvObjects);

        if (amountTlv == null) {
            context.addError(ValidationError.create("Amount not present in ICC data",
                    ValidationErrorCode.AMOUNT_NOT_PRESENT.getCode()));
            return false;
        }

        boolean success = false;
        // BigDecimal.valueOf(unscaled, scale) places the decimal point; e.g. BCD digits
        // 000000001234 with exponent 2 give 12.34.
        BigDecimal iccAmount = BigDecimal.valueOf(EnDecodeHelper.decodeBCD(amountTlv.getValue()),
                new CurrencyWrapper(currency).getExponent());

        // compareTo ignores scale, so an expected amount of 12.340 still matches 12.34, where
        // equals would not.
        if (amount.compareTo(iccAmount) == 0) {
            success = true;
        }

        if (!success) {
            context.addError(ValidationError.create("Amount mismatch with ICC data",
                    ValidationErrorCode.AMOUNT_MISMATCH.getCode()));
        }
        return success;
    }
}
