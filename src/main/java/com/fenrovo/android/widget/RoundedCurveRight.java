/*
 * Draws a light bracket shape open on the left, the mirror of the left-hand curve: a top edge, a
 * right edge and a bottom edge. The lines are stroked twice, first 11dp wide in #fcfcfc and then
 * 5dp wide in #f3f3f3. The narrower darker line sits centred in the wider pale one, with rounded
 * corners and ends.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.fenrovo.android.helpers.ScreenHelper;

public class RoundedCurveRight extends View {

    Paint paint = new Paint();
    Path path = new Path();
    /**
     * Only path is used when drawing; path1 is not referenced.
     */
    Path path1 = new Path();

    public RoundedCurveRight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        float outer_width = ScreenHelper.dpToPx(getContext(), 11);
        float inner_width = ScreenHelper.dpToPx(getContext(), 5);

        paint.setColor(Color.parseColor("#fcfcfc"));
        paint.setStrokeWidth(outer_width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Clears the previous frame's segments before the lines are rebuilt on the reused path.
        path.reset();
        path.moveTo(0, outer_width / 2);
        // Lines are drawn half the outer stroke in from the right, top and bottom edges so the
        // 11dp stroke is not clipped. The left ends run to x=0, where the shape stays open.
        path.lineTo(width - outer_width / 2, outer_width / 2);

        path.moveTo(width - outer_width / 2, outer_width / 2);
        path.lineTo(width - outer_width / 2, height - outer_width / 2);

        path.moveTo(width - outer_width / 2, height - outer_width / 2);
        path.lineTo(0, height - outer_width / 2);

        canvas.drawPath(path, paint);

        paint.setColor(Color.parseColor("#f3f3f3"));
        // Only the colour and width change for the second pass; the stroke style, join and cap
        // carry over from the first.
        paint.setStrokeWidth(inner_width);

        path.moveTo(0, outer_width / 2);
        path.lineTo(width - outer_width / 2, outer_width / 2);

        path.moveTo(width - outer_width / 2, outer_width / 2);
        path.lineTo(width - outer_width / 2, height - outer_width / 2);

        path.moveTo(width - outer_width / 2, height - outer_width / 2);
        path.lineTo(0, height - outer_width / 2);

        canvas.drawPath(path, paint);
    }
}
