package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.model.ChartData;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.utils.Utils;

import java.text.DecimalFormat;
import java.util.List;

public class BiometricChart extends View {

	/**
	 * Points in plotting order, set by setData. May be null, in which case onDraw draws only the
	 * axes.
	 */
	private List<ChartData> data;
	/**
	 * Axis state rebuilt by configAxises on every onDraw and read by drawAxis and drawChart:
	 * gridlines sit base value units apart, divider counts the steps, padding is extra value space
	 * above and below the data, and offset is the value shown at the lowest gridline.
	 */
	double padding = 0;
	double divider = 0;
	double base = 0;
	double offset = 0;
	/**
	 * Extremes of getValue over data, cached by setData so onDraw need not rescan the list.
	 */
	double maximum = 0;
	double minimum = 0;
	/**
	 * Number of points, from setData. drawChart divides the plot width by count - 1 to space them.
	 */
	double count = 10;
	/**
	 * Target number of date callouts between the first and last point. drawChart splits the index
	 * range into count_displayed + 1 steps.
	 */
	double count_displayed = 4;
	private static int chart_color = Color.parseColor("#3aa1a8");
	private static int date_bg_color = Color.parseColor("#DDDDDD");
	/**
	 * Set by determineIfOneYearPeriod during drawChart. The date helpers read it to pick the label
	 * format and text size.
	 */
	boolean oneYearPeriod = false;
	/**
	 * When false, configAxises is given 0 as the minimum, so the scale starts at zero.
	 */
	boolean zoomToFit = true;

