/*
 * Checks that transaction parameters describe a refund: the type must be REFUND, a referenced
 * transaction identifier must be set, and amount and currency must be given together or both left
 * out. Any failure adds REFUND_PARAMETERS_INVALID to the context and returns false.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.TransactionParameters;

public class RefundParametersValidator implements Validator
{
    private final TransactionParameters parameters;

    public RefundParametersValidator(TransactionParameters parameters)
    {
        this.parameters = parameters;
    }
    
    private boolean hasAmountWithoutCurrency()
    {
        return parameters.getAmount() != null && parameters.getCurrency() == null;
    }

    private boolean hasCurrencyWithoutAmount()
    {
        return parameters.getCurrency() != null && parameters.getAmount() == null;
    }


    @Override
    public boolean validate(ValidatorContext context)
    {
        // All four conditions share one error, so the result does not tell which one failed; for
        // example, amount 10 with no currency trips hasAmountWithoutCurrency.
        if (parameters.getType() != TransactionType.REFUND || parameters.getReferencedTransactionIdentifier() == null || hasAmountWithoutCurrency() || hasCurrencyWithoutAmount())
        {
            context.addError(ValidationError.create("Invalid transaction parameters", ValidationErrorCode.REFUND_PARAMETERS_INVALID.getCode()));
            return false;
        }

        return true;
    }
}
