/*
 * Renders a nutrition summary in one of three modes chosen by the "summary_type" argument: the
 * diary for the host's servings, a single food or group of servings, or trends over a date range.
 * onCreate reads the arguments, onCreateView binds the views in setupViews and sets what each mode
 * shows, and onResume gathers data and calls showData. showData loads amounts, summary and
 * contributors on a worker thread, then renders on the UI thread the calorie totals, macro bars,
 * target circles, per-category nutrient lists and balance-meter ratios. These steps share fields
 * such as amounts, summary, contributors, nutrientReport and targetPercent. Clicks on targets open
 * EditTargetActivity with the foods that contributed to that nutrient.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.AddRecipeActivityV2;
import com.fenrovo.android.activities.EditTargetActivity;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.NewFoodActivity;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.activities.SummaryActivity;
import com.fenrovo.android.activities.TrendsOptionsActivity;
import com.fenrovo.android.dialogs.ReportIssueDialog;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.FoodContributor;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.NutrientReport;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;
import com.fenrovo.android.widget.BurnedBreakdownBar;
import com.fenrovo.android.widget.ConsumedBreakdownBar;
import com.fenrovo.android.widget.MacroBarAndPieSummaryLayout;
import com.fenrovo.android.widget.NutrientBalance;
import com.fenrovo.android.widget.NutrientTargetChart;
import com.fenrovo.android.widget.SummaryCategory;
import com.fenrovo.android.widget.SummaryTarget;
import com.google.android.gms.ads.AdView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the listener both for plain view clicks and for SummaryTarget bar clicks, so every
 * target drill-down launches EditTargetActivity with request code 256, which onActivityResult then
 * checks.
 */
