// Stand-in for the payment SDK's DefaultTransaction: a transaction held in memory.
package io.mpos.shared.transactions;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

/**
 * Holds a transaction in plain fields: amount, currency and type are fixed by the constructor;
 * status, refund details and accessory stay null until set; one status details object is kept for
 * the object's lifetime.
 */
public class DefaultTransaction implements Transaction {
    private final BigDecimal amount;
    private final Currency currency;
    private final TransactionType type;
    private final DefaultTransactionStatusDetails statusDetails = new DefaultTransactionStatusDetails();
    private TransactionStatus status;
    private RefundDetails refundDetails;
    private PaymentAccessory accessory;

    public DefaultTransaction(BigDecimal amount, Currency currency, TransactionType type) {
        this.amount = amount;
        this.currency = currency;
        this.type = type;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    @Override
    public TransactionType getType() {
        return type;
    }

    @Override
    public TransactionStatus getStatus() {
        return status;
    }

    public void setStatus(TransactionStatus status) {
        this.status = status;
    }

    public DefaultTransactionStatusDetails getStatusDetails() {
        return statusDetails;
    }

    @Override
    public RefundDetails getRefundDetails() {
        return refundDetails;
    }

    public void setRefundDetails(RefundDetails refundDetails) {
        this.refundDetails = refundDetails;
    }

    public PaymentAccessory getAccessory() {
        return accessory;
    }

    public void setAccessory(PaymentAccessory accessory) {
        this.accessory = accessory;
    }
}
