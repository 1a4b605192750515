/*
 * Draws a circular progress ring for one nutrient amount. onDraw fills a grey disk in the largest
 * centred square, paints a filled wedge over it whose sweep shows the amount, then covers the
 * centre with a white disk so only a ring of the wedge stays visible. setData with a Target
 * colours the wedge by the target's min and max and sizes it against the minimum. With no target,
 * the wedge is purple and sized as a percent. setColor replaces the palette colour, and setSize
 * picks the ring thickness used on the next draw.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenrovo.android.helpers.ScreenHelper;
import com.fenrovo.android.model.Target;

public class NutrientTargetChart extends View
{

    private static final int outer_width = 2;
    private static final int inner_width = 6;
    private static final int inner_large_width = 3;

    private static int bg = Color.rgb(243, 243, 243);

    private static int red = Color.rgb(240, 81, 85);
    private static int yellow = Color.rgb(248, 199, 85);
    private static int green = Color.rgb(39, 174, 97);
    private static int purple = Color.rgb(189, 84, 202);

    private double amount = 0;
    private Target target = null;
    /**
     * -1 means the default palette is used. Color.WHITE is also -1 as an int, so setting white
     * selects the default colours too.
     */
    private int color = -1;
    private SIZE size = SIZE.LARGE;

    public NutrientTargetChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setFocusable(true);
        if (isInEditMode()) {

        }
    }


    public void setColor(int color)
    {
        this.color = color;
        invalidate();
    }

    public void setData(double amount, Target target)
    {
        this.amount = amount;
        this.target = target;
        invalidate();
    }

    /**
     * Any Target set earlier stays in place, so onDraw still takes the target branch; the percent
     * wedge is drawn only while target is null.
     */
    public void setData(double percent)
    {
        this.amount = percent;
        invalidate();
    }

    public void setSize(SIZE size)
    {
        this.size = size;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // LARGE gives a 6dp ring and SMALL a 3dp ring. The same width is later used to inset the
        // white centre disk.
        float inner_width_px = ScreenHelper.dpToPx(getContext(), size == SIZE.LARGE ? inner_width : inner_large_width);
        float outer_width_px = ScreenHelper.dpToPx(getContext(), outer_width);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rect;
        int length;
        if (this.getWidth() > this.getHeight()) {
            length = this.getHeight();
        } else {
            length = this.getWidth();
        }

        // Integer division centres a square with side length. For example, a 200x120 view gives
        // length 120 and the rect (40, 0, 160, 120).
        rect = new RectF(getWidth() / 2 - length / 2, getHeight() / 2 - length / 2, getWidth() / 2 + length / 2,
                         getHeight() / 2 + length / 2);

        paint.setColor(bg);

        canvas.drawOval(rect, paint); // background circle

        if(target == null) {
            rect.inset(outer_width_px, outer_width_px);
            paint.setStrokeWidth(inner_width_px - inner_width_px);
            paint.setColor(color == -1 ? purple : color); // color value
            // A negative sweep runs counterclockwise from 3 o'clock, and useCenter makes a filled
            // pie wedge. The amount is capped at 100, so 25 gives -90 degrees.
            canvas.drawArc(rect, 0, (float) (-Math.min(100, amount) / 100 * 360), true, paint);
        } else {
            rect.inset(outer_width_px, outer_width_px);
            // Amounts above max are red and amounts below min are yellow; anything else is green.
            // A null bound never triggers its colour.
            if (target.getMax() != null && amount > target.getMax()) {
                paint.setColor(color == -1 ? red : color);
            } else if(target.getMin() != null && amount < target.getMin()) {
                paint.setColor(color == -1 ? yellow : color);
            } else {
                paint.setColor(color == -1 ? green : color);
            }
            paint.setStrokeWidth(inner_width_px - inner_width_px);
            if (amount > 0 && target.getMin() != null) {
                // The sweep is amount/min, capped at a full turn. For example, min 50 and amount
                // 20 give -144 degrees. A min of zero or less draws the whole circle, and an
                // amount of zero or less draws no wedge.
                canvas.drawArc(rect, 0, (float) (-(target.getMin() > 0 ? Math.min(1, amount / target.getMin()) : 1) * 360), true, paint);
            }
        }

        // Shrinking the rect by the ring width and filling it white leaves only a band
        // inner_width_px wide of the wedge and background.
        rect.inset(inner_width_px, inner_width_px);
        paint.setColor(Color.WHITE);
        canvas.drawOval(rect, paint);
    }

    public enum SIZE
    {
        SMALL, LARGE;
    }
}
