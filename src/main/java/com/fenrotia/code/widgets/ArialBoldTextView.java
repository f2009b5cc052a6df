/*
 * Sets the bold Arial typeface from TextFont right after the superclass constructor returns, so
 * views inflated from layouts and views built in code render alike.
 */
package com.fenrotia.code.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldenix.util.TextFont;

/**
 * TextView that applies the arialBold typeface from TextFont, whichever constructor builds it.
 */
public class ArialBoldTextView extends AppCompatTextView {

    public ArialBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ArialBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArialBoldTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs after super, so getContext() is available; any typeface the XML attributes or style
     * applied is replaced by this call.
     */
    private void init() {
        setTypeface(TextFont.arialBold(getContext()));
    }
}
