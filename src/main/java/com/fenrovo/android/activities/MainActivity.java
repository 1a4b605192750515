/*
 * Runs the app's main screen: a bottom navigation bar that swaps four tab fragments (diary, my
 * foods, trends, profile) into one container, plus an add-item button, ads, logout and results
 * from child screens. onCreate restores the current Day and starting tab, then buildLayout wires
 * the tab callbacks and loads nutrients on a background thread before it checks the starting tab.
 * Each tab selection goes through beforeNewTab, which posts the fragment swap so it runs only
 * while the activity is resumed. Results from scanning, custom-food, label-photo and Google
 * sign-in screens come back through onActivityResult, which often ends by opening ServingsActivity
 * and returning to the diary tab. Static helpers total nutrient amounts across servings, score
 * them against the user's targets and build a macro-percentage popup for the pie-chart widgets.
 */
package com.fenrovo.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovo.android.AsyncTasks.SearchFoodByBarcodeTask;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.barcodescanner.ScannerActivity;
import com.fenrovo.android.callbacks.LazyCatchAllCallback;
import com.fenrovo.android.callbacks.TabSelectionCallback;
import com.fenrovo.android.dialogs.AddItemDialogFragment;
import com.fenrovo.android.dialogs.UploadLabelDialog;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.fragments.BaseFragment;
import com.fenrovo.android.fragments.DiaryFragmentV2;
import com.fenrovo.android.fragments.MyFoodsFragment;
import com.fenrovo.android.fragments.ProfileFragment;
import com.fenrovo.android.fragments.SharingRequestDialogFragment;
import com.fenrovo.android.fragments.TrendsContainerFragment;
import com.fenrovo.android.helpers.BottomNavigationViewHelper;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.model.interfaces.LabelUploader;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;
import com.fenrovo.android.widget.SummaryPieChart;
import com.fenrovo.android.widget.TotalMacroPieChart;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.michael.easydialog.EasyDialog;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements LabelUploader {

    /**
     * Built in buildLayout from two BottomNavigationViews; its selected menu id decides which
     * fragment tag getCurrentFrag looks up and is saved across recreation.
     */
    private BottomNavigationViewHelper bottomNavController;
    /**
     * The four tab tags serve as both back-stack entry names and fragment tags, and beforeNewTab's
     * switch maps them to the show methods, so they must stay distinct.
     */
    public static final String TAB_1_TAG = "Diary";
    public static final String TAB_2_TAG = "My Foods";
    public static final String TAB_3_TAG = "Trends";
    public static final String TAB_4_TAG = "Profile";

    /**
     * Request codes must differ from each other and from Crondroid.PERMISSION_REQUEST_CAMERA,
     * since onRequestPermissionsResult switches on them.
     */
    private static final int PERMISSION_ACCESS_FINE_LOCATION_REQUEST_CODE = 1;

    /**
     * Set by assignLabelUploader or restored in onRestoreInstanceState; null while no label-upload
     * dialog has been assigned.
     */
    private UploadLabelDialog.UploadLabelInfoContainer uploadDialog;

    /**
     * Each field holds the newest instance created by its show method and stays null until that
     * tab is first shown; handleAction polls fragmentProfile for this reason.
     */
    private DiaryFragmentV2 fragmentDiary = null;
    private MyFoodsFragment fragmentMyFoods = null;
    private TrendsContainerFragment fragmentTrends = null;
    private ProfileFragment fragmentProfile = null;

    /**
     * Stays null unless assigned from outside this class; while null, showInterstitialAd never
     * shows anything.
     */
    public InterstitialAd interstitialAd;
    /**
     * Starting at creation time means the first interstitial can appear only after five minutes;
     * onSaveInstanceState keeps it so recreation does not reset the timer.
     */
    public long lastInterstitialAd = System.currentTimeMillis();

    /**
     * Progress dialog shown by markDayInCompleted; kept in a field so it can be dismissed before a
     * new one is shown and again in onDestroy.
     */
    ProgressDialog dialog;

    /**
     * Whether the activity is currently resumed; tab changes are skipped while it is not.
     */
    private volatile boolean resumed;

    /**
     * Log tag used for the Google sign-in messages in onActivityResult.
     */
    static final String TAG = "MainActivity";
    private static final int PERMISSION_BODY_SENSORS_REQUEST_CODE = 2;

    /**
     * The setup order matters: screen orientation is set before super.onCreate, the current Day is
     * restored before buildLayout loads tab content, and the targets screen or pending dialogs
     * come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Crondroid.setScreenOrientation(this);

        super.onCreate(savedInstanceState);

        Utils.intializeFabric(this);
        setContentView(R.layout.main_nav_layout);
        // The package name is cached only once, on the first creation.
        if (Crondroid.PACKAGE_NAME == null) Crondroid.PACKAGE_NAME = getPackageName();

        // Read before the layout is built; an empty array later opens the targets screen instead
        // of the sharing and message dialogs.
        Target[] targets = Target.getTargets();

        // If the user is marked as connected to Google Fit but the body-sensors permission is no
        // longer granted, the user is told and the connected flag is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED
                && FenrovoApplication.get().getUser_2().isConnectedToGoogleFit()) {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, "Permissions revoked for googlefit, re-enable", duration).show();
            FenrovoApplication.get().getUser_2().setConnectedToGoogleFit(false);
        }

        // A fresh start opens the diary tab for today; recreation restores the tab, ad timer and
        // Day saved by onSaveInstanceState under the same keys.
        int selectedTabId = R.id.menu_diary;
        if(savedInstanceState != null) {
            selectedTabId = savedInstanceState.getInt("selectedTabId", R.id.menu_diary);
            lastInterstitialAd = savedInstanceState.getLong("last_interstitial", System.currentTimeMillis());
            FenrovoApplication.setCurDay((Day) savedInstanceState.getParcelable("day"));
            // A saved bundle without a Day falls back to today, so getCurDay is never left null
            // here.
            if (FenrovoApplication.getCurDay() == null) {
                FenrovoApplication.setCurDay(new Day(System.currentTimeMillis()));
            }
        }
        else {
            FenrovoApplication.setCurDay(new Day(System.currentTimeMillis()));
        }

        buildLayout(selectedTabId, getIntent().getExtras());
        // A null targets array is not treated as empty, so it falls through to the sharing and
        // message checks.
        if (targets != null && targets.length == 0) {
            showSetTargetsActivity();
        } else {
            checkSharingRequests();
            checkPendingMessages();
        }
    }

    /**
     * Acts on the "action" extra of the launching intent once the tab bar is ready; actions "2"
     * and "3" switch to the profile tab and open its forgot-password flow, and any other value or
     * a null bundle does nothing.
     */
    private void handleAction(Bundle data) {
        if (data != null) {

            String action = data.getString("action");
            if (action != null) {
                switch (action) {
                    case "2":
                    case "3":
                        // Checking the item fires onProfileSelected, which leads to beforeNewTab
                        // creating fragmentProfile after a posted delay.
                        this.bottomNavController.checkItem(R.id.menu_profile, true);
                        final Handler handler = new Handler();
                        // wait until the profile tab has been created
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The profile fragment appears only after beforeNewTab's posted
                                // switch runs, so this polls every 100 ms with no limit until it
                                // exists, and stops once the activity is finishing or destroyed.
                                if (isDestroyed() || isFinishing()) {
                                    return;
                                }
                                if (fragmentProfile == null) {
                                    handler.postDelayed(this, 100);
                                } else {
                                    fragmentProfile.launchForgotPassword();
                                }
                            }
                        }, 100);
                        break;
                }
            }
        }
    }

    /**
     * The keys written here must match the ones onCreate reads back; the upload container is saved
     * only when it reports something worth keeping, after save() captures its current state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("selectedTabId", this.bottomNavController.getSelectedMenuItem());
        outState.putParcelable("day", FenrovoApplication.getCurDay());
        outState.putLong("last_interstitial", lastInterstitialAd);
        if (uploadDialog != null && uploadDialog.shouldSave()) {
            uploadDialog.save();
            outState.putSerializable("uploadInfoContainer", uploadDialog);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds uploadDialog from the bundle through Utils, so a label upload in progress
        // survives recreation.
        super.onRestoreInstanceState(savedInstanceState);
        uploadDialog = Utils.handleLabelUploadRestoreState(savedInstanceState, this);
    }

    /**
     * Wires the tab callbacks, then loads nutrients off the main thread. The starting tab is
     * checked, and the intent action handled, only after FenrovoQuery.getNutrients() returns.
     */
    private void buildLayout(final int selectedTabId, final Bundle bundle) {

        // Every tab callback funnels into beforeNewTab with its tag, so ads and back-stack
        // clearing happen the same way for all four tabs.
        this.bottomNavController = new BottomNavigationViewHelper(
                (BottomNavigationView) findViewById(R.id.left_nav_items),
                (BottomNavigationView) findViewById(R.id.right_nav_items),
                getResources(), new TabSelectionCallback() {
            @Override
            public void onDiarySelected() {
                beforeNewTab(TAB_1_TAG);
            }

            @Override
            public void onMyFoodsSelected() {
                beforeNewTab(TAB_2_TAG);
            }

            @Override
            public void onTrendsSelected() {
                beforeNewTab(TAB_3_TAG);
            }

            @Override
            public void onProfileSelected() {
                beforeNewTab(TAB_4_TAG);
            }
        });

        // getNutrients runs off the main thread because it queries data; the UI work that follows
        // is posted back to the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    FenrovoQuery.getNutrients();
                    Utils.safeRunOnUIThread(MainActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            // The starting tab is checked only while the activity is still alive,
                            // but the intent action is still handled either way.
                            if(MainActivity.this != null && !MainActivity.this.isDestroyed() && !MainActivity.this.isFinishing()) {
                                MainActivity.this.bottomNavController.checkItem(selectedTabId, false);
                            }
                            handleAction(bundle);
                        }
                    });
                } catch (final Exception e) {
                    // On failure the error is reported and neither the starting tab nor the intent
                    // action is processed.
                    Crondroid.handleError(MainActivity.this, "Error", e.getMessage());
                }
            }
        }).start();

        findViewById(R.id.add_item_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // If the current day is marked completed, the user must confirm reopening it;
                // markDayInCompleted then shows the add menu itself, so both paths end in
                // showAddMenu.
                if (FenrovoApplication.getDiary() != null && FenrovoApplication.getDiary().getCompleted()) {
                    Utils.showMarkCompleteConfirmationDialogWithCallback(MainActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            markDayInCompleted();
                        }
                    });
                } else {
                    showAddMenu();
                }
            }
        });
    }

    /**
     * Reopens the current day: it shows a progress dialog on the UI thread, asks Utils to mark the
     * day not completed, and in the callback updates the diary flag and shows the add menu.
     */
    public void markDayInCompleted() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Any earlier progress dialog is dismissed first so only one is held in the field
                // and none is left orphaned.
                Crondroid.dismiss(dialog);
                dialog = ProgressDialog.show(MainActivity.this, "", "Loading...", true);
            }
        });
        Utils.markDayCompleted(false, FenrovoApplication.getCurDay(), this, new LazyCatchAllCallback() {
            @Override
            public void execute() {
                Crondroid.dismiss(dialog);
                FenrovoApplication.getDiary().setCompleted(false);
                showAddMenu();
            }
        });
    }

    private void showAddMenu() {
        // The selected menu id is passed so the add-item dialog knows which tab is showing.
        AddItemDialogFragment.newInstance(getBottomNavigationViewController().getSelectedMenuItem()).show(getSupportFragmentManager(), "ADD_ITEM");
    }

    /**
     * Called for every tab selection; it may show an interstitial first, then posts the swap so it
     * runs after the current event and only while the activity is resumed, which avoids fragment
     * commits after state is saved.
     */
    private void beforeNewTab(final String selecteedTab) {
        showInterstitialAd();

        new Handler().post(new Runnable() {
            public void run() {
                if (isDestroyed() || isFinishing() || !resumed) {
                    return;
                }

                // Clears the back stack from its first entry, so each tab starts with a single
                // back-stack entry and back presses inside a tab cannot reach another tab.
                getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // The tag is mapped to a number first; an unknown tag keeps -1 and no fragment is
                // shown.
                int caseValue = -1;
                switch (selecteedTab) {
                    case TAB_1_TAG:
                        caseValue = 0;
                        break;
                    case TAB_2_TAG:
                        caseValue = 1;
                        break;
                    case TAB_3_TAG:
                        caseValue = 2;
                        break;
                    case TAB_4_TAG:
                        caseValue = 3;
                        break;
                }

                switch (caseValue) {
                    case 0:
                        showDiaryTab();
                        break;
                    case 1:
                        showMyFoodsTab();
                        break;
                    case 2:
                        showTrendsTab();
                        break;
                    case 3:
                        showProfileTab();
                        break;
                }
            }
        });
    }

    public void showSetTargetsActivity(){
        Intent myIntent = new Intent(this, SetTargetsActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(myIntent, Crondroid.SET_TARGETS);
    }

    /**
     * Always creates a new fragment instead of reusing the old one, so a tab's earlier state is
     * not kept across switches.
     */
    public void showDiaryTab() {
        this.fragmentDiary = new DiaryFragmentV2();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The transaction goes on the back stack under the tab tag, and the fragment is added with
        // the same tag that getCurrentFrag searches for.
        fragmentTransaction.addToBackStack(TAB_1_TAG);
        fragmentTransaction.replace(R.id.realtabcontent, this.fragmentDiary, TAB_1_TAG);
        fragmentTransaction.commitAllowingStateLoss();
        // Running pending transactions at once means the fragment is attached, and findable by
        // tag, as soon as this method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Same steps as showDiaryTab, for the My Foods tab and its tag.
     */
    public void showMyFoodsTab() {
        this.fragmentMyFoods = new MyFoodsFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(TAB_2_TAG);
        fragmentTransaction.replace(R.id.realtabcontent, this.fragmentMyFoods, TAB_2_TAG);
        fragmentTransaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Same steps as showDiaryTab, for the Trends tab and its tag.
     */
    public void showTrendsTab() {
        this.fragmentTrends = new TrendsContainerFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(TAB_3_TAG);
        fragmentTransaction.replace(R.id.realtabcontent, fragmentTrends, TAB_3_TAG);
        fragmentTransaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Same steps as showDiaryTab; once this field is set, the forgot-password poll in handleAction
     * can proceed.
     */
    public void showProfileTab() {
        this.fragmentProfile = new ProfileFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(TAB_4_TAG);
        fragmentTransaction.replace(R.id.realtabcontent, fragmentProfile, TAB_4_TAG);
        fragmentTransaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Returns null until the profile tab has been shown at least once.
     */
    public ProfileFragment getProfileTab() {
        return this.fragmentProfile;
    }

    public DiaryFragmentV2 getDiaryFragment() {
        return this.fragmentDiary;
    }

    /**
     * Sums each nutrient over all servings into a map keyed by nutrient id. For example, servings
     * with 10 and 5 of nutrient 3 give 15 for key 3. servings is iterated, so it must not be null
     * whenever nutrient info or targets exist.
     */
    public static SparseArray<Double> getNutrientAmounts(Serving[] servings) {
        SparseArray<Double> targetValues = new SparseArray<>();
        HashMap<Integer, NutrientInfo> nutrientIds = NutrientInfo.getNutrientsAsMap();
        if (nutrientIds != null && nutrientIds.size() > 0) {
            for (Serving serving : servings) {
                for(int ni: nutrientIds.keySet()) {
                    // A missing entry counts as 0, so the first serving just stores its own
                    // amount.
                    Double val = targetValues.get(ni);
                    targetValues.put(ni, (val != null ? val.doubleValue() : 0) + serving.getNutrientAmount(ni));
                }
            }
        }
        // no nutrient info loaded: fall back to the nutrients that have targets
        else {
            Target[] targets = Target.getTargets();
            // With neither nutrient info nor targets available, the result is an empty array.
            if (targets != null && targets.length > 0) {
                for (Serving curSerItem : servings) {
                    for (int i = 0; i < targets.length; i++) {
                        Target curTarget = targets[i];
                        if (curTarget != null) {
                            Double val = targetValues.get(curTarget.getNutrientId());
                            targetValues.put(curTarget.getNutrientId(), (val != null ? val.doubleValue() : 0) + curSerItem.getNutrientAmount(curTarget.getNutrientId()));
                        }
                    }
                }
            }
        }
        return targetValues;
    }




    /**
     * Single-serving version of the method above; food and measure are passed through to the
     * serving's amount lookup, and each nutrient id is visited once, so the result is that
     * serving's amount per nutrient.
     */
    public static SparseArray<Double> getNutrientAmounts(Serving curSerItem, Food food, Measure measure) {
        SparseArray<Double> targetValues = new SparseArray<>();
        HashMap<Integer, NutrientInfo> nutrientIds = NutrientInfo.getNutrientsAsMap();
        if (nutrientIds != null && nutrientIds.size() > 0) {
            for(int ni: nutrientIds.keySet()) {
                Double val = targetValues.get(ni);
                targetValues.put(ni, (val != null ? val.doubleValue() : 0) + curSerItem.getNutrientAmount(ni, food, measure));
            }
        }
        // no nutrient info loaded: fall back to the nutrients that have targets
        else {
            Target[] targets = Target.getTargets();
            if (targets != null && targets.length > 0) {
                for (int i = 0; i < targets.length; i++) {
                    Target curTarget = targets[i];
                    if (curTarget != null) {
                        Double val = targetValues.get(curTarget.getNutrientId());
                        targetValues.put(curTarget.getNutrientId(), (val != null ? val.doubleValue() : 0) + curSerItem.getNutrientAmount(curTarget.getNutrientId(), food, measure));
                    }
                }
            }
        }
        return targetValues;
    }

    public static double computeOverallTargetPercent(Serving[] servings) {
        return computeOverallTargetPercent(getNutrientAmounts(servings));
    }

    /**
     * Scores progress as a rounded percentage: each visible target with a positive minimum adds
     * min(value / minimum, 1), and the sum is divided by the number of such targets. For example,
     * protein 25 of min 50 gives 0.5 and fiber 40 of min 30 gives 1, so (0.5 + 1) / 2 = 0.75,
     * which returns 75.
     */
    public static double computeOverallTargetPercent(SparseArray<Double> targetValues) {
        double totalTargetPercent = 0;
        Target[] targets = Target.getTargets();
        if (targets != null && targets.length > 0 && targetValues != null) {
            double achieved = 0;
            double targetCount = 0;
            for (int i = 0; i < targets.length; i++) {
                Target t = targets[i];
                // Targets that are hidden or have no positive minimum are left out of both the sum
                // and the count.
                if (t != null && t.isVisible() && t.getMin() != null && t.getMin() > 0) {
                    Double val = targetValues.get(t.getNutrientId());
                    if (val != null) {
                        if (val.doubleValue() < t.getMin().doubleValue())
                            achieved += val.doubleValue() / t.getMin().doubleValue();
                        else
                            achieved += 1;
                    }
                    // A qualifying nutrient with no value still counts in the denominator, so it
                    // pulls the score down as 0 achieved.
                    targetCount++;
                }
                // When no target qualifies, this is 0 / 0, a NaN, which Math.round turns into 0;
                // no targets or null values also return 0.
                totalTargetPercent = achieved / targetCount;
            }
            totalTargetPercent = Math.round(100 * totalTargetPercent);
        }
        return totalTargetPercent;
    }

    /**
     * Logs out and starts the login screen with flags that clear the task, so back cannot return
     * here; unlike logout, it asks no question and leaves stored preferences as they are.
     */
    public void logoutWithoutCondition(){
        FenrovoQuery.logout();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Asks for confirmation first; on "Yes" it logs out, blanks two stored preference strings and
     * opens the login screen in a new, cleared task.
     */
    public void logout() {
        UIHelper.showMessageDialogWithPositiveButtonCallback(this, getString(R.string.app_name), "Are you sure you want to log out?", "Yes", "No", R.mipmap.ic_launcher, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FenrovoQuery.logout();
                SharePref.putString(MainActivity.this, "pwd", "");
                SharePref.putString(MainActivity.this, "passweird", "");
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a popup beside a macro pie chart that shows each macro's share as a percentage; it
     * returns null when the anchor is null, is neither chart type, or its values sum to zero.
     */
    public static EasyDialog createEasyPopup(Context context, View anchor) {
        if (anchor == null)
            return null;

        EasyDialog easyDialog = null;

        double protein = 0;
        double carbs = 0;
        double alcohol = 0;
        double lipids = 0;
        // Starts at zero, so an anchor of any other type skips the popup.
        double total = protein + carbs + alcohol + lipids;

        if (anchor instanceof TotalMacroPieChart) {
            TotalMacroPieChart curPieChart = (TotalMacroPieChart) anchor;
            protein = curPieChart.getProtein();
            curPieChart.getProteinGrams();
            lipids = curPieChart.getLipids();
            curPieChart.getLipidGrams();
            carbs = curPieChart.getCarbs();
            curPieChart.getCarbGrams();
            alcohol = curPieChart.getAlcohol();
            curPieChart.getAlcoholGrams();
            total = protein + carbs + alcohol + lipids;
        } else if (anchor instanceof SummaryPieChart) {
            SummaryPieChart curPieChart = (SummaryPieChart) anchor;
            protein = curPieChart.getProtein();
            curPieChart.getProteinGrams();
            lipids = curPieChart.getLipids();
            curPieChart.getLipidGrams();
            carbs = curPieChart.getCarbs();
            curPieChart.getCarbGrams();
            alcohol = curPieChart.getAlcohol();
            curPieChart.getAlcoholGrams();
            total = protein + carbs + alcohol + lipids;
        }

        if (total > 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout popupView = (LinearLayout) inflater.inflate(R.layout.macro_fractions_popup, null);
            TextView tvProtein = (TextView) popupView.findViewById(R.id.tvProtein);
            TextView carbsLabel = (TextView) popupView.findViewById(R.id.macro_fractions_popup_carbs_label);
            TextView tvCarbs = (TextView) popupView.findViewById(R.id.tvCarbs);
            TextView tvLipids = (TextView) popupView.findViewById(R.id.tvLipid);
            TextView tvAlcohol = (TextView) popupView.findViewById(R.id.tvAlcohol);
            // The query helper's user check swaps in other background colours for the protein,
            // carbs and fat rows.
            if(FenrovoQuery.isMercolaUser()){
                LinearLayout mLinProtein = (LinearLayout) popupView.findViewById(R.id.ll_popup_protein);
                mLinProtein.setBackgroundColor(Color.parseColor("#319CE9"));
                LinearLayout mLinCarbs = (LinearLayout) popupView.findViewById(R.id.ll_popup_carbs);
                mLinCarbs.setBackgroundColor(Color.parseColor("#EE393C"));
                LinearLayout mLinFat = (LinearLayout) popupView.findViewById(R.id.ll_popup_fat);
                mLinFat.setBackgroundColor(Color.parseColor("#29AF62"));
            }

            // Each share is value / total * 100 with one decimal place; for example protein 30,
            // carbs 50, lipids 20 and alcohol 0 give 30.0%, 50.0%, 20.0% and 0.0%.
            double f = (protein / total) * 100.0;
            tvProtein.setText(String.format("%.1f%%", f));
            carbsLabel.setText("Carbs: ");
            f = (carbs / total) * 100.0;
            tvCarbs.setText(String.format("%.1f%%", f));
            f = (lipids / total) * 100.0;
            tvLipids.setText(String.format("%.1f%%", f));
            f = (alcohol / total) * 100.0;
            tvAlcohol.setText(String.format("%.1f%%", f));

            // The popup is anchored to the chart and closes on an outside touch; the caller is
            // left to show it.
            easyDialog = new EasyDialog(context)
                    .setLayout(popupView)
                    .setLocationByAttachedView(anchor)
                    .setGravity(1)
                    .setTouchOutsideDismiss(true)
                    .setMarginLeftAndRight(0, 0)
                    .setBackgroundColor(Color.parseColor("#AADFDFDF"))
                    .setMatchParent(false);
        }

        return easyDialog;
    }

    /**
     * Clearing the flag makes any tab swap posted by beforeNewTab return without committing while
     * the activity is paused.
     */
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Lets the current tab pop its own inner fragment first; the activity finishes when there is
     * no tab fragment, when the pop was not handled, or when the pop left no tab fragment behind.
     */
    @Override
    public void onBackPressed() {
        boolean handled = false;

        BaseFragment frag = getCurrentFrag();
        if (frag != null) {
            handled = frag.popFragment();
            BaseFragment newCurrentFrag = getCurrentFrag();
            if (newCurrentFrag == null)
                handled = false;
        }

        if (!handled)
            finish();
    }

    /**
     * Finds the selected tab's fragment by its tag; it returns null before that tab's fragment has
     * been added, and each tab fragment must be a BaseFragment for the cast to hold.
     */
    private BaseFragment getCurrentFrag() {
        BaseFragment frag = null;

        int selectedTabId = this.bottomNavController.getSelectedMenuItem();
        switch (selectedTabId) {
            case R.id.menu_diary:
                frag = (BaseFragment) getSupportFragmentManager().findFragmentByTag(TAB_1_TAG);
                break;
            case R.id.menu_myfoods:
                frag = (BaseFragment) getSupportFragmentManager().findFragmentByTag(TAB_2_TAG);
                break;
            case R.id.menu_trends:
                frag = (BaseFragment) getSupportFragmentManager().findFragmentByTag(TAB_3_TAG);
                break;
            case R.id.menu_profile:
                frag = (BaseFragment) getSupportFragmentManager().findFragmentByTag(TAB_4_TAG);
                break;
        }

        return frag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; cancelled or failed child screens change nothing
        // here.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle;
            Food food;
            switch (requestCode) {
                case Crondroid.ADD_SERVING:
                case Crondroid.ADD_EXERCISE:
                case Crondroid.ADD_BIOMETRIC:
                case Crondroid.ADD_NOTE:
                    // Adding a serving, exercise, biometric or note always brings the user back to
                    // the diary tab.
                    getBottomNavigationViewController().checkItem(R.id.menu_diary, true);
                    break;
                case Crondroid.PHOTO_LABEL:
                case Crondroid.PHOTO_FACTS:
                    // Photos are passed to the label-upload dialog only while it is still on
                    // screen, for it to process by request code.
                    if (uploadDialog != null && uploadDialog.dialog != null && uploadDialog.dialog.isShowing())
                        uploadDialog.dialog.processPhoto(requestCode);
                    break;
                case ServingsActivity.BARCODE_SCAN_RESULT:
                    // A barcode lookup that finds a food opens the servings screen for it, passing
                    // any translation id and the barcode.
                    Utils.processBarCodeScanResult(data, MainActivity.this, this, new SearchFoodByBarcodeTask.LoadFoodFoundCallback() {
                        @Override
                        public void onFoodFoundCallback(int foodId, int translationId, String barcode) {
                            launchServingsAddFromMainScan(foodId, translationId, barcode);
                        }
                    });
                    break;
                case Crondroid.ADD_CUSTOM_FOOD_FOR_BARCODE:
                    // The custom-food screen must return a "food" extra; its id opens the servings
                    // screen with no translation id or barcode.
                    bundle = data.getExtras();
                    food = (Food) bundle.get("food");
                    launchServingsAddFromMainScan(food.getFoodId(), 0, null);
                    break;
                case Crondroid.ADD_CUSTOM_FOOD_FOR_BARCODE_AND_SEND_TO_SERVER:
                    Food tmpFood = (Food) data.getExtras().get("food");
                    // The food id is needed both by the background upload and by the servings
                    // screen, so it is read once into a final.
                    final int foodId = Integer.valueOf(tmpFood.getFoodId());

                    if (uploadDialog != null && uploadDialog.dialog.isShowing()) {
                        // The dialog's fields are copied into finals before it is cancelled,
                        // because the upload thread reads them later.
                        final String labelUri = uploadDialog.labelURI;
                        final String factsUri = uploadDialog.factsURI;
                        final String barcode = uploadDialog.barcode;
                        final boolean email = uploadDialog.email;
                        uploadDialog.dialog.cancel();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FenrovoQuery.uploadLabel(Utils.getPhotoByteArray(labelUri, getContentResolver()), Utils.getPhotoByteArray(factsUri, getContentResolver()), foodId, barcode, email);
                                } catch (Exception e) {
                                    Crondroid.handleError(MainActivity.this, e.getMessage(), e);
                                }
                            }
                        }).start();
                        // The servings screen opens right away, without waiting for the upload; a
                        // zero food id skips it.
                        if(foodId != 0){
                            launchServingsAddFromMainScan(foodId, 0, barcode);

                        }
                    }
                    break;
                case Crondroid.REQUEST_FIT_ACCESS:
                    // A successful Google sign-in marks the user connected in both the user object
                    // and shared preferences.
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    if (result.isSuccess()) {
                        result.getSignInAccount();
                        Log.i(TAG, "Connected to google sigin in");
                        FenrovoApplication.get().getUser_2().setConnectedToGoogleFit(true);
                        SharePref.putBoolean(this, "google_fit_connect", true);
                        // The profile button text is updated only when the profile fragment
                        // exists, is attached and has its button.
                        if (this != null && getProfileTab() != null && getProfileTab().isAdded() && getProfileTab().getGoogleFitConnectButton() != null) {
                            getProfileTab().getGoogleFitTextView().setText("Disconnect Google Fit");
                        }
                    } else {
                        Log.e(TAG, "Error authenticating google sigin in");
                    }


            }
        }
    }


    /**
     * Opens ServingsActivity for the scanned or created food on the current Day; the barcode and
     * translation id extras are left out when null or 0, and the ADD_SERVING result later switches
     * back to the diary tab.
     */
    private void launchServingsAddFromMainScan(int foodId, int translationId, String barcode) {
        Intent servingsIntent = new Intent(MainActivity.this, ServingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("foodId", foodId);
        bundle.putParcelable("day", FenrovoApplication.getCurDay());
        if (barcode != null)
            bundle.putString("barcode", barcode);
        if (translationId != 0)
            bundle.putInt("translationId", translationId);
        bundle.putInt("FromWhere", Crondroid.DIARY_SCAN_FOOD);
        servingsIntent.putExtras(bundle);

        startActivityForResult(servingsIntent, Crondroid.ADD_SERVING);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Permissions are chained: once location is granted, body sensors is requested next if
            // it is still missing.
            case PERMISSION_ACCESS_FINE_LOCATION_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // if the permission was just granted
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.BODY_SENSORS}, PERMISSION_BODY_SENSORS_REQUEST_CODE);
                    }
                }
                break;
            }
            case PERMISSION_BODY_SENSORS_REQUEST_CODE: {
                // With body sensors granted, it clicks the profile tab's Google Fit connect button
                // to carry on the connection the user started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        fragmentProfile != null && fragmentProfile.isAdded()) {
                    fragmentProfile.getGoogleFitConnectButton().callOnClick();
                }
                break;
            }
            case Crondroid.PERMISSION_REQUEST_CAMERA:
                // Camera access opens the barcode scanner, whose result comes back to
                // onActivityResult as BARCODE_SCAN_RESULT.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
                    startActivityForResult(intent, ServingsActivity.BARCODE_SCAN_RESULT);
                }
                break;
        }
    }

    private void checkSharingRequests() {
        // The sharing-request dialog is shown only when the query returns a non-empty list.
        if (FenrovoQuery.getSharingRequests() != null && !FenrovoQuery.getSharingRequests().isEmpty()) {
            SharingRequestDialogFragment.newInstance(FenrovoQuery.getSharingRequests()).show(getFragmentManager(), "SHARE_REQUEST");
        }
    }

    /**
     * Shows at most one pending user message; both buttons record it as seen through notified, and
     * the positive button also opens its URL in WebLoginActivity.
     */
    private void checkPendingMessages() {
        final FenrovoQuery.UserMessageContainer message = FenrovoQuery.getParsedUserMessage();
        if (message != null) {
            UIHelper.showMessageDialogWithCallback(this, "Notice", message.message, message.posText, "Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notified(message);
                    Intent intent = new Intent(MainActivity.this, WebLoginActivity.class);
                    intent.setData(Uri.parse(message.url));
                    startActivity(intent);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notified(message);
                    dialog.dismiss();
                }
            }, false);
        }
    }

    /**
     * Saves the message's key and value as a user preference on a background thread; a
     * QueryException is only printed.
     */
    private void notified(final FenrovoQuery.UserMessageContainer message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FenrovoQuery.setPref(message.saveKey, message.saveValue);
                } catch (QueryException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public BottomNavigationViewHelper getBottomNavigationViewController() {
        return this.bottomNavController;
    }

    @Override
    public void assignLabelUploader(UploadLabelDialog dialog) {
        this.uploadDialog = new UploadLabelDialog.UploadLabelInfoContainer(dialog);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog before the window goes away so it is not leaked.
        Crondroid.dismiss(dialog);
        super.onDestroy();
    }

    /**
     * Show interstitial add if it's been more than five minutes
     */
    public void showInterstitialAd() {
        // now holds the milliseconds since the last ad or timer reset, not the current time. For
        // example, 7 minutes is 420000 ms: above 300000 and not above 600000, so an ad is shown if
        // loaded and the timer restarts.
        long now = System.currentTimeMillis() - lastInterstitialAd;

        if (now > 5 * 60 * 1000L && interstitialAd != null && FenrovoQuery.showAds()) {

            // after ten minutes just restart the timer without showing an ad
            if (now > 10 * 60 * 1000L) {
                lastInterstitialAd = System.currentTimeMillis();

            } else if (interstitialAd.isLoaded()) {
                // The timer restarts only when an ad is actually shown, so an unloaded ad is tried
                // again on the next tab change until ten minutes pass.
                lastInterstitialAd = System.currentTimeMillis();
                interstitialAd.show();
            }
        }
    }
}
