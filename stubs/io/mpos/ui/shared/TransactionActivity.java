// Stand-in for the payment SDK's payment screen: takes no card, answers at once with
// MposUi.RESULT_CODE_FAILED (declined), or RESULT_CODE_APPROVED when a test set
// MposUi.approveForTests, and closes.
package io.mpos.ui.shared;

import android.app.Activity;
import android.os.Bundle;

public class TransactionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(MposUi.approveForTests ? MposUi.RESULT_CODE_APPROVED : MposUi.RESULT_CODE_FAILED, getIntent());
        finish();
    }
}
