/*
 * Draws a light bracket shape open on the right, made of a top edge, a left edge and a bottom
 * edge. The same three lines are stroked twice: first 11dp wide in #fcfcfc, then 5dp wide in
 * #f3f3f3 on top. The result is a pale border around a darker core line, with rounded corners and
 * ends.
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

public class RoundedCurveLeft extends View {

    Paint paint = new Paint();
    Path path = new Path();

    public RoundedCurveLeft(Context context, AttributeSet attrs) {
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

        // The paint and path fields are reused on every draw, so reset clears the segments from
        // the previous frame before new lines are added.
        path.reset();
        // Each line sits half the outer stroke in from the edge so the stroke stays inside the
        // view. For example, if the 11dp stroke is 22px, a line at y=11 covers y 0 to 22.
        path.moveTo(width, outer_width / 2);
        path.lineTo(outer_width / 2, outer_width / 2);

        path.moveTo(outer_width / 2, outer_width / 2);
        path.lineTo(outer_width / 2, height - outer_width / 2);

        path.moveTo(outer_width / 2, height - outer_width / 2);
        path.lineTo(width, height - outer_width / 2);

        canvas.drawPath(path, paint);

        paint.setColor(Color.parseColor("#f3f3f3"));
        // The second pass keeps the style, join and cap set above; only the colour and width
        // change, so the narrower stroke sits centred in the wider one.
        paint.setStrokeWidth(inner_width);

        path.moveTo(width, outer_width / 2);
        path.lineTo(outer_width / 2, outer_width / 2);

        path.moveTo(outer_width / 2, outer_width / 2);
        path.lineTo(outer_width / 2, height - outer_width / 2);

        path.moveTo(outer_width / 2, height - outer_width / 2);
        path.lineTo(width, height - outer_width / 2);

        canvas.drawPath(path, paint);
    }
}
