/*
 * Supplies the fragments for a three-page pager and creates a new fragment for each position it is
 * asked for.
 */
package com.fenrovo.android.model.uimodel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenrovo.android.fragments.IngredientFragment;
import com.fenrovo.android.fragments.MeasureLayoutFragment;
import com.fenrovo.android.fragments.SummaryWithMeasureFragment;

/**
 * The three recipe pages: ingredients, measures, then the summary. Each page reads the recipe from
 * its AddRecipeActivityV2 host.
 */
public class AddRecipePagerAdapter extends FragmentPagerAdapter {

    public AddRecipePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when the manager holds no fragment for that
        // position, and reuses it after that.
        switch (position) {
            case 0:
                return new IngredientFragment();
            case 1:
                return new MeasureLayoutFragment();
            // Any position other than 0 or 1 gives the summary; getCount keeps positions in 0 to
            // 2.
            default:
                return new SummaryWithMeasureFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
