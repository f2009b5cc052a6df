package io.mpos.shared.localization;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.util.Arrays;
import java.util.Locale;

/**
 * The container class that holds parameters passed to the {@link LocalizationServer}.
 *
 */
public class LocalizationPromptParameters {

    private final String mainPrompt;
    private final String subPrompt;

    /**
     * -1 selects the "vipa" dictionary, and any value of zero or less leaves lines uncentered.
     */
    private final int lineWidth;

    private final String[] arguments;
    private final Locale locale;

    /**
     * Creates a new {@link LocalizationPromptParameters} instance.
     *
     * @param mainPrompt The main prompt.
     * @param subPrompt The subprompt
     * @param lineWidth The line width to display.
     * @param arguments The arguments, to be filled with '$' in the text.
     * @param locale The locale for the prompts
     */
    public LocalizationPromptParameters(String mainPrompt, String subPrompt, int lineWidth,
                                        String[] arguments, Locale locale) {
        this.mainPrompt = mainPrompt;
        this.subPrompt = subPrompt;
        this.lineWidth = lineWidth;
        // The array is kept as passed, not copied, and getArguments hands out that same array.
        // Changing it afterwards changes what equals and hashCode report.
        this.arguments = arguments;
        this.locale = locale;
    }

    /**
     * Creates a builder instance to build a {@link LocalizationPromptParameters} instance.
     *
     * @param mainPrompt The main prompt.
     * @return {@link Builder} instance to build a {@link LocalizationPromptParameters} object.
     */
    public static Builder create(LocalizationPrompt mainPrompt) {
        // A null prompt yields a null main prompt, for which the server returns null instead of
        // looking anything up.
        String name = null;
        if (mainPrompt != null) {
            name = mainPrompt.getKey();
        }
        return new Builder(name);
    }

    /**
     * Creates a builder instance to build a {@link LocalizationPromptParameters} instance.
     *
     * @param mainPrompt The main prompt.
     * @return {@link Builder} instance to build a {@link LocalizationPromptParameters} object.
     */
    public static Builder create(String mainPrompt) {
        return new Builder(mainPrompt);
    }

    /**
     * Creates a builder instance to create a {@link Builder} instance from a transaction.
     *
     * @param transaction The transaction.
     * @param mainPrompt The main prompt.
     * @return {@link Builder} instance to build a {@link LocalizationPromptParameters} object.
     */
    public static Builder createFromTransaction(DefaultTransaction transaction, LocalizationPrompt mainPrompt) {
        String name = null;
        if (mainPrompt != null) {
            name = mainPrompt.getKey();
        }
        Builder builder = new Builder(name);
        // Needs a transaction whose accessory and display module are non-null. Replaces the
        // builder defaults of width 40 and AbstractProvider.sLocale.
        builder.lineWidth = transaction.getAccessory().getDisplayModule().getLineWidth();
        builder.locale = transaction.getAccessory().getLocale();
        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalizationPromptParameters that = (LocalizationPromptParameters) o;

        if (lineWidth != that.lineWidth) return false;
        if (mainPrompt != null ? !mainPrompt.equals(that.mainPrompt) : that.mainPrompt != null)
            return false;
        if (subPrompt != null ? !subPrompt.equals(that.subPrompt) : that.subPrompt != null)
            return false;
        // Arrays compare by content, so instances built from distinct arrays holding the same
        // strings are equal. A null and an empty argument array are unequal here, although the
        // server treats both as no arguments.
        if (!Arrays.equals(arguments, that.arguments)) return false;
        return locale != null ? locale.equals(that.locale) : that.locale == null;
    }

    /**
     * @return Array with arguments, to be filled with '$' in the text.
     */
    public String[] getArguments() {
        return arguments;
    }

    /**
     * @return Line width to display.
     */
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * @return Locale for the prompts.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return Main prompt to display.
     */
    public String getMainPrompt() {
        return mainPrompt;
    }

