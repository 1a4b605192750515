/*
 * Shows a food summary by hosting a container fragment that receives all of this activity's launch
 * extras. onCreate unpacks the summary, target percentage, barcode, day and servings so that
 * fragments can read them through the getters. Settings screens are pushed inside the container
 * fragment, and the back key first unwinds nested child back stacks before leaving. Photo and
 * permission results are forwarded to a report-issue dialog that is reached through the container,
 * but only while that dialog is visible.
 */
package com.fenrovo.android.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.fragments.BaseContainerFragment;
import com.fenrovo.android.fragments.SettingsFragment;
import com.fenrovo.android.fragments.SummaryContainerFragment;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.utils.Utils;

public class SummaryActivity extends AppCompatActivity {

    public static final String USER_PREF_MACRO_INDEX_KEY = "macroIndex";
    public static final String USER_PREF_ACTIVITY = "calories.activity";
    public static final String USER_PREF_CUSTOM_ACTIVITY = "calories.activity.custom";
    private Summary summary;
    private int targetPercent;
    private String barcode;
    private Serving[] servings;

    Day curDay;

    final String SUMMARY_TAG = "summary";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The orientation is set before super.onCreate and before any layout is inflated.
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        // The launch intent must carry a "servings" extra, because its length is read without a
        // check below; "target" falls back to 0 when absent.
        summary = getIntent().getParcelableExtra("summary");
        targetPercent = getIntent().getIntExtra("target", 0);
        barcode = getIntent().getStringExtra("barcode");
        curDay = getIntent().getParcelableExtra("day");
        Parcelable[] p = getIntent().getParcelableArrayExtra("servings");

        // The parcelable array is copied element by element because an array of Parcelable cannot
        // be cast to Serving[]; each element must therefore be a Serving.
        servings = new Serving[p.length];
        for (int i = 0; i < p.length; i += 1) {
            servings[i] = (Serving) p[i];
        }

        // On recreation the fragment manager restores the container itself, so a new one is added
        // only on first creation. After a restore the summaryFragment field stays null until
        // gotoSetting looks it up again.
        if (savedInstanceState == null) {
            setupLayout();
        }
    }

    /**
     * Reference to the hosted container; it is null after the activity is recreated.
     */
    SummaryContainerFragment summaryFragment;

    void setupLayout() {
        setupSummaryFragment();
    }

    void setupSummaryFragment() {
        if (summaryFragment == null) {
            summaryFragment = new SummaryContainerFragment();
            // The container receives the whole extras bundle, so it sees the same keys that
            // onCreate reads.
            summaryFragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The container is both tagged and back-stacked with SUMMARY_TAG, and onBackPressed
            // finds it by that tag.
            transaction.addToBackStack(SUMMARY_TAG);
            transaction.replace(R.id.fl_realcontent, summaryFragment, SUMMARY_TAG);
            transaction.commit();
        }
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public Serving[] getServings() {
        return servings;
    }

    public int getTargetPercent() {
        return targetPercent;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void gotoSetting() {
        SettingsFragment fragment = new SettingsFragment();
        // After recreation the field is null, so the restored container is fetched from the
        // content frame. This happens only when the back stack is non-empty, meaning a container
        // was added earlier.
        if (summaryFragment == null && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            summaryFragment = (SummaryContainerFragment) getSupportFragmentManager().findFragmentById(R.id.fl_realcontent);
        }
        // The settings screen is pushed inside the container; the true flag is passed through to
        // replaceFragment as given.
        summaryFragment.replaceFragment(fragment, true);
    }

    public void gotoDietSetting() {
        // Goes through a static SettingsFragment instance, so a settings screen must have been
        // created before this is called.
        SettingsFragment.settings.gotoDietSettings();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Crondroid.PHOTO_LABEL:
                case Crondroid.PHOTO_FACTS:
                    // Photo results are used only by a report-issue dialog that is showing; every
                    // link of the chain is null-checked and the result is otherwise dropped.
                    if (summaryFragment != null && summaryFragment.summaryFragment != null && summaryFragment.summaryFragment.reportIssueDialog != null && summaryFragment.summaryFragment.reportIssueDialog.isVisible()) {
                        summaryFragment.summaryFragment.reportIssueDialog.processPhoto(requestCode);
                    }
                    break;
                case Crondroid.EDIT_RECIPE:
                case Crondroid.EDIT_CUSTOM_FOOD:
                    // After a recipe or custom food is edited, this screen closes and reports
                    // RESULT_OK to its own caller.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case Crondroid.PERMISSION_REQUEST_CAMERA_INTERNAL_EXTERNAL_STORAGE:
            case Crondroid.PHOTO_LABEL:
            case Crondroid.PHOTO_FACTS: {
                // Two permissions are requested together, and the action resumes only when both
                // are granted and the report dialog is still visible. It then repeats the click
                // that asked for them.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED && summaryFragment != null && summaryFragment.summaryFragment != null && summaryFragment.summaryFragment.reportIssueDialog != null && summaryFragment.summaryFragment.reportIssueDialog.isVisible()) {
                    summaryFragment.summaryFragment.reportIssueDialog.onClickClickedView();

                }
                return;
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(SummaryActivity.this, getWindow().getDecorView().getRootView());

        FragmentManager fm = getSupportFragmentManager();
        // A visible top-level fragment with entries in its child back stack is popped first. The
        // diet is refreshed beforehand so that leaving a settings page saves its changes.
        for (Fragment frag : fm.getFragments()) {
            if (frag.isVisible()) {
                FragmentManager childFm = frag.getChildFragmentManager();
                if (childFm.getBackStackEntryCount() > 0) {
                    if (SettingsFragment.settings != null) {
                        SettingsFragment.settings.updateDiet();
                    }

                    childFm.popBackStack();
                    return;
                }
            }
        }

        // Otherwise the container tagged SUMMARY_TAG pops its own page, and the activity closes
        // when popFragment reports nothing left to pop.
        if (!(((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(SUMMARY_TAG)).popFragment())) {
            finish();
        }
    }

}
