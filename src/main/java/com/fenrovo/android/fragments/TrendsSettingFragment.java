/*
 * Edits one of three groups of trend chart settings (macros, biometric or nutrient) that the
 * hosting TrendsOptionsActivity stores, picking the group from the activity's getFromWhere value.
 * onCreateView loads the metric list or a name-sorted nutrient list for the current mode, and
 * setupViews binds the views and click listeners. onResume then calls showData to draw the stored
 * values. Toggle rows flip a flag on the activity and redraw their checkbox icon. List rows open a
 * picker activity with the current index, and onActivityResult writes the returned index back to
 * the activity so the next showData shows it.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.DateRangeChoiceActivity;
import com.fenrovo.android.activities.SingleChoiceActivity;
import com.fenrovo.android.activities.TrendsOptionsActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Metric;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.fenrovo.android.Crondroid;

/**
 * Acts as its own click listener, so a single onClick sends every tapped row or button to its
 * handler by view id.
 */
public class TrendsSettingFragment extends BaseFragment implements View.OnClickListener {

    RelativeLayout rlIncludeToday;
    RelativeLayout rlIncludeSupplements;
    RelativeLayout rlZoomToFit;
    RelativeLayout rlDateRange;
    RelativeLayout rlDaysDisplayed;
    RelativeLayout rlUnitBox;

    Button btnMetric;
    Spinner unitBox;

    ImageView ivIncludeToday;
    ImageView ivIncludeSupplements;
    ImageView ivZoomToFit;
    TextView tvDateRange;
    TextView tvDaysDisplayed;

    /**
     * Rebuilt on each biometric showData from the selected metric's units, so the spinner always
     * lists only that metric's units.
     */
    ArrayAdapter<Unit> adapter;
    /**
     * Filled only in biometric mode and left null otherwise; showData skips the metric button and
     * unit spinner setup while it is null.
     */
    List<Metric> metrics;
    /**
     * Non-null only in nutrient mode when NutrientInfo.getNutrients returns at least one entry.
     * The stored nutrient index counts positions in this sorted copy, not in the source
     * collection.
     */
    List<NutrientInfo> nutrientList = null;

    /**
     * Cached mode; most handlers re-read it from the activity first, but the metric button branch
     * and the choice and result methods use the value last cached here.
     */
    int fromWhere = Crondroid.TRENDS_MACROS_SETTING;

    /**
     * The stored date range setting is an index into this array, both for the label showData shows
     * and for the list sent to DateRangeChoiceActivity, so reordering it changes what saved
     * indices mean.
     */
    public static String[] dateRange = {
        "Last 7 days",
        "Last 2 weeks",
        "Last 3 weeks",
        "Last 4 weeks",
        "Last 8 weeks",
        "Last 3 months",
        "Last 6 months",
        "Last year",
        "All Time",
        "Custom Range"
    };

    /**
     * Stored "days displayed" settings index into this array, so valid values are 0 to 2.
     */
    public static String[] daysDisplayed = {
        "All", "Non-Empty", "Completed"
    };


    /**
     * Reads the mode as soon as the fragment is created, before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromWhere = this.getHomeActivity().getFromWhere();
    }

    /**
     * Shows the activity's save and cancel buttons, then redraws. This runs after onCreateView and
     * again after returning from a picker, so new choices appear here.
     */
    @Override
    public void onResume(){
        super.onResume();
        this.getHomeActivity().showSaveCancelButtons();
        showData();
    }

