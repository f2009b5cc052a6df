// Stand-in for the payment SDK's CurrencyWrapper: ISO 4217 facts and formatting of a Currency,
// taken from java.util.Currency.
package io.mpos.shared.transactions;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyWrapper {
    private final java.util.Currency currency;
    private final Locale locale;

    public CurrencyWrapper(Currency currency) {
        this(currency, Locale.US);
    }

    public CurrencyWrapper(Currency currency, Locale locale) {
        this.currency = java.util.Currency.getInstance(currency.name());
        this.locale = locale;
    }

    /**
     * Minor unit digits, e.g. 2 for USD.
     */
    public int getExponent() {
        return currency.getDefaultFractionDigits();
    }

    /**
     * ISO 4217 numeric code, e.g. 840 for USD.
     */
    public int getIsoNumber() {
        return currency.getNumericCode();
    }

    public String formatAmountAndCurrency(BigDecimal amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(currency);
        format.setMinimumFractionDigits(getExponent());
        format.setMaximumFractionDigits(getExponent());
        return format.format(amount);
    }
}
