// Stand-in for the payment SDK's DefaultTransactionStatusDetails: the detail code of a status.
package io.mpos.shared.transactions;

import io.mpos.transactions.TransactionStatusDetailsCodes;

public class DefaultTransactionStatusDetails {
    private TransactionStatusDetailsCodes code;

    public TransactionStatusDetailsCodes getCode() {
        return code;
    }

    public void setCode(TransactionStatusDetailsCodes code) {
        this.code = code;
    }
}
