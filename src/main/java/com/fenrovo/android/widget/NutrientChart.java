/*
 * Draws a line chart of a list of ChartData values, with a scaled y axis, grid lines, value labels
 * and date callouts along the x axis. setData caches the list, its size and its minimum and
 * maximum values, then invalidates. Each onDraw derives margins from the view width, runs
 * configAxises to fill the shared fields base, divider, offset and padding, then calls drawAxis
 * and, when data is present, drawChart. Both drawing methods map a value to pixels the same way,
 * so they must read the same axis state. drawChart sets oneYearPeriod before any date label is
 * drawn, because label text and size depend on it.
 */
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

public class NutrientChart extends View {

	private List<ChartData> data;
	private static int chart_color = Color.parseColor("#f36463");
	private static int date_bg_color = Color.parseColor("#DDDDDD");

	/**
	 * Axis state shared by the drawing methods: configAxises and divide write it and drawAxis and
	 * drawChart read it. The value span of the plot is base * divider + 2 * padding, and offset is
	 * the value shown at the first grid line.
	 */
	double padding = 0;
	double divider = 0;
	double base = 0;
	double maximum = 0;
	double offset = 0;
	double minimum = 0;
	double count = 10;
	/**
	 * Used in drawChart to work out the label stride so that no more than this many interior date
	 * labels are drawn.
	 */
	double count_displayed = 4;
	
	boolean zoomToFit = true;
	/**
	 * Recomputed in drawChart before labels are drawn; it switches labels to the month-only format
	 * and a larger text size.
	 */
	boolean oneYearPeriod = false;

	public NutrientChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		if(this.isInEditMode()){
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height always follows width at a 4:3 ratio, whatever the height spec says; a 720 px wide
		// view measures 720 x 540.
		int height = (int) (width * .75f);
		setMeasuredDimension(width, height);
	}

	public void setData(List<ChartData> data, boolean zoomToFit) {
		this.data = data;
		this.zoomToFit = zoomToFit;
		// Size, maximum and minimum are cached here so that onDraw can reconfigure the axes on
		// every frame without scanning the list again.
		this.count = (this.data == null) ? 0 : data.size();
		this.maximum = (this.data == null) ? 0 : maximumValue();
		this.minimum = (this.data == null) ? 0 : minimumValue();
		invalidate();
	}

	private double maximumValue() {
		// Starting at 0 keeps the maximum at 0 or above, so an all-negative or empty list yields
		// 0.
		double max = 0;
		for (int i = 0; i < data.size(); i++) {
			ChartData cc = data.get(i);
			double val = cc.getValue();
			if (max < val) {
				max = val;
			}
		}
		return max;
	}
	
