// Stand-in for the payment SDK's Transaction: the members the project code reads.
package io.mpos.transactions;

import java.math.BigDecimal;

public interface Transaction {
    BigDecimal getAmount();

    Currency getCurrency();

    TransactionType getType();

    TransactionStatus getStatus();

    RefundDetails getRefundDetails();
}
