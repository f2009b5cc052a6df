// Stand-in for the payment SDK's MposUi: the chip-and-PIN payment screens. The Intent it makes
// opens TransactionActivity, which answers the caller's startActivityForResult with
// RESULT_CODE_FAILED (declined) unless a test has set approveForTests.
package io.mpos.ui.shared;

import android.content.Context;
import android.content.Intent;

import io.mpos.provider.ProviderMode;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.ui.shared.model.MposUiConfiguration;

public class MposUi {
    public static final int RESULT_CODE_APPROVED = 2001;
    public static final int RESULT_CODE_FAILED = 2002;
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_CUSTOM_IDENTIFIER = "customIdentifier";

    /** Only tests set this; every payment is declined otherwise. */
    public static boolean approveForTests = false;

    private final Context context;
    private final MposUiConfiguration configuration = new MposUiConfiguration();

    private MposUi(Context context) {
        this.context = context;
    }

    public static MposUi initialize(Context context, ProviderMode providerMode, String merchantIdentifier, String merchantSecret) {
        return new MposUi(context);
    }

    public MposUiConfiguration getConfiguration() {
        return configuration;
    }

    public Intent createTransactionIntent(TransactionParameters parameters) {
        return new Intent(context, TransactionActivity.class)
                .putExtra(EXTRA_AMOUNT, parameters.getAmount().toPlainString())
                .putExtra(EXTRA_CURRENCY, parameters.getCurrency().name())
                .putExtra(EXTRA_SUBJECT, parameters.getSubject())
                .putExtra(EXTRA_CUSTOM_IDENTIFIER, parameters.getCustomIdentifier());
    }
}
