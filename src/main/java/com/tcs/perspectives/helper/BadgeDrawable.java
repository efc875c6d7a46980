/*
 * Draws a count badge as an overlay: setCount stores the text and decides whether anything is
 * drawn, then draw places a red circle with the white count centred in it against the top-right of
 * the drawable's bounds. Alpha and colour filters go to both paints, so the whole badge fades or
 * tints together.
 */
package com.tcs.perspectives.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The notification count drawn as white text on a red circle in the top-right corner of the
 * icon's bounds. A count of "0" draws nothing.
 */
public class BadgeDrawable extends Drawable {

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textRect = new Rect();
    private String count = "";
    /**
     * False until setCount is called, so a new badge draws nothing.
     */
    private boolean willDraw;

    public BadgeDrawable(Context context) {
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // 10sp, so the size follows the user's font-size setting as well as screen density.
        textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!willDraw) {
            return;
        }
        Rect bounds = getBounds();
        // The circle's diameter is half the larger side and it touches the top and right edges;
        // e.g. bounds 0,0 to 48,48 give radius 12 centred at 36,12.
        float radius = Math.max(bounds.width(), bounds.height()) / 4f;
        float centerX = bounds.right - radius;
        float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);
        textPaint.getTextBounds(count, 0, count.length(), textRect);
        // Centre-aligned text is placed by its baseline, so shifting down by half the measured
        // text height centres the glyphs vertically in the circle.
        canvas.drawText(count, centerX, centerY + textRect.height() / 2f, textPaint);
    }

    public void setCount(String count) {
        this.count = count;
        // Only exactly "0" hides the badge; any other string, empty included, draws the circle.
        willDraw = !"0".equals(count);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        badgePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
