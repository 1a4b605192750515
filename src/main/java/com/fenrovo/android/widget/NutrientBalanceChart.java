/*
 * Draws a gauge in a square centred in the view: a light 270-degree band open at the bottom, a
 * green glow placed at the optimal value, three tick marks, a grey and red hub, and a red
 * triangular pointer aimed at the current value. setData stores the range and values and
 * invalidates the view, so onDraw rebuilds all geometry from the view's current size. Values map
 * linearly onto angles from 135 to 405 degrees, measured clockwise from the right because screen y
 * grows downward, so the minimum sits at lower left and the maximum at lower right.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class NutrientBalanceChart extends View {

	private static int arcColor = Color.rgb(242, 242, 242);
    /**
     * All four stay zero until setData runs, and with a zero range the glow sits at the top while
     * the pointer stays at the start angle.
     */
    float minVal = 0.0f;
    float maxVal = 0.0f;
    float optimal = 0.0f;
    float curVal = 0.0f;

	public NutrientBalanceChart(Context context, AttributeSet attrs) {
		super(context, attrs);		
		setFocusable(true);

		if (isInEditMode()) {
		}
	}
	
    public void setData(double min, double max, double opt, double cur) {
    	minVal = (float) min;
    	maxVal = (float) max;
    	optimal = (float) opt;
    	curVal = (float) cur;
    	invalidate();
    }
    
	@Override 
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = 0;
		// Using the shorter side keeps the whole dial inside a non-square view.
		if (getWidth() > getHeight()) {
			width = getHeight();
		} else {
			width = getWidth();
		}
		// The band is an eighth of that side, e.g. 40 px for a 320 px square; the radius loses 1
		// px so the anti-aliased outer edge stays inside the view.
		float thickness = (float)width*(1.0f/8.0f);
		
		float radius = (float) width/2.0f - 1.0f;
		float insetRadius = radius - thickness;

		float centerX = getWidth()/2.0f;
		float centerY = getHeight()/2.0f;

		// Set up points for circles end caps.
		float r = radius - thickness/2.0f;
		// Cap centres lie on the band's midline at 45 and 135 degrees, which are the lower right
		// and lower left ends of the band.
		float cap1X = centerX + r * (float) Math.cos(Math.PI / 4.0);
		float cap1Y = centerY + r * (float) Math.sin(Math.PI / 4.0);
		float cap2X = centerX + r * (float) Math.cos(3.0 * Math.PI / 4.0);
		float cap2Y = centerY + r * (float) Math.sin(3.0 * Math.PI / 4.0);
		
		// Set up rectangles necessary to draw the arc outline.
		RectF rectOut = new RectF(getWidth()/2-radius, getHeight()/2-radius, getWidth()/2+radius, getHeight()/2+radius);
		RectF rectCap1 = new RectF(cap1X - thickness/2, cap1Y - thickness/2, cap1X + thickness/2, cap1Y + thickness/2);
		RectF rectCap2 = new RectF(cap2X - thickness/2, cap2Y - thickness/2, cap2X + thickness/2, cap2Y + thickness/2);
		
        // Draw arc outline.
		Path path = new Path();
		// One closed shape is traced: the outer arc clockwise to the lower right end, a half
		// circle around cap 1 onto the inner edge, the inner arc back counterclockwise, then a
		// half circle around cap 2 to the start.
		path.arcTo(rectOut, 135.0f, 270.0f);
		path.arcTo(rectCap1, 45.0f, 180.0f);
		// Insetting turns the outer rectangle into the inner-edge rectangle, so this must come
		// after the outer arc is added.
		rectOut.inset(thickness, thickness);
		path.arcTo(rectOut, 45.0f, -270.0f);
		path.arcTo(rectCap2, -45.0f, 180.0f);
		path.close();
		Paint paint = new Paint();
		paint.setAntiAlias(true);		
		paint.setColor(arcColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		
		// Draw gradient overlay centred on the optimal value.
		paint = new Paint();
		int[] colors = {
			Color.argb(0xff, 83, 121, 7),
			Color.argb(0xcc, 83, 121, 7),
			Color.argb(0x7f, 175, 205, 24),
			Color.argb(0x00, 175, 205, 24),
			Color.argb(0x00, 175, 205, 24)
			};
		float pos[] = {0.0f, 0.29f, 0.56f, 0.86f, 1.0f};
		float gradRadius = (radius + insetRadius) *0.60f;
		float range = maxVal - minVal;
		float optVal1X = centerX;
		float optVal1Y = centerY - radius + thickness/2;
		if (range != 0) {
			// Example: min 0, max 100 and optimal 50 give 135 + 50 * 2.7 = 270 degrees, the top of
			// the band.
			float step = (float) (3.0f * Math.PI / 2.0 / range);
			float r1 = radius - thickness/2;
			optVal1X = centerX + r1 * (float) Math.cos(3.0f * Math.PI / 4.0 + (optimal-minVal) * step);
			optVal1Y = centerY + r1 * (float) Math.sin(3.0f * Math.PI / 4.0 + (optimal-minVal) * step);
		}
		paint.setShader( new RadialGradient(optVal1X, optVal1Y, gradRadius, colors, pos, Shader.TileMode.CLAMP) );
		paint.setAntiAlias(true);
		// Filling the same path with the shader confines the glow to the band.
		canvas.drawPath(path, paint);
		
		// Draw static scale marks.
		float l = insetRadius - thickness/7.0f;
		float x = centerX - l;
		float y = centerY - 0.3f * thickness;
		float len = 0.4f * thickness;
		float x2 = centerX + l;
		float y2 = centerY - 0.3f * thickness;
		float x3 = centerX;
		float y3 = centerY - l;
		int darkgray2 = Color.rgb(82,82,82);
		paint = new Paint();
		paint.setStrokeWidth(thickness/7.0f);
		paint.setColor(darkgray2);
		paint.setAntiAlias(true);
		canvas.drawLine(x, y, x+len, y, paint);
		canvas.drawLine(x2, y2, x2-len, y2, paint);
		canvas.drawLine(x3, y3, x3, y3+len, paint);
				
		// Draw static center circles.
		int fillColor1 = Color.rgb(239,239,239);
		paint = new Paint();
		paint.setColor(fillColor1);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		RectF rectf1 = new RectF(centerX - thickness*0.90f, centerY - thickness*0.90f, centerX + thickness*0.90f, centerY + thickness*0.90f);
		int fillColor2 = Color.rgb(214,33,18);
		Paint fillPaint2 = new Paint();
		fillPaint2.setColor(fillColor2);
		fillPaint2.setStyle(Paint.Style.FILL);
		fillPaint2.setAntiAlias(true);
		RectF rectf2 = new RectF(
				centerX - thickness*0.90f + thickness/7f, 
				centerY - thickness*0.90f + thickness/7f, 
				centerX + thickness*0.90f - thickness/7f, 
				centerY + thickness*0.90f - thickness/7f
				);
		canvas.drawOval(rectf1, paint);
		canvas.drawOval(rectf2, fillPaint2);
		
		// Draw dynamic triangle
		if (curVal > maxVal) curVal = maxVal;
		if (curVal < minVal) curVal = minVal;
		float step = 0;
		// Only a positive range moves the pointer; otherwise step stays 0 and the pointer aims at
		// the minimum angle.
		if (range > 0.0)
			step = (float) (3.0f * Math.PI / 2.0) / range;
		// The tip stops one band thickness short of the band's inner edge.
		float pinRadius = radius - 2.0f * thickness;
		float pinWidth = 0.4f * thickness;
		float pinTopX = centerX + pinRadius * (float) Math.cos(3.0f * Math.PI / 4.0 + (curVal-minVal) * step);
		float pinTopY = centerY + pinRadius * (float) Math.sin(3.0f * Math.PI / 4.0 + (curVal-minVal) * step);
		// The base corners lie pinWidth from the centre, a quarter turn to either side of the
		// pointer angle, so the triangle's base runs through the hub.
		float pinBaseX1 = centerX + pinWidth * (float) Math.cos(3.0f * Math.PI / 4.0 + (curVal-minVal) * step + Math.PI / 2);
		float pinBaseY1 = centerY + pinWidth * (float) Math.sin(3.0f * Math.PI / 4.0 + (curVal-minVal) * step + Math.PI / 2);
		float pinBaseX2 = centerX - pinWidth * (float) Math.cos(3.0f * Math.PI / 4.0 + (curVal-minVal) * step + Math.PI / 2);
		float pinBaseY2 = centerY - pinWidth * (float) Math.sin(3.0f * Math.PI / 4.0 + (curVal-minVal) * step + Math.PI / 2);
		Path pinTriangle = new Path();
		pinTriangle.moveTo(pinTopX, pinTopY);
		pinTriangle.lineTo(pinBaseX1, pinBaseY1);
		pinTriangle.lineTo(pinBaseX2, pinBaseY2);
		fillPaint2.setAntiAlias(true);
		pinTriangle.close();
		canvas.drawPath(pinTriangle, fillPaint2);

	}

}
