/*
 * Maps an abort reason onto a transaction by setting its status and then the code on its status
 * details. A merchant abort becomes ABORTED, and both accessory failures become ERROR with
 * distinct detail codes.
 */
package io.mpos.processing;

import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.transactions.AbortReason;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public final class AbortHandler
{
    public static void applyAbortReason(AbortReason abortReason, DefaultTransaction transaction)
    {
        DefaultTransactionStatusDetails statusDetails;
        TransactionStatusDetailsCodes code;
        // A null abortReason throws NullPointerException here, as switching on a null enum does.
        switch (abortReason)
        {
            case MERCHANT_ABORTED:
                transaction.setStatus(TransactionStatus.ABORTED);
                statusDetails = transaction.getStatusDetails();
                code = TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED;
                break;
            case ACCESSORY_ERROR:
                transaction.setStatus(TransactionStatus.ERROR);
                statusDetails = transaction.getStatusDetails();
                code = TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR;
                break;
            case ACCESSORY_NOT_WHITELISTED:
                transaction.setStatus(TransactionStatus.ERROR);
                statusDetails = transaction.getStatusDetails();
                code = TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT;
                break;
            // Any other reason returns before anything is written, leaving status and status
            // details unchanged.
            default:
                return;
        }
        // Reached only from the three handled cases, so statusDetails and code are always
        // assigned.
        statusDetails.setCode(code);
    }
}
