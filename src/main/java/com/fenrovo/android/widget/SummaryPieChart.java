/*
 * Draws a donut chart that splits a whole into protein, carbohydrate, lipid and alcohol slices.
 * setValues stores the four shares and calls invalidate; onDraw then sizes each slice by its share
 * of their sum and lays the slices out in that fixed order, clockwise from the three o'clock
 * position. The slice colours are static fields, so calling setColor on any instance recolours
 * every chart drawn afterwards. A total of zero or less draws a plain light-grey disc instead of
 * slices.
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
import com.fenrovo.android.utils.FenrovoQuery;

public class SummaryPieChart extends View {
    private String text;
    private double protein;
    private double carbs;
    private double lipids;
    private double alcohol;
    private double proteinGrams;
    private double carbGrams;
    private double lipidGrams;
    private double alcoholGrams;
    /**
     * These colour fields are shared by all instances. The constructor calls setColor, which
     * assigns them, so they are set before any draw.
     */
    private static int proteinCol;
    private static int carbCol;
    private static int lipidCol;
    private static int alcoholCol = Color.rgb(238, 238, 68);
    /**
     * Degrees left empty after each slice. At 0, total_angle is a full 360 and each start position
     * just adds the previous sweep.
     */
    private static int gap = 0;
    private static int width = 15;
    /**
     * Inset in raw pixels between the white disc and the slices, also used as the stroke width of
     * the separator lines.
     */
    private static int white_space = 3;

    public SummaryPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = "Untitled Text";
        protein = carbs = lipids = alcohol = proteinGrams = carbGrams = lipidGrams = alcoholGrams = 0;
        setFocusable(true);
        setColor(false);

        if (this.isInEditMode()) {
            return;
        }
    }

    /**
     * Picks one of three palettes. The FenrovoQuery user check takes priority, and colorblindMode
     * matters only when that check is false. This method does not call invalidate, so a chart
     * already on screen keeps its old colours until it next redraws.
     */
    public void setColor(boolean colorblindMode) {
        if (!FenrovoQuery.isMercolaUser()) {
            if (colorblindMode == false) {
                proteinCol = Color.rgb(104, 211, 135);
                carbCol = Color.rgb(61, 179, 226);
                lipidCol = Color.rgb(238, 129, 118);
            } else {
                carbCol = Color.rgb(49, 156, 233);
                lipidCol = Color.rgb(238, 57, 60);
                proteinCol = Color.rgb(41, 175, 98);
            }
        } else {
            proteinCol = Color.rgb(49, 156, 233);
            carbCol = Color.rgb(238, 57, 60);
            lipidCol = Color.rgb(41, 175, 98);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        ScreenHelper.dpToPx(getContext(), width);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // h is the shorter side, which keeps the chart circular. For example, a 200x150 view gives
        // h=150 and rect (25,0,175,150), centred horizontally.
        int h = 0;
        if (getWidth() > getHeight()) {
            h = getHeight();
        } else {
            h = getWidth();
        }

        RectF rect = new RectF(
        	(getWidth()/2) - h/2,
        	(getHeight()/2) - h/2,
        	(getWidth()/2) + h/2, 
        	(getHeight()/2) + h/2
    	);

        float sweep_angle = 0;
        float start_pos = 0;
        
        float denom = (float) (protein + carbs + lipids + alcohol);
        
        //initial white circle
		paint.setColor(Color.WHITE);
		canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width()/2, paint);
		// Shrinking the rect by white_space leaves a white rim around the slices. bg is a third of
		// the inner width: 150-6=144 gives bg=48 and a centre hole of radius 24.
		rect.inset(white_space, white_space);
		float bg = rect.width()/3;
        
        // Guards the divisions below, since every share is divided by denom.
        if (denom > 0) {
            float total_angle = 360 - gap*4;
            
            paint.setColor(proteinCol);
            // Example: protein 30, carbs 50, lipids 20 and alcohol 0 give sweeps of 108, 180, 72
            // and 0 degrees, starting at 0, 108 and 288.
            sweep_angle = (float) (total_angle*(protein / denom));
            canvas.drawArc(rect, start_pos, sweep_angle, true, paint);
            start_pos += sweep_angle + gap;
            
            paint.setColor(carbCol);
            sweep_angle = (float) (total_angle*(carbs / denom));
            canvas.drawArc(rect, start_pos, sweep_angle, true, paint);
            start_pos += sweep_angle + gap;

            paint.setColor(lipidCol);
            sweep_angle = (float) (total_angle*(lipids / denom));
            canvas.drawArc(rect, start_pos, sweep_angle, true, paint);
            start_pos += sweep_angle + gap;

            paint.setColor(alcoholCol);
            sweep_angle = (float) (total_angle*(alcohol / denom));
            canvas.drawArc(rect, start_pos, sweep_angle, true, paint);
            start_pos += sweep_angle + gap;
            
            float ang;
            
            // white separator lines at the end of each slice
            ang = (float) (total_angle*(protein / denom) + gap);
            // ang is the end angle of the protein slice plus gap. The line runs from the centre to
            // one pixel past the inset radius. Screen y grows downward, so a positive sine follows
            // drawArc's clockwise direction; 108 degrees lands lower left.
            float lineX = (float) (Math.cos((ang / 180.0f) * Math.PI)*(rect.width()/2 + 1));
            float lineY = (float) (Math.sin((ang / 180.0f) * Math.PI)*(rect.width()/2 + 1));
            paint.setStrokeWidth(white_space);
            paint.setColor(Color.WHITE);
            canvas.drawLine(rect.centerX(), rect.centerY(), rect.centerX() + lineX, rect.centerY() + lineY, paint);
            
            // Each later ang adds the next slice's sweep to the running end angle, matching
            // start_pos above, so every separator sits on a slice boundary.
            ang = (float) (ang + (total_angle*(carbs / denom) + gap));
            lineX = (float) (Math.cos((ang / 180.0f) * Math.PI)*(rect.width()/2 + 1));
            lineY = (float) (Math.sin((ang / 180.0f) * Math.PI)*(rect.width()/2 + 1));
            paint.setStrokeWidth(white_space);
            paint.setColor(Color.WHITE);
            canvas.drawLine(rect.centerX(), rect.centerY(), rect.centerX() + lineX, rect.centerY() + lineY, paint);
            
            ang = (float) (ang + (total_angle*(lipids / denom) + gap));
            lineX = (float) (Math.cos((ang / 180.0f) * Math.PI)*(rect.width()/2 + 1));
            lineY = (float) (Math.sin((ang / 180.0f) * Math.PI)*(rect.width()/2 + 1));
            paint.setStrokeWidth(white_space);
            paint.setColor(Color.WHITE);
            canvas.drawLine(rect.centerX(), rect.centerY(), rect.centerX() + lineX, rect.centerY() + lineY, paint);
            
            ang = (float) (ang + (total_angle*(alcohol / denom) + gap));
            lineX = (float) (Math.cos((ang / 180.0f) * Math.PI)*(rect.width()/2 + 1));
            lineY = (float) (Math.sin((ang / 180.0f) * Math.PI)*(rect.width()/2 + 1));
            paint.setStrokeWidth(white_space);
            paint.setColor(Color.WHITE);
            canvas.drawLine(rect.centerX(), rect.centerY(), rect.centerX() + lineX, rect.centerY() + lineY, paint);
            
            //center circle
            paint.setColor(Color.WHITE);
            // Drawn last so it covers the slice centres and the inner ends of the separators,
            // turning the pie into a ring.
            canvas.drawCircle(rect.centerX(), rect.centerY(), bg/2, paint);
        } else {
            paint.setColor(Color.parseColor("#EEEEEE"));
            // With useCenter false and a 360-degree sweep, the whole oval is filled, giving a grey
            // disc.
            canvas.drawArc(rect, 0, 360, false, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(rect.centerX(), rect.centerY(), bg/2, paint);
        }
        
        
        
    }

    public String getText() {
        return text;
    }

    public void setText(String s) {
        text = s;
        invalidate();
    }
    
    /**
     * Only the first four values size the slices; the gram values are stored for the getters.
     * Delegating last means the single invalidate comes after all eight fields are set.
     */
    public void setValues(double p, double c, double l, double a, double pg, double cg, double lg, double ag) {
        proteinGrams = pg;
        carbGrams = cg;
        lipidGrams = lg;
        alcoholGrams = ag;
        setValues(p,c,l,a);
    }

    public void setValues(double p, double c, double l, double a) {
        carbs = c;
        protein = p;
        lipids = l;
        alcohol = a;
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
    
    public double getAlcohol() {
        return alcohol;
    }
    
    public double getAlcoholGrams() {
        return alcoholGrams;
    }

    public double getLipidGrams() {
        return lipidGrams;
    }

    public double getCarbGrams() {
        return carbGrams;
    }

    public double getProteinGrams() {
        return proteinGrams;
    }

}
