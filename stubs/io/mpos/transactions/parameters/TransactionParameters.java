package io.mpos.transactions.parameters;

import java.math.BigDecimal;

import io.mpos.transactions.Currency;

/** TEMPORARY stand-in. */
public class TransactionParameters {
    public static class Builder {
        public Builder charge(BigDecimal amount, Currency currency) {
            return this;
        }

        public Builder subject(String subject) {
            return this;
        }

        public Builder customIdentifier(String id) {
            return this;
        }

        public TransactionParameters build() {
            return new TransactionParameters();
        }
    }
}
