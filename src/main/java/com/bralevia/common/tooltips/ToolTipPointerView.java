/*
 * Draws a filled triangle that fills the view's bounds, its base on one edge and its tip at the
 * middle of the opposite edge, chosen by the gravity passed to the constructor. The Paint is built
 * once in the constructor and reused on every draw.
 */
package com.bralevia.common.tooltips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;

public class ToolTipPointerView extends View {

    private Paint mPaint;
    private int mGravity;

    public ToolTipPointerView(Context context, int color, int gravity) {
        super(context);
        mGravity = gravity;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path p = new Path();

        // The vertical gravity is checked before the horizontal, so TOP combined with LEFT draws
        // the TOP shape: base along the top edge, tip at bottom centre.
        if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            p.moveTo(0, 0);
            p.lineTo(getWidth() / 2, getHeight());
            p.lineTo(getWidth(), 0);
            p.lineTo(0, 0);
        } else if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            p.moveTo(0, getHeight());
            p.lineTo(getWidth() / 2, 0);
            p.lineTo(getWidth(), getHeight());
            p.lineTo(0, getHeight());
        } else if ((mGravity & Gravity.LEFT) == Gravity.LEFT) {
            p.moveTo(0, 0);
            p.lineTo(getWidth(), getHeight() / 2);
            p.lineTo(0, getHeight());
            p.lineTo(0, 0);
        } else if ((mGravity & Gravity.RIGHT) == Gravity.RIGHT) {
            p.moveTo(getWidth(), 0);
            p.lineTo(0, getHeight() / 2);
            p.lineTo(getWidth(), getHeight());
            p.lineTo(getWidth(), 0);
        }

        // If no branch matched, the path is empty and nothing visible is drawn.
        canvas.drawPath(p, mPaint);
    }
}
