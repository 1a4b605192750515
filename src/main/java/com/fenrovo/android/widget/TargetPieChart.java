/*
 * Draws a circular percentage badge. From the outside in, it has an outer disc whose colour
 * depends on the pressed state, then a white disc inset 7dp. Inside that sits either a purple
 * wedge from 12 o'clock sweeping `target_percent` of 360 degrees or a full grey disc, followed by
 * a white centre hole. Finally, the percentage label is drawn centred across the whole view.
 * `setTarget_percent` stores the value, rebuilds the label with its number in bold and requests a
 * redraw. The constructor calls it with 0, so `text` is set before the first draw. The Paint and
 * Rect objects are fields reused on every draw.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import com.fenrovo.android.R;
import com.fenrovo.android.helpers.ScreenHelper;

public class TargetPieChart extends View {

	private static int chartCol = Color.rgb(104, 29, 181);
	private static int emptyCol = Color.rgb(181, 181, 181);
	private static int white_space = 3;
	private double target_percent = 0;

    /**
     * These are kept as fields so `onDraw` does not allocate them on every frame.
     */
    Paint paint = new Paint();
    TextPaint textPaint = new TextPaint();
    RectF textRect = new RectF();
    Rect bound = new Rect();
    /**
     * Rebuilt on each draw from `text`, so label changes appear after `invalidate`.
     */
    private StaticLayout layout;
    private Spannable text;
    
	public TargetPieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
        setFocusable(true);
        // Sets `text` to "0%". Without this call, the StaticLayout built in `onDraw` would receive
        // a null `text`.
        setTarget_percent(0);
        if (!isInEditMode()) {

        }
	}
	
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        paint.setAntiAlias(true);
        int length;
        if (getWidth() > getHeight())
        	length = getHeight();
        else
        	length = getWidth();

        RectF rect = new RectF(getWidth()/2 - length/2,
                getHeight()/2 - length/2,
                getWidth()/2 + length/2,
                getHeight()/2 + length/2);

		// The outer disc acts as a border whose colour follows the pressed state. Both colours
		// come from resources.
		paint.setColor(isPressed() ? getResources().getColor( R.color.bottom_bar_pressed_color ) : getResources().getColor( R.color.bottom_bar_color ));
		canvas.drawCircle(rect.centerX(), rect.centerY(), length/2, paint);
		// Insets 7dp per side, so the white disc's radius is 7dp smaller than the border disc.
		rect.inset(ScreenHelper.dpToPx(getContext(), 7), ScreenHelper.dpToPx(getContext(), 7));
		//draw inner circle white color
    	paint.setColor(Color.WHITE);
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width()/2.f, paint);


        
        // A further 3px inset leaves a thin white ring between the border and the chart wedge.
        rect.inset(white_space, white_space);
		if (target_percent > 0) {
			// The radius of the centre hole is one third of the chart width less 2*`white_space`.
			// For example, a width of 100 gives (100-6)/3 ≈ 31.3.
			float arc_width = (rect.width() - white_space*2)/3;
			// Converts the percentage to a sweep. For example, 40% gives 144 degrees clockwise
			// from -90.
			float angle = (float) (target_percent/100*360);
			
	        textRect.set(rect.centerX() - arc_width,
	                     rect.centerY() - arc_width,
	                     rect.centerX() + arc_width,
	                     rect.centerY() + arc_width);
	        textRect.inset(5, 5);    
	         
			//draw outer circle
	        paint.setColor(chartCol);
	        canvas.drawArc(rect, -90, angle, true, paint);
    		
    		//draw inner circle white color
        	paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.centerX(), rect.centerY(), arc_width, paint);
		} else {
			// Uses the same radius as the filled case so the hole matches in both states.
			float arc_width = (rect.width() - white_space*2)/3;
			//draw empty chart
			paint.setColor(emptyCol);
			canvas.drawArc(rect, -90, 360, true, paint);
    		
    		//draw inner circle white color
        	paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.centerX(), rect.centerY(), arc_width, paint);
		}
		
        textPaint.setTextScaleX(1);
        textPaint.setTextSize(ScreenHelper.dpToPx(getContext(), 12));
		// The label colour follows the chart state: purple when there is progress, grey when
		// empty.
		textPaint.setColor(target_percent > 0 ? chartCol : emptyCol);// text color
        // Using the full view width with ALIGN_CENTER centres the text horizontally.
        layout = new StaticLayout(text, textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1f, 0.0f, false);
        // Shifts the canvas down so the layout is vertically centred. For example, a height of 100
        // and a layout height of 20 give a shift of 40. The next translate undoes this shift.
        canvas.translate(0, (getHeight()/2 - layout.getHeight()/2));
        layout.draw(canvas);
        canvas.translate(0, (layout.getHeight()/2 - getHeight()/2));
    }
    
	public void setTarget_percent(double target_percent){
		this.target_percent = target_percent;
		// The cast truncates, so 42.9 becomes "42%".
		this.text = new SpannableString(String.valueOf((int)target_percent) + "%");
		// The bold span covers only the digits, so the "%" sign stays in normal weight.
		this.text.setSpan( new StyleSpan(Typeface.BOLD), 0, String.valueOf((int)target_percent).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE );

		invalidate();
	}

}
