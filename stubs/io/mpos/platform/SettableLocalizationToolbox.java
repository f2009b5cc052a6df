// Stand-in for the payment SDK's SettableLocalizationToolbox: formatting and texts in a locale
// that can be changed.
package io.mpos.platform;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.math.BigDecimal;
import java.util.Locale;

public interface SettableLocalizationToolbox {
    String formatAmount(BigDecimal amount, Currency currency);

    String formatDate(long date);

    String formatTimeAndDate(long date);

    String informationForTransactionStatusDetailsCode(TransactionStatusDetailsCodes code);

    Locale getLocale();

    void setLocale(Locale locale);
}
