/*
 * Draws a donut chart of four macro shares, protein, carbs, lipids and alcohol, inside a bordered
 * badge. Segments run clockwise from 3 o'clock in that order, and each sweep is proportional to
 * its share of the sum. White spokes mark the boundaries and a white centre disc forms the hole;
 * when the sum is not positive, a full grey disc is drawn instead. The three macro colours are
 * static, so they are shared by all instances. `setColor` assigns them, and the constructor calls
 * it outside edit mode. `setValues` stores the shares, plus gram amounts that only the getters
 * read, and requests a redraw.
 */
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
import com.fenrovo.android.utils.FenrovoQuery;

public class TotalMacroPieChart extends View {

	/**
	 * These are static, so calling `setColor` on one view recolours every instance on its next
	 * draw. They stay 0 (transparent) until `setColor` runs.
	 */
	private static int proteinCol;
	private static int carbCol;
	private static int lipidCol;
	private static int alcoholCol = Color.rgb(238, 238, 68);
	private static int emptyCol = Color.rgb(181, 181, 181);
	/**
	 * With `gap` 0, `total_angle` is 360 and the segments touch. A nonzero value removes 4*`gap`
	 * degrees in total and leaves a `gap`-degree opening after each segment.
	 */
	private static int gap = 0;
	private static int width = 15;
	/**
	 * Serves both as the pixel inset around the chart and as the stroke width of the separator
	 * spokes.
	 */
	private static int white_space = 3;
	private double protein = 0;
	private double carbs = 0;
	private double lipids = 0;
	private double alcohol = 0;

