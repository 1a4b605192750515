/*
 * Shows a day's calorie picture in three pie charts and two total labels, and turns taps on the
 * charts into navigation. The hosting code pushes numbers in through the update methods and
 * supplies the diary and day through updateSummaryMeta; the tap handlers read those two fields.
 * Tapping the target chart loads the summary on a worker thread and opens the summary screen.
 * Tapping the macro or burned chart opens the food or exercise screen, first offering to reopen a
 * completed day through markDayCompleted. Every loading step uses the single dialog field and
 * dismisses the open dialog before showing a new one.
 */
package com.fenrovo.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.ActivitiesActivity;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.activities.SummaryActivity;
import com.fenrovo.android.callbacks.LazyCatchAllCallback;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

public class CalorieSummaryDisplay extends LinearLayout {
    /**
     * Set only by updateSummaryMeta and null until then; every tap handler reads it.
     */
    private Diary diary;
    private Day currentDay;

    private TargetPieChart diarySummaryTargetPieChart;
    private TotalMacroPieChart macroPieChart;
    private BurnedPieChart burnedPieChart;
    private TextView consumedTotalLabel;
    private TextView burnedTotalLabel;
    /**
     * The one loading dialog; each path dismisses it before replacing it, so this widget keeps at
     * most one open.
     */
    private ProgressDialog dialog;

    /**
     * Food and exercise screens are started through this fragment so their results come back to
     * its onActivityResult, while the summary screen is started through the activity.
     */
    private Fragment containerFragment;

