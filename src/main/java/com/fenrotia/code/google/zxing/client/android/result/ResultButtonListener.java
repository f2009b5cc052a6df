package com.fenrotia.code.google.zxing.client.android.result;

import android.view.View;

/**
 * Hands a click on a result button to the handler's action of that index.
 */
public final class ResultButtonListener implements View.OnClickListener {

    private final ResultHandler resultHandler;
    private final int index;

    public ResultButtonListener(ResultHandler resultHandler, int index) {
        this.resultHandler = resultHandler;
        this.index = index;
    }

    public void onClick(View view) {
        resultHandler.handleButtonPress(index);
    }
}
