/*
 * Shows a food's summary together with a measure picker, inside an AddRecipeActivityV2 host that
 * supplies the food and summary. Each resume pulls both from the activity into update. update
 * keeps the last non-null values, creates the child SummaryFragment once, rebuilds the measure
 * spinner and asks the child to display the food for the selected measure. Later spinner
 * selections redisplay the same food with the new measure.
 */
package com.fenrovo.android.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.AddRecipeActivityV2;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.ui.adapters.MeasureFoodAdapter;
import com.fenrovo.android.utils.Utils;

public class SummaryWithMeasureFragment extends BaseFragment {

    private Spinner measureSpinner;
    private SummaryFragment summaryFragment;
    private Food food;
    private Summary summary;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.summary_with_measure_layout, container, false);
        init(rootView);
        return rootView;
    }

    private void init(View v) {
        measureSpinner = (Spinner) v.findViewById(R.id.measureSpinner);
        measureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected item is a MeasureFoodAdapter wrapping a measure; when nothing is
                // selected, a null measure is passed.
                summaryFragment.showData(food, measureSpinner.getSelectedItem() != null ? ((MeasureFoodAdapter) measureSpinner.getSelectedItem()).getMeasure() : null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Called with null arguments, so it only reapplies fields already stored. On first
        // creation both are null and nothing happens until onResume supplies data.
        update(null, null);
    }

    private void summaryTransaction() {
        summaryFragment = new SummaryFragment();
        Bundle bundle = new Bundle();
        // These arguments configure the embedded summary: type 1, header hidden, amounts not
        // updated, plus the current food and summary.
        bundle.putInt("summary_type", 1);
        bundle.putBoolean("hideHeader", true);
        bundle.putBoolean("updateAmounts", false);
        bundle.putParcelable("food", food);
        bundle.putParcelable("summary", summary);
        summaryFragment.setArguments(bundle);
        FragmentTransaction childFragTrans = getChildFragmentManager().beginTransaction();
        childFragTrans.replace(R.id.summaryHolder, summaryFragment);
        childFragTrans.commitAllowingStateLoss();
        // Executing the transaction immediately ensures the child is attached before update calls
        // showData on it right afterwards.
        getChildFragmentManager().executePendingTransactions();
    }

    public void update(Food food, Summary summary) {
        if (food != null) {
            this.food = food;
        }
        if (summary != null) {
            this.summary = summary;
        }

        // The child is created only once, and only when a food is known, this fragment is added,
        // and the summary passed in this call is non-null. A call with a null summary never
        // creates it, even if one was stored earlier.
        if (summaryFragment == null && this.food != null && isAdded() && summary != null) {
            summaryTransaction();
        }

        if (summaryFragment != null && this.food != null) {
            refreshSpinner();
            summaryFragment.showData(this.food, measureSpinner.getSelectedItem() != null ? ((MeasureFoodAdapter) measureSpinner.getSelectedItem()).getMeasure() : null);
        }
    }

    /**
     * Builds a new adapter on every call, so any earlier selection is discarded. Default pick:
     * with three or more measures, position 2; with exactly two, position 1; otherwise the
     * spinner's own default.
     */
    private void refreshSpinner() {
        ArrayAdapter<MeasureFoodAdapter> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, MeasureFoodAdapter.makeAdapterList(food));
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        measureSpinner.setAdapter(adapter);
        if (food.getMeasures().size() > 2) {
            measureSpinner.setSelection(2);
        }else if (food.getMeasures().size() > 1) {
            measureSpinner.setSelection(1);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In a pager, becoming visible while already resumed does not trigger onResume, so it is
        // called here to reload the activity's current food and summary.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts the host to AddRecipeActivityV2, so hosting this fragment in any other activity
        // fails with a ClassCastException.
        if (Utils.isValidActivity(getActivity()))
            update(((AddRecipeActivityV2)getActivity()).getFood(), ((AddRecipeActivityV2)getActivity()).getSummary());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
