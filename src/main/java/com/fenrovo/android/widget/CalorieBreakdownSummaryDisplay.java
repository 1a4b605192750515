package com.fenrovo.android.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.fenrovo.android.R;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;

/**
 * Summary page with the day's consumed and burned calorie breakdown bars.
 */
public class CalorieBreakdownSummaryDisplay extends LinearLayout {

    private ConsumedBreakdownBar consumedBar;
    private BurnedBreakdownBar burnedBar;

    /**
     * The fragment must already be attached, because its context builds this view.
     */
    public CalorieBreakdownSummaryDisplay(Fragment fragment) {
        super(fragment.getContext());
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.calorie_breakdown_summary_display, this, true);
        consumedBar = (ConsumedBreakdownBar) findViewById(R.id.breakdown_consumed_bar);
        burnedBar = (BurnedBreakdownBar) findViewById(R.id.breakdown_burned_bar);
    }

    /**
     * The diary and its summary must be non-null. The day is not needed by the bars.
     */
    public void setBars(Diary diary, Day currentDay) {
        consumedBar.setBars(diary.getSummary());
        burnedBar.setBars(diary.getSummary());
    }
}
