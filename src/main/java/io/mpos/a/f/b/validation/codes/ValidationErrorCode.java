package io.mpos.a.f.b.validation.codes;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import static io.mpos.transactions.TransactionStatusDetailsCodes.DECLINED_CARD_EXPIRED;
import static io.mpos.transactions.TransactionStatusDetailsCodes.DECLINED_INVALID_SCHEME;
import static io.mpos.transactions.TransactionStatusDetailsCodes.DECLINED_PROCESSOR;
import static io.mpos.transactions.TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS;
import static io.mpos.transactions.TransactionStatusDetailsCodes.ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED;

/**
 * Each constant pairs a numeric code with the ErrorType for createError and a status details code.
 * Mismatch and invalid entries are declines, while not-present entries are errors. The refund
 * entries have no status details code.
 */
public enum ValidationErrorCode
{

    /**
     * Returned by fromCode when no constant matches. Code 0 sits outside the 1000-based range used
     * by the others.
     */
    UNKNOWN(0, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED),

    /**
     * Amount from payment details does not match specified amount.
     */
    AMOUNT_MISMATCH(1000, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),

    /**
     * Amount was not present in payment details.
     */
    AMOUNT_NOT_PRESENT(1001, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * Currency from payment details does not match specified currency.
     */
    CURRENCY_MISMATCH(1002, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),

    /**
     * Currency was not present in payment details.
     */
    CURRENCY_NOT_PRESENT(1003, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * Debit scheme used without offline PIN.
     */
    SCHEME_DEBIT_WITHOUT_OFFLINE_PIN(1004, ErrorType.TRANSACTION_DECLINED, DECLINED_INVALID_SCHEME),

    /**
     * Payment details indicated usage of a wrong or no payment scheme at all.
     */
    SCHEME_INVALID(1005, ErrorType.TRANSACTION_DECLINED, DECLINED_INVALID_SCHEME),

    /**
     * No information about the payment scheme present in payment details.
     */
    SCHEME_NOT_PRESENT(1006, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * Indicates invalid imprint of the EMV chip data.
     */
    TVR_INVALID(1007, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),

    /**
     * Indicates missing imprint of the EMV chip data.
     */
    TVR_NOT_PRESENT(1008, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * Invalid card verification method.
     */
    CVM_INVALID(1009, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),

    /**
     * Card verification method not present in payment details.
     */
    CVM_NOT_PRESENT(1010, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * If encrypted track information is missing.
     */
    INFORMATION_SRED_DATA_NOT_PRESENT(1011, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * If plaintext track information is missing.
     */
    INFORMATION_TRACK2_DATA_NOT_PRESENT(1012, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * If no track related information is present.
     */
    INFORMATION_NOT_PRESENT(1013, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * Source indicates fallback.
     */
    SOURCE_INDICATES_FALLBACK(1014, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),

    /**
     * Source indicates an invalid setup.
     */
    SOURCE_INVALID(1015, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),

    /**
     * Source not present.
     */
    SOURCE_NOT_PRESENT(1016, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * Magstripe specific: The Service Code must indicate that goods and services are allowed, that PIN is not required and that the 
     * respective magstripe is not EMV compatible.
     */
    SERVICE_CODE_INVALID(1017, ErrorType.TRANSACTION_DECLINED, DECLINED_PROCESSOR),

    /**
     * Magstripe specific: Service Code not present.
     */
    SERVICE_CODE_NOT_PRESENT(1018, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * Magstripe specific: Card already expired.
     */
    EXPIRY_INVALID(1019, ErrorType.TRANSACTION_DECLINED, DECLINED_CARD_EXPIRED),

    /**
     * Magstripe specific: Expiry date not present.
     */
    EXPIRY_NOT_PRESENT(1020, ErrorType.TRANSACTION_ERROR, ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS),

    /**
     * For refund there needs to be a referenced transaction, with amount and currency given together or not at all.
     */
    REFUND_PARAMETERS_INVALID(1021, ErrorType.PARAMETER_INVALID, null),

    /**
     * Transaction identifier could not be found.
     */
    REFUND_TRANSACTION_IDENTIFIER_NOT_FOUND(1022, ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, null),

    /**
     * Given refund amount(amount and currency) does not match amount(amount and currency) of the transaction to be refunded.
     */
    REFUND_TRANSACTION_AMOUNT_CURRENCY_INVALID(1023, ErrorType.TRANSACTION_ERROR, null),

    /**
     * Given Transaction to be refunded is in an invalid status for refunding.
     */
    REFUND_TRANSACTION_STATUS_INVALID(1024, ErrorType.TRANSACTION_ERROR, null),

    /**
     * Refund of transaction not allowed.
     */
    REFUND_TRANSACTION_NOT_REFUNDABLE(1025, ErrorType.TRANSACTION_ERROR, null),


    /**
     * New constants go above this line and need a unique code, because fromCode returns the first
     * match.
     */
    ;

    private int code;
    private ErrorType errorType;
    private TransactionStatusDetailsCodes statusDetailsCodes;

    ValidationErrorCode(int code, ErrorType errorType, TransactionStatusDetailsCodes statusDetailsCodes)
    {
        this.code = code;
        this.errorType = errorType;
        this.statusDetailsCodes = statusDetailsCodes;
    }


    /**
     * Linear search over all constants. An unknown code such as 999 yields UNKNOWN, never null.
     */
    public static ValidationErrorCode fromCode(int code)
    {
        for (ValidationErrorCode test : values())
        {
            if (test.getCode() == code)
            {
                return test;
            }
        }

        return UNKNOWN;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * The caller supplies the message. Only the error type comes from the constant.
     */
    public MposError createError(String message)
    {
        return new DefaultMposError(errorType, message);
    }

    /**
     * Null for codes 1021 to 1025, so callers must handle a missing status details code.
     */
    public TransactionStatusDetailsCodes getStatusDetailsCodes()
    {
        return statusDetailsCodes;
    }
}