    /**
     * Fills the views from the activity's stored settings for the current mode. It also sets which
     * rows show: macros hides the metric button and unit row with INVISIBLE, which keeps their
     * space, but removes the zoom row with GONE. It needs setupViews to have run first.
     */
    void showData(){
        fromWhere = this.getHomeActivity().getFromWhere();
        // The supplements icon always reflects the macros (Cc) flag, whatever the mode.
        showIncludeSupplements();
        if (fromWhere == Crondroid.TRENDS_MACROS_SETTING) {
            tvDateRange.setText(dateRange[this.getHomeActivity().getCcSelectedDateRange()]);
            tvDaysDisplayed.setText(daysDisplayed[this.getHomeActivity().getCcSelectedDaysDisplayed()]);
            btnMetric.setVisibility(View.INVISIBLE);
            rlUnitBox.setVisibility(View.INVISIBLE);
            rlZoomToFit.setVisibility(View.GONE);
            showIncludeToday(this.getHomeActivity().getCcIncludeToday());
        }else if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING){
            tvDateRange.setText(dateRange[this.getHomeActivity().getBiSelectedDateRange()]);
            tvDaysDisplayed.setText(daysDisplayed[this.getHomeActivity().getBiSelectedDaysDisplayed()]);
            rlUnitBox.setVisibility(View.VISIBLE);
            unitBox.setVisibility(View.VISIBLE);
            rlZoomToFit.setVisibility(View.VISIBLE);
            showZoomToFit(this.getHomeActivity().getBiZoomToFit());
            // Only shows the metric and rebuilds the unit spinner once onCreateView has loaded the
            // metric list.
            if (metrics != null) {
                Metric m = metrics.get(this.getHomeActivity().getBiMetricIndex());
                btnMetric.setText(m.getName());
                adapter = new ArrayAdapter<Unit>(this.getHomeActivity(), android.R.layout.simple_spinner_item, m.getUnits());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                unitBox.setAdapter(adapter);
                // Restores the saved unit position, which is an index into the units of the metric
                // just chosen.
                unitBox.setSelection(this.getHomeActivity().getBiUnitIndex());
            }
            showIncludeToday(this.getHomeActivity().getBiIncludeToday());
        }  else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING){
            tvDateRange.setText(dateRange[this.getHomeActivity().getNuSelectedDateRange()]);
            tvDaysDisplayed.setText(daysDisplayed[this.getHomeActivity().getNuSelectedDaysDisplayed()]);
            btnMetric.setVisibility(View.VISIBLE);
            rlUnitBox.setVisibility(View.INVISIBLE);
            rlZoomToFit.setVisibility(View.VISIBLE);
            showZoomToFit(this.getHomeActivity().getNuZoomToFit());
            int index = this.getHomeActivity().getNuNutrientIndex();
            // Guards the lookup: with a stored index of 5 and only 3 nutrients loaded, the button
            // keeps its current text.
            if (nutrientList != null && nutrientList.size() > index) {
                btnMetric.setText(nutrientList.get(index).getName());
            }
            showIncludeToday(this.getHomeActivity().getNuIncludeToday());
        }
    }

    /**
     * Inflates the layout and loads the choice data the current mode needs, before setupViews
     * binds the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_trends_setting, container, false);

        fromWhere = this.getHomeActivity().getFromWhere();

        if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING){
            metrics = Metric.getMetrics();
        }else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING){
            Collection<NutrientInfo> infoList = NutrientInfo.getNutrients();
            if (infoList!=null && infoList.size()>0){
                nutrientList = new ArrayList<>(infoList);
                // Sorts nutrients with String.compareTo, which is case-sensitive: for example
                // "Zinc" sorts before "calcium" because uppercase letters compare lower.
                Collections.sort(nutrientList, new Comparator<NutrientInfo>() {
                    @Override
                    public int compare(NutrientInfo object1, NutrientInfo object2) {
                        return object1.getName().compareTo(object2.getName());
                    }
                });
            }
        }

        setupViews(rootView);
        return rootView;
    }

    /**
     * Looks up every view into the fields and wires click listeners. The spinner listener writes
     * the biometric unit index, the only mode in which the unit row is visible.
     */
    void setupViews(View view){
        rlIncludeToday = (RelativeLayout)view.findViewById(R.id.rl_include_today);
        rlIncludeSupplements = (RelativeLayout)view.findViewById(R.id.rl_include_supplements);
        rlDateRange = (RelativeLayout)view.findViewById(R.id.rl_date_range);
        rlDaysDisplayed = (RelativeLayout)view.findViewById(R.id.rl_days_displayed);
        rlZoomToFit = (RelativeLayout)view.findViewById(R.id.rl_zoom_to_fit);

        btnMetric = (Button)view.findViewById(R.id.btn_metric);

        unitBox = (Spinner)view.findViewById(R.id.sb_unit);
        rlUnitBox = (RelativeLayout)view.findViewById(R.id.rl_metric_unit);
        rlIncludeToday.setOnClickListener(this);
        rlIncludeSupplements.setOnClickListener(this);
        rlZoomToFit.setOnClickListener(this);
        rlDateRange.setOnClickListener(this);
        rlDaysDisplayed.setOnClickListener(this);
        btnMetric.setOnClickListener(this);

        ivIncludeToday = (ImageView)view.findViewById(R.id.iv_include_today);
        ivIncludeSupplements = (ImageView)view.findViewById(R.id.iv_include_supplements);
        ivZoomToFit = (ImageView)view.findViewById(R.id.iv_zoom_to_fit);

        tvDateRange = (TextView)view.findViewById(R.id.tv_date_range);
        tvDaysDisplayed = (TextView)view.findViewById(R.id.tv_days_displayed);

        unitBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the new position at once on every selection, including ones set in code.
                getHomeActivity().setBiUnitIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }



    /**
     * Dispatches by view id. Include-today keeps a separate flag per mode, zoom-to-fit exists only
     * for biometric and nutrient, and supplements always toggles the shared macros flag.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_include_today){
            // Re-reads the mode so the toggle writes to the group currently shown.
            fromWhere = this.getHomeActivity().getFromWhere();
            if (fromWhere == Crondroid.TRENDS_MACROS_SETTING) {
                boolean checked = this.getHomeActivity().getCcIncludeToday();
                this.getHomeActivity().setCcIncludeToday(!checked);
                showIncludeToday(this.getHomeActivity().getCcIncludeToday());
            }else if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING){
                boolean checked = this.getHomeActivity().getBiIncludeToday();
                this.getHomeActivity().setBiIncludeToday(!checked);
                showIncludeToday(this.getHomeActivity().getBiIncludeToday());
            } else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING){
                boolean checked = this.getHomeActivity().getNuIncludeToday();
                this.getHomeActivity().setNuIncludeToday(!checked);
                showIncludeToday(this.getHomeActivity().getNuIncludeToday());
            }
        }else if (view.getId() == R.id.rl_zoom_to_fit){
            fromWhere = this.getHomeActivity().getFromWhere();
            if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING){
                boolean checked = this.getHomeActivity().getBiZoomToFit();
                this.getHomeActivity().setBiZoomToFit(!checked);
                // Redraws from the flipped local value rather than reading the setting back.
                showZoomToFit(!checked);
            } else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING){
                boolean checked = this.getHomeActivity().getNuZoomToFit();
                this.getHomeActivity().setNuZoomToFit(!checked);
                showZoomToFit(!checked);
            }
        }else if (view.getId() == R.id.rl_include_supplements){
            boolean checked = this.getHomeActivity().getCcIncludeSupplements();
            this.getHomeActivity().setCcIncludeSupplements(!checked);
            // Redraws by reading the flag back from the activity.
            showIncludeSupplements();
        }else if (view.getId() == R.id.rl_date_range){
            choiceDateRange();
        }else if (view.getId() == R.id.rl_days_displayed){
            choiceDays();
        }else if (view.getId() == R.id.btn_metric){
            // Uses the cached mode; in macros mode the button is invisible and no branch matches.
            if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING){
                choiceMetric();
            }else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING){
                choiceNutrient();
            }
        }
    }


    /**
     * Shows the checked or unchecked drawable for the zoom row; like the other icon helpers, it
     * changes only the image, never a setting.
     */
    void showZoomToFit(boolean checked){
        if (checked)
            ivZoomToFit.setImageResource(R.drawable.ic_checked);
        else
            ivZoomToFit.setImageResource(R.drawable.ic_unchecked);
    }

    void showIncludeToday(boolean checked){
        if (checked)
            ivIncludeToday.setImageResource(R.drawable.ic_checked);
        else
            ivIncludeToday.setImageResource(R.drawable.ic_unchecked);
    }

    /**
     * Reads the macros supplements flag itself instead of taking a parameter, so showData and
     * onClick both call it without arguments.
     */
    void showIncludeSupplements(){
        if (this.getHomeActivity().getCcIncludeSupplements())
            ivIncludeSupplements.setImageResource(R.drawable.ic_checked);
        else
            ivIncludeSupplements.setImageResource(R.drawable.ic_unchecked);
    }

    /**
     * Narrows the base class's host to TrendsOptionsActivity; the cast throws ClassCastException
     * if the fragment is hosted by any other activity.
     */
    @Override
    protected TrendsOptionsActivity getHomeActivity(){
        return (TrendsOptionsActivity)super.getHomeActivity();
    }

    /**
     * Opens the date range picker with the range labels, the current index and the current custom
     * start and end days for the active mode. It has no transition override, unlike the other
     * pickers. The result arrives under PICK_DATE_RANGE.
     */
    void choiceDateRange(){
        Intent intent = new Intent(this.getHomeActivity(), DateRangeChoiceActivity.class);
        intent.putExtra("list", dateRange);

        if (fromWhere == Crondroid.TRENDS_MACROS_SETTING) {
            intent.putExtra("selected", this.getHomeActivity().getCcSelectedDateRange());
            intent.putExtra("start", this.getHomeActivity().getCcStartDate());
            intent.putExtra("end", this.getHomeActivity().getCcEndDate());
        }else if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING) {
            intent.putExtra("selected", this.getHomeActivity().getBiSelectedDateRange());
            intent.putExtra("start", this.getHomeActivity().getBiStartDate());
            intent.putExtra("end", this.getHomeActivity().getBiEndDate());
        }else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING) {
            intent.putExtra("selected", this.getHomeActivity().getNuSelectedDateRange());
            intent.putExtra("start", this.getHomeActivity().getNuStartDate());
            intent.putExtra("end", this.getHomeActivity().getNuEndDate());
        }
        startActivityForResult(intent, Crondroid.PICK_DATE_RANGE);
    }

    /**
     * Opens the generic single-choice screen for the days-displayed options, preselecting the
     * active mode's stored index. It then applies a slide-left transition.
     */
    void choiceDays(){
        Intent intent = new Intent(this.getHomeActivity(), SingleChoiceActivity.class);
        intent.putExtra("title", "Days Displayed");
        intent.putExtra("list", daysDisplayed);
        if (fromWhere == Crondroid.TRENDS_MACROS_SETTING)
            intent.putExtra("selected", this.getHomeActivity().getCcSelectedDaysDisplayed());
        else if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING)
            intent.putExtra("selected", this.getHomeActivity().getBiSelectedDaysDisplayed());
        else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING)
            intent.putExtra("selected", this.getHomeActivity().getNuSelectedDaysDisplayed());
        startActivityForResult(intent, Crondroid.PICK_DAYS_DISPLAYED);
        getHomeActivity().overridePendingTransition(R.anim.move_in_left, R.anim.move_out_left);
    }

    /**
     * Sends the metrics as an array in the order Metric.getMetrics returns, the same order
     * showData indexes, so the returned index maps to the same metric. The convertor tells the
     * picker how to show each metric.
     */
    void choiceMetric(){
        Intent intent = new Intent(this.getHomeActivity(), SingleChoiceActivity.class);
        intent.putExtra("title", "Metrics");
        Object[] dataset = Metric.getMetrics().toArray();
        intent.putExtra("list", dataset);
        intent.putExtra("selected", this.getHomeActivity().getBiMetricIndex());
        SingleChoiceActivity.Convertor r = new TrendsFragment.MetricRepresentator();
        intent.putExtra("convertor", r);

        startActivityForResult(intent, Crondroid.PICK_METRIC);
        getHomeActivity().overridePendingTransition(R.anim.move_in_left, R.anim.move_out_left);
    }

    /**
     * Does nothing until a sorted nutrient list exists. The list sent is that sorted copy, so the
     * picked index lines up with nutrientList in showData.
     */
    void choiceNutrient(){
        if (this.nutrientList != null) {
            Intent intent = new Intent(this.getHomeActivity(), SingleChoiceActivity.class);
            intent.putExtra("title", "Nutrients");
            Object[] dataset = nutrientList.toArray();
            intent.putExtra("list", dataset);
            intent.putExtra("selected", this.getHomeActivity().getNuNutrientIndex());
            SingleChoiceActivity.Convertor r = new TrendsFragment.NutrientInfoRepresentator();
            intent.putExtra("convertor", r);
            startActivityForResult(intent, Crondroid.PICK_NUTRIENT);
            getHomeActivity().overridePendingTransition(R.anim.move_in_left, R.anim.move_out_left);
        }
    }

    /**
     * Applies a picker's choice to the activity's settings for the mode cached in fromWhere.
     * Results other than RESULT_OK, such as a cancel, leave every setting unchanged. The views are
     * redrawn afterwards by onResume, not here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK){
            if (requestCode == Crondroid.PICK_METRIC){
                int index = data.getExtras().getInt("selected");
                // Resets the unit to the first one only when the metric really changes, because
                // the old unit index refers to the previous metric's unit list; picking the same
                // metric again keeps the unit.
                if (index != this.getHomeActivity().getBiMetricIndex()) {
                    this.getHomeActivity().setBiMetricIndex(index);
                    this.getHomeActivity().setBiUnitIndex(0);
                }
            }else if (requestCode == Crondroid.PICK_NUTRIENT) {
                int index = data.getExtras().getInt("selected");
                if (index != this.getHomeActivity().getNuNutrientIndex()) {
                    this.getHomeActivity().setNuNutrientIndex(index);
                }
            }else if (requestCode == Crondroid.PICK_DAYS_DISPLAYED){
                int index = data.getExtras().getInt("selected");
                if (fromWhere == Crondroid.TRENDS_MACROS_SETTING) {
                    this.getHomeActivity().setCcSelectedDaysDisplayed(index);
                }else if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING) {
                    this.getHomeActivity().setBiSelectedDaysDisplayed(index);
                }else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING) {
                    this.getHomeActivity().setNuSelectedDaysDisplayed(index);
                }
            }else if (requestCode == Crondroid.PICK_DATE_RANGE) {
                Bundle bundle = data.getExtras();
                int selected = bundle.getInt("selected");
                if (fromWhere == Crondroid.TRENDS_MACROS_SETTING) {
                    this.getHomeActivity().setCcSelectedDateRange(selected);
                    // Start and end days are read and stored only for the custom range. For a
                    // preset range, the earlier custom days stay stored and are offered again the
                    // next time the picker opens.
                    if (selected == DateRangeChoiceActivity.CUSTOM_DATE_RANGE_INDEX) {
                        Day start = (Day) bundle.get("start");
                        Day end = (Day) bundle.get("end");
                        this.getHomeActivity().setCcStartDate(start);
                        this.getHomeActivity().setCcEndDate(end);
                    }
                }else if (fromWhere == Crondroid.TRENDS_BIOMETRIC_SETTING) {
                    this.getHomeActivity().setBiSelectedDateRange(selected);
                    if (selected == DateRangeChoiceActivity.CUSTOM_DATE_RANGE_INDEX) {
                        Day start = (Day) bundle.get("start");
                        Day end = (Day) bundle.get("end");
                        this.getHomeActivity().setBiStartDate(start);
                        this.getHomeActivity().setBiEndDate(end);
                    }
                }else if (fromWhere == Crondroid.TRENDS_NUTRIENT_SETTING) {
                    this.getHomeActivity().setNuSelectedDateRange(selected);
                    if (selected == DateRangeChoiceActivity.CUSTOM_DATE_RANGE_INDEX) {
                        Day start = (Day) bundle.get("start");
                        Day end = (Day) bundle.get("end");
                        this.getHomeActivity().setNuStartDate(start);
                        this.getHomeActivity().setNuEndDate(end);
                    }
                }
            }
        }
    }
}
