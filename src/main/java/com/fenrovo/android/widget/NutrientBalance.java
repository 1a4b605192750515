/*
 * Compound widget that inflates its layout into itself, holds the child labels and a
 * NutrientBalanceChart, and fills them in setData.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovo.android.R;

public class NutrientBalance extends RelativeLayout {
	private NutrientBalanceChart chart;
	private TextView tvMax, tvMin, tvLabel, tvValue;
	
	public NutrientBalance(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public NutrientBalance(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		LayoutInflater li = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this with attachToRoot true adds the layout's views as children, so the
		// findViewById calls below can locate them.
		li.inflate(R.layout.nutrient_balance, this, true);
		
		tvMax = (TextView)findViewById(R.id.tv_maxval);
		tvMin = (TextView)findViewById(R.id.tv_minval);
		tvLabel = (TextView)findViewById(R.id.tv_label);
		tvValue = (TextView)findViewById(R.id.tv_value_label);
		chart = (NutrientBalanceChart)findViewById(R.id.chart);
	}

	/**
	 * Range ends are shown truncated to whole numbers; the full values, with optimal and current,
	 * go to the chart.
	 */
	public void setData(double minVal, double maxVal, double optimal, double curVal, String valueLabel, String label) {
		tvMax.setText(String.valueOf((int)maxVal));
		tvMin.setText(String.valueOf((int)minVal));
		tvValue.setText(valueLabel);
		tvLabel.setText(label);
		
		chart.setData(minVal, maxVal, optimal, curVal);
	}
}
