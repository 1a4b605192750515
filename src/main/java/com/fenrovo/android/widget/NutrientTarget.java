/*
 * Compound view that inflates a small or large layout into itself, holding a percent label, a name
 * label and a NutrientTargetChart. setData writes the rounded percent (or "n/a") and the name,
 * then passes the values on to the chart.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.model.Target;

public class NutrientTarget extends RelativeLayout {

	private TextView tvPercent;
	private TextView tvName;
	private NutrientTargetChart chart;

	public NutrientTarget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Views inflated from XML always use the large layout.
		init(NutrientTargetChart.SIZE.LARGE);
	}

	public NutrientTarget(Context context, NutrientTargetChart.SIZE size) {
		super(context);
		init(size);
	}

	private void init(NutrientTargetChart.SIZE size) {
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) getContext().getSystemService(inflater);
		if (size == NutrientTargetChart.SIZE.SMALL) {
			li.inflate(R.layout.nutrient_target_small, this, true);
		} else {
			li.inflate(R.layout.nutrient_target, this, true);
		}
		tvPercent = (TextView) findViewById(R.id.tvPercent);
		tvName = (TextView) findViewById(R.id.tvName);
	    chart = (NutrientTargetChart) findViewById(R.id.chart);
	    // Both layouts must contain a chart with this id; its size is set before any data arrives.
	    chart.setSize(size);
	}

	public void setColor(int color) {
		chart.setColor(color);
	}
	
	public void setData(double percent, double amount, String name, Target t) {
		// Negative percent marks a missing target and is shown as "n/a".
		if (percent < 0) {
			tvPercent.setText("n/a");
		}
		else {
			// Rounded to a whole number, so 66.6 shows as "67%".
			tvPercent.setText((int)Math.round(percent)+"%");
		}
		tvName.setText(name);
		chart.setData(amount, t);
	}

	public void setData(double percent, String name) {
		if (percent < 0) {
			tvPercent.setText("n/a");
		}
		else {
			tvPercent.setText((int)Math.round(percent)+"%");
		}
		tvName.setText(name);
		// This overload hands the percent itself to the chart instead of an amount and target.
		chart.setData(percent);
	}

}
