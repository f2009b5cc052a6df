package com.fenrotia.code.google.zxing.client.android;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity when a dialog is confirmed or cancelled, or when run by a timer.
 */
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, Runnable {

    private final Activity activityToFinish;

    public FinishListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    public void onCancel(DialogInterface dialogInterface) {
        run();
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        run();
    }

    public void run() {
        activityToFinish.finish();
    }
}