	private double proteinGrams = 0;
	private double carbGrams = 0;
	private double lipidGrams = 0;
	private double alcoholGrams = 0;
	private String text = "Untitled Text";
	public TotalMacroPieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
        setFocusable(true);
        if (!isInEditMode()) {
            // Skipped in edit mode, so the FenrovoQuery call is not made in the layout preview.
            setColor(false);
        }
	}
	
	/**
	 * The FenrovoQuery check takes priority over useHighContrast, which is ignored when that
	 * check is true.
	 */
	public void setColor(boolean useHighContrast){
        if (!FenrovoQuery.isMercolaUser()) {
        	// Each branch assigns all three colours, so no colour from an earlier call is left
        	// behind.
        	if(!useHighContrast){
	        	proteinCol = Color.rgb(104, 211, 135);
	    		carbCol = Color.rgb(61, 179, 226);
	    		lipidCol = Color.rgb(238, 129, 118);
        	} else {
        		carbCol = Color.rgb(49, 156, 233);
        		lipidCol = Color.rgb(238, 57, 60);
        		proteinCol = Color.rgb(41, 175, 98);
        	}
        } else {
    		// This branch reuses the high-contrast RGB values but assigns them to different
    		// macros. For example, protein gets the blue that carbs gets in high contrast.
    		proteinCol = Color.rgb(49, 156, 233);
    		carbCol = Color.rgb(238, 57, 60);
    		lipidCol = Color.rgb(41, 175, 98);
        }

	}
	
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ScreenHelper.dpToPx(getContext(), width);
        Paint paint = new Paint();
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

		// The border disc, white disc and insets follow the same layout as in TargetPieChart.
		paint.setColor(isPressed() ? getResources().getColor( R.color.bottom_bar_pressed_color ) : getResources().getColor( R.color.bottom_bar_color ));
		canvas.drawCircle(rect.centerX(), rect.centerY(), length/2, paint);
		rect.inset(ScreenHelper.dpToPx(getContext(), 7), ScreenHelper.dpToPx(getContext(), 7));
		 //draw inner circle white color
    	paint.setColor(Color.WHITE);
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width()/2.f, paint);
        
        rect.inset(white_space, white_space);
        float total = (float) (protein+carbs+lipids+alcohol);
        if (total > 0) {
        	// 0 degrees points along +x (3 o'clock), and angles grow clockwise because canvas y
        	// points down.
        	float angle = 0;
        	float total_angle = 360-gap*4;
	        paint.setColor(proteinCol);
	        // For example, shares of 30, 50, 20 and 0 give a total of 100 and sweeps of 108, 180,
	        // 72 and 0 degrees.
	        canvas.drawArc(rect, angle, (float) (total_angle*(protein/total)), true, paint);
	        // `angle` accumulates the start of the next segment. In the example it becomes 108,
	        // then 288, then 360.
	        angle += total_angle*(protein/total)+gap;
	        
	        paint.setColor(carbCol);
	        canvas.drawArc(rect, angle, (float) (total_angle*(carbs/total)), true, paint);
	        angle += total_angle*(carbs/total)+gap;
	        
	        paint.setColor(lipidCol);
	        canvas.drawArc(rect, angle, (float) (total_angle*(lipids/total)), true, paint);
	        angle += total_angle*(lipids/total)+gap;  
	        
	        paint.setColor(alcoholCol);
	        canvas.drawArc(rect, angle, (float) (total_angle*(alcohol/total)), true, paint);
	        angle += total_angle*(alcohol/total)+gap;

	        float deltaX, deltaY;
	        // Resets `angle` to the first boundary for the spokes, because the loop above left it
	        // at the end of the circle. In the example this is 108 degrees.
	        angle = (float) (total_angle*(protein/total)+gap);
            // Converts degrees to radians. The radius plus 1px makes each spoke reach just past
            // the edge of the segments.
            deltaX = (float) (Math.cos(angle/180f * Math.PI) * (rect.width()/2f + 1));
            deltaY = (float) (Math.sin(angle/180f * Math.PI) * (rect.width()/2f + 1));
            paint.setStrokeWidth(white_space);
            paint.setColor(Color.WHITE);
            canvas.drawLine(rect.centerX(), rect.centerY(), rect.centerX() + deltaX,
                    rect.centerY() + deltaY, paint);
	        
	        // Second boundary, carbs to lipids: 288 degrees in the example.
	        angle += total_angle*(carbs/total)+gap;
            deltaX = (float) (Math.cos(angle/180f * Math.PI) * (rect.width()/2f + 1));
            deltaY = (float) (Math.sin(angle/180f * Math.PI) * (rect.width()/2f + 1));
            paint.setStrokeWidth(white_space);
            paint.setColor(Color.WHITE);
            canvas.drawLine(rect.centerX(), rect.centerY(), rect.centerX() + deltaX,
                    rect.centerY() + deltaY, paint);

	        // Third boundary, lipids to alcohol: 360 degrees in the example. With alcohol at 0,
	        // this coincides with the next spoke.
	        angle += total_angle*(lipids/total)+gap;
            deltaX = (float) (Math.cos(angle/180f * Math.PI) * (rect.width()/2f + 1));
            deltaY = (float) (Math.sin(angle/180f * Math.PI) * (rect.width()/2f + 1));
            paint.setStrokeWidth(white_space);
            paint.setColor(Color.WHITE);
            canvas.drawLine(rect.centerX(), rect.centerY(), rect.centerX() + deltaX,
                    rect.centerY() + deltaY, paint);

	        // The end of the alcohol segment is the start of protein (0 or 360 degrees), so this
	        // spoke marks where the chart begins.
	        angle += total_angle*(alcohol/total)+gap;
            deltaX = (float) (Math.cos(angle/180f * Math.PI) * (rect.width()/2f + 1));
            deltaY = (float) (Math.sin(angle/180f * Math.PI) * (rect.width()/2f + 1));
            paint.setStrokeWidth(white_space);
            paint.setColor(Color.WHITE);
            canvas.drawLine(rect.centerX(), rect.centerY(), rect.centerX() + deltaX,
                    rect.centerY() + deltaY, paint);

    		// The hole diameter is one third of the chart width. For example, a width of 90 gives
    		// a hole radius of 15.
    		float inner_length = rect.width()/3.f;
    		//draw inner circle white color
        	paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.centerX(), rect.centerY(), inner_length/2.f, paint);
        } else {
			//draw empty chart
	        paint.setColor(emptyCol);
			// Starts at -90 degrees and sweeps the full 360, so the grey disc fills the whole
			// chart area.
			canvas.drawArc(rect, -90, 360, true, paint);
			float inner_length = rect.width()/3.f;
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
	 * The gram values are stored for the getters only. Drawing uses just the four shares, and the
	 * delegated call triggers the redraw.
	 */
	public void setValues( double protein, double carbs, double lipids, double alcohol, double proteinGrams, double carbGrams, double lipidGrams, double alcoholGrams ){
		this.proteinGrams = proteinGrams;
		this.carbGrams = carbGrams;
		this.lipidGrams = lipidGrams;
		this.alcoholGrams = alcoholGrams;
		setValues( protein, carbs, lipids, alcohol );
	}

	/**
	 * The shares need not sum to 100, because `onDraw` divides each by their total. For example,
	 * 1, 1, 2 and 0 give 90, 90, 180 and 0 degrees.
	 */
	public void setValues( double protein, double carbs, double lipids, double alcohol ){
		this.carbs = carbs;
		this.protein = protein;
		this.lipids = lipids;
		this.alcohol = alcohol;

		invalidate();
	}

	public double getProtein() {
		return protein;
	}

	public double getCarbs() {
		return carbs;
	}

	public double getLipids() {
		return lipids;
	}

	public double getAlcohol(){
		return alcohol;
	}

	public double getAlcoholGrams()
	{
		return alcoholGrams;
	}

	public double getLipidGrams()
	{
		return lipidGrams;
	}

	public double getCarbGrams()
	{
		return carbGrams;
	}

	public double getProteinGrams()
	{
		return proteinGrams;
	}
}
