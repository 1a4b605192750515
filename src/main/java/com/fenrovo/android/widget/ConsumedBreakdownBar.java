/*
 * Draws consumed calories as one horizontal bar split into protein, fat, carbs, alcohol and
 * deficit segments, each sized by a layout weight taken from its percentage. setBars sizes the
 * segments, sets the deficit text, and picks each segment's corner radii by testing which
 * neighbours are present, so the bar's outer ends are rounded and inner joins are square. It also
 * stores the summary that onClick reads, so a tap before setBars shows a toast instead of a popup.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.utils.Utils;

public class ConsumedBreakdownBar extends LinearLayout implements View.OnClickListener {

	/**
	 * Deficit is a plain RelativeLayout; the four macro segments are MacroTextViews labelled in
	 * init.
	 */
	private RelativeLayout rltDeficit;
	private MacroTextView rltCarbs, rltFat, rltProtein, rltAlcohol;
	private TextView tvDeficit;
	private Summary summary;

	public ConsumedBreakdownBar(Context context) {
		this(context, null);
	}

	public ConsumedBreakdownBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ConsumedBreakdownBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.consumed_breakdown_bar, this, true);

		tvDeficit = (TextView) v.findViewById(R.id.tvDeficit);
		rltCarbs = (MacroTextView) v.findViewById(R.id.rltCarbs);
		rltCarbs.setText("Carbs");
		// All five segments share this class as click listener, and onClick tells them apart by
		// view id.
		rltCarbs.setOnClickListener(this);
		rltFat = (MacroTextView) v.findViewById(R.id.rltFat);
		rltFat.setText("Fat");
		rltFat.setOnClickListener(this);
		rltProtein = (MacroTextView) v.findViewById(R.id.rltProtein);
		rltProtein.setText("Protein");
		rltProtein.setOnClickListener(this);
		rltAlcohol = (MacroTextView) v.findViewById(R.id.rltAlcohol);
		rltAlcohol.setText("Alcohol");
		rltAlcohol.setOnClickListener(this);
		rltDeficit = (RelativeLayout) v.findViewById(R.id.rltDeficit);
		rltDeficit.setOnClickListener(this);
	}

	public void setBars(Summary summary) {
		this.summary = summary;
		// deficit
		tvDeficit.setText(String.format("%.1f", summary.getConsumed().getDeficit_kcal()));
		// Percentages are 0 to 100 here and become weights from 0 to 1, so 25 percent gives weight
		// 0.25.
		UIHelper.setViewWeight(rltDeficit, (float) (summary.getConsumed().getDeficit_percent() / 100));
		// carbs
		UIHelper.setViewWeight(rltCarbs, (float) (summary.getConsumed().getCarbs_percent() / 100));
		// fat
		UIHelper.setViewWeight(rltFat, (float) (summary.getConsumed().getFat_percent() / 100));
		// protein
		UIHelper.setViewWeight(rltProtein, (float) (summary.getConsumed().getProtein_percent() / 100));
		// alcohol
		UIHelper.setViewWeight(rltAlcohol, (float) (summary.getConsumed().getAlcohol_percent() / 100));

		// Corner radius of 3 dp in pixels. The radii arrays below hold x and y pairs for top-left,
		// top-right, bottom-right and bottom-left, so {0,0,r,r,r,r,0,0} rounds only the right end
		// and {r,r,0,0,0,0,r,r} only the left end.
		float r = Utils.convertDpToPixel(3, getContext());
		// A segment counts as present when its percent exceeds 1. The tests treat the order as
		// protein, fat, carbs, alcohol, deficit from left to right, so deficit loses its left
		// rounding whenever any macro is present to its left.
		if (summary.getConsumed().getCarbs_percent() + summary.getConsumed().getFat_percent()
				+ summary.getConsumed().getProtein_percent() + summary.getConsumed().getAlcohol_percent() > 1)
			((GradientDrawable) rltDeficit.getBackground()).setCornerRadii(new float[] { 0, 0, r, r, r, r, 0, 0 });
		else
			((GradientDrawable) rltDeficit.getBackground()).setCornerRadii(new float[] { r, r, r, r, r, r, r, r });

		// Alcohol is square on both sides when segments lie on either side, rounded on the right
		// when only the left has segments, and rounded on the left otherwise.
		if (summary.getConsumed().getCarbs_percent() + summary.getConsumed().getFat_percent()
				+ summary.getConsumed().getProtein_percent() > 1 && summary.getConsumed().getDeficit_percent() > 1)
			((GradientDrawable) rltAlcohol.getBackground()).setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		else if (summary.getConsumed().getCarbs_percent() + summary.getConsumed().getFat_percent()
				+ summary.getConsumed().getProtein_percent() > 1)
			((GradientDrawable) rltAlcohol.getBackground()).setCornerRadii(new float[] { 0, 0, r, r, r, r, 0, 0 });
		else
			((GradientDrawable) rltAlcohol.getBackground()).setCornerRadii(new float[] { r, r, 0, 0, 0, 0, r, r });

		// mutate gives this view its own copy of the drawable state, so changing the corners does
		// not reshape other views built from the same background resource.
		if (summary.getConsumed().getFat_percent() + summary.getConsumed().getProtein_percent() > 1
				&& summary.getConsumed().getAlcohol_percent() + summary.getConsumed().getDeficit_percent() > 1)
			((GradientDrawable) rltCarbs.getBackground().mutate())
					.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		else if (summary.getConsumed().getFat_percent() + summary.getConsumed().getProtein_percent() > 1)
			((GradientDrawable) rltCarbs.getBackground().mutate()).setCornerRadii(new float[] { 0, 0, r, r, r, r, 0, 0 });
		else
			((GradientDrawable) rltCarbs.getBackground().mutate()).setCornerRadii(new float[] { r, r, 0, 0, 0, 0, r, r });

		// Example: protein 30, fat 0, carbs 50, alcohol 0, deficit 20 means protein is present and
		// 70 lies to the right, so fat is square on both sides.
		if (summary.getConsumed().getProtein_percent() > 1 && summary.getConsumed().getCarbs_percent()
				+ summary.getConsumed().getAlcohol_percent() + summary.getConsumed().getDeficit_percent() > 1)
			((GradientDrawable) rltFat.getBackground().mutate()).setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		else if (summary.getConsumed().getProtein_percent() > 1)
			((GradientDrawable) rltFat.getBackground().mutate()).setCornerRadii(new float[] { 0, 0, r, r, r, r, 0, 0 });
		else
			((GradientDrawable) rltFat.getBackground().mutate()).setCornerRadii(new float[] { r, r, 0, 0, 0, 0, r, r });

		// Protein, the leftmost segment, always rounds its left end and rounds its right end too
		// only when nothing else is present.
		if (summary.getConsumed().getCarbs_percent() + summary.getConsumed().getFat_percent()
				+ summary.getConsumed().getDeficit_percent() + summary.getConsumed().getAlcohol_percent() > 1)
			((GradientDrawable) rltProtein.getBackground().mutate()).setCornerRadii(new float[] { r, r, 0, 0, 0, 0, r, r });
		else
			((GradientDrawable) rltProtein.getBackground().mutate()).setCornerRadii(new float[] { r, r, r, r, r, r, r, r });
	}

	@Override
	public void onClick(View v) {
		// Macro popups get the segment's kcal and the consumed total; the deficit popup gets only
		// its kcal.
		switch (v.getId()) {
		case R.id.rltAlcohol:
			// summary is null until setBars runs, so a tap before then gives a toast.
			if (summary == null)
				UIHelper.showToast(getContext(), "No summary data ...");
			else
				UIHelper.createPopup("Alcohol", summary.getConsumed().getAlcohol_kcal(),
						summary.getConsumed().getTotal(), getContext()).showAsPointer(v);
			break;
		case R.id.rltCarbs:
			if (summary == null)
				UIHelper.showToast(getContext(), "No summary data ...");
			else
				UIHelper.createPopup("Carbohydrates", summary.getConsumed().getCarbs_kcal(),
						summary.getConsumed().getTotal(), getContext()).showAsPointer(v);
			break;
		case R.id.rltDeficit:
			if (summary == null)
				UIHelper.showToast(getContext(), "No summary data ...");
			else
				UIHelper.createPopup("Caloric Deficit", summary.getConsumed().getDeficit_kcal(), getContext())
						.showAsPointer(v);
			break;
		case R.id.rltFat:
			if (summary == null)
				UIHelper.showToast(getContext(), "No summary data ...");
			else
				UIHelper.createPopup("Fat", summary.getConsumed().getFat_kcal(), summary.getConsumed().getTotal(),
						getContext()).showAsPointer(v);
			break;
		case R.id.rltProtein:
			if (summary == null)
				UIHelper.showToast(getContext(), "No summary data ...");
			else
				UIHelper.createPopup("Protein", summary.getConsumed().getProtein_kcal(),
						summary.getConsumed().getTotal(), getContext()).showAsPointer(v);
			break;
		}
	}
}
