/*
 * Reserves space below each row in getItemOffsets and paints a rectangle of that height into it in
 * onDraw. Both ask hasDivider, so the reserved gap and the drawn line always agree. The dp height
 * is turned into pixels once, in the constructor.
 */
package com.tcs.perspectives.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a line of the given colour and height (in dp) below each row of a vertical list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int heightPx;
    /**
     * true leaves the last row (the end of the list or its footer) without a line.
     */
    private final boolean skipLast;

    public DividerItemDecoration(Context context, int color, float height) {
        this(context, color, height, false);
    }

    public DividerItemDecoration(Context context, int color, float height, boolean skipLast) {
        paint.setColor(color);
        // Example: 1 dp at density 2.0 is 2 px; 0.4 dp at density 1.0 rounds to 0, which leaves no
        // gap and no line.
        heightPx = Math.round(height * context.getResources().getDisplayMetrics().density);
        this.skipLast = skipLast;
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed have no adapter position and get neither gap nor line.
        return position != RecyclerView.NO_POSITION
                && !(skipLast && position == parent.getAdapter().getItemCount() - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent) ? heightPx : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The line spans the list's width inside its horizontal padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                // The line starts below the child's bottom margin, inside the gap getItemOffsets
                // reserved.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                canvas.drawRect(left, top, right, top + heightPx, paint);
            }
        }
    }
}