    public CalorieSummaryDisplay(Fragment fragment) {
        // The fragment's context is later cast to Activity to start screens and report errors.
        super(fragment.getContext());
        this.containerFragment = fragment;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children sit inside this layout and findViewById
        // on this finds them.
        inflater.inflate(R.layout.calorie_summay_display_layout, this, true);

        diarySummaryTargetPieChart = (TargetPieChart) this.findViewById(R.id.diarySummaryTargetPieChart);
        // The target chart reads 0 until updateNutritionalScore gives a value.
        diarySummaryTargetPieChart.setTarget_percent(0);

        macroPieChart = (TotalMacroPieChart) this.findViewById(R.id.calorieSummaryMacro);
        macroPieChart.setColor(true);

        consumedTotalLabel = (TextView) this.findViewById(R.id.tvConsumedTotal);

        burnedPieChart = (BurnedPieChart) this.findViewById(R.id.calorieBurnedChart);
        burnedTotalLabel = (TextView) this.findViewById(R.id.tvBurnedTotal);

        macroPieChart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddFood();
            }
        });

        diarySummaryTargetPieChart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNutritionSummary();
            }
        });

        burnedPieChart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAddExercise();
            }
        });
    }

    /**
     * The score is rounded half up and narrowed to int, so 72.5 shows as 73. With a null diary the
     * chart is left as it was, and the diary argument is not stored.
     */
    public void updateNutritionalScore(Diary diary, double nutritionalScore) {
        if(diary != null) {
            diarySummaryTargetPieChart.setTarget_percent((int) Math.round(nutritionalScore));
        }
    }

    public void updateMacroPieChart(double percentProtein, double percentCarbs, double percentFat, double percentAlcohol, double gramsProtein, double gramsCarbs, double gramsFat, double gramsAlcohol) {
        macroPieChart.setValues(percentProtein, percentCarbs, percentFat, percentAlcohol, gramsProtein, gramsCarbs, gramsFat, gramsAlcohol);
    }

    public void updateCalorieBurnedChart(double exercise, double bmr, double activity) {
        burnedPieChart.setValues(exercise, bmr, activity);
    }

    /**
     * Math.round yields a long, which suits %d. The burned total is shown without its sign, so
     * -1234.6 rounds to -1235 and shows as 1235, while the consumed total keeps its sign.
     */
    public void updateLabels(double consumedLabelValue, double burnedLabelValue) {
        burnedTotalLabel.setText(String.format("%d", Math.abs(Math.round(burnedLabelValue))));
        consumedTotalLabel.setText(String.format("%d", Math.round(consumedLabelValue)));
    }

    /**
     * Must run before any tap that opens a screen, since those read diary and currentDay.
     */
    public void updateSummaryMeta(Diary diaryData, Day day_trackerData) {
        diary = diaryData;
        currentDay = day_trackerData;
    }

    private void showNutritionSummary() {
        Target[] targets = Target.getTargets();
        // With no targets the tap does nothing, not even showing a dialog.
        if (targets == null || targets.length <= 0) {
            return;
        }
        // Posted so the dialog is created on the UI thread. It is queued before the worker starts,
        // so the worker's dismiss calls run after it.
        post(new Runnable() {
            @Override
            public void run() {
                Crondroid.dismiss(dialog);
                dialog = ProgressDialog.show(getContext(), "", "Loading...", true);
            }
        });

        // The summary and nutrient queries run off the UI thread. Only the dialog dismissal, the
        // activity start and error reporting are posted back.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null summary ends the work with nothing posted.
                    final Summary summary = FenrovoQuery.getSummary(currentDay);

                    if (summary != null) {
                        diary.setSummary(summary);

                        FenrovoQuery.getNutrients();
                        final Intent myIntent = new Intent(getContext(), SummaryActivity.class);
                        myIntent.putExtra("day", currentDay);
                        myIntent.putExtra("servings", Utils.getServings(diary));
                        myIntent.putExtra("summary", summary);
                        // The int cast truncates the overall target percent toward zero, so 87.9
                        // is sent as 87.
                        myIntent.putExtra("target", (int) MainActivity.computeOverallTargetPercent(Utils.getServings(diary)));

                        post(new Runnable() {
                            @Override
                            public void run() {
                                Crondroid.dismiss(dialog);
                                // Skips the launch when the activity was destroyed during the
                                // query, as when the user left the screen.
                                if (getContext() != null && !((Activity) getContext()).isDestroyed()) {
                                    ((Activity) getContext()).startActivityForResult(myIntent, Crondroid.VIEW_NUTRITION_SUMMARY);
                                }
                            }
                        });
                    }
                }
                catch (final Exception e) {
                    // Any failure in the query or in building the intent lands here and is
                    // reported on the UI thread after the dialog is closed.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            Crondroid.dismiss(dialog);
                            Crondroid.handleError((Activity) getContext(), "", e);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * A completed day is locked: the user must confirm reopening, and only then does
     * markDayCompleted unmark it and continue to addServing.
     */
    public void onClickAddFood() {
        if (diary != null && diary.getCompleted()) {
            Utils.showMarkCompleteConfirmationDialogWithCallback(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markDayCompleted(false, "addServing");
                }
            });
        }
        else {
            addServing();
        }
    }

    /**
     * Shows the loading dialog, asks Utils to set the day's completed flag, and in the callback
     * copies the flag into diary. When status is false, eventType names the action to resume,
     * "addServing" or "addExercise"; any other value only reopens the day, and eventType must not
     * be null then. With status true no action follows.
     */
    public void markDayCompleted(final boolean status, final String eventType) {
        post(new Runnable() {
            @Override
            public void run() {
                Crondroid.dismiss(dialog);
                dialog = ProgressDialog.show(getContext(), "", "Loading...", true);
            }
        });

        Utils.markDayCompleted(status, currentDay, (Activity) getContext(), new LazyCatchAllCallback() {
            @Override
            public void execute() {
                Crondroid.dismiss(dialog);

                diary.setCompleted(status);
                if (status == false) {
                    if (eventType.equals("addServing")) {
                        addServing();
                    }
                    else if (eventType.equals("addExercise")) {
                        addExercise();
                    }
                }
            }
        });
    }

    /**
     * The order extra is computed from the current diary, so updateSummaryMeta must have run.
     */
    private void addServing() {
        final Intent myIntent = new Intent(getContext(), ServingsActivity.class);
        myIntent.putExtra("day", currentDay);
        myIntent.putExtra("order", Utils.getCurrentOrderForGroup(diary));

        containerFragment.startActivityForResult(myIntent, Crondroid.ADD_SERVING);
    }

    /**
     * Same gate as onClickAddFood, resuming with addExercise once the day is reopened.
     */
    public void onClickAddExercise() {
        if (diary != null && diary.getCompleted()) {
            Utils.showMarkCompleteConfirmationDialogWithCallback(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markDayCompleted(false, "addExercise");
                }
            });
        }
        else {
            addExercise();
        }
    }

    private void addExercise() {
        final Intent myIntent = new Intent(getContext(), ActivitiesActivity.class);
        myIntent.putExtra("day", currentDay);
        myIntent.putExtra("order", Utils.getCurrentOrderForGroup(diary));
        // Passes the same request code used below as the FromWhere extra.
        myIntent.putExtra("FromWhere", Crondroid.ADD_EXERCISE);

        containerFragment.startActivityForResult(myIntent, Crondroid.ADD_EXERCISE);
    }
}
