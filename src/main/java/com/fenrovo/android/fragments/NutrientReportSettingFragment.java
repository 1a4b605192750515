/*
 * Edits the nutrient report options and keeps none of them itself: every value is read from and
 * written to the host TrendsOptionsActivity through its getters and setters. onCreateView binds
 * the four rows and makes this fragment their click listener. onResume then draws all four current
 * values. The two check rows flip their flag in place. The two list rows open a picker activity
 * for a result, and onActivityResult stores the returned index, plus the custom dates for a date
 * range, back on the host. The labels are redrawn by onResume when the fragment comes back to the
 * front.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.DateRangeChoiceActivity;
import com.fenrovo.android.activities.SingleChoiceActivity;
import com.fenrovo.android.activities.TrendsOptionsActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.Crondroid;

public class NutrientReportSettingFragment extends BaseFragment implements View.OnClickListener {
    RelativeLayout rlIncludeToday;
    RelativeLayout rlIncludeSupplements;
    RelativeLayout rlDateRange;
    RelativeLayout rlDaysDisplayed;

    ImageView ivIncludeToday;
    ImageView ivIncludeSupplements;
    TextView tvDateRange;
    TextView tvDaysDisplayed;


    /**
     * Position in this array is the stored date-range index: onResume looks up the label by the
     * host's index, and the whole array goes to the picker as "list". Reordering entries therefore
     * changes what a saved index means. The last entry is the one the custom-range branch in
     * onActivityResult is meant to match.
     */
    public static String[] dateRange = {"Last 7 days", "Last 2 weeks", "Last 3 weeks", "Last 4 weeks",
            "Last 8 weeks", "Last 3 months", "Last 6 months", "Last year", "All Time", "Custom Range"};
    /**
     * Indexed by the host's stored days-displayed selection and sent whole to the single-choice
     * picker, so its order fixes the meaning of each index.
     */
    public static String[] daysDisplayed = {"All", "Non-Empty", "Completed"};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.fenrovo.android.R.layout.fragment_nutrient_report_setting, container, false);

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, including the return from a picker, so the host shows
        // Save/Cancel whenever this screen is in front.
        getHomeActivity().showSaveCancelButtons();
        // The stored index is used as a raw array index, so it must lie within
        // 0..dateRange.length-1 or this line throws.
        tvDateRange.setText(dateRange[getHomeActivity().getNrSelectedDateRange()]);
        tvDaysDisplayed.setText(daysDisplayed[getHomeActivity().getNrSelectedDaysDisplayed()]);
        showIncludeToday();
        showIncludeSupplements();
    }

    /**
     * Must run before onResume, because onResume and the show methods dereference these fields;
     * the layout must contain every ID looked up here.
     */
    void setupViews(View view) {
        rlIncludeToday = (RelativeLayout) view.findViewById(com.fenrovo.android.R.id.rl_include_today);
        rlIncludeSupplements = (RelativeLayout) view.findViewById(com.fenrovo.android.R.id.rl_include_supplements);
        rlDateRange = (RelativeLayout) view.findViewById(com.fenrovo.android.R.id.rl_date_range);
        rlDaysDisplayed = (RelativeLayout) view.findViewById(com.fenrovo.android.R.id.rl_days_displayed);
        rlIncludeToday.setOnClickListener(this);
        rlIncludeSupplements.setOnClickListener(this);
        rlDateRange.setOnClickListener(this);
        rlDaysDisplayed.setOnClickListener(this);

        ivIncludeToday = (ImageView) view.findViewById(com.fenrovo.android.R.id.iv_include_today);
        ivIncludeSupplements = (ImageView) view.findViewById(com.fenrovo.android.R.id.iv_include_supplements);
        tvDateRange = (TextView) view.findViewById(com.fenrovo.android.R.id.tv_date_range);
        tvDaysDisplayed = (TextView) view.findViewById(com.fenrovo.android.R.id.tv_days_displayed);
    }

    /**
     * Mirrors the host's include-today flag as a checked or unchecked icon; onResume and the
     * toggle branch of onClick both call it.
     */
    void showIncludeToday() {
        if (getHomeActivity().getNrIncludeToday()) {
            ivIncludeToday.setImageResource(R.drawable.ic_checked);
        } else {
            ivIncludeToday.setImageResource(R.drawable.ic_unchecked);
        }
    }

    void showIncludeSupplements() {
        if (getHomeActivity().getNrIncludeSupplements()) {
            ivIncludeSupplements.setImageResource(R.drawable.ic_checked);
        } else {
            ivIncludeSupplements.setImageResource(R.drawable.ic_unchecked);
        }
    }

    /**
     * Dispatches on the clicked row's ID. The two toggles write the negated flag to the host and
     * redraw at once, since no activity round-trip happens for them.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.rl_include_today) {
            boolean includeToday = getHomeActivity().getNrIncludeToday();
            getHomeActivity().setNrIncludeToday(!includeToday);

            showIncludeToday();
        } else if (view.getId() == com.fenrovo.android.R.id.rl_include_supplements) {
            boolean includeSupplements = getHomeActivity().getNrIncludeSupplements();
            getHomeActivity().setNrIncludeSupplements(!includeSupplements);

            showIncludeSupplements();
        } else if (view.getId() == com.fenrovo.android.R.id.rl_date_range) {
            choiceDateRange();
        } else if (view.getId() == com.fenrovo.android.R.id.rl_days_displayed) {
            choiceDays();

        }
    }

    /**
     * Sends the title, the full option list and the current index so the picker can mark the
     * present choice. The answer returns to onActivityResult under PICK_DAYS_DISPLAYED.
     */
    void choiceDays() {
        Intent i = new Intent(getHomeActivity(), SingleChoiceActivity.class);
        i.putExtra("title", "Days Displayed");
        i.putExtra("list", daysDisplayed);
        i.putExtra("selected", getHomeActivity().getNrSelectedDaysDisplayed());

        startActivityForResult(i, Crondroid.PICK_DAYS_DISPLAYED);
        getHomeActivity().overridePendingTransition(R.anim.move_in_left, R.anim.move_out_left);
    }

    /**
     * Also passes the current start and end so a custom range can start from the stored dates.
     * Unlike choiceDays, it does not override the transition animation.
     */
    void choiceDateRange() {
        Intent i = new Intent(getHomeActivity(), DateRangeChoiceActivity.class);

        i.putExtra("selected", getHomeActivity().getNrSelectedDateRange());
        i.putExtra("list", dateRange);
        i.putExtra("start", getHomeActivity().getNrStartDate());
        i.putExtra("end", getHomeActivity().getNrEndDate());

        startActivityForResult(i, Crondroid.PICK_DATE_RANGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a cancelled picker, leaves every setting unchanged; with
        // RESULT_OK, data is expected to carry extras.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            // 63: days displayed choice
            if (requestCode == Crondroid.PICK_DAYS_DISPLAYED) {

                int selected = bundle.getInt("selected");
                // Writes only when the choice actually changed.
                if (selected !=
                        getHomeActivity().getNrSelectedDaysDisplayed()) {
                    getHomeActivity().setNrSelectedDaysDisplayed(selected);
                }

            // 62: date range choice
            } else if (requestCode == Crondroid.PICK_DATE_RANGE) {

                int selected = bundle.getInt("selected");
                // Stored unconditionally, even when it equals the current choice.
                getHomeActivity().setNrSelectedDateRange(selected);

                // Start and end are replaced only for the custom range. Choosing a preset such as
                // index 0, "Last 7 days", leaves any earlier custom dates stored on the host
                // untouched.
                if (selected == DateRangeChoiceActivity.CUSTOM_DATE_RANGE_INDEX) {
                    Day startDate = (Day) bundle.get("start");
                    Day endDate = (Day) bundle.get("end");

                    getHomeActivity().setNrStartDate(startDate);
                    getHomeActivity().setNrEndDate(endDate);
                }

            }
        }
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Narrows the inherited accessor so the Nr* getters and setters are reachable; hosting this
     * fragment in any other activity fails with ClassCastException here.
     */
    @Override
    protected TrendsOptionsActivity getHomeActivity() {
        return (TrendsOptionsActivity) super.getHomeActivity();
    }
}
