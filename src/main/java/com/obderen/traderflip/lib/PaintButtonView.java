/*
 * Draws a filled, anti-aliased circle centred in the view and sized to its shorter side. The
 * colour is grey until setColor changes it and asks for a redraw.
 */
package com.obderen.traderflip.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round swatch of an item's paint colour.
 */
public class PaintButtonView extends View {
    /**
     * This single Paint is used by every draw, and its colour is the view's only state.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PaintButtonView(Context context) {
        this(context, null);
    }

    public PaintButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaintButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        // Without invalidate the swatch would keep showing the old colour until something else
        // caused a redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 100x60 view gives radius 30 and centre (50, 30), so the circle touches the top and
        // bottom edges and is never clipped.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
    }
}