	private double minimumValue() {
		// An empty list leaves this at Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		for (int i = 0; i < data.size(); i++) {
			ChartData cc = data.get(i);
			double val = cc.getValue();
			if (min > val) {
				min = val;
			}
		}
		return min;
	}

	/**
	 * Calculate base and number of divisions for the y axis from the
	 * leading power of ten of the value.
	 */
	void divide(double maxValue) {
		// Example for 350: base = 100 and divider = 3, so rem = 50; the 3 branch below halves base
		// to 50 and doubles divider to 6; addition = 1 gives divider 7, and 7 * 50 covers 350.
		base = Math.pow(10, (int) Math.floor(Math.log10(maxValue)));
		divider = Math.floor(maxValue / base);
		double rem = maxValue - (divider * base);
		// A leading digit of 1 gives too few lines, so the step is cut to a fifth (1200 becomes
		// base 200, divider 5, then 6 after the remainder); leading digits 2 to 4 halve the step
		// instead.
		if (divider == 1) {
			base = base / 5;
			divider = 5;
		} else if (divider == 2 || divider == 4 || divider == 3) {
			base = base / 2;
			divider = divider * 2;
		}
		// Adds whole steps of the final base that fit in the leftover below the leading digit; the
		// rest of the value is left to the padding.
		int addition = (int) (rem / base);
		divider += addition;
	}

	/**
	 * Calculate base without division
	 */
	double calcBase(double val) {
		// The zero check keeps log10 away from 0, which would give negative infinity.
		return (val != 0) ? Math.pow(10, (int) Math.floor(Math.log10(val))) : 0;
	}

	/**
	 * Configure y axis and padding
	 */
	void configAxises(double min, double max) {
		offset = 0;
		// An all-zero or empty data set gets a fixed axis of three unit steps, with half a unit of
		// padding above and below.
		if (max == 0) {
			offset = 0;
			divider = 3;
			base = 1;
			padding = 0.5D;
		} else if (min == max) {
			offset = max;
			divider = 3;
			base = calcBase(max);
			padding = base / 2;
		} else if (min == 0 && max > min) {
			double padding = max * 0.15;
			divide(max);
			offset = 0;
			if (padding > base / 2)
				this.padding = base / 2;
			else
				this.padding = padding;
		} else {
			// Zoomed case: the axis starts at the minimum and only the range between minimum and
			// maximum is divided into steps.
			double padding = (max-min) * 0.15;
			offset = min;
			divide(max-min);
			if (padding > base / 2)
				this.padding = base / 2;
			else
				this.padding = padding;
		}
	}

	/**
	 * Draw graph axis
	 */
	private void drawAxis(Canvas canvas, float leftMargin, float bottomMargin,
			float rightEdge, float bottomEdge) {
		float halfBottomMargin = bottomMargin / 2f;

		// Draw axis
		// ---------

		Paint axis = new Paint();
		axis.setColor(Color.parseColor("#999999"));
		axis.setStrokeWidth(2);

		canvas.drawLine(leftMargin, 0, leftMargin, bottomEdge - bottomMargin,
				axis);
		canvas.drawLine(leftMargin - 1, bottomEdge - bottomMargin, rightEdge,
				bottomEdge - bottomMargin, axis);

		// Draw lines
		// ----------

		Paint lines = new Paint();
		lines.setColor(Color.parseColor("#AAAAAA"));
		lines.setStrokeWidth(1f);

		int dec_len = maxDecimals();
		// Total value range mapped onto the plot height; it must match the formula in drawChart or
		// the grid lines and points will not line up.
		double max = base * divider + padding * 2;
		double count;
		// Adds an extra grid line when the padding is at least a full step.
		if (padding < base) {
			count = divider;
		} else
			count = divider + 1;
		for (int i = 0; i <= count; i++) {
			// Pixels per value unit; half the bottom margin is kept free at the top of the plot.
			float dy = (float) ((bottomEdge - bottomMargin - halfBottomMargin) / max);
			float step = (float) ((dy * ((i * base) + padding)));

			canvas.drawLine(leftMargin, bottomEdge - bottomMargin - step,
					rightEdge,
					bottomEdge - bottomMargin - step, lines);
			// Whole-number steps use "#.#"; fractional steps go through decimalString so that all
			// labels share one width.
			if (base >= 1)
				drawText(canvas,
						String.valueOf(new DecimalFormat("#.#").format((i
								* base)
								+ offset)), leftMargin, leftMargin
								- (leftMargin / 10), bottomEdge
								- bottomMargin - step);
			else
				drawText(canvas, decimalString((float) ((i * base) + offset),
						dec_len), leftMargin, leftMargin - (leftMargin / 10),
						bottomEdge - bottomMargin - step);
		}
	}

	/**
	 * Get the longest label length for fractional axis values
	 */
	private int maxDecimals() {
		// Returns 0 when base is 1 or more, since decimalString is only used for fractional steps.
		int decs = 0;
		for (int i = 1; i <= divider; i++)
			if (base >= 1)
				continue;
			else {
				String str = String.valueOf((float) ((i * base) + offset));
				if (decs < str.length())
					decs = str.length();
			}
		return decs;
	}

	/**
	 * Pad with zeros to max_len, cut to 6 characters when max_len is over 7
	 */
	private String decimalString(float decimal, int max_len) {
		String str = String.valueOf(decimal);
		// Pads with trailing zeros, for example "0.5" with max_len 4 becomes "0.50".
		for (int i = str.length(); i < max_len; i++)
			str += "0";
		// When max_len is over 7, padding has already made the string at least 8 characters long,
		// so the 6-character cut cannot run past its end.
		if (max_len > 7)
			str = str.substring(0, 6);
		return str;
	}

	/**
	 * Draw y axis label
	 */
	private void drawText(Canvas canvas, String text, float leftMargin,
			float x, float y) {
		// Text size scales with the left margin, at 22% on tablets and 25% otherwise.
		float textHeight = leftMargin * (Crondroid.isTablet(getContext()) ? .22f : .25f);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(textHeight);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setAntiAlias(true);
		Rect textRect = new Rect();
		paint.getTextBounds(text, 0, text.length(), textRect);
		// Subtracting half of descent plus ascent centres the text vertically on y, and right
		// alignment ends the label just left of the axis.
		canvas.drawText(text, getPaddingLeft() + x + 1, y - 1
				- ((paint.descent() + paint.ascent()) / 2), paint);
	}

	/**
	 * Draw a rotated date label
	 */
	private void drawDateTextWithRotation(Canvas canvas, Day day,
			float leftMargin, float x, float y) {
		float textHeight = leftMargin * (Crondroid.isTablet(getContext()) ? .22f : .25f);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(textHeight);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setAntiAlias(true);
		Rect textRect = new Rect();
		String text = DateFormat.getMediumDateFormat(getContext()).format(
				day.getTime());
		paint.getTextBounds(text, 0, text.length(), textRect);
		canvas.save();
		// Rotates 50 degrees counter-clockwise about the text baseline point, so the date slants
		// up to the left.
		canvas.rotate(-50, x, y + textRect.height());
		canvas.drawText(text, x, y + textRect.height(), paint);
		canvas.restore();
	}

	/**
	 * Draw date text on the chart
	 */
	private void drawDateTextOnStart(Canvas canvas, Day day, float leftMargin,
			float bottomMargin, float x, float y) {
		Paint paint = new Paint();
		Rect textRect = new Rect();
		String text = getDateText(day);
		
		setPaintAttribs(paint, leftMargin, textRect, text);

		// Callout size comes from the left margin; on a phone with leftMargin 49, bgW is 80.85,
		// bgH is 40.4, the pointer height dy is 13.5 and the corner radius is 8.1.
		float bgW = leftMargin * (Crondroid.isTablet(this.getContext()) ? 1.5f : 1.65f);
		float bgH = bgW * .5f;
		float dy = bgH / 3f;
		float radius = bgH * .2f;
		
		Path fgPath = new Path();
		float anchorX = x + 1;
		// The outline starts at the pointer tip on the x axis, runs down to the box top and then
		// goes round the box counter-clockwise. The box spans from a quarter width left of the
		// anchor to three quarters right of it, so the first label extends into the plot.
		fgPath.moveTo(anchorX, y);
		fgPath.lineTo(anchorX - (dy / 2f), y + dy);
		/* Draw rectangle */
		fgPath.lineTo(anchorX - (bgW / 4f) + radius, y + dy);
		// Each corner arc sweeps -90 degrees, which keeps the path turning counter-clockwise.
		fgPath.arcTo(new RectF(anchorX - (bgW / 4f), y + dy, anchorX - (bgW / 4f) + (2 * radius), y+ dy + (2 * radius)), 270, -90);
		fgPath.lineTo(anchorX - (bgW / 4f), y + dy + bgH - radius);
		fgPath.arcTo(new RectF(anchorX - (bgW / 4f), y + dy + bgH - (2 * radius), anchorX - (bgW / 4f) + (2 * radius), y + dy + bgH), 180, -90);
		fgPath.lineTo(anchorX + (3 * bgW / 4f) - radius, y + dy + bgH);
		fgPath.arcTo(new RectF(anchorX + (3 * bgW / 4f) - (2 * radius), y + dy + bgH - (2 * radius), anchorX + (3 * bgW / 4f), y + dy + bgH), 90, -90);
		fgPath.lineTo(anchorX + (3 * bgW / 4f), y + dy + radius);
		fgPath.arcTo(new RectF(anchorX + (3 * bgW / 4f) - (2 * radius), y + dy, anchorX + (3 * bgW / 4f) , y + dy + (2 * radius)), 0, -90);
		fgPath.lineTo(anchorX + (dy / 2f), y + dy);
		fgPath.close();

		/* Use a shader gradient */
		Shader shader = new LinearGradient(anchorX, y + dy + 1, anchorX, y+ dy + bgH - 1, Color.parseColor("#FFFFFF"), Color.parseColor("#F5F5F5"), Shader.TileMode.CLAMP);
		Paint bgPaint = new Paint();
		bgPaint.setShader(shader);
		
		canvas.drawPath(fgPath, bgPaint);
		
		// Draw border
		Paint fgPaint = new Paint();
		fgPaint.setColor(date_bg_color);
		fgPaint.setStyle(Paint.Style.STROKE);
		fgPaint.setStrokeWidth(1f);
		canvas.drawPath(fgPath, fgPaint);
		// bgW / 4 right of the anchor is the centre of the offset box; 0.4 of the text height
		// roughly centres the baseline vertically.
		canvas.drawText(text, anchorX + (bgW / 4f), y + dy + (bgH / 2f) + (textRect.height() * .4f), paint);
	}

	private void drawDateTextOnEnd(Canvas canvas, Day day, float leftMargin,
			float bottomMargin, float x, float y) {
		Paint paint = new Paint();
		Rect textRect = new Rect();
		String text = getDateText(day);
		setPaintAttribs(paint, leftMargin, textRect, text);

		float bgW = leftMargin * (Crondroid.isTablet(this.getContext()) ? 1.5f : 1.65f);
		float bgH = bgW * .5f;
		float dy = bgH / 3f;
		float radius = bgH * .2f;
		float anchorX = x - 1;
		
		Path fgPath = new Path();
		fgPath.moveTo(anchorX, y);
		fgPath.lineTo(anchorX - (dy / 2f), y + dy);
		/* Draw rectangle */
		fgPath.lineTo(anchorX - (bgW / 4f) + radius, y + dy);
		// Mirror of the start callout: the box reaches three quarters of its width to the left of
		// the anchor, so the last label stays inside the view.
		fgPath.arcTo(new RectF(anchorX - (3 * bgW / 4f), y + dy, anchorX - (3 * bgW / 4f) + (2 * radius), y+ dy + (2 * radius)), 270, -90);
		fgPath.lineTo(anchorX - (3 * bgW / 4f), y + dy + bgH - radius);
		fgPath.arcTo(new RectF(anchorX - (3 * bgW / 4f), y + dy + bgH - (2 * radius), anchorX - (3 * bgW / 4f) + (2 * radius), y + dy + bgH), 180, -90);
		fgPath.lineTo(anchorX + (bgW / 4f) - radius, y + dy + bgH);
		fgPath.arcTo(new RectF(anchorX + (bgW / 4f) - (2 * radius), y + dy + bgH - (2 * radius), anchorX + (bgW / 4f), y + dy + bgH), 90, -90);
		fgPath.lineTo(anchorX + (bgW / 4f), y + dy + radius);
		fgPath.arcTo(new RectF(anchorX + (bgW / 4f) - (2 * radius), y + dy, anchorX + (bgW / 4f) , y + dy + (2 * radius)), 0, -90);
		fgPath.lineTo(anchorX + (dy / 2f), y + dy);
		fgPath.close();
		
		/* Use a shader gradient */
		Shader shader = new LinearGradient(anchorX, y + dy + 1, anchorX, y+ dy + bgH - 1, Color.parseColor("#FFFFFF"), Color.parseColor("#F5F5F5"), Shader.TileMode.CLAMP);
		Paint bgPaint = new Paint();
		bgPaint.setShader(shader);
		
		canvas.drawPath(fgPath, bgPaint);
		
		// Draw border
		Paint fgPaint = new Paint();
		fgPaint.setColor(date_bg_color);
		fgPaint.setStyle(Paint.Style.STROKE);
		fgPaint.setStrokeWidth(1f);
		canvas.drawPath(fgPath, fgPaint);
		// bgW / 4 left of the anchor is the centre of the mirrored box.
		canvas.drawText(text, anchorX - (bgW / 4f), y + dy + (bgH / 2f) + (textRect.height() * .4f), paint);
	}
	
	private void drawDateText(Canvas canvas, Day day, float leftMargin,
			float bottomMargin, float x, float y) {
		Paint paint = new Paint();
		Rect textRect = new Rect();
		String text = getDateText(day);
		setPaintAttribs(paint, leftMargin, textRect, text);

		float bgW = leftMargin * (Crondroid.isTablet(this.getContext()) ? 1.5f : 1.65f);
		float bgH = bgW * .5f;
		float dy = bgH / 3f;
		float radius = bgH * .2f;
		
		Path fgPath = new Path();
		fgPath.moveTo(x, y);
		fgPath.lineTo((x - (dy / 2f)), y + dy);
		/* Draw rectangle */
		fgPath.lineTo(x - (bgW / 2f) + radius, y + dy);
		fgPath.arcTo(new RectF(x - (bgW / 2f), y + dy, x - (bgW / 2f) + (2 * radius), y+ dy + (2 * radius)), 270, -90);
		fgPath.lineTo(x - (bgW / 2f), y + dy + bgH - radius);
		fgPath.arcTo(new RectF(x - (bgW / 2f), y + dy + bgH - (2 * radius), x - (bgW / 2f) + (2 * radius), y + dy + bgH), 180, -90);
		fgPath.lineTo(x + (bgW / 2f) - radius, y + dy + bgH);
		fgPath.arcTo(new RectF(x + (bgW / 2f) - (2 * radius), y + dy + bgH - (2 * radius), x + (bgW / 2f), y + dy + bgH), 90, -90);
		fgPath.lineTo(x + (bgW / 2f), y + dy + radius);
		fgPath.arcTo(new RectF(x + (bgW / 2f) - (2 * radius), y + dy, x + (bgW / 2f) , y + dy + (2 * radius)), 0, -90);
		fgPath.lineTo(x + (dy / 2f), y + dy);
		fgPath.close();
		
		/* Use a shader gradient */
		Shader shader = new LinearGradient(x, y + dy + 1, x, y+ dy + bgH - 1, Color.parseColor("#FFFFFF"), Color.parseColor("#F5F5F5"), Shader.TileMode.CLAMP);
		Paint bgPaint = new Paint();
		bgPaint.setShader(shader);
		
		canvas.drawPath(fgPath, bgPaint);
		
		// Draw border
		Paint fgPaint = new Paint();
		fgPaint.setColor(date_bg_color);
		fgPaint.setStyle(Paint.Style.STROKE);
		fgPaint.setStrokeWidth(1f);
		canvas.drawPath(fgPath, fgPaint);
		canvas.drawText(text, x, y + dy + (bgH / 2f) + (textRect.height() * .4f), paint);
	}
	
	/**
	 * Set paint and rect attributes
	 */
	private void setPaintAttribs(Paint paint, float leftMargin, Rect textRect,
			String text) {
		final float textHeight;
		if (oneYearPeriod) {
			// One-year labels show only the month, so they are drawn half again as large.
			textHeight = leftMargin * (Crondroid.isTablet(this.getContext()) ? 0.33f : 0.375f);
		} else {
			textHeight = leftMargin * (Crondroid.isTablet(this.getContext()) ? 0.22f : 0.25f);
		}
		
		paint.setColor(Color.BLACK);
		paint.setTextSize(textHeight);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		
		// Fills textRect with the text's bounds; the callers use its height to place the baseline.
		paint.getTextBounds(text, 0, text.length(), textRect);
	}

	/**
	 * Format a date label, month only when oneYearPeriod is set
	 */
	private String getDateText(Day day) {
		String text;
		if (!oneYearPeriod) {
			text = DateFormat.getMediumDateFormat(getContext()).format(
					day.getTime());
		} else {
			// Month-only format is used when oneYearPeriod is set.
			text = Utils.monthOnlyFormat.format(day.getTime());
		}
		return text;
	}

	/**
	 * Draw the chart line, points and date labels
	 */
	private void drawChart(Canvas canvas, float leftMargin, float bottomMargin,
			float rightEdge, float bottomEdge) {
		float halfBottomMargin = bottomMargin / 2f;
		Path aPath = new Path();

		Paint lines = new Paint();
		lines.setColor(Color.parseColor("#AAAAAA"));
		lines.setStrokeWidth(1f);

		double max = base * divider + padding * 2;
		// dy uses the same value span as drawAxis. dx spreads the points evenly across the width;
		// with a single point the division by zero is replaced by 0.
		float dy = (float) ((bottomEdge - bottomMargin - halfBottomMargin) / max); // height
																					// pixels
																					// of
																					// graph
		float dx = (float) ((rightEdge - leftMargin) / (count - 1)); // width
																		// pixels
																		// of
																		// graph
		if (count == 1)
			dx = 0;

		
		
		// di is the label stride in points. It starts at (n-1)/5 and grows until the leftover
		// after five strides is smaller than one stride. For n = 20: 19/5 = 3, leftover 4 >= 3, so
		// di = 4 and the leftover drops to -1.
		int di = (data.size() - 1) / ((int) count_displayed + 1);
		int dr = data.size() - 1 - ((int) count_displayed + 1) * di;
		while (dr >= di) {
			di++;
			dr = data.size() - 1 - ((int) count_displayed + 1) * di;
		}

		int ct = 0;
		try {
			// ct is the index of the last multiple of di. With an empty list di stays 0, the
			// division throws and ct keeps 0.
			ct = (data.size() - 1) / di;
		} catch (ArithmeticException ae) {
			ae.printStackTrace();
		}

		// Must run before any date label is drawn, because getDateText and setPaintAttribs read
		// oneYearPeriod.
		determineIfOneYearPeriod();

		for (int i = 0; i < data.size(); i++) {
			ChartData cc = data.get(i);

			// Add point to path
			float x = leftMargin + i * dx;
			// Value minus offset plus padding, scaled by dy, gives the height above the x axis;
			// this matches the grid line positions in drawAxis.
			float y = (float) (bottomEdge - bottomMargin - 1 - ((cc
					.getValueOfChart() - offset + padding) * dy));

			if (i == 0) {
				aPath.moveTo(x, y);
			} else {
				aPath.lineTo(x, y);
			}

			// Draw date
			if (i == 0) {
				// The first and last points always get a grid line and an edge callout whose box
				// faces into the plot.
				canvas.drawLine(x, 0, x, bottomEdge - bottomMargin, lines);
				drawDateTextOnStart(canvas, cc.getDay(), leftMargin,
						bottomMargin, x, bottomEdge - bottomMargin);
			} else if (i == data.size() - 1) {
				canvas.drawLine(x, 0, x, bottomEdge - bottomMargin, lines);
				drawDateTextOnEnd(canvas, cc.getDay(), leftMargin, bottomMargin, x, bottomEdge - bottomMargin);
			} else {
				// Labels every di-th point but skips di * ct, the last multiple, so it does not
				// crowd the end label. For n = 20 and di = 4, labels fall at 4, 8 and 12; 16 is
				// skipped and 19 takes the end callout.
				if (di != 0 && i % di == 0 && i != (di * ct)) {
					canvas.drawLine(x, 0, x, bottomEdge - bottomMargin, lines);
					drawDateText(canvas, cc.getDay(),
							leftMargin, bottomMargin, x, bottomEdge
									- bottomMargin);
				} else if (di == 0) {
					canvas.drawLine(x, 0, x, bottomEdge - bottomMargin, lines);
					drawDateText(canvas, cc.getDay(), leftMargin, bottomMargin, x, bottomEdge - bottomMargin);
				}
			}
		}

		Paint aPaint = new Paint();
		aPaint.setAntiAlias(true);
		aPaint.setColor(chart_color);
		aPaint.setStrokeWidth(2f);
		aPaint.setStyle(Paint.Style.STROKE);
		// One point has no segment to stroke.
		if (count > 1) {
			canvas.drawPath(aPath, aPaint);
		}

		// Dots are skipped for longer series, where they would overlap.
		if (data.size() <= 31) { /* only draw points if there are 31 or less */
			aPaint.setStyle(Paint.Style.FILL);

			for (int i = 0; i < data.size(); i++) {
				ChartData cc = data.get(i);

				// Draw point
				float x = leftMargin + i * dx;
				float y = (float) (bottomEdge - bottomMargin - 1 - ((cc
						.getValueOfChart() - offset + padding) * dy));
				canvas.drawCircle(x, y, 5f, aPaint);
			}
		}
	}
	
	/**
	 * Set oneYearPeriod when the data starts and ends in the same year
	 */
	private void determineIfOneYearPeriod() {
		// Compares only the years of the first and last days; two points or fewer always count as
		// one year.
		if (data.size() > 2) {
			Day start = data.get(0).getDay();
			Day end = data.get(data.size() - 1).getDay();
			if (start.getYear() != end.getYear()) {
				oneYearPeriod = false;
			} else {
				oneYearPeriod = true;
			}
		} else {
			oneYearPeriod = true;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float rightEdge = getWidth();
		float bottomEdge = getHeight();

		// All margins scale with width: for 720 px, leftMargin is 49, bottomMargin is 73.5, and
		// the right edge is pulled in by 24.5.
		float leftMargin = rightEdge / 15 + 1;
		float bottomMargin = leftMargin + (leftMargin / 2);
		rightEdge -= leftMargin / 2f;
		
		// Without zoomToFit the axis is anchored at zero. With it the axis spans the cached
		// minimum to maximum.
		if (zoomToFit) {
			configAxises(minimum, maximum);
		}
		else {
			configAxises(0, maximum);
		}
		

		// The axis and grid are drawn even with no data, using the max == 0 configuration.
		drawAxis(canvas, leftMargin, bottomMargin, rightEdge, bottomEdge);

		if (data != null) {
			drawChart(canvas, leftMargin, bottomMargin, rightEdge, bottomEdge);
		}
	}
}
