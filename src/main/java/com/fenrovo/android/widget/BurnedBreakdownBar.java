/*
 * Draws a horizontal bar of four coloured segments from the burned part of a Summary and, on a
 * tap, shows a popup with the calories of the segment under the finger. setBars stores the summary
 * and asks for a redraw. onDraw and showPopup both read the percentages through percents() and
 * walk them left to right with the same width arithmetic, so a tap lands on the segment that was
 * drawn there. With no summary the whole bar is filled in the surplus grey, and a tap shows a
 * toast instead of a popup.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Burned;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.helpers.ScreenHelper;

/**
 * Horizontal bar splitting burned calories into segments, left to right: BMR, activity, exercise
 * and surplus. Each segment is sized by its percentage, and tapping one shows its calories in a
 * popup, like ConsumedBreakdownBar.
 */
public class BurnedBreakdownBar extends View {

    /**
     * LABELS and COLORS are indexed in step with percents() and the kcal array in showPopup; index
     * 3 is the surplus, which both the empty-bar fill and the popup's special case rely on.
     */
    private static final String[] LABELS = { "BMR", "Activity", "Exercise", "Caloric Surplus" };
    /**
     * The first three colours are shared with BurnedPieChart, so each category has the same colour
     * in the ring and in the bar.
     */
    private static final int[] COLORS = { BurnedPieChart.BMR_COLOR, BurnedPieChart.ACTIVITY_COLOR,
            BurnedPieChart.EXERCISE_COLOR, Color.rgb(181, 181, 181) };

    /**
     * Null until setBars is called; percents() does not check it, so it is only called after the
     * null checks in onDraw and showPopup.
     */
    private Summary summary;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BurnedBreakdownBar(Context context) {
        this(context, null);
    }

    public BurnedBreakdownBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BurnedBreakdownBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    /**
     * summary and its burned part must be non-null. Percentages are on a 0-100 scale.
     */
    public void setBars(Summary summary) {
        this.summary = summary;
        // Only stores the reference; the segments are worked out again on every draw.
        invalidate();
    }

    private double[] percents() {
        // The order of this array fixes the segment order on screen: BMR, activity, exercise,
        // surplus.
        Burned b = summary.getBurned();
        return new double[] { b.getBmr_percent(), b.getActivity_percent(), b.getExercise_percent(), b.getSurplus_percent() };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is 24dp plus vertical padding, and never below the suggested minimum;
        // resolveSize lets an exact or at-most parent spec override it. At density 2 with 4px
        // padding top and bottom: 48 + 8 = 56px.
        int height = (int) ScreenHelper.dpToPx(getContext(), 24) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF bar = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Only the outer ends of the bar are rounded.
        float r = ScreenHelper.dpToPx(getContext(), 3);
        Path clip = new Path();
        clip.addRoundRect(bar, r, r, Path.Direction.CW);
        // save/restore brackets the clip, so the rounded clip does not carry over to later drawing
        // on the same canvas.
        canvas.save();
        canvas.clipPath(clip);
        if (summary == null) {
            paint.setColor(COLORS[3]);
            canvas.drawRect(bar, paint);
        } else {
            double[] p = percents();
            float left = bar.left;
            for (int i = 0; i < p.length; i++) {
                // Each segment's width is its share of the padded width: 40 percent of a 300px bar
                // gives 120px. Negative percentages draw nothing. If the sum exceeds 100, the
                // overflow runs past the right end and the clip cuts it off; if it falls short of
                // 100, the rest of the bar stays unpainted.
                float w = (float) (bar.width() * Math.max(p[i], 0) / 100);
                paint.setColor(COLORS[i]);
                canvas.drawRect(left, bar.top, left + w, bar.bottom, paint);
                left += w;
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift completes a tap; returning true for every action keeps the gesture, so the
        // up event arrives.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            showPopup(event.getX());
        }
        return true;
    }

    /**
     * Finds the segment under x and shows its calories, with the share of the total except for
     * the surplus.
     */
    private void showPopup(float x) {
        if (summary == null) {
            UIHelper.showToast(getContext(), "No summary data ...");
            return;
        }
        Burned b = summary.getBurned();
        double[] kcal = { b.getBmr_kcal(), b.getActivity_kcal(), b.getExercise_kcal(), b.getSurplus_kcal() };
        double[] p = percents();
        // Uses the same padded width, left start and max(p, 0)/100 per segment as onDraw, so the
        // hit test matches the drawing.
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft();
        for (int i = 0; i < p.length; i++) {
            float w = (float) (width * Math.max(p[i], 0) / 100);
            // Zero-width segments are skipped, so a tap on a boundary never goes to an empty
            // category. A tap in the left padding goes to the first non-empty segment, and a tap
            // past the last segment matches nothing.
            if (w > 0 && x < left + w) {
                // The surplus popup shows only its calories; the other segments also pass
                // b.getTotal() so the popup can show their share of the total.
                if (i == 3)
                    UIHelper.createPopup(LABELS[i], kcal[i], getContext()).showAsPointer(this);
                else
                    UIHelper.createPopup(LABELS[i], kcal[i], b.getTotal(), getContext()).showAsPointer(this);
                return;
            }
            left += w;
        }
    }
}
