/*
 * Supplies four summary pages to a ViewPager. Each page view is built from the container fragment
 * when the pager asks for its position. The adapter keeps the latest view for each position in a
 * field. updateSummary pushes the diary's summary into whichever of those views exist. The fields
 * are not cleared when a page is removed, so they keep the last view made for each position.
 */
package com.fenrovo.android.model.uimodel;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.widget.CalorieBreakdownSummaryDisplay;
import com.fenrovo.android.widget.CalorieSummaryDisplay;
import com.fenrovo.android.widget.HighlightedTargetSummaryDisplay;
import com.fenrovo.android.widget.MacroSummaryDisplay;

public class DiarySummaryPagerAdapter extends PagerAdapter {
    private Context context;
    private Fragment containerFragment;

    private CalorieSummaryDisplay calorieDisplay;
    private MacroSummaryDisplay macroSummaryDisplay;
    private CalorieBreakdownSummaryDisplay calorieBreakdownDisplay;
    private HighlightedTargetSummaryDisplay targetSummaryDisplay;

    public DiarySummaryPagerAdapter(Fragment containerFragment) {
        this.context = containerFragment.getContext();
        this.containerFragment = containerFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View view = null;
        // Position 0 is the calorie summary, 1 the macro summary built with true, 2 the calorie
        // breakdown, and 3 the highlighted targets. Any other position leaves view null, and
        // getCount keeps the pager within 0 to 3.
        switch (position) {
            case 0:
                view = (new CalorieSummaryDisplay(containerFragment));
                calorieDisplay = (CalorieSummaryDisplay) view;
                break;
            case 1:
                view = (new MacroSummaryDisplay(containerFragment, true));
                macroSummaryDisplay = (MacroSummaryDisplay) view;
                break;
            case 2:
                view = (new CalorieBreakdownSummaryDisplay(containerFragment));
                calorieBreakdownDisplay = (CalorieBreakdownSummaryDisplay) view;
                break;
            case 3:
                view = (new HighlightedTargetSummaryDisplay(containerFragment));
                targetSummaryDisplay = (HighlightedTargetSummaryDisplay) view;
                break;
        }
        // The view is returned as the page key, which isViewFromObject matches by identity.
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        // Must equal the number of cases in instantiateItem.
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void updateSummary(Diary diary, Day currentDay) {
        // Nothing happens without a diary and its summary. Pages not yet built are skipped, so a
        // page built later shows no data until the next call.
        if (diary != null && diary.getSummary() != null) {
            if (calorieDisplay != null) {
                // The calorie page gets the total percent score first. The pie chart then gets
                // kcal for protein, carbs, fat and alcohol, and grams for protein, carbs and fat.
                // Alcohol comes last as a percent, not in grams.
                calorieDisplay.updateNutritionalScore(diary, diary.getSummary().getTotal_percent());
                calorieDisplay.updateMacroPieChart(
                        diary.getSummary().getConsumed().getProtein_kcal(),
                        diary.getSummary().getConsumed().getCarbs_kcal(),
                        diary.getSummary().getConsumed().getFat_kcal(),
                        diary.getSummary().getConsumed().getAlcohol_kcal(),

                        diary.getSummary().getConsumed().getProtein_g(),
                        diary.getSummary().getConsumed().getCarbs_g(),
                        diary.getSummary().getConsumed().getFat_g(),
                        diary.getSummary().getConsumed().getAlcohol_percent());

                // Burned calories are passed split into exercise, BMR and activity.
                calorieDisplay.updateCalorieBurnedChart(diary.getSummary().getBurned().getExercise_kcal(),
                        diary.getSummary().getBurned().getBmr_kcal(),
                        diary.getSummary().getBurned().getActivity_kcal());
                // The labels get the consumed and burned totals.
                calorieDisplay.updateLabels(diary.getSummary().getConsumed().getTotal(),
                        diary.getSummary().getBurned().getTotal());

                calorieDisplay.updateSummaryMeta(diary, currentDay);
            }
            if (macroSummaryDisplay != null) {
                macroSummaryDisplay.updateBars(diary, currentDay);
            }
            if (calorieBreakdownDisplay != null) {
                calorieBreakdownDisplay.setBars(diary, currentDay);
            }
            if (targetSummaryDisplay != null) {
                targetSummaryDisplay.updateHighlights(diary, currentDay);
            }
        }
    }
}