    /**
     * @return Sub prompt to display.
     */
    public String getSubPrompt() {
        return subPrompt;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, with Arrays.hashCode matching
        // Arrays.equals.
        int result = mainPrompt != null ? mainPrompt.hashCode() : 0;
        result = 31 * result + (subPrompt != null ? subPrompt.hashCode() : 0);
        result = 31 * result + lineWidth;
        result = 31 * result + Arrays.hashCode(arguments);
        result = 31 * result + (locale != null ? locale.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LocalizationPromptParameters{" +
                "mainPrompt='" + mainPrompt + '\'' +
                ", subPrompt='" + subPrompt + '\'' +
                ", lineWidth=" + lineWidth +
                ", arguments=" + Arrays.toString(arguments) +
                ", locale=" + locale +
                '}';
    }

    /**
     * Container class that allows to build a {@link LocalizationPromptParameters} instance.
     *
     */
    public static class Builder {
        private String mainPrompt;
        private String subPrompt;

        /**
         * 40 resolves to the "40x2" dictionary.
         */
        private int lineWidth = LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE;
        private String[] arguments;

        /**
         * Read when the builder is created, so later changes to AbstractProvider.sLocale don't
         * reach an existing builder. A null locale falls back to Locale.US at lookup.
         */
        private Locale locale = AbstractProvider.sLocale;

        private Builder() {
        }

        /**
         * Creates a builder instance, based on a {@link LocalizationPrompt} .
         *
         * @param mainPrompt {@link LocalizationPrompt} to display.
         */
        public Builder(LocalizationPrompt mainPrompt) {
            this();
            this.mainPrompt = mainPrompt != null ? mainPrompt.getKey() : null;
        }

        /**
         * Creates a builder instance, based on a {@link String} prompt.
         *
         * @param mainPrompt {@link String} prompt to display.
         */
        public Builder(String mainPrompt) {
            this();
            this.mainPrompt = mainPrompt;
        }

        /**
         * Adds arguments, to be filled with '$' in the text.
         *
         * @param arguments Arguments.
         * @return The {@link Builder} instance.
         */
        public Builder arguments(String... arguments) {
            // Calling with no arguments stores an empty array. An explicit array is stored without
            // copying.
            this.arguments = arguments;
            return this;
        }

        /**
         * Builds the {@link LocalizationPromptParameters} instance.
         *
         * @return The {@link LocalizationPromptParameters} instance.
         */
        public LocalizationPromptParameters build() {
            return new LocalizationPromptParameters(mainPrompt, subPrompt, lineWidth,
                    arguments, locale);
        }

        /**
         * Initialize and add to the builder information from the {@link PaymentAccessory}.
         *
         * @param accessory The {@link PaymentAccessory}.
         * @return The {@link Builder} instance.
         */
        public Builder initFromPaymentAccessory(PaymentAccessory accessory) {
            // Overwrites both locale and line width. Whichever of this, lineWidth() and locale()
            // runs last wins.
            this.locale = accessory.getLocale();
            this.lineWidth = accessory.getDisplayModule().getLineWidth();
            return this;
        }

        /**
         * Adds the line width to display.
         *
         * @param lineWidth The line width to display.
         * @return The {@link Builder} instance.
         */
        public Builder lineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        /**
         * Adds the locale for the prompt.
         *
         * @param locale The locale for the prompt
         * @return The {@link Builder} instance.
         */
        public Builder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        /**
         * Adds the sub prompt to display.
         *
         * @param subPrompt The sub prompt to display.
         * @return The {@link Builder} instance.
         */
        public Builder subPrompt(String subPrompt) {
            this.subPrompt = subPrompt;
            return this;
        }

        /**
         * Adds the sub prompt to display, based on a transaction.
         *
         * @param transaction Transaction to generate the sub prompt.
         * @return The {@link Builder} instance.
         */
        public Builder subPromptFromTransaction(Transaction transaction) {
            if (transaction != null) {
                // A null transaction leaves the builder unchanged.
                return subPromptFromTransactionType(transaction.getType());
            }
            return this;
        }

        /**
         * Adds the sub prompt to display, based on a transaction.
         *
         * @param transactionType Type of the transaction to generate the sub prompt.
         * @return The {@link Builder} instance.
         */
        public Builder subPromptFromTransactionType(TransactionType transactionType) {
            // CHARGE and null leave any sub prompt already set in place rather than clearing it.
            if (transactionType != null && transactionType != TransactionType.CHARGE) {
                // The server looks up "mainPrompt.subPrompt" first and falls back to the main
                // prompt alone.
                subPrompt = transactionType.toString();
            }
            return this;
        }
    }

}
