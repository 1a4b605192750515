/*
 * Builds the query screen for ranking foods by nutrient. It has three spinners (nutrient, rank-by
 * and result count), a master "all categories" switch, and one generated row with a switch for
 * each food category. onCreateView inflates the layout and looks up the widgets, then initValues
 * fills the spinners, restores the saved choices from SharePref and builds the category rows. The
 * master switch and the category switches follow one rule: while the master is on, every category
 * switch is off and disabled. savePreferences writes the same keys back, so it can only run after
 * onCreateView has set the fields.
 */
package com.fenrovo.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class OracleQueryFragment extends BaseFragment {
    public Spinner nutrientSpinner, rankBySpinner, resultsSpinner;
    public Switch searchAllSwitch;
    /**
     * Category labels from resources. Entry 0 gets no row or switch, so category index x maps to
     * categorySwitches index x - 1.
     */
    public String[] categories;
    /**
     * Filled in category order by initValues, one switch for each category after the first.
     */
    public List<Switch> categorySwitches;

    public OracleQueryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any views already in the container are removed first. The inflated root is returned
        // unattached (attachToRoot is false) for the fragment manager to add.
        if (container != null) {
            container.removeAllViews();
        }

        View rootView = inflater.inflate(R.layout.fragment_oracle_query, container, false);
        nutrientSpinner = (Spinner) rootView.findViewById(R.id.nutrientSpinner);
        rankBySpinner = (Spinner) rootView.findViewById(R.id.rankBySpinner);
        resultsSpinner = (Spinner) rootView.findViewById(R.id.resultsSpinner);
        searchAllSwitch = (Switch) rootView.findViewById(R.id.searchAllSwitch);

        categories = getResources().getStringArray(R.array.food_categories);
        categorySwitches = new ArrayList<Switch>(categories.length);

        initValues(rootView);

        return rootView;
    }

    private void initValues(View rootView) {
        // Nutrient choices come from the filtered, name-sorted list built by initNutrientsForList,
        // so a saved spinner position indexes that order, not NutrientInfo.getNutrients().
        ArrayAdapter<NutrientInfo> nutrientAdapter = new ArrayAdapter<NutrientInfo>(getContext(), R.layout.spinner_item_rightalign, initNutrientsForList());
        nutrientAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        nutrientSpinner.setAdapter(nutrientAdapter);

        ArrayAdapter<String> rankbyAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_rightalign, Arrays.asList(getResources().getStringArray(R.array.rankBy)));
        rankbyAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        rankBySpinner.setAdapter(rankbyAdapter);

        ArrayAdapter<String> resultsAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_rightalign, Arrays.asList(getResources().getStringArray(R.array.oracleResults)));
        resultsAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        resultsSpinner.setAdapter(resultsAdapter);

        // The master switch is restored here, before its listener is attached at the end of this
        // method. Its effect on the category switches is therefore applied by hand after the loop.
        searchAllSwitch.setChecked(SharePref.getBoolean(getContext(), "oracleAllCategories", true));
        nutrientSpinner.setSelection(SharePref.getInt(getContext(), "oracleNutrient", 54));
        rankBySpinner.setSelection(SharePref.getInt(getContext(), "oracleRank", 0));
        resultsSpinner.setSelection(SharePref.getInt(getContext(), "oracleResults", 0));

        LinearLayout categoryHolder = (LinearLayout) rootView.findViewById(R.id.oracleCategoryHolder);
        int layoutPaddingLeftRight = (int) Utils.convertDpToPixel(8, getContext());
        int layoutPaddingTopBottom = (int) Utils.convertDpToPixel(10, getContext());
        // The loop starts at 1, so entry 0 of the category array gets no row. Example: with 5
        // entries, four rows are built, and category 3 gets switch index 2, which is saved and
        // read under "oracleCat3".
        for (int x = 1; x < categories.length; x++) {
            LinearLayout categoryLayout = new LinearLayout(getContext());
            ViewGroup.LayoutParams categoryLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            categoryLayout.setLayoutParams(categoryLayoutParams);
            // Weights 5 + 1 + 1 fill the sum of 7. The label takes five sevenths of the width, a
            // blank spacer takes one, and the switch takes one.
            categoryLayout.setWeightSum(7);
            categoryLayout.setPadding(layoutPaddingLeftRight, layoutPaddingTopBottom, layoutPaddingLeftRight, layoutPaddingTopBottom);
            categoryLayout.setGravity(Gravity.CENTER_VERTICAL);
            categoryLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView categoryText = new TextView(getContext());
            LinearLayout.LayoutParams categoryTextLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    5);
            categoryText.setLayoutParams(categoryTextLayoutParams);
            categoryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            categoryText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            categoryText.setText(categories[x]);

            View emptyView = new View(getContext());
            LinearLayout.LayoutParams emptyViewLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1);
            emptyView.setLayoutParams(emptyViewLayoutParams);

            Switch categorySwitch = new Switch(getContext());
            LinearLayout.LayoutParams categorySwitchLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1);
            categorySwitch.setLayoutParams(categorySwitchLayoutParams);
            // Saved per-category values are read only when the master switch is off. When it is
            // on, they keep their default and are forced off after the loop anyway.
            if (!searchAllSwitch.isChecked()) {
                categorySwitch.setChecked(SharePref.getBoolean(getContext(), "oracleCat" + x, false));
            }
            categorySwitches.add(categorySwitch);

            categoryLayout.addView(categoryText);
            categoryLayout.addView(emptyView);
            categoryLayout.addView(categorySwitch);
            categoryHolder.addView(categoryLayout);

            // One-pixel black divider under each category row.
            View lineView = new View(getContext());
            ViewGroup.LayoutParams lineLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1);
            lineView.setLayoutParams(lineLayoutParams);
            lineView.setBackgroundColor(Color.BLACK);
            categoryHolder.addView(lineView);
        }

        // Turning the master on clears and disables every category switch. Turning it off only
        // re-enables them, so they all stay unchecked until the user changes them.
        searchAllSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    for (Switch switche : categorySwitches) {
                        switche.setChecked(false);
                        switche.setEnabled(false);
                    }
                } else {
                    for (Switch s : categorySwitches) {
                        s.setEnabled(true);
                    }
                }
            }
        });

        // Applies the master rule to the restored state, because the listener above did not exist
        // when the saved value was set.
        if (searchAllSwitch.isChecked()) {
            for (Switch switche : categorySwitches) {
                switche.setChecked(false);
                switche.setEnabled(false);
            }
        }
    }

    /**
     * Copies the nutrient list into a new ArrayList, so removing the entries that
     * NutrientInfo.isSparse flags changes only the copy. It then sorts by name with
     * String.compareTo, which is case-sensitive.
     */
    private List<NutrientInfo> initNutrientsForList() {
        List<NutrientInfo> nutrientInfos = new ArrayList<NutrientInfo>(NutrientInfo.getNutrients());
        for (Iterator<NutrientInfo> i = nutrientInfos.iterator(); i.hasNext(); ) {
            NutrientInfo info = i.next();
            if (NutrientInfo.isSparse(info)) {
                i.remove();
            }
        }
        Collections.sort(nutrientInfos, new Comparator<NutrientInfo>() {
            @Override
            public int compare(NutrientInfo n1, NutrientInfo n2) {
                return n1.getName().compareTo(n2.getName());
            }
        });
        return nutrientInfos;
    }

    /**
     * Writes back each key that initValues reads. Switch index x is stored as "oracleCat" + (x +
     * 1), which matches the read side's category index. A stored nutrient position means the same
     * nutrient only while the filtered, sorted list keeps its order.
     */
    public void savePreferences() {
        SharePref.putBoolean(getContext(), "oracleAllCategories", searchAllSwitch.isChecked());
        SharePref.putInt(getContext(), "oracleNutrient", nutrientSpinner.getSelectedItemPosition());
        SharePref.putInt(getContext(), "oracleRank", rankBySpinner.getSelectedItemPosition());
        SharePref.putInt(getContext(), "oracleResults", resultsSpinner.getSelectedItemPosition());

        for (int x = 0; x < categorySwitches.size(); x++) {
            SharePref.putBoolean(getContext(), "oracleCat" + (x + 1), categorySwitches.get(x).isChecked());
        }
    }
}
