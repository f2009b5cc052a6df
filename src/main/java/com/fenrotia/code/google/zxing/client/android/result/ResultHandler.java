/*
 * Base for decoded-result handlers: it keeps the activity and the parsed result. Subclasses give
 * the button count, each button's text resource and the action for a button index, which
 * ResultButtonListener calls.
 */
package com.fenrotia.code.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * A decoded result with the actions offered for it as buttons.
 */
public abstract class ResultHandler {

    private final ParsedResult result;
    private final Activity activity;

    ResultHandler(Activity activity, ParsedResult result) {
        this.result = result;
        this.activity = activity;
    }

    public ParsedResult getResult() {
        return result;
    }

    Activity getActivity() {
        return activity;
    }

    public abstract int getButtonCount();

    public abstract int getButtonText(int index);

    public abstract void handleButtonPress(int index);

    public CharSequence getDisplayContents() {
        // Carriage returns are removed, so "a\r\nb" is shown as two lines.
        return result.getDisplayResult().replace("\r", "");
    }

    public ParsedResultType getType() {
        return result.getType();
    }
}
