/*
 * Builds a tappable list with one row per NutrientInfo.Category constant, in declaration order.
 * Each row holds the constant's name, a stretching spacer and a chevron, followed by a one-pixel
 * black divider. Tapping a row swaps the content of realtabcontent for a
 * NutrientTargetSelectionFragment and passes the category's ordinal as an argument. The swap goes
 * on the back stack, so Back returns to this list.
 */
package com.fenrovo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.utils.Utils;
import com.rey.material.widget.ImageView;

public class NutrientTargetCategorySelectionFragment extends BaseFragment {


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears whatever views the container already holds before inflating. The inflate call
        // does not attach, so the fragment manager adds the returned view itself.
        if (container != null) {
            container.removeAllViews();
        }

        View rootView = inflater.inflate(R.layout.fragment_nutrient_target_category_selection, container, false);
        LinearLayout categoryContainerLayout = (LinearLayout) rootView.findViewById(R.id.layout_nutrient_target_category_container);
        initView(categoryContainerLayout);
        return rootView;
    }

    private void initView(LinearLayout categoryContainerLayout) {
        // Order of values() fixes both the row order and the ordinal each row later passes on.
        NutrientInfo.Category[] categories = NutrientInfo.Category.values();

        for (final NutrientInfo.Category c : categories) {
            LinearLayout l = new LinearLayout(getContext());
            ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            l.setLayoutParams(layoutParam);

            // Padding is given in dp and converted through Utils so it scales with screen density;
            // the int cast drops any fractional pixel.
            int paddingLeftRight = (int) Utils.convertDpToPixel(8, getContext());
            int paddingTopBottom = (int) Utils.convertDpToPixel(10, getContext());
            l.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
            l.setOrientation(LinearLayout.HORIZONTAL);
            l.setGravity(Gravity.CENTER_VERTICAL);

            setNutrientCategorySelected(c, l);

            TextView t = new TextView(getContext());
            ViewGroup.LayoutParams layoutParam1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            t.setLayoutParams(layoutParam1);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            t.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            Utils.setTextAppearance(getContext(), t, android.R.style.TextAppearance_Medium);
            // Shows the enum constant's identifier exactly as declared, with no extra formatting.
            t.setText(c.name());

            View v = new View(getContext());
            // Zero width with weight 1 makes this spacer take all leftover width, which pushes the
            // chevron to the row's right edge.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            v.setLayoutParams(layoutParams);

            ImageView i = new ImageView(getContext());
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            i.setLayoutParams(layoutParams1);
            i.setImageResource(R.drawable.ic_chevron_right_black_24dp);

            View divider = new View(getContext());
            // Height is one raw pixel, not dp, so the divider stays hairline at every density.
            LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            divider.setLayoutParams(dividerLayoutParams);
            divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));

            l.addView(t);
            l.addView(v);
            l.addView(i);
            categoryContainerLayout.addView(l);
            categoryContainerLayout.addView(divider);
        }

    }

    /**
     * The listener captures this row's own category c, so each row opens its own category.
     */
    private void setNutrientCategorySelected(final NutrientInfo.Category c, LinearLayout l) {
        l.setClickable(true);
        l.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goToNutrientSelection(c);
            }
        });
    }

    public void goToNutrientSelection(NutrientInfo.Category c) {


        NutrientTargetSelectionFragment nutrientFragment = new NutrientTargetSelectionFragment();
        Bundle args=new Bundle();
        // The receiver has only the ordinal, so it must map it back through Category.values(), and
        // both sides rely on the same enum order.
        args.putInt("nutrientCategoryIndex",c.ordinal());
        nutrientFragment.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Both the back-stack name and the fragment tag are "Profile".
        ft.addToBackStack("Profile");
        ft.replace(R.id.realtabcontent, nutrientFragment, "Profile");
        // Allowing state loss lets the commit go through even after the activity has saved its
        // state, at the cost of the change possibly not surviving a restore.
        // executePendingTransactions then applies it at once instead of on a later pass.
        ft.commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
