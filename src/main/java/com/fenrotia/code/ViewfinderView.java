package com.fenrotia.code;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the picture of the scanned ticket's holder inside the scan frame. frameWidth and
 * frameHeight give the size the picture is scaled to.
 */
public final class ViewfinderView extends View {

    public int frameWidth = 480;
    public int frameHeight = 360;
    private Bitmap resultBitmap;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (resultBitmap != null) {
            canvas.drawBitmap(resultBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