public class SummaryFragment extends BaseFragment implements View.OnClickListener,
        SummaryTarget.OnTargetBarClickListener
{

    public static final String		PREF_PREFIX						= "CT.";
    /**
     * Read by setCircleTargetsVisibility; the highlighted target circles show when this preference
     * is absent.
     */
    public static final String		CIRCLES_VISIBLE_PREF			= "targets.circles";
    /**
     * Read in onClick to choose which carbohydrate target id to edit; it defaults to true when
     * unset.
     */
    public static final String		MACROS_NETCARB_PREF				= "targets.macros.netcarbs";
    public static final String		MACROS_VISIBLE_PREF				= "targets.macros";

    private RelativeLayout			headerSummary;
    TextView						tvSettingsButton;
    TextView						editButton;
    TextView						reportIssue;
    private TextView				comments;
    private Summary					summary;
    /**
     * In food mode this comes from the "servings" argument or from makeServing, in diary mode
     * onResume replaces it with the host's servings, and showData(Food, Measure) replaces it with
     * one serving; onResume and onClickReport read index 0.
     */
    private Serving[]				servings;
    private Food					food;
    private String					groupName;
    private String					barcode;
    /**
     * Contributing foods keyed by nutrient id. The worker in showData fills it, and gotoEditTarget
     * fills it lazily if it is still null when a target is clicked.
     */
    private SparseArray<List<FoodContributor>> contributors;

    /**
     * Set only in onCreate. setupViews, onResume and showData branch on it, so a value other than
     * the three constants below gets none of the mode-specific setup.
     */
    private int						summary_type					= 0;													// default=diary
    public static final int			SUMMARY_DIARY					= 0;
    public static final int			SUMMARY_FOOD					= 1;
    public static final int			SUMMARY_TRENDS					= 2;
    /**
     * Filled only in trends mode by the worker thread; gotoEditTarget reads its contributors when
     * the cache is empty.
     */
    private NutrientReport			nutrientReport					= null;
    /**
     * Copied from SummaryActivity in diary mode, then overwritten by the worker with
     * computeOverallTargetPercent cast to int, which drops the fraction.
     */
    private int						targetPercent;
    /**
     * Defaults to the food's default measure when no "selected_measure" argument is given;
     * onResume applies it to the first serving and makeServing to each new serving.
     */
    private int						summaryFoodMeasureId;

    private RelativeLayout			rlCaloriesSummary;
    private TextView				tvTotalEnergy;
    private TextView				tvCaloriesBurned;
    private TextView				tvFoodTitle;
    private TextView				tvFoodServing;
    private MacroBarAndPieSummaryLayout			marcoBarsLayout;
    private ConsumedBreakdownBar	consumedBreakdownBar;
    private BurnedBreakdownBar		burnedBreakdownBar;
    private TextView				tvWeightGoal;
    private LinearLayout			llDateRange;
    private TextView				tvFromDate;
    private TextView				tvToDate;
    private LinearLayout			llNutrientTargets;
    private LinearLayout			lrtTargets1, lrtTargets2;
    private TextView				tvNutrientTargetsLabel;
    private LinearLayout			lrtHighlightedTargets1;
    private LinearLayout			lrtHighlightedTargets2;
    private LinearLayout			llNutrientBalance;
    private NutrientBalance			balanceMeter0, balanceMeter1, balanceMeter2, balanceMeter3,
            balanceMeter4;
    private View					meterOffset;
    /**
     * Nutrient amounts keyed by nutrient id; read by the balance ratios, the target display and
     * each SummaryCategory.
     */
    private SparseArray<Double>		amounts;
    /**
     * Shown only in trends mode; dismissed before a new one is shown, so repeated showData calls
     * do not stack dialogs.
     */
    ProgressDialog					dialog							= null;
    private ImageView   ivNrSettings;

    private Day startDay;
    private Day endDay;

    public ReportIssueDialog			reportIssueDialog;

    /**
     * When true, setupViews hides the header row as soon as the views are bound.
     */
    boolean							hideHeader						= false;
    /**
     * When false, showData keeps the amounts already set (for example by showData(Food, Measure))
     * and does not reset the macro bars from the worker results.
     */
    boolean							updateAmounts					= true;

    /**
     * Each entry pairs a display label with a carbs, protein and fat ratio string of
     * colon-separated numbers; the fixed-target and custom entries have an empty ratio.
     */
    public static final String[][]	MACRO_CHOICES					= { { "Default (Fixed Targets)", "" }, { "Even", "1:1:1" }, { "Zone Diet", "3:4:3" },
            { "Paleo Diet", "15:20:65" }, { "LFRV / 30bananasaday.com", "1:8:1" }, { "High fat / Ketogenic", "5:1:5" },
            { "Custom", "" }
    };

    // nutrient ids whose target changes refresh the target display
    public static final int[]		DEFAULTS						= { 291, 303, 301, 318, 401, 418, 417, 306 };

    /**
     * Read in showSummary to decide whether the weight-goal line shows; it defaults to visible.
     */
    public final static String				USER_PREF_SHOW_GOAL				= "calories.goal";
    public final static String				USER_PREF_ACTIVITY				= "calories.activity";
    public final static String				USER_PREF_CUSTOM_ACTIVITY			= "calories.activity.custom";

    public final static String				USER_PREF_MACRO_INDEX_KEY		= "macroIndex";
    public final static String				USER_PREF_MACRO_CARBS_KEY		= "macroCarbs";
    public final static String				USER_PREF_MACRO_PROTEIN_KEY		= "macroProtein";
    public final static String				USER_PREF_MACRO_LIPIDS_KEY		= "macroLipids";
    public final static String				USER_PREF_WEIGHTGOAL_KEY		= "weightGoal";
    /**
     * Read in showSummary; hides the calorie totals block when false.
     */
    public final static String				SHOW_CALORIES_PREF				= "cb.visible";
    public final static int					USER_PREF_MACRO_INDEX_DEF		= 0;
    /**
     * Indexed by the NR_DAYS_DISPL preference (0 means "All") and passed to getReports; an index
     * outside 0..2 throws inside the worker, where the generic catch hands it to
     * Crondroid.handleError.
     */
    String[]						types							= {"All", "NonEmpty", "Complete"};

    /**
     * Reads the arguments once; without arguments the fragment stays in diary mode with header
     * shown and amounts updated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null)
        {
            summary_type = arg.getInt("summary_type", SUMMARY_DIARY);
            if (summary_type == SUMMARY_FOOD)
            {
                // getParcelableArray returns a Parcelable[] whose runtime type cannot be cast to
                // Serving[], so the elements are copied one by one into a new Serving array.
                Object[] sv = (Object[]) arg.getParcelableArray("servings");
                food = (Food) arg.getParcelable("food");
                if (food != null) summaryFoodMeasureId = arg.getInt("selected_measure", food.getDefaultMeasureId());
                groupName = arg.getString("groupName");
                barcode = arg.getString("barcode");
                summary = (Summary) arg.getParcelable("summary");
                if (sv != null)
                {
                    servings = new Serving[sv.length];
                    for (int i = 0; i < sv.length; i++)
                        servings[i] = (Serving) sv[i];
                }
                else
                {
                    // Without a servings argument the summary covers one unit of the food in the
                    // selected measure.
                    servings = new Serving[] { makeServing(food) };
                }
            }

            // Read in every mode, not only for food summaries.
            hideHeader = arg.getBoolean("hideHeader", false);
            updateAmounts = arg.getBoolean("updateAmounts", true);
        }
    }

    /**
     * Runs after onCreateView, so the bound views exist here; showData at the end reloads
     * everything on each resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (summary_type == SUMMARY_DIARY)
        {
            // Diary mode assumes the host is a SummaryActivity; its summary, servings and target
            // percent replace any values held here.
            SummaryActivity sa = (SummaryActivity) getHomeActivity();
            summary = sa.getSummary();
            servings = sa.getServings();
            targetPercent = sa.getTargetPercent();

            showSettingButton();
        }
        else if (summary_type == SUMMARY_FOOD)
        {
            if (food != null)
            {
                // The measure is re-applied on each resume so the serving line shows the amount in
                // the selected measure, formatted by the measure's own toString.
                Serving s = servings[0];
                s.setMeasureId(summaryFoodMeasureId);
                Measure m = s.getMeasure();
                double value = s.getAmount();

                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);

                tvFoodServing.setText(m.toString(value));
                tvFoodTitle.setText(food.getName(s.getTranslationId()));

                if (food.getComments() != null && !food.getComments().isEmpty())
                {
                    comments.setVisibility(View.VISIBLE);
                    comments.setText(food.getComments());
                }
                else
                {
                    comments.setVisibility(View.GONE);
                }

                // Buttons depend on the host. ServingsActivity shows the header only for custom
                // foods, with the edit button. SummaryActivity shows report for stock foods or
                // edit for custom ones. Any other host shows report only for stock foods.
                if (getHomeActivity() instanceof ServingsActivity)
                {
                    if (food.isCustom())
                    {
                        headerSummary.setVisibility(View.VISIBLE);
                        showEdit();
                    }
                    else
                    {
                        headerSummary.setVisibility(View.GONE);
                    }
                }
                else if(getHomeActivity() instanceof SummaryActivity)
                {
                    hideButtons();
                    if(!food.isCustom())
                        showReportButton();
                    else
                        showEditButton();
                }
                else
                {
                    hideButtons();
                    if(!food.isCustom())
                        showReportButton();
                }
            }
            else
            {
                // With no food, both header buttons are hidden.
                hideButtons();
            }
        }

        // Runs in every mode; trends mode skips all setup above and relies on this call alone.
        showData();
    }

    /**
     * Only acts in food mode. Recipes open AddRecipeActivityV2, with the current day when the host
     * is ServingsActivity; other foods open NewFoodActivity. Both are started from the host
     * activity, so the result goes to the activity's onActivityResult, not this fragment's.
     */
    public void gotoEditFood()
    {
        if(summary_type == SUMMARY_FOOD)
        {
            Activity sa = getHomeActivity();
            if(food.isRecipe())
            {
                Intent intent = new Intent(sa, AddRecipeActivityV2.class);
                intent.putExtra("food", food);
                if(sa instanceof  ServingsActivity)
                {
                    Day in = ((ServingsActivity)sa).getCurrentDay();
                    intent.putExtra("day", in);
                }
                sa.startActivityForResult(intent, Crondroid.EDIT_RECIPE);
            }
            else
            {
                Intent intent = new Intent(sa, NewFoodActivity.class);
                intent.putExtra("food", food);
                sa.startActivityForResult(intent, Crondroid.EDIT_CUSTOM_FOOD);
            }

        }
    }

    /**
     * Same effect as showEditButton: the settings button keeps its space but is invisible.
     */
    private void showEdit()
    {
        tvSettingsButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_summary, container, false);

        setupViews(rootView);

        return rootView;
    }

    public void setSummary(Summary s)
    {
        this.summary = s;
    }

    /**
     * Binds every view field and sets the initial visibility per mode; the balance meters are set
     * up here once, and setNutrientBalance later fills their values.
     */
    void setupViews(View v)
    {
        Utils.initAd((AdView) v.findViewById(R.id.ad_calorie_summary));

        headerSummary = (RelativeLayout) v.findViewById(R.id.headerSummary);
        if(hideHeader) headerSummary.setVisibility(View.GONE);
        tvSettingsButton = (TextView) v.findViewById(R.id.tv_settings_button);
        editButton = (TextView) v.findViewById(R.id.tv_edit_button);
        reportIssue = (TextView) v.findViewById(R.id.tv_report_issue);

        comments = (TextView) v.findViewById(R.id.comments);

        tvFoodTitle = (TextView) v.findViewById(R.id.tv_food_title);
        tvFoodServing = (TextView) v.findViewById(R.id.tv_food_serving);
        llDateRange = (LinearLayout) v.findViewById(R.id.ll_date_range);
        tvFromDate = (TextView) v.findViewById(R.id.tv_from_date);
        tvToDate = (TextView) v.findViewById(R.id.tv_to_date);
        rlCaloriesSummary = (RelativeLayout) v.findViewById(R.id.rlCaloriesSummary);
        tvTotalEnergy = (TextView) v.findViewById(R.id.tvTotalEnergy);
        tvCaloriesBurned = (TextView) v.findViewById(R.id.tvCaloriesBurned);
        tvWeightGoal = (TextView) v.findViewById(R.id.tvWeightGoal);
        lrtTargets1 = (LinearLayout) v.findViewById(R.id.lrtTargets1);
        lrtTargets2 = (LinearLayout) v.findViewById(R.id.lrtTargets2);

        marcoBarsLayout  = (MacroBarAndPieSummaryLayout) v.findViewById(R.id.summaryFragmentMacroBars);
        marcoBarsLayout.setBackgroundColors();

        consumedBreakdownBar = (ConsumedBreakdownBar) v.findViewById(R.id.consumed_breakdown_bar);
        burnedBreakdownBar = (BurnedBreakdownBar) v.findViewById(R.id.burned_breakdown_bar);

        ivNrSettings = (ImageView) v.findViewById(R.id.iv_nr_setting);
        ivNrSettings.setOnClickListener(this);

        llNutrientTargets = (LinearLayout) v.findViewById(R.id.lrtNutrientTargets);
        tvNutrientTargetsLabel = (TextView) v.findViewById(R.id.tvNutrientTargetsLabel);
        lrtHighlightedTargets1 = (LinearLayout) v.findViewById(R.id.lrtHighlightedTargets1);
        lrtHighlightedTargets2 = (LinearLayout) v.findViewById(R.id.lrtHighlightedTargets2);
        llNutrientBalance = (LinearLayout) v.findViewById(R.id.ll_nutrient_balance);
        balanceMeter0 = (NutrientBalance) v.findViewById(R.id.nutrientMeter0);
        balanceMeter1 = (NutrientBalance) v.findViewById(R.id.nutrientMeter1);
        balanceMeter2 = (NutrientBalance) v.findViewById(R.id.nutrientMeter2);
        balanceMeter3 = (NutrientBalance) v.findViewById(R.id.nutrientMeter3);
        balanceMeter4 = (NutrientBalance) v.findViewById(R.id.nutrientMeter4);
        meterOffset = v.findViewById(R.id.lastmeteroffset);

        // Hides every nutrient section up front; setCircleTargetsVisibility later only re-shows
        // the highlighted targets when this flag is false, so they stay hidden.
        if(FenrovoQuery.isNutrientInformationHidden())
        {
            llNutrientTargets.setVisibility(View.GONE);
            lrtHighlightedTargets1.setVisibility(View.GONE);
            lrtHighlightedTargets2.setVisibility(View.GONE);
            llNutrientBalance.setVisibility(View.GONE);
        }

        //target chart click listeners
        v.findViewById(R.id.vwEnergyTarget).setOnClickListener(this);
        v.findViewById(R.id.vwProteinTarget).setOnClickListener(this);
        v.findViewById(R.id.vwCarbsTarget).setOnClickListener(this);
        v.findViewById(R.id.vwFatTarget).setOnClickListener(this);

        v.findViewById(R.id.tv_report_issue).setOnClickListener(this);
        v.findViewById(R.id.tv_edit_button).setOnClickListener(this);
        v.findViewById(R.id.tv_settings_button).setOnClickListener(this);

        if (summary_type == SUMMARY_DIARY)
        {
            tvFoodTitle.setText(R.string.title_diary_summary);
            rlCaloriesSummary.setVisibility(View.VISIBLE);
            tvWeightGoal.setVisibility(View.VISIBLE);
            tvFoodServing.setVisibility(View.GONE);
            llDateRange.setVisibility(View.GONE);
        }
        else if (summary_type == SUMMARY_FOOD)
        {
            rlCaloriesSummary.setVisibility(View.GONE);
            tvWeightGoal.setVisibility(View.GONE);
            tvFoodServing.setVisibility(View.VISIBLE);
            llDateRange.setVisibility(View.GONE);
            // For several servings the title is the group name or "Selected Items"; a single food
            // gets its own name later in onResume.
            if(servings != null && servings.length > 1)
            {
                if(groupName == null)
                    tvFoodTitle.setText("Selected Items");
                else
                    tvFoodTitle.setText(groupName);
            }
        }
        else if (summary_type == SUMMARY_TRENDS)
        {
            tvFoodTitle.setText(R.string.title_trends_summary);
            rlCaloriesSummary.setVisibility(View.VISIBLE);
            tvWeightGoal.setVisibility(View.VISIBLE);
            tvFoodServing.setVisibility(View.GONE);
            llDateRange.setVisibility(View.VISIBLE);
            // Trends mode always hides the header, whatever the hideHeader argument says.
            headerSummary.setVisibility(View.GONE);
        }
        // Balance meters are set up when the "gold" preference is on or the FenrovoQuery user
        // check passes; otherwise the whole balance section is hidden.
        if(FenrovoQuery.getBooleanPref("gold", false) == false)
        {
            if(FenrovoQuery.isMercolaUser())
            {
                setBalanceMeters();
            }
            else
            {
                llNutrientBalance.setVisibility(View.GONE);
            }
        }
        else
        {
            setBalanceMeters();
        }
    }

    /**
     * Hides each meter whose preference is switched off (each defaults to shown), then seeds the
     * meters with scale ranges, a value of 0 and the label "n/a" until setNutrientBalance computes
     * real ratios.
     */
    private void setBalanceMeters()
    {
        // hide individual balance meters if they are turned off
        if(FenrovoQuery.getBooleanPref("balance.omega", true) == false)
        {
            balanceMeter0.setVisibility(View.GONE);
        }
        if(FenrovoQuery.getBooleanPref("balance.zinccopper", true) == false)
        {
            balanceMeter1.setVisibility(View.GONE);
        }
        if(FenrovoQuery.getBooleanPref("balance.potassiumsodium", true) == false)
        {
            balanceMeter2.setVisibility(View.GONE);
        }
        if(FenrovoQuery.getBooleanPref("balance.calciummagnesium", true) == false)
        {
            balanceMeter3.setVisibility(View.GONE);
        }
        // The fifth meter shares its trailing offset view, so both are hidden together.
        if(FenrovoQuery.getBooleanPref("balance.pral", true) == false)
        {
            balanceMeter4.setVisibility(View.GONE);
            meterOffset.setVisibility(View.GONE);
        }
        balanceMeter0.setData(0, 25, 1, 0, "n/a", "OMEGA-6 : OMEGA-3");
        balanceMeter1.setData(0, 20, 10, 0, "n/a", "ZINC : COPPER");
        balanceMeter2.setData(0, 6, 2, 0, "n/a", "POTASSIUM : SODIUM");
        balanceMeter3.setData(0, 6, 1.25, 0, "n/a", "CALCIUM : MAGNESIUM");
        // For users that pass the FenrovoQuery user check, the fifth meter and its offset are
        // hidden whatever its preference says.
        if(FenrovoQuery.isMercolaUser() == false)
            balanceMeter4.setData(-30, 30, -25, 0, "0", "PRAL ALKALINITY");
        else
        {
            balanceMeter4.setVisibility(View.GONE);
            meterOffset.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * Only acts in trends mode, where the host must be a MainActivity. It starts from the
     * fragment, so the result comes back to this fragment's onActivityResult.
     */
    public void gotoOptions()
    {
        if (summary_type == SUMMARY_TRENDS)
        {
            MainActivity ma = (MainActivity) getHomeActivity();

            Intent myIntent = new Intent(ma, TrendsOptionsActivity.class);
            myIntent.putExtra("FromWhere", Crondroid.NUTRIENT_REPORT_SETTING);
            startActivityForResult(myIntent, Crondroid.NUTRIENT_REPORT_SETTING);
        }
    }

    private void gotoEditTarget(int nId)
    {
        // An id with no NutrientInfo only shows a toast with the id; no activity starts.
        NutrientInfo ni = NutrientInfo.get(nId);
        if (ni == null)
        {
            UIHelper.showToast(getHomeActivity(), "Invalid Nutrient - Id: " + String.valueOf(nId));
        }
        else
        {
            Intent intent = new Intent(getHomeActivity(), EditTargetActivity.class);
            intent.putExtra("name", ni.getName());
            intent.putExtra("unit", ni.getUnit());
            Target target = Target.getTarget(nId);
            intent.putExtra("target", target);
            // Fills the contributors cache if the worker has not yet done so: from the report in
            // trends mode, otherwise from the current servings.
            if (contributors == null)
            {
                if (summary_type == SUMMARY_TRENDS)
                {
                    if (nutrientReport != null) contributors = nutrientReport.getContributors();
                }
                else
                {
                    if (servings != null) contributors = FoodContributor.getFoodContributors(servings);
                }
            }

            List<FoodContributor> list = null;
            if (contributors != null) list = contributors.get(nId);

            // An empty array, not null, goes in the extra when no foods contributed to this
            // nutrient.
            FoodContributor[] contributors0 = new FoodContributor[0];
            if (list != null) contributors0 = list.toArray(new FoodContributor[list.size()]);
            intent.putExtra("contributors", contributors0);

            // Request code 256 is the one onActivityResult checks to send the user on to the
            // settings screens.
            startActivityForResult(intent, 256);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Maps each target chart to a fixed nutrient id: energy 208, protein 203, fat 204, and
        // carbs either 205 or -1205 when net carbs are enabled.
        switch (v.getId())
        {
            case R.id.vwEnergyTarget:
                gotoEditTarget(208);
                break;
            case R.id.vwProteinTarget:
                gotoEditTarget(203);
                break;
            case R.id.vwFatTarget:
                gotoEditTarget(204);
                break;
            case R.id.vwCarbsTarget:
                {
                    boolean netcarbs = FenrovoQuery.getBooleanPref(MACROS_NETCARB_PREF, true);
                    gotoEditTarget(netcarbs ? -1205 : 205);
                }
                break;
            case R.id.tv_report_issue:
                onClickReport();
                break;
            case R.id.tv_edit_button:
                onClickEdit();
                break;
            case R.id.iv_nr_setting:
                gotoOptions();
                break;
            case R.id.tv_settings_button:
                onClickSettings();
                break;
        }
    }

    /**
     * Moves back i calendar days through Calendar, so month and year borders are handled; a
     * negative i moves forward.
     */
    Day getDayByDiff(Day d, int i)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(d.toDate());
        c.add(Calendar.DATE, -i);
        return new Day(c.getTime());
    }

    /**
     * Range indices 0 to 7 span 7, 14, 21, 28, 56, 90, 180 and 365 days, ending today or, without
     * today, yesterday. For example, index 0 without today gives end = today minus 1 and start =
     * end minus 6, seven days inclusive. Index 8 starts from a fixed early day. Any other index
     * leaves both days null and returns an empty map.
     */
    HashMap<String, Day> decideDateRange(int selectedDateRange, boolean includeToday)
    {
        HashMap<String, Day> result = new HashMap<>();
        Day startDate = null, endDate = null;

        if (selectedDateRange == 0)
        {
            if (includeToday)
            {
                endDate = Day.today();
                startDate = getDayByDiff(endDate, 6);
            }
            else
            {
                endDate = getDayByDiff(Day.today(), 1);
                startDate = getDayByDiff(endDate, 6);
            }
        }
        else if (selectedDateRange == 1)
        {
            if (includeToday)
            {
                endDate = Day.today();
                startDate = getDayByDiff(endDate, 13);
            }
            else
            {
                endDate = getDayByDiff(Day.today(), 1);
                startDate = getDayByDiff(endDate, 13);
            }
        }
        else if (selectedDateRange == 2)
        {
            if (includeToday)
            {
                endDate = Day.today();
                startDate = getDayByDiff(endDate, 20);
            }
            else
            {
                endDate = getDayByDiff(Day.today(), 1);
                startDate = getDayByDiff(endDate, 20);
            }
        }
        else if (selectedDateRange == 3)
        {
            if (includeToday)
            {
                endDate = Day.today();
                startDate = getDayByDiff(endDate, 27);
            }
            else
            {
                endDate = getDayByDiff(Day.today(), 1);
                startDate = getDayByDiff(endDate, 27);
            }
        }
        else if (selectedDateRange == 4)
        {
            if (includeToday)
            {
                endDate = Day.today();
                startDate = getDayByDiff(endDate, 55);
            }
            else
            {
                endDate = getDayByDiff(Day.today(), 1);
                startDate = getDayByDiff(endDate, 55);
            }
        }
        else if (selectedDateRange == 5)
        {
            if (includeToday)
            {
                endDate = Day.today();
                startDate = getDayByDiff(endDate, 89);
            }
            else
            {
                endDate = getDayByDiff(Day.today(), 1);
                startDate = getDayByDiff(endDate, 89);
            }
        }
        else if (selectedDateRange == 6)
        {
            if (includeToday)
            {
                endDate = Day.today();
                startDate = getDayByDiff(endDate, 179);
            }
            else
            {
                endDate = getDayByDiff(Day.today(), 1);
                startDate = getDayByDiff(endDate, 179);
            }
        }
        else if (selectedDateRange == 7)
        {
            if (includeToday)
            {
                endDate = Day.today();
                startDate = getDayByDiff(endDate, 364);
            }
            else
            {
                endDate = getDayByDiff(Day.today(), 1);
                startDate = getDayByDiff(endDate, 364);
            }
        }
        else if (selectedDateRange == 8)
        {
            // Index 8 starts from a fixed early day, so the range covers all recorded history up
            // to the end day.
            if (includeToday)
            {
                endDate = Day.today();
                startDate = new Day("1900-01-01");
            }
            else
            {
                endDate = getDayByDiff(Day.today(), 1);
                startDate = new Day("1900-01-01");
            }
        }

        // Keys are added only when set, so the caller can tell a preset range (two entries) from a
        // custom one (empty map).
        if(endDate != null) result.put("end", endDate);
        if(startDate != null) result.put("start", startDate);

        return result;
    }

    /**
     * Uses the long date format on tablets and the medium format otherwise; startDay and endDay
     * must already be set by showData.
     */
    void viewDateRange()
    {
        // Update Date Range in layout
        if(Crondroid.isTablet( getHomeActivity() ))
        {
            tvToDate.setText(DateFormat.getLongDateFormat(getHomeActivity()).format(endDay.getTime()));
            tvFromDate.setText(DateFormat.getLongDateFormat(getHomeActivity()).format(startDay.getTime()));
        } else {
            tvToDate.setText(DateFormat.getMediumDateFormat(getHomeActivity()).format(endDay.getTime()));
            tvFromDate.setText(DateFormat.getMediumDateFormat(getHomeActivity()).format(startDay.getTime()));
        }
    }

    //--- Show Data for food ------------------------------------------------------
    public void showData(Food f, Measure m)
    {
        // Shows one food in a chosen measure: derives macro calories, recomputes nutrients, then
        // builds a single serving whose amount is overridden to the measure's value unless the
        // measure is a recipe. A null food does nothing; a null measure falls back to the
        // serving's own measure.
        if(f != null)
        {
            Utils.deriveMacroCalories(f);
            f.recomputeNutrients();
            servings = new Serving[] { makeServing(f) };
            if(m == null)
                m = servings[0].getMeasure(f);
            if(!m.isRecipe())
                servings[0].setAmountOveride(m.getValue());
            // The serving's food id is reset to 0 after the amounts are computed from the food
            // object passed in.
            servings[0].setFoodId(0);
            amounts = MainActivity.getNutrientAmounts(servings[0], f, m);
            // showData returns before its worker finishes, so the setMacros call below runs first,
            // using the food and measure directly; if updateAmounts is true, the worker later
            // overwrites amounts and resets the macro bars from the servings.
            showData();

            marcoBarsLayout.setMacros(summary, summary_type, amounts, servings, f, m);
            // The title and serving line are hidden because the caller shows the food itself.
            tvFoodServing.setVisibility(View.GONE);
            tvFoodTitle.setVisibility(View.GONE);
        }
    }
    //------------------------------------------------------------------------------

    public void showData()
    {
        // The trend options are read in every mode because startDay and endDay are always
        // computed, though only trends mode uses them to query reports.
        boolean includeToday = SharePref.getBoolean(getHomeActivity(), TrendsOptionsActivity.NR_INCLUDE_TODAY, true);
        boolean includeSupplements = SharePref.getBoolean(getHomeActivity(), TrendsOptionsActivity.NR_INCLUDE_SUPPL, true);
        final int selectedDateRange = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.NR_DATE_RANGE, 0);
        final int selectedDaysDisplayed = SharePref.getInt(getHomeActivity(), TrendsOptionsActivity.NR_DAYS_DISPL, 0); // 0 = All

        HashMap<String, Day> range = decideDateRange(selectedDateRange, includeToday);

        // Two entries mean a preset range. Otherwise the custom dates stored in preferences are
        // used, defaulting to the last seven days ending today.
        if(range.size() == 2)
        {
            startDay = range.get("start");
            endDay = range.get("end");
        }
        else
        {
            startDay = new Day(SharePref.getString(getHomeActivity(), TrendsOptionsActivity.NR_START_DATE, getDayByDiff(Day.today(), 6).toString()));
            endDay = new Day(SharePref.getString(getHomeActivity(), TrendsOptionsActivity.NR_END_DATE, Day.today().toString()));
        }


        // Only trends mode shows a progress dialog, because its query covers many days; any
        // earlier dialog is dismissed first.
        if(summary_type == SUMMARY_TRENDS)
        {
            viewDateRange();
            Crondroid.dismiss(dialog);
            dialog = ProgressDialog.show(getHomeActivity(), "", "Loading ...");
        }

        // The nutrient list is cleared right away so stale categories vanish while the worker
        // loads.
        llNutrientTargets.removeAllViews();

        // Loading runs off the UI thread, and all view changes are posted back through
        // runOnUiThread. The fields written here are read by the renderers and by later clicks.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    FenrovoQuery.getNutrients();

                    if(summary_type == SUMMARY_TRENDS)
                    {
                        // Trends mode takes amounts, the summary and the contributors from one
                        // report over startDay..endDay, filtered by the days-displayed type and
                        // the supplements option.
                        nutrientReport = FenrovoQuery.getReports(startDay, endDay, types[selectedDaysDisplayed], includeSupplements);
                        amounts = nutrientReport.getAmounts();
                        summary = nutrientReport.getSummary();
                        contributors = nutrientReport.getContributors();				// for food drill down
                    }
                    else
                    {
                        // Other modes sum amounts from the current servings unless updateAmounts
                        // is false; the contributors are always rebuilt from the servings.
                        if(updateAmounts) amounts = MainActivity.getNutrientAmounts(servings);
                        contributors = FoodContributor.getFoodContributors(servings);	// for drill down
                    }

                    targetPercent = (int) MainActivity.computeOverallTargetPercent(amounts);
                    // Rendering order: calorie totals, macro bars, circle visibility, target
                    // circles, one SummaryCategory per nutrient category, then the balance ratios.
                    getHomeActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                showSummary();                // calories summary
                                if(updateAmounts) marcoBarsLayout.setMacros(summary, summary_type, amounts, servings);
                                setCircleTargetsVisibility();
                                setNutrientTargets();        // target circles and macros

                                // NUTRIENTS ----------------------------------------------------
                                llNutrientTargets.removeAllViews();
                                // Lists are copied inside a lock on NutrientInfo.class, so the
                                // category data is read in one consistent pass.
                                synchronized (NutrientInfo.class)
                                {
                                    for (NutrientInfo.Category c : NutrientInfo.Category.values())
                                    {
                                        List<NutrientInfo> category = new ArrayList<NutrientInfo>(NutrientInfo.getCategory(c));
                                        List<NutrientInfo> list = new ArrayList<NutrientInfo>();
                                        // Only root nutrients start a walk here; addNutrientRow
                                        // adds each root's descendants right after it, so children
                                        // follow their parent in the list.
                                        for (NutrientInfo ni : category)
                                        {
                                            //not a child, so add it and any children
                                            if (ni.getParentId() == null) addNutrientRow(ni, category, list);
                                        }
                                        SummaryCategory summaryCategory = new SummaryCategory(getHomeActivity(), SummaryFragment.this, SummaryFragment.this);
                                        summaryCategory.setInfos(c, list, amounts, contributors);
                                        llNutrientTargets.addView(summaryCategory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    }
                                }
                                setNutrientBalance();
                            }
                            catch (NullPointerException e)
                            {
                                // A NullPointerException during rendering is printed, and the
                                // dialog is still dismissed below.
                                e.printStackTrace();
                            }
                            Crondroid.dismiss(dialog);
                        }
                    });
                }
                catch(Exception e)
                {
                    // Any loading failure closes the dialog and is passed to
                    // Crondroid.handleError; nothing is rendered for that load.
                    Crondroid.dismiss(dialog);
                    Crondroid.handleError(getHomeActivity(), "", e);
                }
            }
        });
        t.start();
    }

    /**
     * Whole values print with no decimals, others with three: 10.0 gives "10", 2.5 gives "2.500".
     * The formatting uses the default locale.
     */
    private String stringOfDoubleValue(double val)
    {
        double val1 = Math.round(val);

        if(val1 == val)
        {
            return String.format("%.0f", val);
        }
        return String.format("%.3f", val);
    }

    private void setNutrientBalance()
    {
        // Ratios are computed only with the "gold" preference or when the FenrovoQuery user check
        // passes, the same gate that set up the meters in setupViews.
        if(FenrovoQuery.getBooleanPref("gold", false) || FenrovoQuery.isMercolaUser())
        {
            Double omega6 = amounts.get(10002);
            Double omega3 = amounts.get(10001);
            double omega6to3;
            String s;
            // A missing amount or a zero divisor shows 0 with the label "n/a" instead of dividing;
            // for example, omega-6 12 and omega-3 2 give 6 and "6".
            if (omega3 == null || omega6 == null || omega3 == 0)
            {
                omega6to3 = 0;
                s = "n/a";
            }
            else
            {
                omega6to3 = omega6 / omega3;
                s = stringOfDoubleValue(omega6to3);
            }
            balanceMeter0.setData(0, 25, 1, omega6to3, s, "OMEGA-6 : OMEGA-3");

            // Zinc is id 309 and copper 312; zinc 10 with copper 1 gives a ratio of 10, shown as
            // "10".
            Double zinc = amounts.get(309);
            Double copper = amounts.get(312);
            double zincCopper;
            if (zinc == null || copper == null || copper == 0)
            {
                zincCopper = 0;
                s = "n/a";
            }
            else
            {
                zincCopper = zinc / copper;
                s = stringOfDoubleValue(zincCopper);
            }
            balanceMeter1.setData(0, 20, 10, zincCopper, s, "ZINC : COPPER");

            Double potassium = amounts.get(306);
            Double sodium = amounts.get(307);
            double potassiumSodium;
            if (potassium == null || sodium == null || sodium == 0)
            {
                potassiumSodium = 0;
                s = "n/a";
            }
            else
            {
                potassiumSodium = potassium / sodium;
                s = stringOfDoubleValue(potassiumSodium);
            }
            balanceMeter2.setData(0, 6, 2, potassiumSodium, s, "POTASSIUM : SODIUM");

            Double calcium = amounts.get(301);
            Double magnesium = amounts.get(304);
            double calciumMagnesium;
            if (calcium == null || magnesium == null || magnesium == 0)
            {
                calciumMagnesium = 0;
                s = "n/a";
            }
            else
            {
                calciumMagnesium = calcium / magnesium;
                s = stringOfDoubleValue(calciumMagnesium);
            }
            balanceMeter3.setData(0, 6, 1.25, calciumMagnesium, s, "CALCIUM : MAGNESIUM");

            // Acid/Alkalinity
            Double protein = amounts.get(203);
            Double phosphorus = amounts.get(305);
            //PRAL Score= (0.49 × protein(g))  + (0.037 × phosphorus (mg))
            //- (0.021 × potassium (mg))- (0.026 × magnesium (mg))
            //- (0.013 × calcium (mg))
            protein = protein != null ? protein : 0;
            phosphorus = phosphorus != null ? phosphorus : 0;
            // Potassium, magnesium and calcium reuse the boxed values read for the ratios above; a
            // null becomes 0 so the score is always computed.
            potassium = potassium != null ? potassium : 0;
            magnesium = magnesium != null ? magnesium : 0;
            calcium = calcium != null ? calcium : 0;
            // Worked example: protein 50, phosphorus 1000, potassium 3000, magnesium 300, calcium
            // 800 give 24.5 + 37 − 63 − 7.8 − 10.4 = −19.7, shown as "-19.700".
            double pralScore = 0.49 * protein + 0.037 * phosphorus - 0.021 * potassium - 0.026 * magnesium - 0.013 * calcium;
            s = stringOfDoubleValue(pralScore);
            balanceMeter4.setData(-30, 30, -25, pralScore, s, "PRAL ALKALINITY");
        }
    }

    private void setNutrientTargets()
    {
        // Redraws the large target circles from the current amounts and targetPercent, so it must
        // run after both are set.
        Utils.setNurientTargetsDisplay(getHomeActivity(), lrtTargets1, lrtTargets2, amounts, targetPercent, NutrientTargetChart.SIZE.LARGE, false);
    }

    /**
     * Depth-first walk: adds the nutrient if its target exists and is visible, then scans the
     * whole category for its children and recurses. A child is still visited when its parent's
     * target is hidden.
     */
    private void addNutrientRow(NutrientInfo ni, List<NutrientInfo> nutrientList, List<NutrientInfo> sortedList)
    {
        Target t = Target.getTarget(ni.getId());

        if (t != null && t.isVisible()) sortedList.add(ni);

        for (NutrientInfo ni2 : nutrientList)
            //is a child, so add it and any children
            if (ni2.getParentId() != null && ni2.getParentId() == ni.getId()) addNutrientRow(ni2, nutrientList, sortedList);
    }

    /**
     * Shows the label and both highlighted rows only when the circles preference is on and
     * nutrient information is not hidden. When only the preference is off, the label keeps its
     * current visibility while the rows are hidden.
     */
    public void setCircleTargetsVisibility()
    {
        final boolean showCircleTargets = FenrovoQuery.getBooleanPref(CIRCLES_VISIBLE_PREF, true);
        if(showCircleTargets == true && FenrovoQuery.isNutrientInformationHidden() == false)
        {
            tvNutrientTargetsLabel.setVisibility(View.VISIBLE);
            lrtHighlightedTargets1.setVisibility(View.VISIBLE);
            lrtHighlightedTargets2.setVisibility(View.VISIBLE);
        }
        else
        {
            if(FenrovoQuery.isNutrientInformationHidden())
                tvNutrientTargetsLabel.setVisibility(View.GONE);
            lrtHighlightedTargets1.setVisibility(View.GONE);
            lrtHighlightedTargets2.setVisibility(View.GONE);
        }
    }

    //----------------------------------------------------------------------------------------
    private void showSummary()
    {
        // Food mode has no calorie or weight-goal block, so nothing here applies to it.
        if (summary_type == SUMMARY_FOOD) return;    // no need to continue for summary_food

        if (summary == null)
        {
            // A null summary only shows a toast; the totals keep their earlier text.
            UIHelper.showToast(getHomeActivity(), "No summary data ...");
        }
        else
        {
            // Totals are rounded to whole kcal, so 1834.6 shows as "1835 kcal".
            tvTotalEnergy.setText(String.valueOf((int) Math.round(summary.getConsumed().getTotal())) + " kcal");
            tvCaloriesBurned.setText(String.valueOf((int) Math.round(summary.getBurned().getTotal())) + " kcal");

            boolean showWeightGoal = FenrovoQuery.getBooleanPref(USER_PREF_SHOW_GOAL, true);
            boolean showCaloriesSummary = FenrovoQuery.getBooleanPref(SHOW_CALORIES_PREF, true);
            if(showCaloriesSummary) rlCaloriesSummary.setVisibility(View.VISIBLE);
                else rlCaloriesSummary.setVisibility(View.GONE);

            if(showWeightGoal)
                tvWeightGoal.setVisibility(View.VISIBLE);
            else
                tvWeightGoal.setVisibility(View.GONE);

            // A null goal hides the line even when the preference asked to show it.
            if(summary.getWeight_goal() == null)
                tvWeightGoal.setVisibility(View.GONE);
            else
            {
                // The sign picks the positive or negative string and the magnitude is rounded:
                // −2.6 uses the negative string with 3. isAdded guards getString, which needs the
                // fragment attached to a context.
                if(summary.getWeight_goal() >= 0)
                {
                    if (isAdded()) tvWeightGoal.setText(getString( summary_type == SUMMARY_TRENDS ? R.string.nr_summary_weight_goal_positive : R.string.summary_weight_goal_positive, Math.round(Math.abs(summary.getWeight_goal()))));
                }
                else
                {
                    if (isAdded()) tvWeightGoal.setText(getString( summary_type == SUMMARY_TRENDS ? R.string.nr_summary_weight_goal_negative : R.string.summary_weight_goal_negative, Math.round(Math.abs(summary.getWeight_goal()))));
                }
            }
            consumedBreakdownBar.setBars(summary);
            burnedBreakdownBar.setBars(summary);
        }
    }

    /**
     * Builds one unit of the food in summaryFoodMeasureId, so that field must be set before the
     * call.
     */
    private Serving makeServing(Food f)
    {
        Serving serving = new Serving();
        serving.setFoodId(f.getFoodId());
        serving.setMeasureId(summaryFoodMeasureId);
        serving.setAmount(1); // use one unit
        return serving;
    }

    //-------------------------------------------------------------------------------------
    // Refreshes the targets and balance meters when one of the DEFAULTS nutrients changed
    public void updateNutrientTargets(int nid)
    {
        // Only ids listed in DEFAULTS trigger a redraw; the scan does not stop at the first match.
        boolean isUpdated = false;

        for(int i=0; i<DEFAULTS.length; i++)
            if(DEFAULTS[i] == nid) isUpdated = true;

        if(isUpdated)
        {
            // Both redraws use the amounts from the last load; nothing is reloaded here.
            setNutrientTargets();
            setNutrientBalance();
        }
    }
    //-------------------------------------------------------------------------------------

    @Override
    public void onClick(View v, SummaryTarget summaryTarget)
    {
        // Same launch as gotoEditTarget, but the name, unit, target and contributors come from the
        // clicked SummaryTarget rather than from a nutrient id lookup.
        Intent intent = new Intent(getHomeActivity(), EditTargetActivity.class);
        intent.putExtra("name", summaryTarget.getName());
        intent.putExtra("unit", summaryTarget.getUnit());
        intent.putExtra("target", summaryTarget.getTarget());
        intent.putExtra("contributors", summaryTarget.getContributorsArray());
        startActivityForResult(intent, 256);
    }

    /**
     * Assumes the host is a SummaryActivity; the settings button is made visible only in diary
     * mode, whose host is cast to SummaryActivity in onResume.
     */
    public void onClickSettings()
    {
        ((SummaryActivity) getHomeActivity()).gotoSetting();
    }

    public void onClickEdit()
    {
       gotoEditFood();
    }

    public void onClickReport()
    {
        // Reports the first serving's food id with the barcode from the arguments, which is null
        // when none was passed.
        reportIssueDialog = ReportIssueDialog.newInstance(servings[0].getFoodId(), barcode);
        reportIssueDialog.show(getFragmentManager(), "REPORT");
    }

    public void showSettingButton()
    {
        tvSettingsButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.INVISIBLE);
    }

    public void showEditButton()
    {
        tvSettingsButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.VISIBLE);
    }

    /**
     * Edit becomes GONE and takes no space, while settings becomes INVISIBLE and keeps its space
     * in the header.
     */
    public void hideButtons()
    {
        editButton.setVisibility(View.GONE);
        tvSettingsButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Only ever turns the report button on; nothing here hides it again.
     */
    public void showReportButton()
    {
        reportIssue.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 for request 256 acts, and only when the host is a SummaryActivity: it
        // opens the settings and then the diet settings. Every other result does nothing here.
        switch (resultCode)
        {
            case 2:
                switch(requestCode)
                {
                    case 256:
                        if (getActivity() instanceof SummaryActivity)
                        {
                            ((SummaryActivity) getActivity()).gotoSetting();
                            ((SummaryActivity) getActivity()).gotoDietSetting();
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
}
