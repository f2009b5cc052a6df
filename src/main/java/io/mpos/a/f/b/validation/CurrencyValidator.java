/*
 * Checks that the transaction currency code in the card's ICC TLV data matches the expected
 * currency. validate takes the first currency-code tag, decodes its BCD digits to a number and
 * compares it with the ISO numeric code from CurrencyWrapper. It adds a coded error to the context
 * when the tag is absent or the numbers differ.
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
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Currency;

public class CurrencyValidator implements Validator {

    private final Currency currency;
    private final TlvObject[] tlvObjects;

    public CurrencyValidator(Currency currency, TlvObject[] tlvObjects) {
        this.currency = currency;
        this.tlvObjects = tlvObjects;
    }

    @Override
    public boolean validate(ValidatorContext context) {
        PrimitiveTlv currencyTlv =
                TLVHelper.findFirstPrimitiveItemInArray(TagTransactionCurrencyCode.TAG_BYTES, tlvObjects);

        if (currencyTlv == null) {
            context.addError(ValidationError.create("Currency code not present in the ICC data",
                    ValidationErrorCode.CURRENCY_NOT_PRESENT.getCode()));
            return false;
        }

        boolean success = false;
        CurrencyWrapper currencyWrapper = new CurrencyWrapper(this.currency);
        // BCD keeps one decimal digit per nibble, so the bytes 09 78 decode to 978, which is
        // compared directly with the numeric ISO code.
        long iccIsoNumber = EnDecodeHelper.decodeBCD(currencyTlv.getValue());

        if (currencyWrapper.getIsoNumber() == iccIsoNumber) {
            success = true;
        }

        if (!success) {
            context.addError(ValidationError.create("Currency mismatch with the ICC data",
                    ValidationErrorCode.CURRENCY_MISMATCH.getCode()));
        }
        return success;
    }
}
