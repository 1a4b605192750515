/*
 * Wraps a MacroBarAndPieSummaryLayout for a fragment and opens the full nutrition summary when any
 * of four target views is tapped. updateBars must run first: it stores the diary and day that the
 * click path uses, and refreshes the bars from the diary's servings. A tap shows a progress
 * dialog, loads the day's summary on a background thread, then starts SummaryActivity for a result
 * from the UI thread. The dialog field is shared by these posted steps.
 */
package com.fenrovo.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.SummaryActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

public class MacroSummaryDisplay extends LinearLayout implements View.OnClickListener {
    private MacroBarAndPieSummaryLayout macroBars;
    private Day currentDay;

    private Fragment containerFragment;

    private Diary diary;
    private ProgressDialog dialog;

    /**
     * The context comes from the fragment, so the fragment must be attached; the contrast flag
     * goes to the pie chart's setColor after inflation.
     */
    public MacroSummaryDisplay(Fragment fragment, boolean highContrastPie) {
        super(fragment.getContext());
        containerFragment = fragment;
        init();
        macroBars.getPieChart().setColor(highContrastPie);
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.macro_summay_display_layout, this, true);
        macroBars = (MacroBarAndPieSummaryLayout) findViewById(R.id.diaryMacroSummaryDisplay);

        // Each of these four ids must exist in the inflated layout, since findViewById returns
        // null for a missing one.
        findViewById(R.id.vwEnergyTarget).setOnClickListener(this);
        findViewById(R.id.vwProteinTarget).setOnClickListener(this);
        findViewById(R.id.vwFatTarget).setOnClickListener(this);
        findViewById(R.id.vwCarbsTarget).setOnClickListener(this);
    }

    public void updateBars(Diary diary, Day currentDay) {
        this.currentDay = currentDay;
        this.diary = diary;
        // Recoloring runs even when diary is null.
        macroBars.setBackgroundColors();
        if (diary != null) {
            Serving[] servings = Utils.getServings(diary);
            SparseArray<Double> amounts = MainActivity.getNutrientAmounts(servings);
            // Summary type 0 makes setMacros sum the servings rather than use the consumed totals.
            macroBars.setMacros(diary.getSummary(), 0, amounts, servings);
            invalidate();
        }
        // Always shows the panel, overriding the targets.macros preference applied inside
        // setMacros.
        macroBars.forceShow(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vwCarbsTarget:
            case R.id.vwEnergyTarget:
            case R.id.vwFatTarget:
            case R.id.vwProteinTarget:
                showNutritionSummary();
                break;
        }
    }

    private void showNutritionSummary() {
        Target[] targets = Target.getTargets();
        // Nothing happens while no targets are loaded.
        if (targets != null && targets.length > 0) {
            // The dialog is shown through post so it runs on the UI thread; this is queued before
            // the worker starts, so the worker's later dismiss is queued behind it.
            post(new Runnable() {
                @Override
                public void run() {
                    Crondroid.dismiss(dialog);
                    dialog = ProgressDialog.show(getContext(), "", "Loading...", true);
                }
            });

            // loads the summary in the background, then opens the summary screen
            Thread t = new Thread(
                    new Runnable() {
                        public void run() {
                            try {

                                final Intent myIntent;

                                // The summary is fetched off the UI thread; a null result ends the
                                // work without opening the screen.
                                Summary summary = FenrovoQuery.getSummary(currentDay);
                                if (summary != null) {
                                    diary.setSummary(summary);
                                    FenrovoQuery.getNutrients();

                                    myIntent = new Intent(getContext(), SummaryActivity.class);
                                    myIntent.putExtra("day", currentDay);
                                    myIntent.putExtra("servings", Utils.getServings(diary));
                                    myIntent.putExtra("summary", summary);
                                    // The overall target percent from the servings is truncated to
                                    // int before it is sent as the "target" extra.
                                    int target = (int) MainActivity.computeOverallTargetPercent(Utils.getServings(diary));
                                    myIntent.putExtra("target", target);

                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Crondroid.dismiss(dialog);
                                            // The screen is started only from a live Activity; its
                                            // result returns under the
                                            // Crondroid.VIEW_NUTRITION_SUMMARY request code.
                                            if (getContext() != null && !((Activity)getContext()).isDestroyed()) {
                                                ((Activity) getContext()).startActivityForResult(myIntent, Crondroid.VIEW_NUTRITION_SUMMARY);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // On any exception the dialog is dismissed on the UI thread, and
                                // Crondroid.handleError is called from the worker thread with the
                                // context cast to Activity.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Crondroid.dismiss(dialog);
                                    }
                                });
                                Crondroid.handleError((Activity) getContext(), "", e);
                            }
                        }
                    }
            );
            t.start();
        }
    }

}
