package io.mpos.ui.shared;

import android.content.Context;
import android.content.Intent;

import io.mpos.provider.ProviderMode;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.ui.shared.model.MposUiConfiguration;

/** TEMPORARY stand-in for the payment UI (replaced by the io/mpos stand-ins). */
public class MposUi {
    private final Context context;
    private final MposUiConfiguration configuration = new MposUiConfiguration();

    private MposUi(Context context) {
        this.context = context;
    }

    public static MposUi initialize(Context context, ProviderMode mode, String merchantIdentifier, String merchantSecret) {
        return new MposUi(context);
    }

    public MposUiConfiguration getConfiguration() {
        return configuration;
    }

    public Intent createTransactionIntent(TransactionParameters parameters) {
        return new Intent();
    }
}
