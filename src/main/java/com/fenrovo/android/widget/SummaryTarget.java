/*
 * Combines a target bar, an info icon and an info text from the summary_targetbar layout into one
 * nutrient row. The name, unit, amount and target setters keep a local copy and forward to the
 * inner SummaryTargetBar, which builds the shown text. Tapping the icon toggles the info text, and
 * tapping the bar reports this row to an optional listener. editTarget saves a target on a
 * background task, then pushes the result back into this row, the Target cache and a
 * SummaryFragment owner.
 */
package com.fenrovo.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.fragments.BaseFragment;
import com.fenrovo.android.fragments.SummaryFragment;
import com.fenrovo.android.model.FoodContributor;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.FenrovoQuery;

import java.util.List;

public class SummaryTarget extends LinearLayout implements View.OnClickListener {

	private SummaryTargetBar targetBar;
	private TextView tvInfo;
	private ImageView ivInfo;
	
	private Target target;
	private String name;
	private String unit;
	private double amount;
	private Activity activity;
	private List<FoodContributor> contributors;
	private OnTargetBarClickListener listener = null;
	private BaseFragment fragment;

	public SummaryTarget(Context context) {
		super(context);
		init();
	}
	
	public SummaryTarget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * This constructor and the next cast context to Activity, so they need an Activity context.
	 * The two shorter constructors leave activity, fragment, contributors and listener null.
	 */
	public SummaryTarget(Context context, BaseFragment fragment, List<FoodContributor> contributors) {
		super(context);
		activity = (Activity) context;
		this.fragment = fragment;
		this.contributors = contributors;
		init();
	}
	
	public SummaryTarget(Context context,BaseFragment fragment, List<FoodContributor> contributors, OnTargetBarClickListener listener) {
		super(context);
		activity = (Activity) context;
		this.fragment = fragment;
		this.contributors = contributors;
		this.listener = listener;
		init();
	}
	
	private void init() {
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				infService);
		// Attaches the layout's children to this row; the findViewById calls below depend on that.
		li.inflate(R.layout.summary_targetbar, this, true);
		
		targetBar = (SummaryTargetBar) findViewById(R.id.targetBar);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		ivInfo = (ImageView) findViewById(R.id.ivInfo);
		
		target = null;
		name = "";
		unit = "";
		amount = 0.0;

		ivInfo.setOnClickListener(this);
		
		// Passes this row along with the tapped view so the listener can read its target, amount
		// or contributors. With no listener, the tap is ignored.
		targetBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onClick(v, SummaryTarget.this);
				}
			}
		});
	}
	
	/**
	 * Returns at once; the result arrives on the main thread in EditTargetTask.onPostExecute.
	 */
	public void editTarget(Target target){
		new EditTargetTask(activity, fragment).execute(target);
	}
	
	public void setTarget(Target target) {
		this.target = target;
		this.targetBar.setTarget(target);
		
		setInfoIcon();
	}
	
	public Target getTarget() {
		return target;
	}

	/**
	 * The inner bar rebuilds its text only on setTarget or setAmount, and its setName replaces the
	 * text with the bare name. Set the name and unit before the target and amount, or the bar
	 * shows only the name.
	 */
	public void setName(String name) {
		this.name = name;
		this.targetBar.setName(name);
	}
	
	public String getName() {
		return name;
	}

	public void setUnit(String unit) {
		this.unit = unit;
		this.targetBar.setUnits(unit);
	}
	
	public String getUnit() {
		return unit;
	}
	
	public void setAmount(double amount) {
		this.amount = amount;
		this.targetBar.setAmount(amount);
	}

	public double getAmount() {
		return amount;
	}
	
	/**
	 * The calories are boxed into a non-null Double, so the bar adds a kcal part to its text.
	 */
	public void setAmount(double amount, double calories) {
		this.amount = amount;
		this.targetBar.setAmount(amount, calories);
	}
	
	public List<FoodContributor> getContributors() {
		return contributors;
	}
	
	/**
	 * Returns null rather than an empty array when there are no contributors, so callers must
	 * check for null.
	 */
	public FoodContributor[] getContributorsArray() {
		FoodContributor[] contributors;
		
		if(this.contributors == null || this.contributors.size() == 0) {
			contributors = null;
		} else {
			contributors = new FoodContributor[this.contributors.size()];
			this.contributors.toArray(contributors);
		}
		return contributors;
	}

	public void setContributors(List<FoodContributor> contributors) {
		this.contributors = contributors;
	}

	/**
	 * Without a target minimum the icon is disabled, so the info text can only be opened when a
	 * minimum exists.
	 */
	private void setInfoIcon() {
		if(target == null || target.getMin() == null){
			ivInfo.setImageResource(R.drawable.ic_more_info_inactive);
			ivInfo.setEnabled(false);
		} else {
			ivInfo.setEnabled(true);
			ivInfo.setImageResource(R.drawable.ic_more_info);
		}
	}
	
	public interface OnTargetBarClickListener{
		public void onClick(View v, SummaryTarget target);
	}

	@Override
	public void onClick(View v) {
		// Toggles the info text; the icon shows its active image while the text is visible.
		if (tvInfo.getVisibility() == View.VISIBLE){
			tvInfo.setVisibility(View.GONE);
			ivInfo.setImageResource(R.drawable.ic_more_info);
		} else {
			tvInfo.setVisibility(View.VISIBLE);
			ivInfo.setImageResource(R.drawable.ic_more_info_active);
		}
	}
	
	public class EditTargetTask extends AsyncTask<Target, Void, Target> {

        private Activity activity;
        private ProgressDialog dialog;
        private BaseFragment fragment;
        
        public EditTargetTask(Activity activity, BaseFragment fragment){
            this.activity = activity;
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
        	// Replaces the activity passed to the constructor with this row's context, so that
        	// context must be an Activity.
        	activity = (Activity) getContext();
            dialog = ProgressDialog.show(getContext(), "", "Saving changes...", true);
        }

        @Override
        protected Target doInBackground(Target... entries) {
            boolean success = true;
            Target target = entries[0];

            // On a QueryException, the error goes to Crondroid.handleError from this background
            // thread and null is returned, which onPostExecute treats as failure.
            try {
                FenrovoQuery.editTarget(target);
            } catch (QueryException e) {
                success = false;
                Crondroid.handleError(activity, "", e);
            }

            if (!success) {
                target = null;
            }

            return target;
        }

        @Override
        protected void onPostExecute(Target entry) {
            super.onPostExecute(entry);

            // The dialog is dismissed before the result is checked, so it also closes on failure.
            Crondroid.dismiss(dialog);

            // Updates this row first, then the Target cache keyed by nutrient id, then lets a
            // SummaryFragment owner refresh that nutrient. Any exception in these steps is only
            // printed.
            if (entry != null) {
                try {
                	setTarget(entry);
                	Target.updateTarget(entry.getNutrientId(), entry);

                    if(fragment instanceof SummaryFragment){
                    	SummaryFragment summaryFragment = (SummaryFragment) fragment;
                    	summaryFragment.updateNutrientTargets(entry.getNutrientId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
