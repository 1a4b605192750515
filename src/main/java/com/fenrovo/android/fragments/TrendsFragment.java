/*
 * Shows three swipeable trend charts in a ViewPager whose pages are built by the inner adapter:
 * macros, a chosen biometric metric in a chosen unit, and a chosen nutrient. Each chart's settings
 * live in SharePref under TrendsOptionsActivity keys: the preset range, the include-today flag,
 * the days-displayed filter, and the selected metric, unit and nutrient. getData reloads them into
 * fields every time showData runs, so any change must be written to preferences before showData is
 * called or it is overwritten. showData refreshes the button and date labels and, when asked,
 * calls showPage, which fetches only the current page's data on a background thread and hands it
 * to that page's chart on the UI thread. The current page number is shared with the parent
 * TrendsContainerFragment through its TrendsUI object.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.GoldActivity;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.SingleChoiceActivity;
import com.fenrovo.android.activities.TrendsOptionsActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.model.CaloriesConsumed;
import com.fenrovo.android.model.ChartData;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Metric;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Unit;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.widget.BiometricChart;
import com.fenrovo.android.widget.MacrosChart;
import com.fenrovo.android.widget.NutrientChart;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for every button and settings icon the adapter inflates, and routes
 * each click by view id in onClick.
 */
public class TrendsFragment extends BaseFragment implements View.OnClickListener{

    //Views
    ViewPager pager;
    /**
     * Created in setupViews and attached to the pager in onResume; each page it builds writes its
     * view references into the fields below.
     */
    TrendsFragment.ChartsViewPagerAdapter adapter;
    CirclePageIndicator indicator;
    MacrosChart macrosChart;
    BiometricChart biometricChart;
    NutrientChart nutrientChart;
    /**
     * These date labels, charts, buttons and icons stay null until the adapter instantiates the
     * page that holds them, so code that touches them checks for null or relies on the catch
     * around chart updates.
     */
    TextView tvFromDate0, tvFromDate1, tvFromDate2;
    TextView tvToDate0, tvToDate1, tvToDate2;
    Button btnMetric, btnUnit, btnNutrient;
    ImageView ivCcSettings, ivBiSettings, ivNuSettings;

    //Setting Variables
    boolean ccIncludeToday, biIncludeToday, nuIncludeToday;
    boolean biZoomToFit, nuZoomToFit;
    /**
     * Start and end days per chart, recomputed by getData from the preset range or, for a preset
     * outside 0 to 8, from stored custom dates.
     */
    private Day ccStartDate, biStartDate, nuStartDate;
    private Day ccEndDate, biEndDate, nuEndDate;
    /**
     * Preset index passed to decideDateRange; 0 to 8 select a fixed span and any other value means
     * custom dates.
     */
    int ccSelectedDateRange, biSelectedDateRange, nuSelectedDateRange;

    // The number of visible pages
    private int pageCount = 2;
    /**
     * The cc and nu values index types and are read from preferences in getData; a value outside 0
     * to 2 makes showPage throw inside its background thread, which ends in Crondroid.handleError.
     */
    private int ccSelectedDaysDisplayed = 0;
    private int biSelectedDaysDisplayed = 0;
    private int nuSelectedDaysDisplayed = 0;
    /**
     * Positions into Metric.getMetrics() and into that metric's getUnits(); every reader clamps an
     * out-of-range value back to 0 before indexing.
     */
    int biMetricIndex;
    int biUnitIndex;
    /**
     * Replaced by the id of the nutrient at nuNutrientIndex in the name-sorted nutrient list
     * whenever that list is long enough.
     */
    int nuNutrientId = 208;
    /**
     * A position in the name-sorted list, not a nutrient id; its default equals the preference
     * default used in getData.
     */
    int nuNutrientIndex = 25;

