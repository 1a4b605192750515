package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.fenrovo.android.model.Target;

/**
 * Displays a progress bar related to a target. The fill of the bar depends on where the nutrient stands with
 * respect to its target minimum. The text displays how much of the target has been absorbed.
 * @see Target
 */
public class TargetBar extends View {

	private String text;
	private String name;
	private String units;
	private Target target;
	private double amount;
	private Double kcal;
	private int bgcolor1 = Color.GREEN;
	private int bgcolor2 = Color.YELLOW;
	private int bordercol = Color.GRAY;

	public TargetBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		text = "Untitled Text";
		setFocusable(true);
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
	 * Draws the border, the background and the filled bar.
	 * @param canvas the paintable canvas
	 */
	private void drawBar(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);

	  	// The grey border rectangle, then a light grey face inset by 2 px, leave a 2 px outline.
	  	RectF border = new RectF(
		  	getPaddingLeft(), 
		  	getPaddingTop(), 
		  	getWidth(), 
		  	getHeight()
		);
        paint.setColor(bordercol);
        canvas.drawRoundRect(border, 5, 5, paint);

	  	border.inset(2,2);
        paint.setColor(Color.rgb(204, 204, 204));
        canvas.drawRoundRect(border, 5, 5, paint);

        // The gradient spans the whole view diagonally rather than the fill, so a short fill shows
        // only colours near bgcolor1. CLAMP holds the end colours beyond the line.
        paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), bgcolor1, bgcolor2, Shader.TileMode.CLAMP));

		// The width is capped at the view. The 2 px inset keeps the fill inside the outline.
		RectF rect = new RectF(
				getPaddingLeft(), 
				getPaddingTop(), 
				Math.min(getWidth() * getPercentage(), getWidth()), 
				getHeight()
		);
		rect.inset(2,2);
		canvas.drawRoundRect(rect, 5, 5, paint);
	}

	/**
	 * Returns the filled fraction of the bar with respect to the target minimum.
	 * @return the filled fraction, as a float
	 */
	private float getPercentage() {
		// Without a target the raw amount is the fraction, so any amount of 1 or more fills the
		// bar.
		if(target == null) {
			return (float) amount;
		}
		else if(target.getMin() != null && target.getMin() == 0){
			return amount > 0 ? 100.f : 0.f;
		}
		else {
			return (float) (target.getMin() != null ? (amount/target.getMin()) : amount);
		}
	}

	/**
	 * Draws the bar text centered on the bar.
	 * @param canvas Canvas
	 */
	private void drawText(Canvas canvas) {
		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setShadowLayer(3, 0, 0, Color.GRAY);
		// The text is 55% of the view height and bold.
		textPaint.setTextSize(getHeight() * .55f);
		textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		textPaint.setAntiAlias(true);

		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		float textWidth = textPaint.measureText(text);
		float textHeight = bounds.height() + textPaint.descent();
		float x = getPaddingLeft() + ((getEffectiveWidth() - textWidth) / 2f);
		// ascent is negative, so subtracting it moves the baseline down, which centres the text
		// vertically.
		float y = getPaddingTop() + ((getEffectiveHeight() - textHeight) / 2f) - textPaint.ascent();
		canvas.drawText(text, x, y, textPaint);
	}

	/**
	 * Retrieves the bar text. 
	 * @return the text property
	 * @see Target
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the bar text.
	 * @param s the text of the TargetBar
	 * @see Target
	 */
	public void setText(String s) {
		text = s;
		invalidate();
	}

	/**
	 * Sets the bar gradient from the given color to a half-brightness shade of it.
	 * @param r red 
	 * @param g green
	 * @param b blue
	 */
	public void setColor( int r, int g, int b ) {
		bgcolor1 = Color.rgb(r, g, b);
		// (200, 100, 50) fades to (100, 50, 25). An odd channel rounds up, so 255 becomes 128.
		bgcolor2 = Color.rgb(Math.round(r*.5f), Math.round(g*.5f), Math.round(b*.5f));
		invalidate();
	}

	/**
	 * Sets the start and end colors of the bar gradient.
	 * @param c1 start color
	 * @param c2 end color
	 */
	public void setColors( int c1, int c2 ) {
		bgcolor1 = c1;
		bgcolor2 = c2;
		invalidate();
	}

	/**
	 * Sets the target that the TargetBar will be updated with respect to.
	 * @param t a value for the nutrient target which will be represented by the bar
	 */
	public void setTarget(Target t) {
		target = t;
		resetText();
	}

	/**
	 * Sets the amount that the TargetBar is currently filled.
	 * @param a the consumed amount of the nutrient
	 */
	public void setAmount(double a){
		amount = a;
		resetText();
	}

	/**
	 * Sets the amount that the TargetBar is currently filled.
	 * @param a the consumed amount of the nutrient
	 * @param k amount of calories consumed
	 */
	public void setAmount(double a, Double k) {
		// A null k removes the kcal suffix. The one-argument overload keeps whatever kcal was set
		// before.
		amount = a;
		kcal = k;
		resetText();
	}
	
	/**
	 * Formats an amount, rounded to a whole number above 999 and to one decimal otherwise.
	 * @param amount amount of a nutrient
	 * @return the formatted amount
	 */
	private String formatAmount(double amount){
		// 1234.6 gives "1235" and 12.345 gives "12.3". 999.96 gives "1000.0", because rounding
		// happens after the check.
		if(amount > 999){
			return Integer.toString((int) Math.round(amount));
		}else{
			return Double.toString((Math.round(amount * 10))/10d);
		}
	}

	/**
	 * Rebuilds the bar text from the name, amount, unit and target minimum.
	 */
	private void resetText() {
		// show progress towards the minimum, if target is set
		if (target != null && target.getMin() != null) {
			// Rounded to a whole percent, so 45 of a 60 minimum gives 75. A zero minimum gives 100
			// for any positive amount, else 0.
			double percentage = 0;
			if (target.getMin() != 0) {
				percentage = (int) Math.round(100d * amount / target.getMin());
			} else {
				percentage = (amount > 0 ? 100 : 0);
			}
			setText(getName() + ": " + formatAmount(amount) + " / " + formatAmount(target.getMin()) + " " + getUnit() + " (" + (int) Math.round(percentage) + "%)" + 
					(kcal != null ? ", "+formatAmount(kcal)+" kcal" : ""));
			if(target.getMax() != null && amount > target.getMax()){
			}
		} 
		// otherwise, show just how much is absorbed:
		else {
			// A null name or unit appears as "null" here, so set both before the target or amount.
			setText(getName() + ": " + formatAmount(amount) + " " + getUnit());
		}
	}

	/**
	 * Retrieves the unit measurement string of the TargetBar.
	 * @return the unit, a string
	 */
	private String getUnit() {
		return units;
	}

	/**
	 * Retrieves the name of the nutrient measured by the TargetBar value.
	 * @return the name of the nutrient
	 */
	private String getName(){
		return name;
	}

	/**
	 * Sets the units of the TargetBar value.
	 * @param units the units, as a string
	 */
	public void setUnits(String units) {
		// Does not rebuild the text or redraw. Call setTarget or setAmount afterwards for it to
		// show.
		this.units = units;
	}

	/**
	 * Sets the name of the nutrient measured by the TargetBar value.
	 * @param name the name of the nutrient
	 */
	public void setName(String name) {
		// Replaces the text with the bare name until the next setTarget or setAmount call.
		this.name = name;
		setText(name);
	}
}
