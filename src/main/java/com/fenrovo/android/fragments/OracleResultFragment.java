/*
 * Shows ranked query results, ten per page, in a ViewPager with a circle page indicator. onCreate
 * takes the result list and the chosen nutrient from the arguments. onCreateView fills the header
 * (nutrient name and daily target) and creates the pager adapter. onResume computes the page
 * count, attaches the adapter and indicator, and returns to the last page seen. Each page's rows
 * are built by initValues only when the adapter instantiates that page, and curPage, updated by
 * the page listener, is what carries the position across resumes.
 */
package com.fenrovo.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.OracleResult;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class OracleResultFragment extends BaseFragment {
    CirclePageIndicator indicator;
    private NutrientInfo selectedNutrient;
    /**
     * Number of pages at ten results each. The adapter's getCount returns it, so it must be set
     * before the adapter is attached.
     */
    private int pageCount;
    private List<OracleResult> results;
    private OracleResultViewAdapter adapter;
    private ViewPager pager;
    /**
     * Last selected page, kept while this instance lives so onResume can return to it.
     */
    private int curPage;
    /**
     * Kept so that a later onResume can remove it before adding a new one.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public OracleResultFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads selectedNutrient and onResume reads results without null checks, so
        // both arguments are expected here.
        Bundle bundle = getArguments();
        if (bundle != null) {
            results = bundle.getParcelableArrayList("results");
            selectedNutrient = bundle.getParcelable("nutrient");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ceiling of size / 10. For example, 23 results give 2 full pages plus one for the
        // remaining 3, so 3 pages; 20 results give exactly 2; an empty list gives 0.
        pageCount = results.size() / 10;
        if (results.size() % 10 > 0) {
            pageCount++;
        }
        // Attached only after pageCount is computed, because the pager asks the adapter for
        // getCount.
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);

        indicator.setFillColor(Color.parseColor("#27ae61"));
        indicator.setPageColor(Color.parseColor("#DDDDDD"));
        indicator.setStrokeWidth(0);
        indicator.setRadius(getHomeActivity().getResources().getDimensionPixelSize(R.dimen.circle_indicator_radius));
        // Returns to the page last seen; on the first show curPage is 0.
        pager.setCurrentItem(curPage);
        // Removing the listener from the previous resume keeps only one attached, so each page
        // selection updates curPage once.
        if (pageChangeListener != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                curPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_oracle_result, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.oraclePager);
        indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        ((TextView) rootView.findViewById(R.id.oracleResultNutrientTxt)).setText(selectedNutrient.getName());
        Target target = Target.getTarget(selectedNutrient.getId());
        // The target line appears only when a target with a minimum exists for this nutrient's id;
        // otherwise it is cleared.
        if (target != null && target.getMin() != null) {
            ((TextView) rootView.findViewById(R.id.oracleResultTarget)).setText("Daily Target: " + target.getMin() + " " + selectedNutrient.getUnit());
        } else {
            ((TextView) rootView.findViewById(R.id.oracleResultTarget)).setText("");
        }
        adapter = new OracleResultViewAdapter(getHomeActivity());
        return rootView;
    }

    /**
     * Builds one page with rows for result indices position * 10 up to nine more, stopping at the
     * end of the list. Example: page 2 of 23 results covers indices 20 to 22 and shows ranks 21 to
     * 23, because the rank is the index across the whole list plus one.
     */
    private ScrollView initValues(int position) {

        int padding5 = (int) Utils.convertDpToPixel(5, getContext());
        int padding1 = (int) Utils.convertDpToPixel(1, getContext());
        ScrollView scrollResults = new ScrollView(getContext());
        LinearLayout allResults = new LinearLayout(getContext());
        allResults.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollResults.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        allResults.setOrientation(LinearLayout.VERTICAL);
        int starting = position * 10;
        for (int x = starting; x < starting + 10 && x < results.size(); x++) {
            LinearLayout resultHolder = new LinearLayout(getContext());
            resultHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Column weights 0.2 + 0.5 + 0.2 + 0.3 add up to this 1.2 sum, for rank, name,
            // per-gram value and per-calorie value.
            resultHolder.setWeightSum(1.2f);
            resultHolder.setGravity(Gravity.CENTER_VERTICAL);
            resultHolder.setPadding(padding5, padding5, padding1, padding5);

            TextView rankView = new TextView(getContext());
            rankView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
            rankView.setText(String.valueOf(x + 1));
            rankView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

            TextView descriptionView = new TextView(getContext());
            descriptionView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            descriptionView.setText(results.get(x).name);
            descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

            TextView per100 = new TextView(getContext());
            per100.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
            // Two decimals, formatted with the default locale and right-aligned so the column
            // lines up.
            per100.setText(String.format("%.2f", results.get(x).perGram));
            per100.setGravity(Gravity.RIGHT);
            per100.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

            TextView perCalorie = new TextView(getContext());
            perCalorie.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));
            perCalorie.setText(String.format("%.2f", results.get(x).perCalorie));
            perCalorie.setGravity(Gravity.RIGHT);
            perCalorie.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

            resultHolder.addView(rankView);
            resultHolder.addView(descriptionView);
            resultHolder.addView(per100);
            resultHolder.addView(perCalorie);
            allResults.addView(resultHolder);

            // One-pixel black divider under each result row.
            View lineView = new View(getContext());
            ViewGroup.LayoutParams lineLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1);
            lineView.setLayoutParams(lineLayoutParams);
            lineView.setBackgroundColor(Color.BLACK);
            allResults.addView(lineView);
        }
        scrollResults.addView(allResults);
        return scrollResults;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Pages are built fresh on each instantiateItem and dropped on destroyItem; nothing is cached
     * between them.
     */
    public class OracleResultViewAdapter extends PagerAdapter {

        private Context context;

        public OracleResultViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The inflated holder is both added to the pager and returned as the page key, so
            // isViewFromObject can compare by identity and destroyItem removes that same view.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.oracle_result_holder, collection, false);

            layout.addView(initValues(position));
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
