/*
 * Draws an area chart of four per-day series (alcohol, fat, carbs, protein) from a list of
 * CaloriesConsumed entries. setData stores the list and precomputes the value range, and onDraw
 * then derives a rounded grid scale in configAxises/divide before drawAxis and drawChart render
 * it. The scale lives in shared fields (divider, base, offset, maximum), so configAxises must run
 * before either draw method on every pass. Date tags along the x axis are thinned so that only
 * about five intermediate dates get labels, and their format depends on whether the range stays
 * within one year.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.model.CaloriesConsumed;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import java.util.List;

public class MacrosChart extends View {
	/**
	 * The series colours are static, so they are shared by every MacrosChart instance.
	 */
	private static int alcohol_color = Color.parseColor("#EEEE44");

	/**
	 * Fat, carbs and protein colours are assigned by each constructor call, so the most recently
	 * built chart decides them for all instances.
	 */
	private static int fat_color;
	private static int carbs_color;
	private static int protein_color;
	
	private static int date_bg_color = Color.parseColor("#DDDDDD");
	
	/**
	 * Number of grid steps on the y axis; together with base, divider * base is the top grid
	 * value.
	 */
	double divider=0.0;
	/**
	 * Value step between neighbouring grid lines, a power of ten possibly divided by 2 or 5.
	 */
	double base=0.0;
	double maximum=0.0;
	double minimum=0.0;
	/**
	 * Value that sits on the x axis line; 0 unless the data range starts below zero.
	 */
	double offset=0.0;
	/**
	 * Number of data points, used for horizontal spacing; drawChart divides the width by count -
	 * 1.
	 */
	double count=10.0;
	/**
	 * Target count of intermediate date labels; drawChart splits the index range into
	 * count_displayed + 1 intervals.
	 */
	double count_displayed=4.0;

	/**
	 * Set by determineIfOneYearPeriod during drawing and read by getDateText and setPaintAttribs
	 * to switch to larger, month-only labels.
	 */
	boolean oneYearPeriod = false;
	
	private List<CaloriesConsumed> data;	
	
	public MacrosChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusable(true);		
		
		// In the layout editor the query is skipped, so the three colours keep their static
		// default of 0.
		if(!this.isInEditMode()) {
			if(!FenrovoQuery.isMercolaUser()) {
				fat_color = Color.parseColor("#EE8176");
				carbs_color = Color.parseColor("#3DB3E2");
				protein_color = Color.parseColor("#68D387");
			} else {
				fat_color = Color.parseColor("#29AF62");
				carbs_color = Color.parseColor("#EE393C");
				protein_color = Color.parseColor("#319CE9");
			}
		}
	}
	/**
	 * Height is always three quarters of the offered width, ignoring the height spec; a width of
	 * 400 gives a height of 300.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int iWidth = MeasureSpec.getSize(widthMeasureSpec);
		int iHeight = (int)(iWidth*0.75F);
	    
	    setMeasuredDimension( iWidth, iHeight);
	}
	public void setData(List<CaloriesConsumed> data) {
		this.data = data;
		// A null list gives a count of 0 and a range of 0 to 0.
		count = data == null ? 0.0 : data.size();		
		maximum = maximumValue();
		minimum = minimumValue();
		invalidate();
	}	
	
	/**
	 * Only the alcohol series is scanned, starting from 0, so the top of the axis follows alcohol
	 * values alone and is never negative.
	 */
	private double maximumValue() {
		double max = 0.0;
		if(data == null) return max;
		for(int i = 0; i < data.size(); i++) {
			CaloriesConsumed cc = data.get(i);
			double val = cc.getAlcoholOfChart();
			if(max < val) max = val;
		}
		
		return max;
	}
	
	/**
	 * Scans all four series for the lowest value, then clamps it to at most 0 so the axis always
	 * includes zero.
	 */
	private double minimumValue() {
		if(data == null) return 0;
		double min = Double.MAX_VALUE;
		for(int i = 0; i < data.size(); i++) {
			CaloriesConsumed cc = data.get(i);
			double val1 = cc.getProteinOfChart();
			double val2 = cc.getCarbsOfChart();
			double val3 = cc.getFatOfChart();
			double val4 = cc.getAlcoholOfChart();
			if(min > val1) min = val1;
			if(min > val2) min = val2;
			if(min > val3) min = val3;
			if(min > val4) min = val4;
		}
		
		if(min > 0) min = 0;
		return min;
	}	

	// axis maximum/minimum
	void configAxises(double min, double max) {					

		// Recomputes the grid from the stored range on every draw; a range reaching below zero
		// shifts the baseline to min and scales the span max - min instead of max.
		maximum = max;
		
		if(min >= 0 && max > min) {
			offset=0;
			divide(max);
		}
		else {
			offset=min;
			double d = max - min;
			divide(max - min);
		}
		
		// If more points lie above the rounded top grid value divider * base than at or below it,
		// one more grid step is added so the top line clears them.
		if(data != null) {
			int bigs = 0;
			int smalls = 0;
			double comp = divider * base;
			for(CaloriesConsumed d : data) {
				if(d.getAlcoholOfChart() <= comp)
					smalls++;
				else bigs++;
			}
			if(smalls < bigs) divider++;
		}
	}

	/**
	 * Picks a power-of-ten step and refines it; for max 37, base becomes 10 and divider 3 with
	 * remainder 7, then base becomes 5 and divider 6, and the remainder adds (int)(7 / 5) = 1,
	 * giving 7 steps of 5.
	 */
	void divide(double max) {
		base = Math.pow(10, (int)Math.floor(Math.log10(max)));
		divider = Math.floor(max / base);
		
		double rem= max - divider * base;
		// A leading digit of 1 uses fifths of the power, so max 150 becomes 5 steps of 20, plus
		// (int)(50 / 20) = 2 for 7 steps.
		if(divider == 1) {
			base /= 5;
			divider = 5;
		}
		else if(divider == 2 || divider == 4 || divider == 3){
			base /= 2;
			divider *= 2;
		}
		
		// Adds whole steps for the part left over after the leading digit; when the leading digit
		// is 5 or more, base is unchanged and so is rem.
		int addition = (int)(rem / base);
		divider += addition;
	}	
	/**
	 * Draws the two axes and one horizontal grid line with a value label for each step from 0 to
	 * divider.
	 */
	private void drawAxis(Canvas canvas, float xOffset, float chartPadding, float chartWidth, float chartHeight) {		
		float chartPaddingHalf = chartPadding / 2;
			
		Paint axis = new Paint();
		axis.setColor(Color.parseColor("#999999"));
		axis.setStrokeWidth(2.0F);
		axis.setAntiAlias(true);
		canvas.drawLine(xOffset, 0, xOffset, chartHeight - chartPadding, axis); // Y
		canvas.drawLine(xOffset - 1, chartHeight - chartPadding, chartWidth, chartHeight - chartPadding, axis);
		
		Paint lines = new Paint();
		lines.setColor(Color.parseColor("#AAAAAA"));
		lines.setStrokeWidth(1.0F);
		lines.setAntiAlias(true);
		// The usable plot height is the height above the x axis minus half the bottom padding, so
		// the top grid line sits below the view's top edge.
		for(int i=0;i<=divider;i++) {						
			float dy = 0;
			if(maximum > 0)
				dy = (float) (((chartHeight - chartPadding)-chartPaddingHalf)/maximum*i*base);
			// When the rounded top grid value exceeds the data maximum, the scale is based on it
			// instead, so every grid line stays inside the plot.
			if(divider * base > maximum && divider * base > 0)
				dy = (float) (((chartHeight - chartPadding)-chartPaddingHalf)/(divider * base)*i*base);
			if(i>0)
				canvas.drawLine(xOffset, chartHeight-chartPadding - dy, chartWidth, 
						chartHeight-chartPadding - dy, lines);

			// Steps below 1 are labelled as floats so fractional values are not truncated to 0.
			if(base >= 1)
				drawText(canvas, String.valueOf((int)(i*base+offset)), xOffset, xOffset-xOffset/10, 
						chartHeight - chartPadding - dy);
			else
				drawText(canvas, String.valueOf((float)(i*base+offset)), xOffset, xOffset-xOffset/10, 
						chartHeight - chartPadding - dy);
		}
	}

	/**
	 * Right-aligns a label ending at xTextOffset, with text size proportional to the left margin.
	 */
	private void drawText(Canvas canvas, String text, float xOffset, float xTextOffset , float yTextOffset) {
		float textSize = xOffset * (Crondroid.isTablet(getContext()) ? 0.22F : 0.25F);
		Paint pText = new Paint();
		pText.setColor(Color.BLACK);
		pText.setTextSize(textSize);
		pText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		pText.setTextAlign(Align.RIGHT);
		pText.setAntiAlias(true);
		Rect r = new Rect();
		pText.getTextBounds(text, 0, text.length(), r);
			
		// Subtracting half of descent + ascent (ascent is negative) centres the text vertically on
		// yTextOffset.
		canvas.drawText(text, this.getPaddingLeft()+xTextOffset+1, 
				yTextOffset-1-(pText.descent()+pText.ascent())/2, pText);
	}		
	
	/**
	 * Rotating the canvas by -50 degrees around the baseline anchor slants the date upward; save
	 * and restore keep the rotation from affecting later drawing.
	 */
	private void drawDateTextWithRotation(Canvas canvas, Day date, float xOffset, float xTextOffset, float yTextOffset) {
		float textSize = xOffset * (Crondroid.isTablet(getContext()) ? 0.22F : 0.25F);
		Paint pText = new Paint();
		pText.setColor(Color.BLACK);
		pText.setTextSize(textSize);
		pText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		pText.setTextAlign(Align.RIGHT);
		pText.setAntiAlias(true);
		
		Rect r = new Rect();
		String text = DateFormat.getMediumDateFormat( getContext()).format(date.getTime());
		pText.getTextBounds(text, 0, text.length(), r);
			
		canvas.save();
		canvas.rotate(-50, xTextOffset, r.height() + yTextOffset);
		canvas.drawText(text, xTextOffset, r.height() + yTextOffset, pText);
		canvas.restore();
	}
	
	/**
	 * Draws the first date as a tag: a small pointer at the axis point and a rounded box below it
	 * that extends mostly to the right, so it does not cross the y axis.
	 */
	private void drawDateTextOnStart(Canvas canvas, Day date, float xOffset, float chartPadding, float xTextOffset, float yTextOffset) {
		Paint pText = new Paint();
		Rect r = new Rect();
		
		String text = getDateText(date);
		setPaintAttribs(pText, xOffset, r, text);

		// Box size scales with the left margin; with xOffset 21 on a phone, wUnit is 34.65, hUnit
		// 17.325, pointer depth d 5.775 and corner radius r1 3.465.
		float wUnit = xOffset * (Crondroid.isTablet(getContext()) ? 1.5F : 1.65F);
		float hUnit = wUnit * 0.5F;
		float d = hUnit / 3;
		float r1 = hUnit * 0.2F;					
		
		// The outline runs from the pointer tip down and left, around the four rounded corners
		// counter-clockwise, and back up to the tip.
		Path fgPath = new Path();
		fgPath.moveTo(xTextOffset+1, yTextOffset);
		fgPath.lineTo(xTextOffset+1 - d/2, yTextOffset + d);
		fgPath.lineTo(xTextOffset+1 - wUnit/4 + r1, yTextOffset + d);				
		fgPath.arcTo(new RectF(xTextOffset+1 - wUnit/4, yTextOffset + d, xTextOffset+1 - wUnit/4 + 2*r1, 
				yTextOffset + d + 2*r1) , 270, -90);
		fgPath.lineTo(xTextOffset+1 - wUnit/4, yTextOffset + d + hUnit - r1);
		fgPath.arcTo(new RectF(xTextOffset+1 - wUnit/4, yTextOffset + d + hUnit - 2*r1, xTextOffset+1 - wUnit/4 + 
				2*r1, yTextOffset + d + hUnit), 180, -90);
		fgPath.lineTo(xTextOffset+1 + 3*wUnit/4 - r1, yTextOffset + d + hUnit);
		fgPath.arcTo(new RectF(xTextOffset+1 + 3*wUnit/4 - 2*r1, yTextOffset + d + hUnit - 
			2*r1, xTextOffset+1 + 3*wUnit/4, yTextOffset + d + hUnit), 90, -90);					
		fgPath.lineTo(xTextOffset+1 + 3*wUnit/4, yTextOffset + d + r1);
		fgPath.arcTo(new RectF(xTextOffset+1 + 3*wUnit/4 - 2*r1, yTextOffset + d, xTextOffset+1 + 
			3*wUnit/4, yTextOffset + d + 2*r1), 0, -90);
		fgPath.lineTo(xTextOffset+1 + d/2, yTextOffset + d);
		fgPath.close();					
		
		LinearGradient grad = new LinearGradient( xTextOffset+1, 1+yTextOffset + d,   
					xTextOffset+1, yTextOffset + d + hUnit-1, Color.parseColor("#FFFFFF"), 
					Color.parseColor("#F5F5F5"), TileMode.CLAMP);
		
		Paint pFill = new Paint();
		pFill.setShader(grad);
		pFill.setAntiAlias(true);
		
		canvas.drawPath(fgPath, pFill);
		
		Paint pLines = new Paint();
		pLines.setColor(date_bg_color);
		pLines.setStyle(Style.STROKE);
		pLines.setStrokeWidth(1.0F);
		pLines.setAntiAlias(true);
		
		canvas.drawPath(fgPath, pLines);
		
		// The box spans -wUnit/4 to +3wUnit/4 around the anchor, so +wUnit/4 is its horizontal
		// centre; adding 0.4 of the text height places the baseline near the vertical centre.
		canvas.drawText(text, xTextOffset+1 + wUnit/4, yTextOffset + d + hUnit/2 + (r.height()*0.4F), 
				pText);
	}	
	
	/**
	 * Mirror of drawDateTextOnStart for the last date: the box spans from 3wUnit/4 left of the
	 * anchor to wUnit/4 right of it, so it stays inside the right edge.
	 */
	private void drawDateTextOnEnd(Canvas canvas, Day date, float xOffset, float chartPadding, float xTextOffset, float yTextOffset) {
		Paint pText = new Paint();
		Rect r = new Rect();
		
		String text = getDateText(date);
		setPaintAttribs(pText, xOffset, r, text);

		float wUnit = xOffset * (Crondroid.isTablet(getContext()) ? 1.5F : 1.65F);
		float hUnit = wUnit * 0.5F;
		float d = hUnit / 3;
		float r1 = hUnit * 0.2F;					
		
		Path fgPath = new Path();
		fgPath.moveTo(xTextOffset-1, yTextOffset);
		fgPath.lineTo(xTextOffset-1 - d/2, yTextOffset + d);
		fgPath.lineTo(xTextOffset-1 - wUnit/4 + r1, yTextOffset + d);
		fgPath.arcTo(new RectF(xTextOffset-1 - 3*wUnit/4, yTextOffset + d, xTextOffset-1 - 3*wUnit/4 + 
				2*r1, yTextOffset + d + 2*r1) , 270, -90);
		fgPath.lineTo(xTextOffset-1 - 3*wUnit/4, yTextOffset + d + hUnit - r1);
		fgPath.arcTo(new RectF(xTextOffset-1 - 3*wUnit/4, yTextOffset + d + hUnit - 2*r1, 
				xTextOffset-1 - 3*wUnit/4 + 2*r1, yTextOffset + d + hUnit), 180, -90);
		fgPath.lineTo(xTextOffset-1 + wUnit/4 - r1, yTextOffset + d + hUnit);
		fgPath.arcTo(new RectF(xTextOffset-1 + wUnit/4 - 2*r1, yTextOffset + d + 
				hUnit - 2*r1, xTextOffset-1 + wUnit/4, yTextOffset + d + hUnit), 90, -90);					
		fgPath.lineTo(xTextOffset-1 + wUnit/4, yTextOffset + d + r1);
		fgPath.arcTo(new RectF(xTextOffset-1 + wUnit/4 - 2*r1, yTextOffset + d, 
				xTextOffset-1 + wUnit/4, yTextOffset + d + 2*r1), 0, -90);
		fgPath.lineTo(xTextOffset-1 + d/2, yTextOffset + d);
		fgPath.close();					
		
		LinearGradient grad = new LinearGradient( xTextOffset-1, 1+yTextOffset + d, xTextOffset-1, 
				yTextOffset + d + hUnit-1, Color.parseColor("#FFFFFF"), Color.parseColor("#F5F5F5"), 
				TileMode.CLAMP);
		
		Paint pFill = new Paint();
		pFill.setShader(grad);
		
		canvas.drawPath(fgPath, pFill);
		
		Paint pLines = new Paint();
		pLines.setColor(date_bg_color);
		pLines.setStyle(Style.STROKE);
		pLines.setStrokeWidth(1.0F);
		pLines.setAntiAlias(true);
		
		canvas.drawPath(fgPath, pLines);
				
		canvas.drawText(text, xTextOffset-1 - wUnit/4, yTextOffset + d + hUnit/2 + (r.height()*0.4F), 
				pText);		
	}	
	
	/**
	 * Draws an intermediate date as a tag whose box is centred on the point, wUnit wide.
	 */
	private void drawDateText(Canvas canvas, Day date, float xOffset, float chartPadding, float xTextOffset, float yTextOffset) {
		Paint pText = new Paint();
		Rect r = new Rect();
		
		String text = getDateText(date);
		setPaintAttribs(pText, xOffset, r, text);
			
		float wUnit = xOffset * (Crondroid.isTablet(getContext()) ? 1.5F : 1.65F);
		float hUnit = wUnit * 0.5F;
		float d = hUnit / 3;
		float r1 = hUnit * 0.2F;					
		
		Path fgPath = new Path();
		fgPath.moveTo(xTextOffset, yTextOffset);
		fgPath.lineTo(xTextOffset - d/2, yTextOffset + d);
		fgPath.lineTo(xTextOffset - wUnit/2 + r1, yTextOffset + d);
		fgPath.arcTo(new RectF(xTextOffset - wUnit/2, yTextOffset + d, xTextOffset - wUnit/2 + 
				2*r1, yTextOffset + d + 2*r1) , 270, -90);
		fgPath.lineTo(xTextOffset - wUnit/2, yTextOffset + d + hUnit - r1);
		fgPath.arcTo(new RectF(xTextOffset - wUnit/2, yTextOffset + d + hUnit - 2*r1, xTextOffset - 
				wUnit/2 + 2*r1, yTextOffset + d + hUnit), 180, -90);
		fgPath.lineTo(xTextOffset + wUnit/2 - r1, yTextOffset + d + hUnit);
		fgPath.arcTo(new RectF(xTextOffset + wUnit/2 - 2*r1, yTextOffset + d + hUnit - 2*r1, xTextOffset +
				wUnit/2, yTextOffset + d + hUnit), 90, -90);					
		fgPath.lineTo(xTextOffset + wUnit/2, yTextOffset + d + r1);
		fgPath.arcTo(new RectF(xTextOffset + wUnit/2 - 2*r1, yTextOffset + d, xTextOffset + wUnit/2, yTextOffset + 
				d + 2*r1), 0, -90);
		fgPath.lineTo(xTextOffset + d/2, yTextOffset + d);
		fgPath.close();					
		
		LinearGradient grad = new LinearGradient(xTextOffset, 1+yTextOffset + d, xTextOffset, yTextOffset + 
				d + hUnit-1, Color.parseColor("#FFFFFF"), Color.parseColor("#F5F5F5"), TileMode.CLAMP);
		
		Paint pFill = new Paint();
		pFill.setShader(grad);			
		pFill.setAntiAlias(true);
		
		canvas.drawPath(fgPath, pFill);
		
		Paint pLines = new Paint();
		pLines.setColor(date_bg_color);
		pLines.setStyle(Style.STROKE);
		pLines.setStrokeWidth(1.0F);
		pLines.setAntiAlias(true);
		
		canvas.drawPath(fgPath, pLines);				
		canvas.drawText(text, xTextOffset, yTextOffset + d + hUnit/2 + (r.height()*0.4F), 
				pText);		
	}

	/**
	 * Configures the given Paint for centred date text and fills r with the text's bounds, which
	 * the callers use to place the baseline.
	 */
	private void setPaintAttribs(Paint canvas, 
			float xOffset, Rect r, String text) {
		
		float textSize;
		
		// Month-only labels are drawn 1.5 times larger than full dates.
		if(oneYearPeriod) textSize = xOffset * (Crondroid.isTablet(getContext()) ? 0.33F : 0.375F);
		else textSize = xOffset * (Crondroid.isTablet(getContext()) ? 0.22F : 0.25F);
		
		canvas.setColor(Color.BLACK);
		canvas.setTextSize(textSize);
		canvas.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		canvas.setTextAlign(Align.CENTER);
		canvas.setAntiAlias(true);		
		canvas.getTextBounds(text, 0, text.length(), r);
	}
	
	/**
	 * Uses the system medium date format unless the range is marked oneYearPeriod, in which case
	 * only the month is shown.
	 */
	private String getDateText(Day date) {
		String text;
		
		if(!oneYearPeriod) text = DateFormat.getMediumDateFormat( 
					getContext()).format(date.getTime());
		else text = Utils.monthOnlyFormat.format(date.getTime());
		
		return text;
	}
	
	/**
	 * Builds one closed area per series, places date tags along the x axis, then fills the areas
	 * and, for short lists, marks each point.
	 */
	private void drawChart(Canvas canvas, float xOffset, float chartPadding, 
			float chartWidth, float chartHeight) {		
		float chartPaddingHalf = chartPadding / 2;
		
		Path aPath = new Path();
		Path fPath = new Path();
		Path cPath = new Path();
		Path pPath = new Path();
		// Every path starts at the bottom right and moves to the bottom left, one pixel above the
		// x axis, so that after the data points are added, close() returns along the baseline and
		// the path encloses a filled area.
		aPath.moveTo(chartWidth , chartHeight-chartPadding - 1);
		aPath.lineTo(xOffset, chartHeight- chartPadding - 1);
		fPath.moveTo(chartWidth, chartHeight-chartPadding - 1);
		fPath.lineTo(xOffset, chartHeight-chartPadding - 1);
		cPath.moveTo(chartWidth, chartHeight - chartPadding - 1);
		cPath.lineTo(xOffset, chartHeight - chartPadding - 1);
		pPath.moveTo(chartWidth, chartHeight-chartPadding - 1);
		pPath.lineTo(xOffset, chartHeight-chartPadding - 1);
		
		Paint lines = new Paint();
		lines.setColor(Color.parseColor("#AAAAAA"));
		lines.setStrokeWidth(1.0F);
		lines.setAntiAlias(true);
		
		// dy converts a value into pixels using the same scale rule as drawAxis, so the areas line
		// up with the grid lines.
		float dy = (float) (((chartHeight - chartPadding)-chartPaddingHalf)/maximum);
		if(maximum == 0) dy = 0;
		if(divider * base > maximum && divider * base > 0)
			dy = (float) (((chartHeight - chartPadding)-chartPaddingHalf)/
					(divider * base));
		
		// count>1 not to be zero to divide 
		float dx = (float) ((chartWidth-xOffset)/(count-1.0));
		// A single point would give an infinite dx, and 0 * Infinity is NaN, so the spacing is
		// forced to 0.
		if(count == 1) dx = 0;		
		
		// Chooses a label interval di so that at most count_displayed intermediate labels appear,
		// growing di until the leftover dr is smaller than di; for 29 points di is 28 / 5 = 5 with
		// dr 3, so labels go at 5, 10, 15 and 20.
		int di = (data.size()-1) / ((int)count_displayed+1);
		int dr = data.size() - 1 - ((int)count_displayed + 1)*di;
		while(dr >= di) {
			di++;
			dr = data.size() - 1 - ((int)count_displayed + 1)*di;
		}
		
		int ct = 0;

		// ct * di is the last multiple of di; that index is skipped below so its tag does not
		// crowd the end tag, as 25 would for 29 points. For an empty list di stays 0, the division
		// throws, and the exception is caught; the drawing loop then runs zero times.
		try {
			ct = (data.size()-1) / di;
		}
		catch (final ArithmeticException ae) {
			ae.printStackTrace();
		}
		
		// Must run before the loop because the tag helpers read oneYearPeriod.
		determineIfOneYearPeriod();
								
		for(int i = 0; i < data.size(); i++) {
			CaloriesConsumed cc = data.get(i);
		
			float x = xOffset + i*dx;
			
			// The first and last points always get a vertical line and an edge-aligned tag; other
			// points only get one at multiples of di.
			if(i == 0) {
				canvas.drawLine(x, 0, x, chartHeight - chartPadding, lines);
				drawDateTextOnStart(canvas, cc.getDay(), xOffset, chartPadding, 
						x, chartHeight - chartPadding);
			}
			else if(i == data.size() - 1) {
				canvas.drawLine(x, 0, x, chartHeight - chartPadding, lines);
				drawDateTextOnEnd(canvas, cc.getDay(), xOffset, chartPadding, x, 
						chartHeight - chartPadding);					
			}
			else if(di != 0 && i % di == 0 && i != di*ct) {
				canvas.drawLine(x, 0, x, chartHeight - chartPadding, lines);
				drawDateText(canvas, cc.getDay(), xOffset, chartPadding, x, 
						chartHeight - chartPadding);
			}
			else if(di == 0){
				canvas.drawLine(x, 0, x, chartHeight - chartPadding, lines);
				drawDateText(canvas, cc.getDay(), xOffset, chartPadding, x, 
						chartHeight - chartPadding);
			}

			// A point's height is its value above the baseline value offset, times dy, measured up
			// from one pixel above the x axis.
			float y = (float)(chartHeight-chartPadding - 1 - (cc.getAlcoholOfChart() - offset) * dy);
			aPath.lineTo(x, y);
			
			y = (float)(chartHeight -chartPadding -1 - (cc.getFatOfChart() -offset) * dy);
			fPath.lineTo(x, y);
			
			y = (float)(chartHeight -chartPadding -1 - (cc.getCarbsOfChart()-offset) * dy);
			cPath.lineTo(x, y);
			
			y = (float)(chartHeight -chartPadding -1 - (cc.getProteinOfChart()-offset) * dy);
			pPath.lineTo(x, y);
		}
		
		// Areas are filled in the order alcohol, fat, carbs, protein, so each later series paints
		// over the earlier ones where they overlap.
		aPath.close();
		fPath.close();
		cPath.close();
		pPath.close();
		
		Paint aPaint = new Paint();
		aPaint.setAntiAlias(true);
		aPaint.setColor(alcohol_color);
		aPaint.setStrokeWidth(1.0F);
		aPaint.setStyle(Style.FILL);
		
		Paint fPaint = new Paint();
		fPaint.setAntiAlias(true);
		fPaint.setColor(fat_color);
		fPaint.setStrokeWidth(1.0F);
		fPaint.setStyle(Style.FILL);
		
		Paint cPaint = new Paint();
		cPaint.setAntiAlias(true);
		cPaint.setColor(carbs_color);
		cPaint.setStrokeWidth(1.0F);
		cPaint.setStyle(Style.FILL);
		
		Paint pPaint = new Paint();
		pPaint.setAntiAlias(true);
		pPaint.setColor(protein_color);
		pPaint.setStrokeWidth(1.0F);
		pPaint.setStyle(Style.FILL);
		
		// With one point or none the paths enclose no area, so filling is skipped.
		if(count > 1) {
			canvas.drawPath(aPath, aPaint);
			canvas.drawPath(fPath, fPaint);
			canvas.drawPath(cPath, cPaint);			
			canvas.drawPath(pPath, pPaint);
		}
		
		// With 15 points or fewer, each value also gets a 5-pixel dot, drawn after all areas so
		// none is hidden.
		if(data.size() <= 15) {
			for(int i = 0; i < data.size(); i++) {
				CaloriesConsumed cc = data.get(i);
			
				float x = xOffset + i*dx;
				
				float y = (float)(chartHeight-chartPadding - 1 - (cc.getAlcoholOfChart() - offset) * dy);
				aPaint.setColor(alcohol_color);
				canvas.drawCircle(x, y, 5, aPaint);
				
				y = (float)(chartHeight -chartPadding -1 - (cc.getFatOfChart() -offset) * dy);
				fPaint.setColor(fat_color);
				canvas.drawCircle(x, y, 5, fPaint);
				
				y = (float)(chartHeight -chartPadding -1 - (cc.getCarbsOfChart()-offset) * dy);
				cPaint.setColor(carbs_color);
				canvas.drawCircle(x, y, 5, cPaint);
				
				y = (float)(chartHeight -chartPadding -1 - (cc.getProteinOfChart()-offset) * dy);
				pPaint.setColor(protein_color);
				canvas.drawCircle(x, y, 5, pPaint);			
			}
		}
	}
	
	/**
	 * Marks the range as oneYearPeriod when the first and last entries share a year, or when there
	 * are fewer than three entries.
	 */
	private void determineIfOneYearPeriod() {
		if(data.size() > 2) {
			Day start = data.get(0).getDay();
			Day end = data.get(data.size()-1).getDay();
			
			if(start.getYear() != end.getYear()) oneYearPeriod = false;
			else oneYearPeriod = true;
		}
		else oneYearPeriod = true;
	}	
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float xr = this.getWidth();
		float yr = this.getHeight();
		// The left margin is 1/15 of the width plus one pixel, the bottom padding is 1.5 times
		// that, and half the margin is trimmed from the right; a width of 300 gives xOffset 21,
		// chartPadding 31.5 and a right edge at 289.5.
		float xOffset = 1 + (xr / 15);
		float chartPadding = xOffset + xOffset / 2;
		xr =  xr - xOffset / 2;
		
		// get chart settings (scale)
		configAxises(minimum, maximum);
		
		// The axes and grid are drawn even without data; the chart itself only when a list has
		// been set.
		drawAxis(canvas, xOffset, chartPadding, xr, yr);
		
		if(data != null)
			drawChart(canvas, xOffset, chartPadding, xr, yr);
	}	
}
