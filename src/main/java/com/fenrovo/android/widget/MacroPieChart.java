/*
 * Draws a donut chart of four macro values as wedges sized by their share of the sum, separated by
 * fixed gaps and hollowed out by a filled inner circle. The chart shows preview defaults until
 * setValues replaces them and invalidates the view, which leads to onDraw. Wedge colors are static
 * and are set by each constructor from a user-type check, so every chart in the process uses the
 * colors picked by the most recent construction.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenrovo.android.R;
import com.fenrovo.android.helpers.ScreenHelper;
import com.fenrovo.android.utils.FenrovoQuery;

/**
 * Simple donut chart for macro totals
 */

public class MacroPieChart extends View {

    /**
     * Preview values drawn until setValues is called.
     */
    private double protein = 35.6;
    private double carbs = 10.2;
    private double lipids = 9.6;
    private double alcohol = 15;

    private static int proteinCol;
    private static int carbCol;
    private static int lipidCol;
    private static int alcoholCol = Color.rgb(238, 238, 68);

    /**
     * gap is in degrees between wedges; width is in dp and is how much smaller the inner circle's
     * diameter is than the chart's.
     */
    private static int gap = 3;
    private static int width = 15;

    private int bordercol = Color.GRAY;

    private String text = "Untitled Text";

    /**
     * Center circle color, read from the first MacroPieChart styleable attribute (default white)
     * or replaced by the five-argument setValues; it stays 0 in the layout editor, where
     * attributes are not read.
     */
    private int innerColor;

    public MacroPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);

        if (!FenrovoQuery.isMercolaUser()) {
            proteinCol = Color.rgb(104, 211, 135);
            carbCol = Color.rgb(61, 179, 226);
            lipidCol = Color.rgb(238, 129, 118);
        } else {
            proteinCol = Color.rgb(49, 156, 233);
            carbCol = Color.rgb(238, 57, 60);
            lipidCol = Color.rgb(41, 175, 98);
        }
        if (!isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MacroPieChart, 0, 0);
            try {
                innerColor = ta.getColor(0, Color.WHITE);
            } finally {
                ta.recycle();
            }
        }
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width_px = ScreenHelper.dpToPx(getContext(), width);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The square drawing area is sized by the shorter side and centered, so the chart stays
        // round in a non-square view.
        int length;
        if (getWidth() > getHeight()) {
            length = getHeight();
        } else {
            length = getWidth();
        }
        int inner_length = (int) (length - width_px);
        RectF rect = new RectF(getWidth() / 2 - length / 2,
                getHeight() / 2 - length / 2,
                getWidth() / 2 + length / 2,
                getHeight() / 2 + length / 2);
        paint.setStrokeWidth(width_px);

        double total = protein + carbs + lipids + alcohol;

        if (total > 0) {

            float angle = 0;
            // Four 3-degree gaps leave 348 degrees for the wedges. With the defaults (total 70.4),
            // protein sweeps about 348 × 35.6 / 70.4 ≈ 176 degrees starting at angle 0, then a gap
            // comes before carbs.
            float total_angle = 360 - gap * 4;
            paint.setColor(proteinCol);
            // useCenter true draws filled wedges; the inner circle painted afterwards turns them
            // into a ring width_px/2 thick.
            canvas.drawArc(rect, angle, (float) (total_angle * (protein / total)), true, paint);
            angle += total_angle * (protein / total) + gap;
            paint.setColor(carbCol);
            canvas.drawArc(rect, angle, (float) (total_angle * (carbs / total)), true, paint);
            angle += total_angle * (carbs / total) + gap;
            paint.setColor(lipidCol);
            canvas.drawArc(rect, angle, (float) (total_angle * (lipids / total)), true, paint);
            angle += total_angle * (lipids / total) + gap;
            paint.setColor(alcoholCol);
            canvas.drawArc(rect, angle, (float) (total_angle * (alcohol / total)), true, paint);
            angle += total_angle * (alcohol / total) + gap;
            paint.setColor(innerColor);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, inner_length / 2, paint);
        } else {
            paint.setColor(Color.parseColor("#EEEEEE"));
            canvas.drawArc(rect, 0, 360, false, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.centerX(), rect.centerY(),
                    inner_length / 2F, paint);
        }
    }

    public String getText() {
        return text;
    }

    /**
     * Stores the text and requests a redraw.
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * Same as the four-argument version, but also replaces the center circle color.
     */
    public void setValues(double protein, double carbs, double lipids, double alcohol, int color) {

        this.carbs = carbs;
        this.protein = protein;
        this.lipids = lipids;
        this.alcohol = alcohol;
        this.innerColor = color;
        invalidate();
    }

    public void setValues(double protein, double carbs, double lipids, double alcohol) {

        this.carbs = carbs;
        this.protein = protein;
        this.lipids = lipids;
        this.alcohol = alcohol;
        invalidate();
    }


}