    //Data variables
    List<CaloriesConsumed> macrosData = null;
    List<ChartData> biometricsData = null;
    List<ChartData> nutrientsData = null;
    /**
     * Nutrients sorted by name; built in showData and replaced in showPage, and choiceNutrient
     * does nothing while it is null.
     */
    List<NutrientInfo> nutrientList = null;
    /**
     * Filter names passed to the macros and nutrient queries, chosen by the days-displayed
     * settings 0, 1 and 2.
     */
    String[] types = { "All", "NonEmpty", "Complete" };
    /**
     * Single loading dialog shared by showPage runs; each run dismisses the previous one before
     * showing a new one.
     */
    ProgressDialog dialog = null;
    /**
     * Kept so onResume can remove the previous listener before adding a new one, so repeated
     * resumes never stack listeners.
     */
    ViewPager.OnPageChangeListener pageChangeListener = null;

    /**
     * Called from onCreateView; the adapter is only created here and is attached to the pager
     * later, in onResume.
     */
    void setupViews(View view){
        pager = (ViewPager) view.findViewById(R.id.pager);
        indicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
        adapter = new TrendsFragment.ChartsViewPagerAdapter(getHomeActivity());
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Wires the pager each time the fragment resumes, including on return from the options and
     * picker activities, and then reloads the current page.
     */
    @Override @SuppressWarnings("rawtypes")
    public void onResume() {
        super.onResume();

        // Must come before setAdapter, since getCount reads pageCount and showPage skips pages at
        // or above it.
        pageCount = 3;
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        indicator.setFillColor(Color.parseColor("#27ae61"));
        indicator.setPageColor(Color.parseColor("#DDDDDD"));
        indicator.setStrokeWidth(0);
        indicator.setRadius(getHomeActivity().getResources().getDimensionPixelSize(R.dimen.circle_indicator_radius));

        // Removes the listener from an earlier resume before a new one is made; otherwise each
        // resume would add another and trigger extra loads per swipe.
        if (pageChangeListener != null) pager.removeOnPageChangeListener(pageChangeListener);
        // Restores the page kept in the parent's TrendsUI before the listener is added, so this
        // does not fire onPageSelected; the explicit showData call below does the loading.
        pager.setCurrentItem(((TrendsContainerFragment)getParentFragment()).getTrendsUI().curPageNum);

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            // Records the new page for the parent and for gotoOptions, then reloads the settings
            // and fetches that page's data.
            public void onPageSelected(int position) {
                ((TrendsContainerFragment)getParentFragment()).getTrendsUI().curPageNum = position;
                showData(true);
            }

            public void onPageScrollStateChanged(int state) {}
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        };
        pager.addOnPageChangeListener(pageChangeListener);

        showData(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_trends, container, false);
        setupViews(rootView);

        // Clears cached data so a recreated view never shows series from an earlier instance.
        macrosData = null;
        nutrientsData = null;
        biometricsData = null;

        return rootView;
    }

    /**
     * All three settings icons call gotoOptions, which picks the options screen from the current
     * page rather than from which icon was tapped.
     */
    public void onClick(View v) {
        if(v.getId()== R.id.btn_metric){
            choiceMetric();
        }else if(v.getId() == R.id.btn_unit){
            showMenu(v);
        }else if(v.getId() == R.id.btn_nutrient){
            choiceNutrient();
        }else if(v.getId()==R.id.iv_cc_setting){
            gotoOptions();
        }else if(v.getId()==R.id.iv_bi_setting){
            gotoOptions();
        }else if(v.getId()==R.id.iv_nu_setting){
            gotoOptions();
        }
    }

    /**
     * Opens the single-choice picker over the sorted nutrients with the current index marked; the
     * choice returns through onActivityResult with PICK_NUTRIENT. Does nothing until showData or
     * showPage has filled nutrientList.
     */
    void choiceNutrient(){
        if(nutrientList != null){
            Intent myIntent = new Intent(getHomeActivity(), SingleChoiceActivity.class);
            myIntent.putExtra("title", "Nutrients");
            myIntent.putExtra("list", nutrientList.toArray());
            myIntent.putExtra("selected", nuNutrientIndex);
            @SuppressWarnings("rawtypes")
            SingleChoiceActivity.Convertor convertor = new NutrientInfoRepresentator();
            myIntent.putExtra("convertor", convertor);
            startActivityForResult(myIntent, Crondroid.PICK_NUTRIENT);
            getHomeActivity().overridePendingTransition(R.anim.move_in_left,R.anim.move_out_left);
        }
    }

