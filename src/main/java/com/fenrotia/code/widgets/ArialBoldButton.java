/*
 * Each of the three constructors calls init after its superclass constructor. The
 * TextFont.arialBold typeface is therefore set whether the button is inflated from XML, with or
 * without a style attribute, or built in code.
 */
package com.fenrotia.code.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.daldenix.util.TextFont;

/**
 * Button that applies the arialBold typeface from TextFont, whichever constructor builds it.
 */
public class ArialBoldButton extends AppCompatButton {

    public ArialBoldButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ArialBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArialBoldButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        setTypeface(TextFont.arialBold(getContext()));
    }
}
