/*
 * An AppCompatTextView whose three constructors each call init, so it shows the
 * TextFont.firaSansLight typeface whether it is inflated from XML or built in code.
 */
package com.fenrotia.code.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.daldenix.util.TextFont;

public class FiraSansLightTextView extends AppCompatTextView {

    public FiraSansLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FiraSansLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FiraSansLightTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs after the super constructor, so this typeface replaces any typeface applied from XML
     * attributes or the style.
     */
    private void init() {
        setTypeface(TextFont.firaSansLight(getContext()));
    }
}
