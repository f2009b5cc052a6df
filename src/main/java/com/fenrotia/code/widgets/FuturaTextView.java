/*
 * A plain TextView, not the AppCompat variant, that sets the TextFont.robotoLightFont typeface
 * from each of its three constructors, for both XML inflation and code.
 */
package com.fenrotia.code.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.daldenix.util.TextFont;

public class FuturaTextView extends TextView {

    public FuturaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FuturaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FuturaTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs after super, so it replaces any typeface set from XML attributes.
     */
    private void init() {
        setTypeface(TextFont.robotoLightFont(getContext()));
    }
}
