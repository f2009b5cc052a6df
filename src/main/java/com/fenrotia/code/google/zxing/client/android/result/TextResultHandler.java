/*
 * Offers no buttons: the count is 0, the text id is 0 and a press does nothing, so the result
 * carries no actions.
 */
package com.fenrotia.code.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

/**
 * Plain text results: shown as they are, with no actions.
 */
public final class TextResultHandler extends ResultHandler {

    public TextResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
    }

    @Override
    public int getButtonCount() {
        return 0;
    }

    @Override
    public int getButtonText(int index) {
        return 0;
    }

    @Override
    public void handleButtonPress(int index) {
    }
}
