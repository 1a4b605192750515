/*
 * Hosts a single ActivitiesContainerFragment and exposes the exercise, activity entry, day and
 * order that were passed in the launching intent. buildLayout copies those extras into fields,
 * passes the whole bundle to the fragment as its arguments, and installs the fragment under
 * ACTIVITIES_TAG on the back stack. Back presses go to that fragment first, and the activity
 * finishes only when the fragment reports it has nothing to pop.
 */
package com.fenrovo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.fragments.ActivitiesContainerFragment;
import com.fenrovo.android.fragments.BaseContainerFragment;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.ExActivity;
import com.fenrovo.android.model.Exercise;

/**
 * Activity that hosts the activities container fragment and its back stack.
 */
public class ActivitiesActivity extends AppCompatActivity {

	private static final String TAG = "ActivitiesActivity";
	public static final String ACTIVITIES_TAG = "ACTIVITY";
	public Exercise exercise;					// The selected exercise.
	public ExActivity act;						// The selected activity entry.
	/**
	 * Holds the FromWhere extra, which callers use to tell adding from editing.
	 */
	public int fromWhere;						// Determine add or edit.
	ActivitiesContainerFragment activitiesFragment;

	private int order;
	private Day day;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Crondroid.setScreenOrientation(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activities);
		buildLayout();
	}
	
	void buildLayout() {
		activitiesFragment = new ActivitiesContainerFragment();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			day = (Day) bundle.get("day");
			// "order" and "FromWhere" are unboxed from Integer, so whenever extras exist both keys
			// must be present or this line throws.
			order = (Integer) bundle.get("order");
			exercise = (Exercise) bundle.get("exercise");
			act = (ExActivity) bundle.get("activity");
			fromWhere = (Integer) bundle.get("FromWhere");
			// The fragment receives the same bundle, so it sees every extra read above.
			activitiesFragment.setArguments(bundle);
		}
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(ACTIVITIES_TAG);
		// The fragment is registered under ACTIVITIES_TAG, and onBackPressed uses that tag to find
		// it again.
		ft.replace(R.id.fl_realcontent, activitiesFragment, ACTIVITIES_TAG);
		ft.commit();
	}

	public Day getDay() {
		return day;
	}

	public int getOrder() {
		return order;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Fragment baseFragment = getSupportFragmentManager().findFragmentByTag(ACTIVITIES_TAG);
		// The found fragment is assumed to be a BaseContainerFragment.
		BaseContainerFragment containerFragment = (BaseContainerFragment) baseFragment;
		// Only when popFragment returns false does the activity close; otherwise the back press is
		// used up inside the container.
		if (!containerFragment.popFragment()) {
			finish();
		}
	}
}
