/*
 * Decides whether a looked-up transaction may be refunded by running three checks in order: the
 * transaction exists, its status is ACCEPTED, and its refund details status is one of the
 * refundable values. The first failing check adds its own error code to the context and returns
 * false, so at most one error is recorded per call.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;

public class RefundStatusValidator implements Validator
{
    private final Transaction transaction;

    public RefundStatusValidator(Transaction transaction)
    {
        this.transaction = transaction;
    }
    
    /**
     * REFUNDABLE_FULL_ONLY and REFUNDABLE_PARTIAL_AND_FULL count as refundable. UNKNOWN,
     * NON_REFUNDABLE, REFUNDED and any other status are rejected.
     */
    private boolean isRefundable()
    {
        // Refund details are dereferenced without a null check, so this relies on validate having
        // already ruled out a null transaction.
        RefundDetailsStatus status = transaction.getRefundDetails().getStatus();

        switch (status)
        {
            case UNKNOWN:
            case NON_REFUNDABLE:
            case REFUNDED:
                return false;
            case REFUNDABLE_PARTIAL_AND_FULL:
            case REFUNDABLE_FULL_ONLY:
                return true;
            default:
                return false;
        }
    }


    @Override
    public boolean validate(ValidatorContext context)
    {
        // This check must run first because both later checks dereference the transaction; it
        // reuses the declined/failed message but reports the identifier-not-found code.
        if (transaction == null)
        {
            context.addError(ValidationError.create("Cannot refund declined/failed transactions", ValidationErrorCode.REFUND_TRANSACTION_IDENTIFIER_NOT_FOUND.getCode()));
            return false;
        }

        if (transaction.getStatus() != TransactionStatus.ACCEPTED)
        {
            context.addError(ValidationError.create("Cannot refund declined/failed transactions", ValidationErrorCode.REFUND_TRANSACTION_STATUS_INVALID.getCode()));
            return false;
        }

        if(!isRefundable())
        {
            context.addError(ValidationError.create("Transaction not refundable/already refunded", ValidationErrorCode.REFUND_TRANSACTION_NOT_REFUNDABLE.getCode()));
            return false;
        }

        return true;
    }
}
