/*
 * Formats amounts and dates and looks up localized status texts. The locale starts as the device's
 * configured locale and can be replaced through setLocale. Amount formatting and status lookups
 * read the stored locale on every call, so a change applies to the calls after it. Date formatting
 * goes through Android's DateUtils with the stored context and does not read that locale.
 */
package io.mpos.android.internal;

import android.content.Context;
import android.text.format.DateUtils;

import io.mpos.platform.SettableLocalizationToolbox;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.math.BigDecimal;
import java.util.Locale;

public class AndroidLocalizationToolbox implements SettableLocalizationToolbox {

    Context mContext;
    Locale mCurrentLocale;

    public AndroidLocalizationToolbox(Context context) {
        mContext = context;
        mCurrentLocale = context.getResources().getConfiguration().locale;
    }

    @Override
    public String formatAmount(BigDecimal amount, Currency currency) {
        CurrencyWrapper wrapper = new CurrencyWrapper(currency, mCurrentLocale);
        return wrapper.formatAmountAndCurrency(amount);
    }

    @Override
    public String formatDate(long date) {
        return DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    @Override
    public String formatTimeAndDate(long date) {
        return DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    @Override
    public String informationForTransactionStatusDetailsCode(TransactionStatusDetailsCodes code) {
        // A null code returns null, and so does a missing or empty localization array.
        if (code == null) {
            return null;
        }

        // The enum constant's name serves as the localization key.
        String codeString = code.name();

        Locale locale = getLocale();

        final LocalizationPromptParameters parameters =
                LocalizationPromptParameters
                        .create(codeString)
                        .locale(locale)
                        .build();

        String[] strings = LocalizationServer.getInstance().getCenteredLocalizationArray(parameters);

        if (strings != null && strings.length > 0) {
            // Only the first line of the returned array is used, trimmed of surrounding
            // whitespace.
            return strings[0].trim();
        }

        return null;
    }

    @Override
    public Locale getLocale() {
        return mCurrentLocale;
    }

    @Override
    public void setLocale(Locale locale) {
        mCurrentLocale = locale;
    }
}