    /**
     * Fetches metrics off the UI thread, then builds and starts the picker on the UI thread; the
     * choice comes back to onActivityResult as PICK_METRIC.
     */
    void choiceMetric(){
        final Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    List<Metric> metrics = FenrovoQuery.getMetrics();
                    final Object[] array = metrics.toArray();

                    getHomeActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            Intent myIntent = new Intent(getHomeActivity(), SingleChoiceActivity.class);
                            myIntent.putExtra("title", "Metrics");
                            // The array is cast to Serializable so putExtra accepts it as one
                            // extra.
                            myIntent.putExtra("list", ((Serializable)array));
                            myIntent.putExtra("selected", biMetricIndex);
                            @SuppressWarnings("rawtypes")
                            SingleChoiceActivity.Convertor convertor = new MetricRepresentator();
                            myIntent.putExtra("convertor", convertor);
                            startActivityForResult(myIntent, Crondroid.PICK_METRIC);
                            getHomeActivity().overridePendingTransition(R.anim.move_in_left,R.anim.move_out_left);
                        }
                    });
                }catch(QueryException e){ Crondroid.handleError(getHomeActivity(), "", e);
                }
            }
        });

        thread.start();
    }

    /**
     * Builds a popup of the current metric's units, using each unit's id as the menu item id so
     * that a click can be matched back to its position.
     */
    void showMenu(View v){
        List<Metric> metrics = Metric.getMetrics();
        // Both indexes are clamped to 0 when they point past their lists; for example, a stored
        // unit index of 3 for a metric with two units becomes 0.
        if(biMetricIndex >= metrics.size()) biMetricIndex = 0;
        final Metric metric = metrics.get(biMetricIndex);

        final Unit units[] = metric.getUnits();
        if(biUnitIndex >= units.length) biUnitIndex = 0;

        PopupMenu popup = new PopupMenu(getHomeActivity(), v);

        Menu menu = popup.getMenu();
        for (int i = 0; i < units.length; i++){
            MenuItem item = menu.add(Menu.NONE, units[i].getId(), Menu.NONE, units[i].getName());
            if(i==biUnitIndex) item.setChecked(true);
        }
        // An exclusive checkable group, so only the current unit shows a check mark.
        menu.setGroupCheckable(Menu.NONE, true, true);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();
                for(int i = 0;i< units.length;i++){
                    if(id == units[i].getId()){
                        // Picking the unit that is already selected changes nothing and skips the
                        // reload.
                        if(i != biUnitIndex){
                            biUnitIndex = i;
                            btnUnit.setText(units[i].getName());
                            // Saved before showData because getData reads BI_UNIT_INDEX back from
                            // preferences; without this write the old unit would be restored.
                            SharePref.putInt(getHomeActivity(), TrendsOptionsActivity.BI_UNIT_INDEX, biUnitIndex);
                            biometricsData = null;
                            showData(true);
                        }
                        break;
                    }
                }

                return true;
            }
        });

        popup.show();
    }

    /**
     * Returns the day that lies diff days before the given one, using Calendar date arithmetic so
     * month and year boundaries are handled; a negative diff moves forward.
     */
    Day getDayByDiff(Day day, int diff){
        Calendar c = Calendar.getInstance();
        c.setTime(day.toDate());
        c.add(Calendar.DATE, -diff);

        return  new Day(c.getTime());
    }

    /**
     * Maps a preset index to an inclusive range stored under "end" and "start". A span of N days
     * ends today, or yesterday when includeToday is false, and starts N−1 days earlier. With today
     * as day 100, preset 0 without today gives end 99 and start 93, which is seven days. Preset 8
     * starts at a fixed early day. Any other index leaves the map empty, which getData treats as a
     * custom range.
     */
    HashMap<String,Day> decideDateRange(int dir, boolean includeToday){
        HashMap<String,Day> range = new HashMap<String,Day>();

        Day sd = null;
        Day ed = null;
        if(dir == 0) { //Last 7 Days
            if(includeToday){
                ed = Day.today();
                sd = getDayByDiff(ed, 6);
            }else{
                ed = getDayByDiff(Day.today(), 1);
                sd = getDayByDiff(ed, 6);
            }
        }
        else if(dir == 1) { //Last 14 Days
            if(includeToday){
                ed = Day.today();
                sd = getDayByDiff(ed, 13);
            }else{
                ed = getDayByDiff(Day.today(), 1);
                sd = getDayByDiff(ed, 13);
            }
        }
        else if(dir == 2) { //Last 21 Days
            if(includeToday){
                ed = Day.today();
                sd = getDayByDiff(ed, 20);
            }else{
                ed = getDayByDiff(Day.today(), 1);
                sd = getDayByDiff(ed, 20);
            }
        }
        else if(dir == 3) { //Last 28 Days
            if(includeToday){
                ed = Day.today();
                sd = getDayByDiff(ed, 27);
            }else{
                ed = getDayByDiff(Day.today(), 1);
                sd = getDayByDiff(ed, 27);
            }
        }
        else if(dir == 4) { //Last 8 Weeks
            if(includeToday){
                ed = Day.today();
                sd = getDayByDiff(ed, 55);
            }else{
                ed = getDayByDiff(Day.today(), 1);
                sd = getDayByDiff(ed, 55);
            }
        }
        else if(dir == 5) { //Last 90 Days
            if(includeToday){
                ed = Day.today();
                sd = getDayByDiff(ed, 89);
            }else{
                ed = getDayByDiff(Day.today(), 1);
                sd = getDayByDiff(ed, 89);
            }
        }
        else if(dir == 6) { //Last 180 Days
            if(includeToday){
                ed = Day.today();
                sd = getDayByDiff(ed, 179);
            }else{
                ed = getDayByDiff(Day.today(), 1);
                sd = getDayByDiff(ed, 179);
            }
        }
        else if(dir == 7) { //Last 365 Days
            if(includeToday){
                ed = Day.today();
                sd = getDayByDiff(ed, 364);
            }else{
                ed = getDayByDiff(Day.today(), 1);
                sd = getDayByDiff(ed, 364);
            }
        }
        else if(dir == 8) { //All
            if(includeToday){
                ed = Day.today();
                sd = new Day("1900-01-01");
            }else{
                ed = getDayByDiff(Day.today(), 1);
                sd = new Day("1900-01-01");
            }
        }

        // Both ends are set together, so the map holds either two entries or none.
        if(ed != null){
            range.put("end", ed);
        }
        if(sd != null) {
            range.put("start", sd);
        }
        return  range;
    }

    /**
     * Reloads every chart setting from SharePref and resolves each chart's start and end days. It
     * runs at the start of every showData, so in-memory changes that were not written to
     * preferences are lost here.
     */
    void getData(){
        ccSelectedDateRange = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.CC_DATE_RANGE, 0);
        ccIncludeToday = SharePref.getBoolean(getHomeActivity(), TrendsOptionsActivity.CC_INCLUDE_TODAY, true);
        ccSelectedDaysDisplayed = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.CC_DAYS_DISPL, 0);

        HashMap<String,Day> ccRange = decideDateRange(ccSelectedDateRange, ccIncludeToday);

        // Two entries means a preset range. Otherwise it uses the custom dates saved by the
        // options screen, defaulting to the seven days from today minus 6 through today.
        if(ccRange.size() == 2){
            ccStartDate = ccRange.get("start");
            ccEndDate = ccRange.get("end");
        }else{
            ccStartDate = new Day(SharePref.getString(getHomeActivity(), TrendsOptionsActivity.CC_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            ccEndDate = new Day(SharePref.getString(getHomeActivity(), TrendsOptionsActivity.CC_END_DATE, Day.today().toString()));
        }

        biSelectedDateRange = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.BI_DATE_RANGE, 0);
        biIncludeToday = SharePref.getBoolean(getHomeActivity(), TrendsOptionsActivity.BI_INCLUDE_TODAY, true);
        biZoomToFit = SharePref.getBoolean(getHomeActivity(), TrendsOptionsActivity.BI_ZOOM_TO_FIT, true);
        biSelectedDaysDisplayed = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.BI_DAYS_DISPL, 0);

        HashMap<String,Day> biRange = decideDateRange(biSelectedDateRange, biIncludeToday);

        if(biRange.size() == 2){
            biStartDate = biRange.get("start");
            biEndDate = biRange.get("end");
        }else{
            biStartDate = new Day(SharePref.getString(getHomeActivity(), TrendsOptionsActivity.BI_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            biEndDate = new Day(SharePref.getString(getHomeActivity(), TrendsOptionsActivity.BI_END_DATE, Day.today().toString()));
        }

        // Read back unclamped; showData, showMenu and showPage clamp them before use.
        biMetricIndex = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.BI_METRIC_INDEX, 0);
        biUnitIndex = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.BI_UNIT_INDEX, 0);

        nuSelectedDateRange = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.NU_DATE_RANGE, 0);
        nuIncludeToday = SharePref.getBoolean(getHomeActivity(), TrendsOptionsActivity.NU_INCLUDE_TODAY, true);
        nuZoomToFit = SharePref.getBoolean(getHomeActivity(), TrendsOptionsActivity.NU_ZOOM_TO_FIT, true);
        nuSelectedDaysDisplayed = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.NU_DAYS_DISPL, 0);

        HashMap<String,Day> nuRange = decideDateRange(nuSelectedDateRange, nuIncludeToday);

        if(nuRange.size() == 2){
            nuStartDate = nuRange.get("start");
            nuEndDate = nuRange.get("end");
        }else{
            nuStartDate = new Day(SharePref.getString(getHomeActivity(), TrendsOptionsActivity.NU_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            nuEndDate = new Day(SharePref.getString(getHomeActivity(), TrendsOptionsActivity.NU_END_DATE, Day.today().toString()));
        }
        nuNutrientIndex = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.NU_NUTRIENT_INDEX, 25);
    }

    /**
     * Refreshes the metric, unit and nutrient button labels and the date labels from the current
     * settings; with willGetCharts true it also fetches and draws the current page through
     * showPage. The adapter calls it with false on each page it builds, so new pages get labels
     * without a fetch.
     */
    void showData(boolean willGetCharts){
        getData();

        List<Metric> metrics = Metric.getMetrics();

        // A null or empty metric list leaves the metric and unit buttons unchanged.
        if (metrics != null && !metrics.isEmpty()) {

            if(biMetricIndex >= metrics.size()) biMetricIndex = 0;
            final Metric metric = metrics.get(biMetricIndex);
            if (btnMetric != null){
                btnMetric.setText(metric.getName());
            }

            Unit units[] = metric.getUnits();
            if(units != null && units.length > 0){
                if(biUnitIndex >= units.length) biUnitIndex = 0;
                if(btnUnit != null){
                    btnUnit.setText(units[biUnitIndex].getName());
                }
            }
        }

        // The list is copied before sorting; sorting by name makes nuNutrientIndex a position in
        // alphabetical order.
        nutrientList = new ArrayList<>(NutrientInfo.getNutrients());

        if(nutrientList != null && !nutrientList.isEmpty()) {

            try {
                Collections.sort(nutrientList, new Comparator<NutrientInfo>() {
                    @Override
                    public int compare(NutrientInfo object1, NutrientInfo object2) {
                        return object1.getName().compareTo(object2.getName());
                    }
                });
            } catch (Exception e) {}

            // When there are fewer nutrients than the index, nuNutrientId and the button keep
            // their previous values.
            if(nutrientList.size()>nuNutrientIndex){

                nuNutrientId = nutrientList.get(nuNutrientIndex).getId();

                if(btnNutrient != null)
                    btnNutrient.setText(nutrientList.get(nuNutrientIndex).getAdjustedName());
            }
        }

        // Uses the dates that getData just resolved.
        showDateRange();

        if(willGetCharts){
            showPage(((TrendsContainerFragment)getParentFragment()).getTrendsUI().curPageNum);
        }
    }

    /**
     * Runs FenrovoQuery.loadMetrics on a new thread but joins it at once, so the caller blocks
     * until loading finishes. Load errors are swallowed; an empty Metric.getMetrics afterwards is
     * turned into an exception so the user sees the error dialog, and the method then returns
     * null.
     */
    private List<Metric> populateMetricsList() {

        List<Metric> result = null;

        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    FenrovoQuery.loadMetrics();
                } catch (Exception e) {
                }
            }
        });

        t.start();

        try {
            t.join();

            List<Metric> metrics = Metric.getMetrics();

            if (!metrics.isEmpty()) {
                result = metrics;
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            Crondroid.handleError(getActivity(), "Error", "An error occurred displaying your trends");
        }

        return result;
    }

    /**
     * Each label is null until its page has been instantiated, so only built pages are updated;
     * dates use the device's medium date format.
     */
    void showDateRange(){
        if(tvToDate0 != null)
            tvToDate0.setText(DateFormat.getMediumDateFormat(getHomeActivity()).format(ccEndDate.getTime()));
        if(tvFromDate0 != null)
            tvFromDate0.setText(DateFormat.getMediumDateFormat(getHomeActivity()).format(ccStartDate.getTime()));

        if(tvToDate1 != null)
            tvToDate1.setText(DateFormat.getMediumDateFormat(getHomeActivity()).format(biEndDate.getTime()));
        if(tvFromDate1 != null)
            tvFromDate1.setText(DateFormat.getMediumDateFormat(getHomeActivity()).format(biStartDate.getTime()));

        if(tvToDate2 != null)
            tvToDate2.setText(DateFormat.getMediumDateFormat(getHomeActivity()).format(nuEndDate.getTime()));
        if(tvFromDate2 != null)
            tvFromDate2.setText(DateFormat.getMediumDateFormat(getHomeActivity()).format(nuStartDate.getTime()));
    }

    /**
     * Narrows the base class's activity to MainActivity; the cast throws if the fragment is hosted
     * by another activity type.
     */
    @Override
    protected MainActivity getHomeActivity(){
        return (MainActivity)super.getHomeActivity();
    }

    /**
     * Shows a loading dialog on the UI thread, queries only the given page's data on a new thread,
     * then passes the data to that page's chart on the UI thread. Pages 0, 1 and 2 load macros,
     * the selected metric and unit, and the selected nutrient. Any other number, or one at or
     * above pageCount, fetches nothing but still dismisses the dialog.
     */
    void showPage(final int page){

        getHomeActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Dismisses any dialog from an earlier call so only one is on screen.
                Crondroid.dismiss(dialog);

                dialog = ProgressDialog.show(
                        getHomeActivity(),
                        "",
                        "Loading...", true);
            }
        });

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    if (page == 0 && page < pageCount) {
                        macrosData = FenrovoQuery.getMacros(ccStartDate, ccEndDate, types[ccSelectedDaysDisplayed]);
                    } else if (page == 1 && page < pageCount) {
                        // Metrics come from FenrovoQuery here, not from the Metric cache that
                        // showData uses, and the indexes are clamped again against this list.
                        List<Metric> metrics = FenrovoQuery.getMetrics();

                        if(biMetricIndex >= metrics.size()) biMetricIndex = 0;
                        Metric metric = metrics.get(biMetricIndex);

                        Unit units[] = metric.getUnits();
                        if(biUnitIndex >= units.length) biUnitIndex = 0;

                        biometricsData = FenrovoQuery.getBiometrics(biStartDate, biEndDate, metric.getId(), units[biUnitIndex].getId());
                    } else if (page == 2 && page < pageCount) {
                        // Sorted by name exactly as in showData, so nuNutrientIndex selects the
                        // same nutrient and nutrientList stays consistent for the picker.
                        Collection<NutrientInfo> infos =  FenrovoQuery.getNutrients();
                        List<NutrientInfo> sortedList = new ArrayList<>(infos);

                            Collections.sort(sortedList, new Comparator<NutrientInfo>() {
                                @Override
                                public int compare(NutrientInfo object1, NutrientInfo object2) {
                                    return object1.getName().compareTo(object2.getName());
                                }
                            });

                        if(nuNutrientIndex<sortedList.size())
                            nuNutrientId = sortedList.get(nuNutrientIndex).getId();
                        nutrientList = sortedList;

                        // The filter string comes from types[nuSelectedDaysDisplayed]; an index
                        // outside 0 to 2 throws and reaches the catch below.
                        nutrientsData = FenrovoQuery.getNutrients(nuStartDate, nuEndDate, nuNutrientId, types[nuSelectedDaysDisplayed]);
                    }

                    getHomeActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Crondroid.dismiss(dialog);
                            try {

                                // Refreshes the nutrient button from the list that may have just
                                // been replaced.
                                if(nutrientList!=null && nutrientList.size()>nuNutrientIndex && btnNutrient != null)
                                    btnNutrient.setText(nutrientList.get(nuNutrientIndex).getAdjustedName());

                                // A chart is null when its page has not been built, or on page 2
                                // when the gate layout replaced the nutrient chart; the resulting
                                // NullPointerException is caught and only printed.
                                if (page == 0 && page < pageCount) {

                                    macrosChart.setData(macrosData);
                                } else if (page == 1 && page < pageCount) {

                                    biometricChart.setData(biometricsData, biZoomToFit);
                                } else if (page == 2 && page < pageCount) {

                                    nutrientChart.setData(nutrientsData, nuZoomToFit);
                                }
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any query failure, including a bad index, dismisses the dialog and reports
                    // through handleError, and no chart is updated.
                    Crondroid.dismiss(dialog);
                    Crondroid.handleError(getHomeActivity(), "", e);
                }
            }
        });

        t.start();
    }

    /**
     * Builds each page on demand and stores its views in the outer fragment's fields so that
     * showData, showDateRange and showPage can reach them.
     */
    public class ChartsViewPagerAdapter extends PagerAdapter {
        private Context context;

        public ChartsViewPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            // Inflate a new layout from our resources

            ViewGroup layout;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Page 1 holds the biometric chart with its metric and unit buttons.
            if(position==1){
                layout = (ViewGroup) inflater.inflate(R.layout.biometrics_chart, collection, false);
                tvFromDate1 = (TextView)layout.findViewById(R.id.tv_from_date1);
                tvToDate1 = (TextView)layout.findViewById(R.id.tv_to_date1);
                biometricChart = (BiometricChart)layout.findViewById(R.id.biometricChart);
                btnMetric = (Button)layout.findViewById(R.id.btn_metric);
                btnUnit = (Button)layout.findViewById(R.id.btn_unit);

                ivBiSettings = (ImageView)layout.findViewById(R.id.iv_bi_setting);

                btnMetric.setOnClickListener(TrendsFragment.this);
                btnUnit.setOnClickListener(TrendsFragment.this);
                ivBiSettings.setOnClickListener(TrendsFragment.this);
            }
            else if(position==2){
                // Page 2 shows the nutrient chart only when FenrovoQuery.isGold is true. Otherwise
                // it shows a gate layout whose subscribe button opens GoldActivity, and the
                // nutrient view fields are not set.
                if (FenrovoQuery.isGold()){
                    layout = (ViewGroup) inflater.inflate(R.layout.nutrients_chart, collection, false);
                    tvFromDate2 = (TextView)layout.findViewById(R.id.tv_from_date2);
                    tvToDate2 = (TextView)layout.findViewById(R.id.tv_to_date2);
                    nutrientChart = (NutrientChart)layout.findViewById(R.id.nutrientChart);
                    btnNutrient = (Button)layout.findViewById(R.id.btn_nutrient);
                    ivNuSettings = (ImageView)layout.findViewById(R.id.iv_nu_setting);

                    btnNutrient.setOnClickListener(TrendsFragment.this);
                    ivNuSettings.setOnClickListener(TrendsFragment.this);
                }else{
                    layout = (ViewGroup) inflater.inflate(R.layout.fragment_gold_gate, collection, false);
                    layout.findViewById(R.id.gate_subscribe).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getHomeActivity(), GoldActivity.class);
                            getHomeActivity().startActivity(i);
                        }
                    });
                }
            } else {
                // Position 0, and any position not matched above, gets the macros chart.
                layout = (ViewGroup) inflater.inflate(R.layout.calories_chart, collection, false);
                tvFromDate0 = (TextView)layout.findViewById(R.id.tv_from_date0);
                tvToDate0 = (TextView)layout.findViewById(R.id.tv_to_date0);
                macrosChart = (MacrosChart)layout.findViewById(R.id.caloriesConsumedChart);
                ivCcSettings = (ImageView)layout.findViewById(R.id.iv_cc_setting);
                ivCcSettings.setOnClickListener(TrendsFragment.this);
            }

            // Fills the labels of the views just bound without fetching data.
            showData(false);
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Read live, so the page count follows pageCount without needing a new adapter.
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // matches a view to its key.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";

            return title;
        }
    }

    /**
     * Supplies the picker's row text: the metric name as title and no subtitle; objects of any
     * other type get an empty title.
     */
    public static class MetricRepresentator extends SingleChoiceActivity.Convertor {
        @Override
        public String getTitle(Object object) {
            return (object instanceof Metric) ? ((Metric)object).getName() : "";
        }

        @Override
        public String getSubTitle(Object object) {
            return "";
        }
    }

    /**
     * Works like MetricRepresentator but titles each row with the nutrient's adjusted name.
     */
    public static class NutrientInfoRepresentator extends SingleChoiceActivity.Convertor {
        @Override
        public String getTitle(Object object) {
            return (object instanceof NutrientInfo) ? ((NutrientInfo)object).getAdjustedName() : "";
        }

        @Override
        public String getSubTitle(Object object) {
            return "";
        }
    }

    /**
     * Opens TrendsOptionsActivity for the chart on the current page, passing the matching constant
     * both as the FromWhere extra and as the request code; any other page number opens it without
     * the extra under the macros code.
     */
    public void gotoOptions(){
        final Intent myIntent = new Intent(getHomeActivity(), TrendsOptionsActivity.class);
        if(((TrendsContainerFragment)getParentFragment()).getTrendsUI().curPageNum == 0)
        {
            myIntent.putExtra("FromWhere", Crondroid.TRENDS_MACROS_SETTING);
            startActivityForResult(myIntent, Crondroid.TRENDS_MACROS_SETTING);
        }
        else if(((TrendsContainerFragment)getParentFragment()).getTrendsUI().curPageNum == 1)
        {
            myIntent.putExtra("FromWhere", Crondroid.TRENDS_BIOMETRIC_SETTING);
            startActivityForResult(myIntent, Crondroid.TRENDS_BIOMETRIC_SETTING);
        }
        else if(((TrendsContainerFragment)getParentFragment()).getTrendsUI().curPageNum == 2)
        {
            myIntent.putExtra("FromWhere", Crondroid.TRENDS_NUTRIENT_SETTING);
            startActivityForResult(myIntent, Crondroid.TRENDS_NUTRIENT_SETTING);
        }else{
            startActivityForResult(myIntent, Crondroid.TRENDS_MACROS_SETTING);
        }
    }

    /**
     * Ignores results other than RESULT_OK. Option screens need nothing here because their
     * settings sit in preferences and getData reads them again; picker results are saved to
     * preferences for the same reason.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == Crondroid.TRENDS_MACROS_SETTING || requestCode == Crondroid.TRENDS_BIOMETRIC_SETTING || requestCode == Crondroid.TRENDS_NUTRIENT_SETTING){
                // Option changes are read from preferences when the charts are shown again
            }
            else if(requestCode == Crondroid.PICK_METRIC){
                Bundle bundle = intent.getExtras();
                // The picker returns the new index and the previous one; only a real change is
                // stored.
                int selected = bundle.getInt("selected");
                int selected_old = bundle.getInt("selected_old");

                if (selected_old != selected ) {
                    biMetricIndex = selected;
                    // Units belong to a metric, so a new metric starts at its first unit.
                    biUnitIndex = 0;
                    SharePref.putInt(getHomeActivity(), TrendsOptionsActivity.BI_METRIC_INDEX, biMetricIndex);
                    SharePref.putInt(getHomeActivity(), TrendsOptionsActivity.BI_UNIT_INDEX, biUnitIndex);
                    // Drops the old series; the next load for page 1 replaces it.
                    biometricsData = null;
                }
            }
            else if(requestCode == Crondroid.PICK_NUTRIENT){
                Bundle bundle = intent.getExtras();
                int selected = bundle.getInt("selected");
                int selected_old = bundle.getInt("selected_old");

                if (selected_old != selected ) {
                    nuNutrientIndex = selected;
                    SharePref.putInt(getHomeActivity(), TrendsOptionsActivity.NU_NUTRIENT_INDEX, nuNutrientIndex);
                    nutrientsData = null;
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
