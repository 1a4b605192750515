/*
 * Draws a circular progress chart for a percentage. A filled wedge in a fixed purple sweeps
 * clockwise from 12 o'clock over `targets` percent of the circle, and the remainder is filled in a
 * light grey. A disc in `innerColor` is then drawn over the centre, so only a ring stays visible.
 * The constructor reads `innerColor` from styled attributes. `setTargetValue` stores the
 * percentage and calls `invalidate`, which leads to a redraw. The `text` field is stored and
 * returned but not drawn.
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

public class TargetIncreasePieChart extends View {

	private static int targetCol = Color.rgb(137, 107, 209);
	private static int gap = 3;
	private int bordercol = Color.rgb(221, 221, 221);
	private static int width = 10;
	private double targets;
	private String text = "Untitled Text";
	private int innerColor;
	public TargetIncreasePieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
        setFocusable(true);
        if (!isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.MacroPieChart, 0, 0);
            try {
                // Index 0 is the first attribute of the MacroPieChart styleable, and white is the
                // fallback. In edit mode this read is skipped, so `innerColor` keeps its default
                // of 0 (transparent).
                innerColor = ta.getColor(0, Color.WHITE);
            } finally {
                ta.recycle();
            }
        }
	}
	
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Converts the 10dp `width` to pixels. Only the inner disc radius uses it for the visible
        // geometry, because the arcs are filled wedges.
        float width_px = ScreenHelper.dpToPx(getContext(), width);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int inner_length, length;
        // Uses the shorter side so the chart stays a circle centred in the view. For example, a
        // 200x120 view gives a length of 120.
        if (getWidth() > getHeight())
        	length = getHeight();
        else
        	length = getWidth();
        // The inner disc is `width_px` narrower in diameter than the chart, which leaves a ring
        // `width_px`/2 thick.
        inner_length = (int) (length-width_px);
        RectF rect = new RectF(getWidth()/2 - length/2,
                getHeight()/2 - length/2,
                getWidth()/2 + length/2,
                getHeight()/2 + length/2);
        paint.setStrokeWidth(width_px);
        double total = 100.0;
        if (total > 0) {
        	float angle = -90;
        	float total_angle = 360;
	        paint.setColor(targetCol);
	        // Starts at -90 degrees (12 o'clock) and sweeps `targets`/100 of 360 degrees. For
	        // example, `targets` 25 gives 90 degrees.
	        canvas.drawArc(rect, angle, (float) (total_angle*(targets/100)), true, paint);
	        angle += total_angle*(targets/100);
	        
	        paint.setColor(bordercol);
	        // The remainder starts where the first wedge ended. With `targets` 25 it sweeps 270
	        // degrees, so together the two wedges close the circle.
	        canvas.drawArc(rect, angle, (float) (total_angle*((100-targets)/total)), true, paint);
	        paint.setColor(innerColor);
	        canvas.drawCircle(getWidth()/2, getHeight()/2, inner_length/2, paint);
	        
    	} else {
        	paint.setColor(Color.parseColor("#EEEEEE"));
        	canvas.drawArc(rect, 0, 360, false, paint);
    		//draw inner circle white color
        	paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.centerX(), rect.centerY(), inner_length/2.f, paint);
    	}
        

    }
    
    public String getText() {
    	return this.text;
    }
    
    public void setText(String text) {
    	this.text = text;
    	invalidate();
    }
    
    /**
     * The value is read as a percentage of 100 in `onDraw`, and no range check is applied here.
     */
    public void setTargetValue(double targetValue) {
    	this.targets = targetValue;
    	invalidate();
    }

}
