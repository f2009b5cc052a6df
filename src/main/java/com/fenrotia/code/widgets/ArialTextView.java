/*
 * Sets the regular Arial typeface from TextFont right after the superclass constructor returns, so
 * views inflated from layouts and views built in code render alike.
 */
package com.fenrotia.code.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldenix.util.TextFont;

/**
 * TextView that applies the arial typeface from TextFont, whichever constructor builds it.
 */
public class ArialTextView extends AppCompatTextView {

    public ArialTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ArialTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArialTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs after super, so getContext() is available; any typeface from the XML attributes or
     * style is replaced here.
     */
    private void init() {
        setTypeface(TextFont.arial(getContext()));
    }
}
