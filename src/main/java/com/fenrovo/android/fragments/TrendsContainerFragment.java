/*
 * Switches the trends area between a charts view and a nutrition report through a radio group.
 * When nutrient information is hidden, it shows ProHiddenFragment instead. The selected tab lives
 * in a TrendsUI object, which is saved in onSaveInstanceState and restored in onCreateView. Each
 * tab click updates that id and calls showTrendFragment, which swaps a new child into
 * trends_content.
 */
package com.fenrovo.android.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.fenrovo.android.R;
import com.fenrovo.android.model.uimodel.TrendsUI;
import com.fenrovo.android.utils.FenrovoQuery;

public class TrendsContainerFragment extends BaseFragment implements View.OnClickListener {

    private RadioGroup rgTrends = null;
    private TrendsUI trendsUI = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trends_container, container, false);
        rgTrends = (RadioGroup) rootView.findViewById(R.id.rg_trends);

        rootView.findViewById(R.id.rb_charts).setOnClickListener(this);
        rootView.findViewById(R.id.rb_nutrition_report).setOnClickListener(this);

        // Restores the previous tab after recreation; a bundle without the entry falls back to a
        // fresh TrendsUI.
        if (savedInstanceState != null) {
            trendsUI = savedInstanceState.getParcelable("trendsUI");
            if (trendsUI == null) {
                trendsUI = new TrendsUI();
            }
        } else {
            trendsUI = new TrendsUI();
        }
        // The check happens before the hidden test, so the radio group reflects the stored tab
        // even though the hidden path then sets the id to -1.
        rgTrends.check(trendsUI.selectedTabId);
        if (!FenrovoQuery.isNutrientInformationHidden()) {
            rgTrends.setVisibility(View.VISIBLE);
        } else {
            rgTrends.setVisibility(View.GONE);
            // -1 marks the hidden state and makes showTrendFragment pick ProHiddenFragment.
            trendsUI.selectedTabId = -1;
        }
        showTrendFragment();
        return rootView;
    }

    /**
     * Returns the live state object, so a caller that changes it also changes what
     * onSaveInstanceState stores.
     */
    public TrendsUI getTrendsUI() {
        return trendsUI;
    }

    /**
     * Always creates a new child instance, even when the same tab is clicked again. The nutrition
     * report reuses SummaryFragment with summary_type 2.
     */
    private void showTrendFragment() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        BaseFragment trendFragment = null;
        switch (trendsUI.selectedTabId) {
            case R.id.rb_charts: //Trends
                trendFragment = new TrendsFragment();
                break;
            case R.id.rb_nutrition_report: //Summary
                trendFragment = new SummaryFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("summary_type", 2);
                trendFragment.setArguments(bundle);
                break;
            case -1: // Pro hidden
                trendFragment = new ProHiddenFragment();
                break;
            default:
                break;
        }

        transaction.replace(R.id.trends_content, trendFragment, null);
        transaction.commitAllowingStateLoss();
        // Runs the replace at once instead of on a later pass of the main thread.
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("trendsUI", trendsUI);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_charts:
                trendsUI.selectedTabId = R.id.rb_charts;
                break;
            case R.id.rb_nutrition_report:
                trendsUI.selectedTabId = R.id.rb_nutrition_report;
                break;
        }
        showTrendFragment();
    }
}
