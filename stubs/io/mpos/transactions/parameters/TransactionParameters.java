// Stand-in for the payment SDK's TransactionParameters: what a charge or refund is asked for.
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

/**
 * The Builder fills one private instance, and build returns that same instance, so later builder
 * calls still change it; refund sets no amount or currency unless amountAndCurrency is also
 * called.
 */
public class TransactionParameters {
    private TransactionType type;
    private BigDecimal amount;
    private Currency currency;
    private String subject;
    private String customIdentifier;
    private String referencedTransactionIdentifier;

    private TransactionParameters() {
    }

    public TransactionType getType() {
        return type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getSubject() {
        return subject;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public String getReferencedTransactionIdentifier() {
        return referencedTransactionIdentifier;
    }

    public static class Builder {
        private final TransactionParameters parameters = new TransactionParameters();

        public Builder charge(BigDecimal amount, Currency currency) {
            parameters.type = TransactionType.CHARGE;
            return amountAndCurrency(amount, currency);
        }

        public Builder refund(String transactionIdentifier) {
            parameters.type = TransactionType.REFUND;
            parameters.referencedTransactionIdentifier = transactionIdentifier;
            return this;
        }

        public Builder amountAndCurrency(BigDecimal amount, Currency currency) {
            parameters.amount = amount;
            parameters.currency = currency;
            return this;
        }

        public Builder subject(String subject) {
            parameters.subject = subject;
            return this;
        }

        public Builder customIdentifier(String customIdentifier) {
            parameters.customIdentifier = customIdentifier;
            return this;
        }

        public TransactionParameters build() {
            return parameters;
        }
    }
}