	public BiometricChart(Context context, AttributeSet set) {
		super(context, set);
		setFocusable(true);

		if (this.isInEditMode()) {
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is three quarters of the given width, whatever the height spec says; 800 wide
		// gives 600 high.
		int size = MeasureSpec.getSize(widthMeasureSpec);
		int width = size;
		int height = (int) (width * 0.75f);
		setMeasuredDimension(width, height);
	}

	public void setData(List<ChartData> data, boolean zoomToFit) {
		this.data = data;
		this.zoomToFit = zoomToFit;
		// For a null list, count, maximum and minimum are all 0, which sends configAxises to its
		// fixed default scale.
		count = data == null ? 0 : data.size();
		maximum = data == null ? 0 : maximumValue();
		minimum = data == null ? 0 : minimumValue();
		// invalidate schedules onDraw, where the axes are recomputed from these values.
		this.invalidate();
	}

    /**
     * Lowest getValue in data; an empty list returns Double.MAX_VALUE.
     */
    private double minimumValue()
	{
    	double value, val = Double.MAX_VALUE;
		for(int i=0; i< data.size(); i++)
		{
			ChartData cc = data.get(i);
			value = (double)cc.getValue();
			if(val > value) val = value;
		}
		return val;
	}
	/**
	 * Highest getValue, starting from 0, so a list holding only negative values yields 0.
	 */
	private double maximumValue()
	{
		double value, val = 0;
		for(int i=0; i< data.size(); i++)
		{
			ChartData cc = data.get(i);
			value = (double) cc.getValue();
			if(val < value) val = value;
		}
		return val;
	}

	/**
	 * Splits range into gridline steps. The exponent keeps its fraction, so 10 to that power is
	 * about range itself and divider comes out as 1 or 0. The first branch therefore normally
	 * applies and gives six steps of range/6: for a range of 250 that is a base of about 41.67 and
	 * a divider of 6. rem is then near zero and adds no steps.
	 */
	void divide(double range)
	{
		double decimals = Math.log10(range);
		base = Math.pow(10, decimals);
		divider = Math.floor(range/base);
		double rem = divider == 0 ? 0 : range-divider*base;
		if(divider == 1 || divider == 0)
			{base /= 6D; divider = 6D;}
		else if(divider == 2 || divider == 4 || divider == 3)
			{base /= 2D; divider *= 2D;}

		int addition = (int)(rem/base);
		divider += addition;
	}
	/**
	 * Largest power of ten not above val: 72 gives 10 and 0.35 gives 0.1. A val of 0 gives 0. A
	 * negative val makes log10 NaN, which casts to exponent 0 and gives 1.
	 */
	double calcBase(double val)
	{
		double base = 0;
		if(val != 0)
		{
			int exp = (int)Math.floor(Math.log10(val));
			base = Math.pow(10, exp);					// guarantees base provides a best fit
		}
		return base;
	}
    /**
     * Picks one of four scales from the extremes. min and max come from setData, or min is 0 when
     * zoomToFit is false.
     */
    void configAxises(double min, double max)
    {
    	double temp;
    	offset = 0;
    	// No positive maximum, as with null or empty data: three unit steps from 0, with half a
    	// unit of padding.
    	if(max == 0)
    	{
    		offset=0;
    		divider = 3;
    		base = 1;
        	padding = 0.5;
    	}
    	else
    	if(min == max)
    	{
    		// All values are equal, so the scale starts at that value. For 72 this gives base 10
    		// and gridlines labelled 72, 82, 92 and 102, with the flat line on the lowest
    		// gridline.
    		offset = max;
    		divider = 3;
    		base = calcBase(max);
        	padding = base/2D;
    	}
    	else
    	if(min == 0 && max > min)
    	{
        	// Zero-based scale. Padding is 15% of max, capped at half a step; a max of 120 gives
        	// base 20, divider 6 and padding min(18, 10) = 10.
        	temp = max * 0.15;							// top padding value
        	divide(max);								// get base and divider
        	offset = 0;									// minimum fixed 0!!
        	if(temp > base / 2D)
        	{
        		padding = base / 2D;
        	}
        	else
        	{
        		padding = temp;
        	}
    	}
    	else
    	{
        	// Otherwise the scale spans only max - min, starting at min, with the same capped
        	// padding. Values from 60 to 90 give base 5, divider 6 and padding min(4.5, 2.5) =
        	// 2.5.
        	temp = (max - min) * 0.15;					// top and bottom padding
        	offset = min;								// now it's minimum value!!
        	divide(max-min);							// get base and divider
        	if(temp > base / 2D)
        	{
        		padding = base / 2D;
        	}
        	else
        	{
        		padding = temp;
        	}
    	}
    }
    private void drawAxis(Canvas canvas, float xStart, float yStart, float xEnd, float yEnd)
	{
		// ls is a top margin, half the bottom band, left free above the highest gridline.
		float ls = yStart/2;
		float dy;
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#999999"));
		paint.setStrokeWidth(2);
		// The horizontal axis sits yStart above the bottom, leaving a band for the date callouts.
		canvas.drawLine(xStart, 0, xStart, yEnd - yStart, paint);
		canvas.drawLine(xStart-1, yEnd - yStart, xEnd, yEnd - yStart, paint);

		paint = new Paint();
		paint.setColor(Color.parseColor("#AAAAAA"));
		paint.setStrokeWidth(1);
		float step;
		int dec_len = maxDecimals();
		// Total value span drawn: divider steps plus padding at both ends. With base 20, divider 6
		// and padding 10 this is 140, and seven gridlines fall at values 10 to 130, labelled 0 to
		// 120.
		double max = divider*base + padding*2;
		// An extra gridline fits when padding is at least one step. The loop draws count + 1
		// lines.
		double index, count = padding<base? divider : divider+1;
		String number;
		for(int i=0; i<= count; i++)
		{
			index = i*base+padding;
			// Pixels per value unit. drawChart computes the same scale, so points line up with the
			// gridlines.
			dy = (float)((yEnd - yStart - ls)/max);
			step = (float) (index * dy);
			canvas.drawLine(xStart, yEnd - yStart - step, xEnd, yEnd - yStart - step, paint);
			// Whole-number steps use a one-decimal pattern. Fractional steps use zero-padded
			// strings so the labels share a width.
			if(base >= 1)
			{
					drawText(canvas, String.valueOf(new DecimalFormat("#.#").format(i*base+offset)), xStart, xStart-xStart/10f, yEnd - yStart - step);
			}
			else
			{
				number = decimalString((float)(i*base+offset), dec_len);
				drawText(canvas, number, xStart, xStart-xStart/10f, yEnd - yStart - step);
			}
		}
	}

	/**
	 * For fractional steps, returns the length of the longest label string among gridlines 1 to
	 * divider. Returns 0 when base is at least 1.
	 */
	private int maxDecimals()
	{
		int decs, sum=0;
		String s;
		for(int i=1; i<= divider; i++)
		{
			if(base >= 1)
				continue;
			else
				s = String.valueOf((float)(i*base+offset));
			decs = s.length();
			if(sum < decs)
				sum = decs;
		}
		return sum;
	}
	/**
	 * Pads with zeros to max characters, so 0.1 with max 4 becomes 0.10. When max exceeds 7 the
	 * padded string has at least 8 characters, so cutting it to 6 cannot go out of range.
	 */
	private String decimalString(float value, int max)
	{
		String s = String.valueOf(value);
		for(int i=s.length(); i<max; i++)
			s+="0";
		if(max > 7)
			s = s.substring(0, 6);
		return s;
	}

	private void drawText(Canvas canvas, String text, float unit, float x, float y)
	{
		// Size scales with unit, which is the left margin xStart, so labels grow with the view
		// width.
		float textSize = unit*(Crondroid.isTablet(getContext())? 0.22f : 0.25f);		// y label text size
		Paint tpaint = new Paint();
        tpaint.setColor(Color.BLACK);
        tpaint.setTextSize(textSize);
        tpaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        tpaint.setTextAlign(Paint.Align.RIGHT);
        tpaint.setAntiAlias(true);
        Rect textBounds = new Rect();
        tpaint.getTextBounds(text, 0, text.length(), textBounds);
        float text_x = x + getPaddingLeft() + 1;
        // ascent is negative, so subtracting half of ascent plus descent centres the text
        // vertically on y.
        float text_y = y - 1 - (tpaint.descent() + tpaint.ascent()) / 2;
        canvas.drawText(text, text_x, text_y, tpaint);
	}
	/**
	 * Draws a callout under the first point: a small triangle tip at (mark_x, mark_y) above a
	 * rounded box. The box reaches a quarter of its length left of the tip and three quarters
	 * right, keeping it inside the left edge, and the text is centred in the box.
	 */
	private void drawDateTextOnStart(Canvas canvas, Day day, float unit, float yaxis, float mark_x, float mark_y)
	{
		Paint tpaint = new Paint();
	    Rect textBounds = new Rect();
	    String text = getDateText(day);
	    setPaintAttribs(tpaint, unit, textBounds, text);
		// For a phone with unit 54 this gives length 89.1, height 44.55, tip height t 14.85 and
		// corner radius r 8.91.
		float length = unit*(Crondroid.isTablet(getContext())? 1.5f : 1.65f);
		float height = length*0.5f; // height relative to length
		float t = height/3f;
		float r = height*0.2f;
		float mx = mark_x+1; 		// icon draw over marked date point
	 	Path path = new Path();
		// Traces the top edge leftwards from the tip, then the left, bottom and right edges, each
		// corner a quarter arc of radius r, and closes back at the tip.
		path.moveTo(mx, mark_y);
		path.lineTo(mx-t/2, mark_y+t);
		path.lineTo(mx-(length/4) + r, mark_y+t);
		path.arcTo(new RectF(mx-length/4,  mark_y+t, mx-length/4 +2*r, mark_y+t + 2*r), 270, -90);
		path.lineTo(mx-length/4, mark_y+t+height-r);
		path.arcTo(new RectF(mx-length/4,mark_y+t+height-2*r,mx-length/4+2*r,mark_y+t+height), 180, -90);
		path.lineTo(mx+3*length/4-r, mark_y+t+height);
		path.arcTo(new RectF(mx+3*length/4-2*r,mark_y+t+height-2*r,mx+3*length/4,mark_y+t+height), 90, -90);
		path.lineTo(mx+3*length/4, mark_y+t+r);
		path.arcTo(new RectF(mx+3*length/4-2*r,mark_y+t,mx+3*length/4,mark_y+t+2*r), 0, -90);
		path.lineTo(mx+t/2, mark_y+t);
		path.close();
		// Fills from white to light grey over the box height, then strokes the same path in
		// date_bg_color as a border.
		LinearGradient lg = new LinearGradient(mx, mark_y+t+1, mx, mark_y+t+height-1,
	    		Color.parseColor("#FFFFFF"),
	    		Color.parseColor("#F5F5F5"),Shader.TileMode.CLAMP);
		Paint apaint = new Paint();
		apaint.setShader(lg);
		canvas.drawPath(path, apaint);
	    apaint = new Paint();
	    apaint.setColor(date_bg_color);
	    apaint.setStyle(Paint.Style.STROKE);
	    apaint.setStrokeWidth(1f);
	    canvas.drawPath(path, apaint);

	    // The baseline sits at the box's vertical centre plus 0.4 of the text height, so the text
	    // appears centred.
	    canvas.drawText(text, mx + length/4, mark_y+t+height/2+textBounds.height()*0.4f, tpaint);
	}

	/**
	 * Mirrors drawDateTextOnStart for the last point. The box reaches three quarters of its length
	 * left of the tip, keeping it inside the right edge, and the tip moves 1 pixel left.
	 */
	private void drawDateTextOnEnd(Canvas canvas, Day day, float unit, float yaxis, float mark_x, float mark_y)
	{
		Paint tpaint = new Paint();
	    Rect textBounds = new Rect();
	    String text = getDateText(day);
	    setPaintAttribs(tpaint, unit, textBounds, text);
	    tpaint.getTextBounds(text, 0, text.length(), textBounds);
		float length = unit*(Crondroid.isTablet(getContext())? 1.5f : 1.65f);

		float height = length*0.5f; // height relative to length
		float t = height/3f;
		float r = height*0.2f;
		float mx = mark_x-1; 		// icon draw over marked date point
	 	Path path = new Path();
		path.moveTo(mx, mark_y);
		path.lineTo(mx-t/2, mark_y+t);
		path.lineTo(mx-(length/4) + r, mark_y+t);
		path.arcTo(new RectF(mx-3*length/4,  mark_y+t, mx-3*length/4 +2*r, mark_y+t + 2*r), 270, -90);
		path.lineTo(mx-3*length/4, mark_y+t+height-r);
		path.arcTo(new RectF(mx-3*length/4,mark_y+t+height-2*r,mx-3*length/4+2*r,mark_y+t+height), 180, -90);
		path.lineTo(mx+length/4-r, mark_y+t+height);
		path.arcTo(new RectF(mx+length/4-2*r,mark_y+t+height-2*r,mx+length/4,mark_y+t+height), 90, -90);
		path.lineTo(mx+length/4, mark_y+t+r);
		path.arcTo(new RectF(mx+length/4-2*r,mark_y+t,mx+length/4,mark_y+t+2*r), 0, -90);
		path.lineTo(mx+t/2, mark_y+t);
		path.close();
		LinearGradient lg = new LinearGradient(mx, mark_y+t+1, mx, mark_y+t+height-1,
	    		Color.parseColor("#FFFFFF"),
	    		Color.parseColor("#F5F5F5"),Shader.TileMode.CLAMP);
		Paint apaint = new Paint();
		apaint.setShader(lg);
		canvas.drawPath(path, apaint);
	    apaint = new Paint();
	    apaint.setColor(date_bg_color);
	    apaint.setStyle(Paint.Style.STROKE);
	    apaint.setStrokeWidth(1f);
	    canvas.drawPath(path, apaint);

	    canvas.drawText(text, mx - length/4, mark_y+t+height/2+textBounds.height()*0.4f, tpaint);
	}

	/**
	 * Callout for points between the ends, with the box centred on the tip.
	 */
	private void drawDateText(Canvas canvas, Day day, float unit, float yaxis, float mark_x, float mark_y)
	{
		Paint tpaint = new Paint();
	    Rect textBounds = new Rect();
	    String text = getDateText(day);
	    setPaintAttribs(tpaint, unit, textBounds, text);
		float length = unit*(Crondroid.isTablet(getContext())? 1.5f : 1.65f);
		float height = length*0.5f; // height relative to length
		float t = height/3f;
		float r = height*0.2f;
		float mx = mark_x; 		// icon draw over marked date point
	 	Path path = new Path();
		path.moveTo(mx, mark_y);
		path.lineTo(mx-t/2, mark_y+t);
		path.lineTo(mx-length/2 + r, mark_y+t);
		path.arcTo(new RectF(mx-length/2, mark_y+t, mx-length/2 + 2*r, mark_y+t + 2*r), 270, -90);
		path.lineTo(mx-length/2, mark_y+t+height-r);
		path.arcTo(new RectF(mx-length/2,mark_y+t+height-2*r,mx-length/2+2*r,mark_y+t+height), 180, -90);
		path.lineTo(mx+length/2-r, mark_y+t+height);
		path.arcTo(new RectF(mx+length/2-2*r,mark_y+t+height-2*r,mx+length/2,mark_y+t+height), 90, -90);
		path.lineTo(mx+length/2, mark_y+t+r);
		path.arcTo(new RectF(mx+length/2-2*r,mark_y+t,mx+length/2,mark_y+t+2*r), 0, -90);
		path.lineTo(mx+t/2, mark_y+t);
		path.close();
		LinearGradient lg = new LinearGradient(mx, mark_y+t+1, mx, mark_y+t+height-1,
	    		Color.parseColor("#FFFFFF"),
	    		Color.parseColor("#F5F5F5"),Shader.TileMode.CLAMP);
		Paint apaint = new Paint();
		apaint.setShader(lg);
		canvas.drawPath(path, apaint);
	    apaint = new Paint();
	    apaint.setColor(date_bg_color);
	    apaint.setStyle(Paint.Style.STROKE);
	    apaint.setStrokeWidth(1f);
	    canvas.drawPath(path, apaint);
	    canvas.drawText(text, mx, mark_y+t+height/2+textBounds.height()*0.4f, tpaint);
	}
	/**
	 * Text size is 0.33 or 0.375 of unit when oneYearPeriod is set, else 0.22 or 0.25. textBounds
	 * is filled for the callers' baseline.
	 */
	private void setPaintAttribs(Paint tpaint, float unit, Rect textBounds, String text) {
		float textSize;
		if(oneYearPeriod) textSize = unit*(Crondroid.isTablet(getContext())? 0.33f : 0.375f);		// x label text size
		else
			textSize = unit*(Crondroid.isTablet(getContext())? 0.22f : 0.25f);
	    tpaint.setColor(Color.BLACK);
	    tpaint.setTextSize(textSize);
	    tpaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
	    tpaint.setTextAlign(Paint.Align.CENTER);
	    tpaint.setAntiAlias(true);
	    tpaint.getTextBounds(text, 0, text.length(), textBounds);
	}
	/**
	 * Uses the locale's medium date when the first and last days fall in different years, and the
	 * month-only format otherwise.
	 */
	private String getDateText(Day day) {
		String text; // get x label text
		if(!oneYearPeriod) text = DateFormat.getMediumDateFormat(getContext()).format(day.getTime());
		else text = Utils.monthOnlyFormat.format(day.getTime());
		return text;
	}

	private void drawChart(Canvas canvas, float xStart, float yStart, float xEnd, float yEnd)
	{
		// Uses the same margins and value-to-pixel scale as drawAxis.
		float ls = yStart/2;
		float dy;
		Paint paint, apaint;
		Path apath = new Path();

		paint = new Paint();
		paint.setColor(Color.parseColor("#AAAAAA"));
		paint.setStrokeWidth(1);
		double max = divider*base + padding*2;
		dy = (float)((yEnd - yStart - ls)/max);
		float dx = (float)((xEnd-xStart)/(count-1));
		// With one point, count - 1 is 0 and the division gives infinity, so dx is forced to 0.
		if(count == 1) dx = 0;

		// di is the index step between middle callouts. It starts at n/5, where n = size - 1.
		int di = (data.size() - 1)/((int)count_displayed +1);
		int dr = (data.size() - 1) - ((int)count_displayed +1)*di;
		// Grows di until the leftover after five steps is smaller than one step. With 34 points, n
		// is 33, di is 6 and the leftover is 3. Callouts go at 6, 12, 18 and 24; 30 equals di*ct
		// and is skipped, so it does not crowd the end callout at 33.
		while (dr >= di) { di++; dr = (data.size() - 1) - ((int)count_displayed +1)*di; }
		float x = 0,y;
		ChartData cc;

		int ct=0;
		try
		{
			// di is 0 only for an empty list. There this division throws and is caught, leaving ct
			// at 0 and the loop below empty.
			ct = (data.size() - 1)/di;
		}catch(ArithmeticException ae){ae.printStackTrace();}
		// Must run before the callouts, which read oneYearPeriod.
		determineIfOneYearPeriod();
		for(int i=0; i< data.size(); i++)
		{
			cc = data.get(i);
			x = xStart+i*dx;
			// The value is measured from offset and lifted by padding, so a value equal to offset
			// lands on the lowest gridline, 1 pixel above it.
			y = (float)(yEnd - yStart-1 - (cc.getValueOfChart()-offset + padding)*dy);
			if(i == 0) apath.moveTo(x, y);
			else apath.lineTo(x, y);
			// The first and last points always get a gridline and an edge-aligned callout; a
			// single point gets only the start one.
			if(i==0){
				canvas.drawLine(x, 0, x, yEnd - yStart, paint);
				drawDateTextOnStart(canvas, (cc.getDay()), xStart, yStart, x, yEnd - yStart);
			}
			else if(i == data.size()-1){
				canvas.drawLine(x, 0, x, yEnd - yStart, paint);
				drawDateTextOnEnd(canvas, (cc.getDay()), xStart, yStart, x, yEnd - yStart);
			}
			else
			if(di != 0 && i%di == 0 && i != di*ct){
				canvas.drawLine(x, 0, x, yEnd - yStart, paint);
				drawDateText(canvas, (cc.getDay()), xStart, yStart, x, yEnd - yStart);
			}
			else
				if(di == 0)
				{
					canvas.drawLine(x, 0, x, yEnd - yStart, paint);
					drawDateText(canvas, (cc.getDay()), xStart, yStart, x, yEnd - yStart);
				}
		}
		apaint = new Paint();
        apaint.setAntiAlias(true);
        apaint.setColor(chart_color);
        apaint.setStrokeWidth(2);
        apaint.setStyle(Paint.Style.STROKE);
        // A single point has no segment to stroke, only its dot.
        if(count > 1)
        	canvas.drawPath(apath, apaint);
        // Dots of radius 5 are drawn only for up to 31 points, at the same coordinates as the
        // path.
        if(data.size() <= 31)
        {
        	apaint.setStyle(Paint.Style.FILL);
        	for(int i=0; i< data.size(); i++)
        	{
        		cc = data.get(i);
        		x = xStart+i*dx;
        		y = (float)(yEnd - yStart - 1- (cc.getValueOfChart() -offset + padding)*dy);
        		canvas.drawCircle(x, y, 5f, apaint);
        	}
        }
	}

	/**
	 * Sets oneYearPeriod true when the first and last days share a year. With two points or fewer
	 * it is set true without comparing.
	 */
	private void determineIfOneYearPeriod() {
		if(data.size() > 2)
		{
			Day start = data.get(0).getDay();
			Day end = data.get(data.size()-1).getDay();
			if(start.getYear() != end.getYear()) oneYearPeriod = false;
			else oneYearPeriod = true;
		}
		else oneYearPeriod = true;

	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float width = (float)getWidth();
		float height = (float)getHeight();
        // The left margin for value labels is a fifteenth of the width, the bottom band is 1.5
        // times it and the right margin half of it. Width 800 gives about 54.3, 81.5 and an xEnd
        // of 772.8.
        float xStart = width/15f+1;
        float yStart = xStart+xStart/2;
        float xEnd = width - xStart/2;

        // The scale is rebuilt on every draw from the cached extremes.
        if(zoomToFit)
        	configAxises(minimum, maximum);
        else
        	configAxises(0, maximum);

        // Axes are drawn even without data, using the default scale configAxises picks for max 0.
        drawAxis(canvas, xStart, yStart, xEnd, height);
        if(data != null)
			drawChart(canvas, xStart, yStart, xEnd, height);

    }

}
