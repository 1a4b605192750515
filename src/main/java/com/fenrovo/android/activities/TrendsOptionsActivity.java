/*
 * Lets the user edit one of four groups of chart and report options, chosen by the integer extra
 * "FromWhere", and writes that group to SharePref when Save is tapped. onCreate reads fromWhere
 * first, because every later step branches on it. It then fills the matching group's fields,
 * either from the saved instance state after recreation or from SharePref on a fresh start, and
 * shows a settings fragment that works on the fields through the public getters and setters. Save
 * recomputes the group's start and end days from its range index before storing them. Cancel and
 * Back let the fragment pop its own screens before the activity finishes.
 */
package com.fenrovo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.fragments.BaseFragment;
import com.fenrovo.android.fragments.NutrientReportSettingFragment;
import com.fenrovo.android.fragments.TrendsSettingFragment;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.utils.SharePref;

import java.util.Calendar;

/**
 * Holds four parallel sets of option fields, prefixed nr, cc, bi and nu, each with its own key
 * constants; an instance loads, saves to the instance state and persists only the set that
 * fromWhere selects.
 */
public class TrendsOptionsActivity extends AppCompatActivity {
    /**
     * Serves as both the back-stack name and the fragment tag, so onBackPressed can find by tag
     * the fragment that initLayout added.
     */
    public static final String OPTIONS_TAG = "TrendsOptions";

    /**
     * Each key names one value in both the instance-state Bundle and SharePref, so one string
     * restores a field after recreation and reloads it on the next launch; renaming a key orphans
     * values already stored under the old name.
     */
    public static String NR_INCLUDE_TODAY = "nr_include_today";
    public static String NR_INCLUDE_SUPPL = "nr_include_suppl";
    public static String NR_DATE_RANGE = "nr_date_range";
    public static String NR_DAYS_DISPL = "nr_days_displ";
    public static String NR_START_DATE = "nr_start_date";
    public static String NR_END_DATE = "nr_end_date";

    public static String CC_INCLUDE_TODAY = "cc_include_today";
    public static String CC_INCLUDE_SUPPL = "cc_include_suppl";
    public static String CC_DATE_RANGE = "cc_date_range";
    public static String CC_DAYS_DISPL = "cc_days_displ";
    public static String CC_START_DATE = "cc_start_date";
    public static String CC_END_DATE = "cc_end_date";

    public static String BI_INCLUDE_TODAY = "bi_include_today";
    public static String BI_ZOOM_TO_FIT = "bi_zoom_to_fit";
    public static String BI_DATE_RANGE = "bi_date_range";
    public static String BI_DAYS_DISPL = "bi_days_displ";
    public static String BI_START_DATE = "bi_start_date";
    public static String BI_END_DATE = "bi_end_date";
    /**
     * Only the bi set has metric and unit indices and only the nu set has a nutrient index; nr and
     * cc carry include-supplements where bi and nu carry zoom-to-fit.
     */
    public static String BI_METRIC_INDEX = "bi_metric_index";
    public static String BI_UNIT_INDEX = "bi_unit_index";

    public static String NU_INCLUDE_TODAY = "nu_include_today";
    public static String NU_ZOOM_TO_FIT = "nu_zoom_to_fit";
    public static String NU_DATE_RANGE = "nu_date_range";
    public static String NU_DAYS_DISPL = "nu_days_displ";
    public static String NU_START_DATE = "nu_start_date";
    public static String NU_END_DATE = "nu_end_date";
    public static String NU_NUTRIENT_INDEX = "nu_nutrient_index";

    // 52 opens the nutrient report settings; 53, 54 and 55 open the trends settings
    int fromWhere = Crondroid.TRENDS_MACROS_SETTING;

    /**
     * Looked up in initLayout; showSaveCancelButtons works on these views, so it needs initLayout
     * to have run first.
     */
    TextView    tvCancelButton;
    TextView    tvSaveButton;

    /**
     * Stays null when fromWhere matches none of the four setting constants, and then no fragment
     * is shown.
     */
    BaseFragment    trendsOptionsFragment;

//    Variables for nutrient report
    boolean     nrIncludeToday          = true;
    /**
     * The scalar defaults here equal the fallbacks that getData and initData pass for missing
     * keys, so an untouched field and a first launch give the same values.
     */
    boolean     nrIncludeSupplements    = true;
    int         nrSelectedDateRange     = 0;
    int         nrSelectedDaysDisplayed = 0;
    /**
     * The start and end days stay null until getData or initData fills them for the selected
     * group; onSaveInstanceState and save call toString on them, so they need to be set before
     * those run.
     */
    Day         nrStartDate;
    Day         nrEndDate;

    boolean     ccIncludeToday          = true;
    boolean     ccIncludeSupplements    = true;
    int         ccSelectedDateRange     = 0;
    int         ccSelectedDaysDisplayed = 0;
    Day         ccStartDate;
    Day         ccEndDate;

    boolean     biIncludeToday          = true;
    boolean     biZoomToFit             = true;
    int         biSelectedDateRange     = 0;
    int         biSelectedDaysDisplayed = 0;
    Day         biStartDate;
    Day         biEndDate;
    int         biMetricIndex           = 0;
    int         biUnitIndex             = 0;

