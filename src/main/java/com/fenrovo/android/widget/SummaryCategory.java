/*
 * Collapsible section that lists the nutrients of one category. setInfos stores the data and adds
 * one SummaryTarget row per nutrient that has a Target. It then restores the open or closed state
 * saved under the category's name. Tapping the header or the plus/minus icon flips visibility and
 * icons and saves the new state. Every SummaryCategory for the same category therefore shares one
 * state through SharePref.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.fragments.BaseFragment;
import com.fenrovo.android.model.FoodContributor;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.SharePref;

import java.util.List;

public class SummaryCategory extends LinearLayout implements View.OnClickListener {

    /**
     * Used both for SharePref access and for building rows; every constructor sets it.
     */
    private Context context;
    /**
     * fragment and listener stay null when a shorter constructor is used, and they are passed to
     * each SummaryTarget as they are.
     */
    private BaseFragment fragment;
    private SummaryTarget.OnTargetBarClickListener listener;

    private RelativeLayout rltHeader;
    private LinearLayout lrtInfos;
    private TextView tvCategory;
    private ImageView ivPlusMinus;

    private NutrientInfo.Category category;
    private List<NutrientInfo> infos;
    private SparseArray<List<FoodContributor>> contributors;
    private SparseArray<Double> amounts;

    public SummaryCategory(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SummaryCategory(Context context, BaseFragment fragment) {
        super(context);
        this.context = context;
        this.fragment = fragment;
        init();
    }

    public SummaryCategory(Context context, BaseFragment fragment, SummaryTarget.OnTargetBarClickListener listener) {
        super(context);
        this.context = context;
        this.fragment = fragment;
        this.listener = listener;
        init();
    }

    public SummaryCategory(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.summary_nutrition, this, true);

        rltHeader = (RelativeLayout) findViewById(R.id.rltCategoryHeader);
        lrtInfos = (LinearLayout) findViewById(R.id.lrtInfos);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        ivPlusMinus = (ImageView) findViewById(R.id.ivPlusMinus);

        // The section starts collapsed; setInfos opens it only if the saved flag is true.
        lrtInfos.setVisibility(View.GONE);
        ivPlusMinus.setImageResource(R.drawable.ic_plus_small);
        rltHeader.setBackgroundResource(R.drawable.ic_category_closed);

        rltHeader.setClickable(true);
        rltHeader.setOnClickListener(this);
        ivPlusMinus.setOnClickListener(this);

        infos = null;
    }

    public void setInfos(NutrientInfo.Category category, List<NutrientInfo> infos,
                         SparseArray<Double> amounts, SparseArray<List<FoodContributor>> contributors)
    {
        this.category = category;
        String key = category.name();
        // The default of false means a category that was never toggled starts closed.
        boolean expanded = SharePref.getBoolean(context, key, false);
        this.infos = infos;
        this.amounts = amounts;
        this.contributors = contributors;
        // Rows are built first, and the saved expanded state is applied afterwards.
        resetLayout();

        if (expanded) {
            lrtInfos.setVisibility(View.VISIBLE);
            ivPlusMinus.setImageResource(R.drawable.ic_minus_small);
            rltHeader.setBackgroundResource(R.drawable.ic_category_opened);
        }
    }

    /**
     * Rows are appended to lrtInfos; existing rows are not removed first.
     */
    private void resetLayout() {
        tvCategory.setText(category.toString());

        if (infos != null && infos.size() != 0) {
            for (int i = 0; i < infos.size(); i++) {
                NutrientInfo ni = infos.get(i);
                // Null entries and nutrients without a Target are skipped, so there can be fewer
                // rows than infos.size().
                if (ni == null) continue;
                Target t = Target.getTarget(ni.getId());
                if (t == null) continue;

                // amounts and contributors are looked up by nutrient id and must be non-null
                // whenever infos has entries. A missing amount shows as 0, while a missing
                // contributor list is passed on as null.
                Double amount = amounts.get(ni.getId());
                SummaryTarget target = new SummaryTarget(context, fragment, contributors.get(ni.getId()), listener);
                target.setAmount(amount == null ? 0 : amount);
                target.setName(ni.getName());
                target.setUnit(ni.getUnit());
                target.setTarget(t);
                lrtInfos.addView(target, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            // A null or empty list hides the rows area.
            lrtInfos.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The current visibility decides the toggle. The saved flag is written to match, so the
        // next setInfos for this category opens in the same state.
        if(lrtInfos.getVisibility() == View.VISIBLE) {
            lrtInfos.setVisibility(View.GONE);
            ivPlusMinus.setImageResource(R.drawable.ic_plus_small);
            rltHeader.setBackgroundResource(R.drawable.ic_category_closed);
            SharePref.putBoolean(context, category.name(), false);
        } else {
            lrtInfos.setVisibility(View.VISIBLE);
            ivPlusMinus.setImageResource(R.drawable.ic_minus_small);
            rltHeader.setBackgroundResource(R.drawable.ic_category_opened);
            SharePref.putBoolean(context, category.name(), true);
        }
    }

}
