/*
 * Checks that a card has not expired. It reads the expiry from masked track 2 data with
 * CardHelper, splits it into month and year strings, and compares them with the current month and
 * two-digit year. Each of the four failure cases sets a message and error code, and one error is
 * added to the context at the end whenever validation did not succeed.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

import java.util.Calendar;

public class ExpiryDateValidator implements  Validator {

    private final String maskedTrack2;

    public ExpiryDateValidator(String maskedTrack2) {
        this.maskedTrack2 = maskedTrack2;
    }

    @Override
    public boolean validate(ValidatorContext context) {
        ValidationErrorCode errorCode = null;
        String message = null;
        boolean success = false;

        if (maskedTrack2 == null) {
            errorCode = ValidationErrorCode.INFORMATION_TRACK2_DATA_NOT_PRESENT;
            message = "Masked track2 not present";
        } else {
            String expiryDate = CardHelper.parseExpiryDateFromTrack2(maskedTrack2);

            if (expiryDate == null) {
                errorCode = ValidationErrorCode.EXPIRY_NOT_PRESENT;
                message = "Expiry not present";
            } else {
                String monthString = CardHelper.expiryMonthFromExpiryDate(expiryDate);
                String yearString = CardHelper.expiryYearFromExpiryDate(expiryDate);

                if (monthString == null || yearString == null) {
                    errorCode = ValidationErrorCode.EXPIRY_INVALID;
                    message = "Expiry year/month not present";
                } else {
                    // Integer.valueOf throws NumberFormatException if the helper returns non-digit
                    // text, and that exception is not caught here.
                    int expiryMonth = Integer.valueOf(monthString);
                    int expiryYear = Integer.valueOf(yearString);
                    Calendar calendar = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, with January as 0, so the strict greater-than
                    // test against a one-based expiry month still accepts the current month: in
                    // June the index is 5, and expiry month 06 passes because 6 > 5.
                    int currentMonth = calendar.get(Calendar.MONTH);
                    // Modulo 100 keeps only the last two digits, matching the two-digit year read
                    // from the track.
                    int currentYear = calendar.get(Calendar.YEAR) % 100;

                    // With current two-digit year Y and month index 5, expiry year Y+1 passes with
                    // any month, Y with month 06 passes, and Y with 05 fails.
                    if (expiryYear > currentYear || (expiryYear == currentYear && expiryMonth > currentMonth)) {
                        success = true;
                    }

                    if (!success) {
                        message = "Expiry invalid";
                        errorCode = ValidationErrorCode.EXPIRY_INVALID;
                    }
                }
            }
        }

        if (!success) {
            context.addError(ValidationError.create(message, errorCode.getCode()));
        }

        return success;
    }
}