    boolean     nuIncludeToday          = true;
    boolean     nuZoomToFit             = true;
    int         nuSelectedDateRange     = 0;
    int         nuSelectedDaysDisplayed = 0;
    Day         nuStartDate;
    Day         nuEndDate;
    /**
     * The 25 is the same fallback that getData and initData use for this key; keep all three in
     * step.
     */
    int         nuNutrientIndex         = 25;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is applied before super.onCreate and before the layout is inflated.
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trends_options);

        // fromWhere is read before getData or initData because both choose which group to load
        // from it; with no extras the field keeps its macros-setting default.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // The value is fetched with Bundle.get and cast to Integer, so the caller must put it
            // as an int; it fixes the group for the whole life of the activity.
            fromWhere = (Integer) bundle.get("FromWhere");
        }

        // A non-null savedInstanceState means the activity is being recreated, so the unsaved
        // edits kept by onSaveInstanceState take precedence over the values persisted in
        // SharePref.
        if (savedInstanceState != null) {
            getData(savedInstanceState);
        } else {
            initData();
        }

        // Runs after the fields are filled, so any getter the new fragment calls returns loaded
        // values rather than defaults.
        initLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the active group is written; getData can read the same group back because fromWhere
        // comes again from the intent extras, which are kept across recreation.
        if (fromWhere == Crondroid.NUTRIENT_REPORT_SETTING) {
            outState.putBoolean(NR_INCLUDE_TODAY, nrIncludeToday);
            outState.putBoolean(NR_INCLUDE_SUPPL, nrIncludeSupplements);
            outState.putInt(NR_DATE_RANGE, nrSelectedDateRange);
            outState.putInt(NR_DAYS_DISPL, nrSelectedDaysDisplayed);
            // Days go into the Bundle as their toString text, and getData rebuilds them with the
            // Day(String) constructor, so the two forms must round-trip.
            outState.putString(NR_START_DATE, nrStartDate.toString());
            outState.putString(NR_END_DATE, nrEndDate.toString());
        } else if (fromWhere == Crondroid.TRENDS_MACROS_SETTING) {
            outState.putBoolean(CC_INCLUDE_TODAY, ccIncludeToday);
            outState.putBoolean(CC_INCLUDE_SUPPL, ccIncludeSupplements);
            outState.putInt(CC_DATE_RANGE, ccSelectedDateRange);
            outState.putInt(CC_DAYS_DISPL, ccSelectedDaysDisplayed);
            outState.putString(CC_START_DATE, ccStartDate.toString());
            outState.putString(CC_END_DATE, ccEndDate.toString());
        } else if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING) {
            outState.putBoolean(BI_INCLUDE_TODAY, biIncludeToday);
            outState.putBoolean(BI_ZOOM_TO_FIT, biZoomToFit);
            outState.putInt(BI_DATE_RANGE, biSelectedDateRange);
            outState.putInt(BI_DAYS_DISPL, biSelectedDaysDisplayed);
            outState.putString(BI_START_DATE, biStartDate.toString());
            outState.putString(BI_END_DATE, biEndDate.toString());
            outState.putInt(BI_METRIC_INDEX, biMetricIndex);
            outState.putInt(BI_UNIT_INDEX, biUnitIndex);
        } else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING) {
            outState.putBoolean(NU_INCLUDE_TODAY, nuIncludeToday);
            outState.putBoolean(NU_ZOOM_TO_FIT, nuZoomToFit);
            outState.putInt(NU_DATE_RANGE, nuSelectedDateRange);
            outState.putInt(NU_DAYS_DISPL, nuSelectedDaysDisplayed);
            outState.putString(NU_START_DATE, nuStartDate.toString());
            outState.putString(NU_END_DATE, nuEndDate.toString());
            outState.putInt(NU_NUTRIENT_INDEX, nuNutrientIndex);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Adds nothing beyond super; the option fields are already restored in onCreate through
        // getData, which runs before this callback.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Picks the fragment from fromWhere: the nutrient report setting gets
     * NutrientReportSettingFragment, and the three trends settings share TrendsSettingFragment.
     */
    void initLayout() {
        tvCancelButton = (TextView) findViewById(R.id.tv_cancel_button);
        tvSaveButton = (TextView) findViewById(R.id.tv_save_button);

        if (fromWhere == Crondroid.NUTRIENT_REPORT_SETTING) {
            trendsOptionsFragment = new NutrientReportSettingFragment();
        } else if (fromWhere == Crondroid.TRENDS_MACROS_SETTING || fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING || fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING) {
            trendsOptionsFragment = new TrendsSettingFragment();
        }

        if (trendsOptionsFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The transaction goes on the back stack under OPTIONS_TAG, and the fragment gets the
            // same name as its tag, which is what onBackPressed looks it up by.
            transaction.addToBackStack(OPTIONS_TAG);
            // replace removes fragments already in fl_realcontent before adding this one.
            transaction.replace(R.id.fl_realcontent, trendsOptionsFragment, OPTIONS_TAG);
            transaction.commit();
        }
    }

    /**
     * Makes both header buttons visible; it touches only views, and relies on initLayout having
     * found them.
     */
    public void showSaveCancelButtons() {
        tvCancelButton.setVisibility(View.VISIBLE);
        tvSaveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Cancel goes through onBackPressed, so the fragment may pop an inner screen first and the
     * activity finishes only when it does not; nothing is persisted on this path and no result is
     * set, so the caller sees RESULT_CANCELED.
     */
    public void onClickCancel(View v) {
        onBackPressed();
    }

    /**
     * Persists the selected group and then returns RESULT_OK with an empty intent; the new values
     * reach other screens through SharePref, not through the intent.
     */
    public void onClickSave(View v) {
        save();

        Intent intent = new Intent();
        // This is the only place a result is set; every other exit leaves the default cancelled
        // result.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the day that lies diff days before date, working on a Calendar so month and year
     * boundaries roll over; a negative diff moves forward. Example: from the 3rd of a month, a
     * diff of 6 steps back past the 1st into the previous month.
     */
    Day getDayByDiff(Day date, int diff) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date.toDate());
        // Subtraction is done by adding -diff to DAY_OF_MONTH, and Calendar carries the change
        // into the month and year fields.
        calendar.add(Calendar.DAY_OF_MONTH, -diff);

        return new Day(calendar.getTime());
    }

    /**
     * Writes the selected group's flags and indices, then derives its date window from the range
     * index and writes both days as strings. Indices 0 to 7 give offsets of 6, 13, 20, 27, 55, 89,
     * 179 and 364 days back from the end day, which are inclusive windows of 7, 14, 21, 28, 56,
     * 90, 180 and 365 days. Index 8 uses a fixed early start day. Any other index leaves the
     * current start and end fields as they are and writes them unchanged.
     */
    void save() {
        if (fromWhere == Crondroid.NUTRIENT_REPORT_SETTING) {
            // Flags and indices are copied as set; the two days are the only values that save
            // derives rather than copies.
            SharePref.putBoolean(this, NR_INCLUDE_TODAY, nrIncludeToday);
            SharePref.putBoolean(this, NR_INCLUDE_SUPPL, nrIncludeSupplements);
            SharePref.putInt(this, NR_DATE_RANGE, nrSelectedDateRange);
            SharePref.putInt(this, NR_DAYS_DISPL, nrSelectedDaysDisplayed);

            // Worked example: range 0 with today included gives end today and start today minus 6,
            // seven days counting both ends; with today excluded, end is yesterday and start is
            // yesterday minus 6, still seven days but shifted back by one.
            if (nrSelectedDateRange == 0) {
                if (nrIncludeToday) {
                    nrEndDate = Day.today();
                    nrStartDate = getDayByDiff(nrEndDate, 6);
                } else {
                    // Excluding today moves only the end day back by one; the start is then
                    // measured from that end, so the window keeps its length.
                    nrEndDate = getDayByDiff(Day.today(), 1);
                    nrStartDate = getDayByDiff(nrEndDate, 6);
                }
            } else if (nrSelectedDateRange == 1) {
                if (nrIncludeToday) {
                    nrEndDate = Day.today();
                    nrStartDate = getDayByDiff(nrEndDate, 13);
                } else {
                    nrEndDate = getDayByDiff(Day.today(), 1);
                    nrStartDate = getDayByDiff(nrEndDate, 13);
                }
            } else if (nrSelectedDateRange == 2) {
                if (nrIncludeToday) {
                    nrEndDate = Day.today();
                    nrStartDate = getDayByDiff(nrEndDate, 20);
                } else {
                    nrEndDate = getDayByDiff(Day.today(), 1);
                    nrStartDate = getDayByDiff(nrEndDate, 20);
                }
            } else if (nrSelectedDateRange == 3) {
                if (nrIncludeToday) {
                    nrEndDate = Day.today();
                    nrStartDate = getDayByDiff(nrEndDate, 27);
                } else {
                    nrEndDate = getDayByDiff(Day.today(), 1);
                    nrStartDate = getDayByDiff(nrEndDate, 27);
                }
            } else if (nrSelectedDateRange == 4) {
                if (nrIncludeToday) {
                    nrEndDate = Day.today();
                    nrStartDate = getDayByDiff(nrEndDate, 55);
                } else {
                    nrEndDate = getDayByDiff(Day.today(), 1);
                    nrStartDate = getDayByDiff(nrEndDate, 55);
                }
            } else if (nrSelectedDateRange == 5) {
                if (nrIncludeToday) {
                    nrEndDate = Day.today();
                    nrStartDate = getDayByDiff(nrEndDate, 89);
                } else {
                    nrEndDate = getDayByDiff(Day.today(), 1);
                    nrStartDate = getDayByDiff(nrEndDate, 89);
                }
            } else if (nrSelectedDateRange == 6) {
                if (nrIncludeToday) {
                    nrEndDate = Day.today();
                    nrStartDate = getDayByDiff(nrEndDate, 179);
                } else {
                    nrEndDate = getDayByDiff(Day.today(), 1);
                    nrStartDate = getDayByDiff(nrEndDate, 179);
                }
            } else if (nrSelectedDateRange == 7) {
                if (nrIncludeToday) {
                    nrEndDate = Day.today();
                    nrStartDate = getDayByDiff(nrEndDate, 364);
                } else {
                    nrEndDate = getDayByDiff(Day.today(), 1);
                    nrStartDate = getDayByDiff(nrEndDate, 364);
                }
            } else if (nrSelectedDateRange == 8) {
                // Index 8 pins the start to a fixed early day, so the window runs from that day to
                // the end day; only the end still follows the include-today flag.
                if (nrIncludeToday) {
                    nrEndDate = Day.today();
                    nrStartDate = new Day("1900-01-01");
                } else {
                    nrEndDate = getDayByDiff(Day.today(), 1);
                    nrStartDate = new Day("1900-01-01");
                }
            }

            // Whichever branch ran, start and end are stored as Day.toString text, which initData
            // later parses back with the Day(String) constructor.
            SharePref.putString(this, NR_START_DATE, nrStartDate.toString());
            SharePref.putString(this, NR_END_DATE, nrEndDate.toString());
        } else if (fromWhere == Crondroid.TRENDS_MACROS_SETTING) {
            // Follows the same steps as the nr group with the cc fields and keys; the
            // include-supplements flag is stored but plays no part in the window.
            SharePref.putBoolean(this, CC_INCLUDE_TODAY, ccIncludeToday);
            SharePref.putBoolean(this, CC_INCLUDE_SUPPL, ccIncludeSupplements);
            SharePref.putInt(this, CC_DATE_RANGE, ccSelectedDateRange);
            SharePref.putInt(this, CC_DAYS_DISPL, ccSelectedDaysDisplayed);

            if (ccSelectedDateRange == 0) {
                if (ccIncludeToday) {
                    ccEndDate = Day.today();
                    ccStartDate = getDayByDiff(ccEndDate, 6);
                } else {
                    ccEndDate = getDayByDiff(Day.today(), 1);
                    ccStartDate = getDayByDiff(ccEndDate, 6);
                }
            } else if (ccSelectedDateRange == 1) {
                if (ccIncludeToday) {
                    ccEndDate = Day.today();
                    ccStartDate = getDayByDiff(ccEndDate, 13);
                } else {
                    ccEndDate = getDayByDiff(Day.today(), 1);
                    ccStartDate = getDayByDiff(ccEndDate, 13);
                }
            } else if (ccSelectedDateRange == 2) {
                if (ccIncludeToday) {
                    ccEndDate = Day.today();
                    ccStartDate = getDayByDiff(ccEndDate, 20);
                } else {
                    ccEndDate = getDayByDiff(Day.today(), 1);
                    ccStartDate = getDayByDiff(ccEndDate, 20);
                }
            } else if (ccSelectedDateRange == 3) {
                if (ccIncludeToday) {
                    ccEndDate = Day.today();
                    ccStartDate = getDayByDiff(ccEndDate, 27);
                } else {
                    ccEndDate = getDayByDiff(Day.today(), 1);
                    ccStartDate = getDayByDiff(ccEndDate, 27);
                }
            } else if (ccSelectedDateRange == 4) {
                if (ccIncludeToday) {
                    ccEndDate = Day.today();
                    ccStartDate = getDayByDiff(ccEndDate, 55);
                } else {
                    ccEndDate = getDayByDiff(Day.today(), 1);
                    ccStartDate = getDayByDiff(ccEndDate, 55);
                }
            } else if (ccSelectedDateRange == 5) {
                if (ccIncludeToday) {
                    ccEndDate = Day.today();
                    ccStartDate = getDayByDiff(ccEndDate, 89);
                } else {
                    ccEndDate = getDayByDiff(Day.today(), 1);
                    ccStartDate = getDayByDiff(ccEndDate, 89);
                }
            } else if (ccSelectedDateRange == 6) {
                if (ccIncludeToday) {
                    ccEndDate = Day.today();
                    ccStartDate = getDayByDiff(ccEndDate, 179);
                } else {
                    ccEndDate = getDayByDiff(Day.today(), 1);
                    ccStartDate = getDayByDiff(ccEndDate, 179);
                }
            } else if (ccSelectedDateRange == 7) {
                if (ccIncludeToday) {
                    ccEndDate = Day.today();
                    ccStartDate = getDayByDiff(ccEndDate, 364);
                } else {
                    ccEndDate = getDayByDiff(Day.today(), 1);
                    ccStartDate = getDayByDiff(ccEndDate, 364);
                }
            } else if (ccSelectedDateRange == 8) {
                if (ccIncludeToday) {
                    ccEndDate = Day.today();
                    ccStartDate = new Day("1900-01-01");
                } else {
                    ccEndDate = getDayByDiff(Day.today(), 1);
                    ccStartDate = new Day("1900-01-01");
                }
            }

            SharePref.putString(this, CC_START_DATE, ccStartDate.toString());
            SharePref.putString(this, CC_END_DATE, ccEndDate.toString());
        } else if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING) {
            // The bi group stores zoom-to-fit where nr and cc store include-supplements, and it
            // also persists its metric and unit indices after the dates.
            SharePref.putBoolean(this, BI_INCLUDE_TODAY, biIncludeToday);
            SharePref.putBoolean(this, BI_ZOOM_TO_FIT, biZoomToFit);
            SharePref.putInt(this, BI_DATE_RANGE, biSelectedDateRange);
            SharePref.putInt(this, BI_DAYS_DISPL, biSelectedDaysDisplayed);

            if (biSelectedDateRange == 0) {
                if (biIncludeToday) {
                    biEndDate = Day.today();
                    biStartDate = getDayByDiff(biEndDate, 6);
                } else {
                    biEndDate = getDayByDiff(Day.today(), 1);
                    biStartDate = getDayByDiff(biEndDate, 6);
                }
            } else if (biSelectedDateRange == 1) {
                if (biIncludeToday) {
                    biEndDate = Day.today();
                    biStartDate = getDayByDiff(biEndDate, 13);
                } else {
                    biEndDate = getDayByDiff(Day.today(), 1);
                    biStartDate = getDayByDiff(biEndDate, 13);
                }
            } else if (biSelectedDateRange == 2) {
                if (biIncludeToday) {
                    biEndDate = Day.today();
                    biStartDate = getDayByDiff(biEndDate, 20);
                } else {
                    biEndDate = getDayByDiff(Day.today(), 1);
                    biStartDate = getDayByDiff(biEndDate, 20);
                }
            } else if (biSelectedDateRange == 3) {
                if (biIncludeToday) {
                    biEndDate = Day.today();
                    biStartDate = getDayByDiff(biEndDate, 27);
                } else {
                    biEndDate = getDayByDiff(Day.today(), 1);
                    biStartDate = getDayByDiff(biEndDate, 27);
                }
            } else if (biSelectedDateRange == 4) {
                if (biIncludeToday) {
                    biEndDate = Day.today();
                    biStartDate = getDayByDiff(biEndDate, 55);
                } else {
                    biEndDate = getDayByDiff(Day.today(), 1);
                    biStartDate = getDayByDiff(biEndDate, 55);
                }
            } else if (biSelectedDateRange == 5) {
                if (biIncludeToday) {
                    biEndDate = Day.today();
                    biStartDate = getDayByDiff(biEndDate, 89);
                } else {
                    biEndDate = getDayByDiff(Day.today(), 1);
                    biStartDate = getDayByDiff(biEndDate, 89);
                }
            } else if (biSelectedDateRange == 6) {
                if (biIncludeToday) {
                    biEndDate = Day.today();
                    biStartDate = getDayByDiff(biEndDate, 179);
                } else {
                    biEndDate = getDayByDiff(Day.today(), 1);
                    biStartDate = getDayByDiff(biEndDate, 179);
                }
            } else if (biSelectedDateRange == 7) {
                if (biIncludeToday) {
                    biEndDate = Day.today();
                    biStartDate = getDayByDiff(biEndDate, 364);
                } else {
                    biEndDate = getDayByDiff(Day.today(), 1);
                    biStartDate = getDayByDiff(biEndDate, 364);
                }
            } else if (biSelectedDateRange == 8) {
                if (biIncludeToday) {
                    biEndDate = Day.today();
                    biStartDate = new Day("1900-01-01");
                } else {
                    biEndDate = getDayByDiff(Day.today(), 1);
                    biStartDate = new Day("1900-01-01");
                }
            }

            SharePref.putString(this, BI_START_DATE, biStartDate.toString());
            SharePref.putString(this, BI_END_DATE, biEndDate.toString());

            // Metric and unit indices are written as set; save applies no range check to them.
            SharePref.putInt(this, BI_METRIC_INDEX, biMetricIndex);
            SharePref.putInt(this, BI_UNIT_INDEX, biUnitIndex);
        } else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING) {
            // The nu group mirrors bi, but stores a nutrient index in place of the metric and unit
            // indices.
            SharePref.putBoolean(this, NU_INCLUDE_TODAY, nuIncludeToday);
            SharePref.putBoolean(this, NU_ZOOM_TO_FIT, nuZoomToFit);
            SharePref.putInt(this, NU_DATE_RANGE, nuSelectedDateRange);
            SharePref.putInt(this, NU_DAYS_DISPL, nuSelectedDaysDisplayed);

            if (nuSelectedDateRange == 0) {
                if (nuIncludeToday) {
                    nuEndDate = Day.today();
                    nuStartDate = getDayByDiff(nuEndDate, 6);
                } else {
                    nuEndDate = getDayByDiff(Day.today(), 1);
                    nuStartDate = getDayByDiff(nuEndDate, 6);
                }
            } else if (nuSelectedDateRange == 1) {
                if (nuIncludeToday) {
                    nuEndDate = Day.today();
                    nuStartDate = getDayByDiff(nuEndDate, 13);
                } else {
                    nuEndDate = getDayByDiff(Day.today(), 1);
                    nuStartDate = getDayByDiff(nuEndDate, 13);
                }
            } else if (nuSelectedDateRange == 2) {
                if (nuIncludeToday) {
                    nuEndDate = Day.today();
                    nuStartDate = getDayByDiff(nuEndDate, 20);
                } else {
                    nuEndDate = getDayByDiff(Day.today(), 1);
                    nuStartDate = getDayByDiff(nuEndDate, 20);
                }
            } else if (nuSelectedDateRange == 3) {
                if (nuIncludeToday) {
                    nuEndDate = Day.today();
                    nuStartDate = getDayByDiff(nuEndDate, 27);
                } else {
                    nuEndDate = getDayByDiff(Day.today(), 1);
                    nuStartDate = getDayByDiff(nuEndDate, 27);
                }
            } else if (nuSelectedDateRange == 4) {
                if (nuIncludeToday) {
                    nuEndDate = Day.today();
                    nuStartDate = getDayByDiff(nuEndDate, 55);
                } else {
                    nuEndDate = getDayByDiff(Day.today(), 1);
                    nuStartDate = getDayByDiff(nuEndDate, 55);
                }
            } else if (nuSelectedDateRange == 5) {
                if (nuIncludeToday) {
                    nuEndDate = Day.today();
                    nuStartDate = getDayByDiff(nuEndDate, 89);
                } else {
                    nuEndDate = getDayByDiff(Day.today(), 1);
                    nuStartDate = getDayByDiff(nuEndDate, 89);
                }
            } else if (nuSelectedDateRange == 6) {
                if (nuIncludeToday) {
                    nuEndDate = Day.today();
                    nuStartDate = getDayByDiff(nuEndDate, 179);
                } else {
                    nuEndDate = getDayByDiff(Day.today(), 1);
                    nuStartDate = getDayByDiff(nuEndDate, 179);
                }
            } else if (nuSelectedDateRange == 7) {
                if (nuIncludeToday) {
                    nuEndDate = Day.today();
                    nuStartDate = getDayByDiff(nuEndDate, 364);
                } else {
                    nuEndDate = getDayByDiff(Day.today(), 1);
                    nuStartDate = getDayByDiff(nuEndDate, 364);
                }
            } else if (nuSelectedDateRange == 8) {
                if (nuIncludeToday) {
                    nuEndDate = Day.today();
                    nuStartDate = new Day("1900-01-01");
                } else {
                    nuEndDate = getDayByDiff(Day.today(), 1);
                    nuStartDate = new Day("1900-01-01");
                }
            }
            SharePref.putString(this, NU_START_DATE, nuStartDate.toString());
            SharePref.putString(this, NU_END_DATE, nuEndDate.toString());

            SharePref.putInt(this, NU_NUTRIENT_INDEX, nuNutrientIndex);
        }

    }

    /**
     * Restores only the group that fromWhere selects, from a Bundle written by
     * onSaveInstanceState; a missing key falls back to the same defaults that initData uses.
     */
    void getData(Bundle savedInstanceState) {
        if (fromWhere == Crondroid.NUTRIENT_REPORT_SETTING) {
            nrIncludeToday = savedInstanceState.getBoolean(NR_INCLUDE_TODAY, true);
            nrIncludeSupplements = savedInstanceState.getBoolean(NR_INCLUDE_SUPPL, true);
            nrSelectedDateRange = savedInstanceState.getInt(NR_DATE_RANGE, 0);
            nrSelectedDaysDisplayed = savedInstanceState.getInt(NR_DAYS_DISPL, 0);
            // When no start is stored, the fallback window is today minus 6 through today, the
            // same seven days that save produces for range 0 with today included.
            nrStartDate = new Day(savedInstanceState.getString(NR_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            nrEndDate = new Day(savedInstanceState.getString(NR_END_DATE, Day.today().toString()));
        } else if (fromWhere == Crondroid.TRENDS_MACROS_SETTING) {
            ccIncludeToday = savedInstanceState.getBoolean(CC_INCLUDE_TODAY, true);
            ccIncludeSupplements = savedInstanceState.getBoolean(CC_INCLUDE_SUPPL, true);
            ccSelectedDateRange = savedInstanceState.getInt(CC_DATE_RANGE, 0);
            ccSelectedDaysDisplayed = savedInstanceState.getInt(CC_DAYS_DISPL, 0);
            ccStartDate = new Day(savedInstanceState.getString(CC_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            ccEndDate = new Day(savedInstanceState.getString(CC_END_DATE, Day.today().toString()));
        } else if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING) {
            biIncludeToday = savedInstanceState.getBoolean(BI_INCLUDE_TODAY, true);
            biZoomToFit = savedInstanceState.getBoolean(BI_ZOOM_TO_FIT, true);
            biSelectedDateRange = savedInstanceState.getInt(BI_DATE_RANGE, 0);
            biSelectedDaysDisplayed = savedInstanceState.getInt(BI_DAYS_DISPL, 0);
            biStartDate = new Day(savedInstanceState.getString(BI_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            biEndDate = new Day(savedInstanceState.getString(BI_END_DATE, Day.today().toString()));
            biMetricIndex = savedInstanceState.getInt(BI_METRIC_INDEX, 0);
            biUnitIndex = savedInstanceState.getInt(BI_UNIT_INDEX, 0);
        } else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING) {
            nuIncludeToday = savedInstanceState.getBoolean(NU_INCLUDE_TODAY, true);
            nuZoomToFit = savedInstanceState.getBoolean(NU_ZOOM_TO_FIT, true);
            nuSelectedDateRange = savedInstanceState.getInt(NU_DATE_RANGE, 0);
            nuSelectedDaysDisplayed = savedInstanceState.getInt(NU_DAYS_DISPL, 0);
            nuStartDate = new Day(savedInstanceState.getString(NU_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            nuEndDate = new Day(savedInstanceState.getString(NU_END_DATE, Day.today().toString()));
            nuNutrientIndex = savedInstanceState.getInt(NU_NUTRIENT_INDEX, 25);
        }
    }

    /**
     * Loads the selected group from SharePref on a fresh start; values written by save are read
     * back under the same keys, and missing keys give the field defaults and a seven-day window
     * ending today.
     */
    void initData() {
        if (fromWhere == Crondroid.NUTRIENT_REPORT_SETTING) {
            nrIncludeToday = SharePref.getBoolean(this, NR_INCLUDE_TODAY, true);
            nrIncludeSupplements = SharePref.getBoolean(this, NR_INCLUDE_SUPPL, true);
            nrSelectedDateRange = SharePref.getInt(this, NR_DATE_RANGE, 0);
            nrSelectedDaysDisplayed = SharePref.getInt(this, NR_DAYS_DISPL, 0);
            // A stored string must parse with Day(String); the fallback is built from toString
            // too, so both paths create the Day from text.
            nrStartDate = new Day(SharePref.getString(this, NR_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            nrEndDate = new Day(SharePref.getString(this, NR_END_DATE, Day.today().toString()));
        } else if (fromWhere == Crondroid.TRENDS_MACROS_SETTING) {
            ccIncludeToday = SharePref.getBoolean(this, CC_INCLUDE_TODAY, true);
            ccIncludeSupplements = SharePref.getBoolean(this, CC_INCLUDE_SUPPL, true);
            ccSelectedDateRange = SharePref.getInt(this, CC_DATE_RANGE, 0);
            ccSelectedDaysDisplayed = SharePref.getInt(this, CC_DAYS_DISPL, 0);
            ccStartDate = new Day(SharePref.getString(this, CC_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            ccEndDate = new Day(SharePref.getString(this, CC_END_DATE, Day.today().toString()));
        } else if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING) {
            biIncludeToday = SharePref.getBoolean(this, BI_INCLUDE_TODAY, true);
            biZoomToFit = SharePref.getBoolean(this, BI_ZOOM_TO_FIT, true);
            biSelectedDateRange = SharePref.getInt(this, BI_DATE_RANGE, 0);
            biSelectedDaysDisplayed = SharePref.getInt(this, BI_DAYS_DISPL, 0);
            biStartDate = new Day(SharePref.getString(this, BI_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            biEndDate = new Day(SharePref.getString(this, BI_END_DATE, Day.today().toString()));
            biMetricIndex = SharePref.getInt(this, BI_METRIC_INDEX, 0);
            biUnitIndex = SharePref.getInt(this, BI_UNIT_INDEX, 0);
        } else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING) {
            nuIncludeToday = SharePref.getBoolean(this, NU_INCLUDE_TODAY, true);
            nuZoomToFit = SharePref.getBoolean(this, NU_ZOOM_TO_FIT, true);
            nuSelectedDateRange = SharePref.getInt(this, NU_DATE_RANGE, 0);
            nuSelectedDaysDisplayed = SharePref.getInt(this, NU_DAYS_DISPL, 0);
            nuStartDate = new Day(SharePref.getString(this, NU_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            nuEndDate = new Day(SharePref.getString(this, NU_END_DATE, Day.today().toString()));
            nuNutrientIndex = SharePref.getInt(this, NU_NUTRIENT_INDEX, 25);
        }
    }

    /**
     * Exposes the active group, so callers can tell which set of getters and setters applies.
     */
    public int getFromWhere() {
        return fromWhere;
    }

//    Methods for nutrient report
    public boolean getNrIncludeToday() {
        return nrIncludeToday;
    }

    public boolean getNrIncludeSupplements() {
        return nrIncludeSupplements;
    }

    public int getNrSelectedDateRange() {
        return nrSelectedDateRange;
    }

    public int getNrSelectedDaysDisplayed() {
        return nrSelectedDaysDisplayed;
    }

    public Day getNrStartDate() {
        return nrStartDate;
    }

    public Day getNrEndDate() {
        return nrEndDate;
    }

    /**
     * Setters change only the in-memory field; nothing reaches SharePref until save runs, and only
     * the active group's fields survive recreation through onSaveInstanceState.
     */
    public void setNrIncludeToday(boolean includeToday) {
        nrIncludeToday = includeToday;
    }

    public void setNrIncludeSupplements(boolean includeSupplements) {
        nrIncludeSupplements = includeSupplements;
    }

    public void setNrSelectedDateRange(int selectedDateRange) {
        nrSelectedDateRange = selectedDateRange;
    }

    public void setNrSelectedDaysDisplayed(int selectedDaysDisplayed) {
        nrSelectedDaysDisplayed = selectedDaysDisplayed;
    }

    /**
     * A start or end day set here is replaced by save whenever the range index is 0 to 8, because
     * save recomputes both days from the range.
     */
    public void setNrStartDate(Day startDate) {
        nrStartDate = startDate;
    }

    public void setNrEndDate(Day endDate) {
        nrEndDate = endDate;
    }

    /**
     * The cc accessors mirror the nr ones for the macros group.
     */
    public boolean getCcIncludeToday() {
        return ccIncludeToday;
    }

    public boolean getCcIncludeSupplements() {
        return ccIncludeSupplements;
    }

    public int getCcSelectedDateRange() {
        return ccSelectedDateRange;
    }

    public int getCcSelectedDaysDisplayed() {
        return ccSelectedDaysDisplayed;
    }

    public Day getCcStartDate() {
        return ccStartDate;
    }

    public Day getCcEndDate() {
        return ccEndDate;
    }

    public void setCcIncludeToday(boolean includeToday) {
        ccIncludeToday = includeToday;
    }

    public void setCcIncludeSupplements(boolean includeSupplements) {
        ccIncludeSupplements = includeSupplements;
    }

    public void setCcSelectedDateRange(int selectedDateRange) {
        ccSelectedDateRange = selectedDateRange;
    }

    public void setCcSelectedDaysDisplayed(int selectedDaysDisplayed) {
        ccSelectedDaysDisplayed = selectedDaysDisplayed;
    }

    /**
     * As with the nr days, save overwrites this value for range indices 0 to 8.
     */
    public void setCcStartDate(Day startDate) {
        ccStartDate = startDate;
    }

    public void setCcEndDate(Day endDate) {
        ccEndDate = endDate;
    }

    public boolean getBiIncludeToday() {
        return biIncludeToday;
    }

    public boolean getBiZoomToFit() {
        return biZoomToFit;
    }

    public int getBiSelectedDateRange() {
        return biSelectedDateRange;
    }

    public int getBiSelectedDaysDisplayed() {
        return biSelectedDaysDisplayed;
    }

    public Day getBiStartDate() {
        return biStartDate;
    }

    public Day getBiEndDate() {
        return biEndDate;
    }

    public void setBiIncludeToday(boolean includeToday) {
        biIncludeToday = includeToday;
    }

    public void setBiZoomToFit(boolean zoomToFit) {
        biZoomToFit = zoomToFit;
    }

    public void setBiSelectedDateRange(int selectedDateRange) {
        biSelectedDateRange = selectedDateRange;
    }

    public void setBiSelectedDaysDisplayed(int selectedDaysDisplayed) {
        biSelectedDaysDisplayed = selectedDaysDisplayed;
    }

    public void setBiStartDate(Day startDate) {
        biStartDate = startDate;
    }

    public void setBiEndDate(Day endDate) {
        biEndDate = endDate;
    }

    /**
     * Metric and unit indices are plain ints with no bounds check here or in save.
     */
    public void setBiMetricIndex(int metricIndex) {
        biMetricIndex = metricIndex;
    }

    public void setBiUnitIndex(int unitIndex) {
        biUnitIndex = unitIndex;
    }

    public int getBiMetricIndex() {
        return biMetricIndex;
    }

    public int getBiUnitIndex() {
        return biUnitIndex;
    }


    public boolean getNuIncludeToday() {
        return nuIncludeToday;
    }

    public boolean getNuZoomToFit() {
        return nuZoomToFit;
    }

    public int getNuSelectedDateRange() {
        return nuSelectedDateRange;
    }

    public int getNuSelectedDaysDisplayed() {
        return nuSelectedDaysDisplayed;
    }

    public Day getNuStartDate() {
        return nuStartDate;
    }

    public Day getNuEndDate() {
        return nuEndDate;
    }

    public int getNuNutrientIndex() {
        return nuNutrientIndex;
    }

    public void setNuIncludeToday(boolean includeToday) {
        nuIncludeToday = includeToday;
    }

    public void setNuZoomToFit(boolean zoomToFit) {
        nuZoomToFit = zoomToFit;
    }

    public void setNuSelectedDateRange(int selectedDateRange) {
        nuSelectedDateRange = selectedDateRange;
    }

    public void setNuSelectedDaysDisplayed(int selectedDaysDisplayed) {
        nuSelectedDaysDisplayed = selectedDaysDisplayed;
    }

    public void setNuStartDate(Day startDate) {
        nuStartDate = startDate;
    }

    public void setNuEndDate(Day endDate) {
        nuEndDate = endDate;
    }

    public void setNuNutrientIndex(int nutrientIndex) {
        nuNutrientIndex = nutrientIndex;
    }

    /**
     * Passes results straight to super, which lets the support fragment manager forward them to
     * fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the fragment found under OPTIONS_TAG to handle Back through popFragment, and finishes
     * the activity without saving otherwise; super.onBackPressed is not called, so finishing here
     * is the only way out.
     */
    @Override
    public void onBackPressed() {
        BaseFragment optionsFragment = (BaseFragment)getSupportFragmentManager().findFragmentByTag(OPTIONS_TAG);
        boolean returnValue = optionsFragment != null && optionsFragment.popFragment();

        // returnValue is false both when no tagged fragment exists and when popFragment returns
        // false, and either case ends the activity.
        if (!returnValue) {
            finish();
        }
    }
}
