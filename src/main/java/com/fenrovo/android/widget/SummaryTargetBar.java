/*
 * Draws a horizontal progress bar for one nutrient against its target, with a label centred over
 * it. onDraw paints a grey track, then a coloured fill whose width comes from getPercentage, then
 * a nine-patch frame, and finally the label. resetText rebuilds the label whenever the target or
 * amount changes, using the stored name, units, amount, target minimum and optional kcal.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.fenrovo.android.R;
import com.fenrovo.android.model.Target;

public class SummaryTargetBar extends View {

	private String text;
	private String name;
	private String units;
	private Target target;
	private double amount;
	private Double kcal;
	
	private NinePatchDrawable npd;
	private Drawable grey;
	private Drawable yellow;
	private Drawable green;
	private Drawable red;
	
	public SummaryTargetBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		text = "Untitled Text";
		
		setFocusable(true);

		// The drawables are loaded once here and given new bounds on every draw.
		npd = (NinePatchDrawable) getResources().getDrawable(R.drawable.ic_trans_corner_grey);
		grey = getResources().getDrawable(R.drawable.ic_grey_bar);
		yellow  = getResources().getDrawable(R.drawable.ic_yellow_bar);
		green = getResources().getDrawable(R.drawable.ic_green_bar);
		red = getResources().getDrawable(R.drawable.ic_red_bar);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawBar(canvas);
		drawText(canvas);
		
	}

	public int getEffectiveWidth() {
		return getWidth() - (getPaddingLeft() + getPaddingRight());
	}

	public int getEffectiveHeight() {
		return getHeight() - (getPaddingTop() + getPaddingBottom());
	}

	/**
	 * A target must be set before the first draw, because the colour choice below reads
	 * target.getMax() without a null check.
	 */
	private void drawBar(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		Rect wholeBar = new Rect(
				getPaddingLeft(), 
				getPaddingTop(), 
				getWidth(), 
				getHeight()
			); 
				
		grey.setBounds(wholeBar);
		grey.draw(canvas);
		
		Rect rect = new Rect(
				getPaddingLeft(), 
				getPaddingTop(), 
				(int) Math.min(getWidth() * getPercentage(), getWidth()), 
				getHeight()
		);
		
		// Red for an amount above the maximum takes priority over yellow for one below the
		// minimum. Otherwise the fill is green, including when no bound applies.
		if(target.getMax() != null && amount > target.getMax()){
			red.setBounds(rect);
			red.draw(canvas);
		}else if(target.getMin() != null && amount < target.getMin()){
			yellow.setBounds(rect);
			yellow.draw(canvas);
		}else{
			green.setBounds(rect);
			green.draw(canvas);
		}
		
		Rect whole = new Rect(
				getPaddingLeft(), 
				getPaddingTop(), 
				getWidth(), 
				getHeight()
		);
		// The frame is drawn last so it lies over both the track and the fill.
		npd.setBounds(whole);
		npd.draw(canvas);
	}
	
	/**
	 * Returns the fraction of the width to fill. Amount 45 with minimum 60 gives 0.75, or 300 of
	 * 400 pixels. A minimum of 0 returns 100 or 0, which after the cap means full or empty. With
	 * only a maximum, the raw amount is returned.
	 */
	private float getPercentage() {
		if(target == null || (target.getMin() == null && target.getMax() == null)){
			return 0;
		} 
		
		else if(target.getMin() != null && target.getMin() == 0){
			return amount > 0 ? 100 : 0;
		}
		
		else {
			return (float) (target.getMin() != null ? (amount/target.getMin()) : amount);
		}        
	}

	private void drawText(Canvas canvas) {
		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setShadowLayer(3, 0, 0, Color.GRAY);
		textPaint.setTextSize(getHeight() * .35f);
		textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		textPaint.setAntiAlias(true);

		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		float textWidth = textPaint.measureText(text);
		// Centres the text vertically inside the padding by its measured height, then shifts it
		// down by the ascent because drawText takes a baseline.
		float textHeight = bounds.height() + textPaint.descent();
		float x = getPaddingLeft() + ((getEffectiveWidth() - textWidth) / 2f);
		float y = getPaddingTop() + ((getEffectiveHeight() - textHeight) / 2f) - textPaint.ascent();

		canvas.drawText(text, x, y, textPaint);
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		text = s;
		invalidate();
	}
	
	public void setTarget(Target t) {
		target = t;
		resetText();
	}
	
	public void setAmount(double a) {
		amount = a;
		resetText();
	}
	
	public void setAmount(double a, Double k) {
		amount = a;
		kcal = k;
		resetText();
	}
	
	/**
	 * Amounts above 999 round to a whole number, so 1234.56 becomes "1235". Smaller ones keep one
	 * decimal, so 45 becomes "45.0".
	 */
	private String formatAmount(double amount){
		if(amount > 999){
			return Integer.toString((int) Math.round(amount));
		}else{
			return Double.toString((Math.round(amount * 10))/10d);
		}
	}
    
	private void resetText() {
		// show progress towards the minimum, if target is set
		if (target != null && target.getMin() != null) {
			// Example: name Protein, amount 45, minimum 60, unit g and kcal 300 give "Protein 45.0
			// / 60.0 g (75%), 300.0 kcal". A minimum of 0 reports 100% for any positive amount.
			double percentage = 0;
			if (target.getMin() != 0) {
				percentage = (int) Math.round(100d * amount / target.getMin());
			} else {
				percentage = (amount > 0 ? 100 : 0);
			}
			setText(getName() + " " + formatAmount(amount) + " / " + formatAmount(target.getMin()) + " " + getUnit() + " (" + (int) Math.round(percentage) + "%)" + 
					(kcal != null ? ", "+formatAmount(kcal)+" kcal" : ""));
			if(target.getMax() != null && amount > target.getMax()){
			}
		} 
		// otherwise, show just how much is absorbed:
		else {
			// Without a minimum, only the amount is shown, such as "Protein: 45.0 g", with no
			// percentage or kcal part.
			setText(getName() + ": " + formatAmount(amount) + " " + getUnit());
		}
	}

	private String getUnit() {
		return units;
	}

	private String getName(){
		return name;
	}

	/**
	 * Does not rebuild the text, so new units appear only after the next setTarget or setAmount.
	 */
	public void setUnits(String units) {
		this.units = units;
	}

	public void setName(String name) {
		this.name = name;
		setText(name);
	}
}
