/*
 * Decides whether a refund's requested amount and currency agree with the transaction it refers
 * to; on a mismatch validate adds a REFUND_TRANSACTION_AMOUNT_CURRENCY_INVALID error to the
 * context and returns false, otherwise it returns true.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class RefundAmountValidator implements Validator
{
    private final Transaction transaction;
    private final TransactionParameters parameters;

    public RefundAmountValidator(Transaction transaction, TransactionParameters parameters)
    {
        this.transaction = transaction;
        this.parameters = parameters;
    }

    private boolean hasAmountAndCurrency()
    {
        return parameters.getAmount() != null && parameters.getCurrency() != null;
    }

    /**
     * Both parts must agree, the amount by compareTo returning zero and the currency by reference
     * equality; it assumes both parameter values are present.
     */
    private boolean matchesTransaction(Transaction transaction)
    {
        return parameters.getAmount().compareTo(transaction.getAmount()) == 0  && parameters.getCurrency() == transaction.getCurrency();
    }

    @Override
    public boolean validate(ValidatorContext context)
    {
        // When either amount or currency is missing the comparison is skipped and this check
        // passes.
        if (hasAmountAndCurrency() && !matchesTransaction(transaction))
        {
            context.addError(ValidationError.create("Invalid amount/currency", ValidationErrorCode.REFUND_TRANSACTION_AMOUNT_CURRENCY_INVALID.getCode()));
            return false;
        }

        return true;
    }
}
