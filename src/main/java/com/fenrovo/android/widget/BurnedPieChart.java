package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenrovo.android.R;
import com.fenrovo.android.helpers.ScreenHelper;

/**
 * Ring of the calories burned, split into BMR, activity and exercise, drawn like
 * TotalMacroPieChart. All-zero values draw a gray ring.
 */
public class BurnedPieChart extends View {

    static final int BMR_COLOR = Color.rgb(250, 170, 60);
    static final int ACTIVITY_COLOR = Color.rgb(245, 120, 40);
    static final int EXERCISE_COLOR = Color.rgb(215, 75, 35);
    private static final int EMPTY_COLOR = Color.rgb(181, 181, 181);

    private double exercise = 0;
    private double bmr = 0;
    private double activity = 0;

    public BurnedPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int length = Math.min(getWidth(), getHeight());

        RectF rect = new RectF(getWidth() / 2 - length / 2,
                getHeight() / 2 - length / 2,
                getWidth() / 2 + length / 2,
                getHeight() / 2 + length / 2);

        // Outer disc in the bar colour, darker while pressed, as in TotalMacroPieChart.
        paint.setColor(isPressed() ? getResources().getColor(R.color.bottom_bar_pressed_color) : getResources().getColor(R.color.bottom_bar_color));
        canvas.drawCircle(rect.centerX(), rect.centerY(), length / 2, paint);
        rect.inset(ScreenHelper.dpToPx(getContext(), 7), ScreenHelper.dpToPx(getContext(), 7));

        // Negative values (burned totals may be signed) count by size.
        float total = (float) (Math.abs(bmr) + Math.abs(activity) + Math.abs(exercise));
        if (total > 0) {
            // Segments start at twelve o'clock and run clockwise: BMR, activity, exercise.
            float angle = -90;
            angle = drawSegment(canvas, paint, rect, angle, 360f * (float) Math.abs(bmr) / total, BMR_COLOR);
            angle = drawSegment(canvas, paint, rect, angle, 360f * (float) Math.abs(activity) / total, ACTIVITY_COLOR);
            drawSegment(canvas, paint, rect, angle, 360f * (float) Math.abs(exercise) / total, EXERCISE_COLOR);
        } else {
            paint.setColor(EMPTY_COLOR);
            canvas.drawArc(rect, -90, 360, true, paint);
        }

        // The white centre turns the pie into a ring.
        paint.setColor(Color.WHITE);
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 3.f, paint);
    }

    private float drawSegment(Canvas canvas, Paint paint, RectF rect, float start, float sweep, int color) {
        paint.setColor(color);
        canvas.drawArc(rect, start, sweep, true, paint);
        return start + sweep;
    }

    public void setValues(double exercise, double bmr, double activity) {
        this.exercise = exercise;
        this.bmr = bmr;
        this.activity = activity;
        invalidate();
    }
}
