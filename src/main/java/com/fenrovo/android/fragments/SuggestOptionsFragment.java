/*
 * Presents the food-suggestion filters: five exclusion switches and a three-way diet choice, all
 * kept in the host activity's private preferences. onCreateView reads the stored values to set the
 * starting UI state. After that, user input flows through onClick or the radio group's listener
 * into saveTagExclusion or saveChoiceSelectOrdinal, which write each change at once. Exclusion
 * flags are keyed by the name of the matching OracleExclusions constant and default to false; the
 * diet choice is an int under "suggest_choice" that defaults to 0.
 */
package com.fenrovo.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenrovo.android.R;
import com.rey.material.widget.Switch;

public class SuggestOptionsFragment extends BaseFragment implements View.OnClickListener {

    private Switch dairySwitch;
    private Switch nutsSwitch;
    private Switch suplSwitch;
    private Switch seafoodSwitch;
    private Switch myRecipesSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            // Clears any views already in the container before inflating. The inflated view is
            // returned rather than attached here, since attachToRoot is false.
            container.removeAllViews();
        }
        View rootView = inflater.inflate(R.layout.fragment_suggest_options, container, false);

        rootView.findViewById(R.id.suggestOptionsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow hands off to the activity's own back handling instead of managing
                // the fragment stack itself.
                getActivity().onBackPressed();
            }
        });

        // getPreferences returns a file private to this activity, so these settings are seen only
        // by code reading the same activity's preferences.
        SharedPreferences sharedPref = this.getActivity().getPreferences(Context.MODE_PRIVATE);

        dairySwitch = (Switch) rootView.findViewById(R.id.swSuggestDairy);
        dairySwitch.setOnClickListener(this);
        // Each switch's saved state is looked up by its enum constant's name; for example,
        // Dairy.name() gives "Dairy". A key never written reads as false, so every exclusion
        // starts off.
        dairySwitch.setChecked(sharedPref.getBoolean(SuggestFoodsFragment.OracleExclusions.Dairy.name(), false));

        nutsSwitch = (Switch) rootView.findViewById(R.id.swSuggestNuts);
        nutsSwitch.setOnClickListener(this);
        nutsSwitch.setChecked(sharedPref.getBoolean(SuggestFoodsFragment.OracleExclusions.Nuts.name(), false));

        suplSwitch = (Switch) rootView.findViewById(R.id.swSuggestSupplements);
        suplSwitch.setOnClickListener(this);
        suplSwitch.setChecked(sharedPref.getBoolean(SuggestFoodsFragment.OracleExclusions.Supplement.name(), false));

        seafoodSwitch = (Switch) rootView.findViewById(R.id.swSuggestSeafood);
        seafoodSwitch.setOnClickListener(this);
        seafoodSwitch.setChecked(sharedPref.getBoolean(SuggestFoodsFragment.OracleExclusions.Seafood.name(), false));

        myRecipesSwitch = (Switch) rootView.findViewById(R.id.swSuggestRecipes);
        myRecipesSwitch.setOnClickListener(this);
        myRecipesSwitch.setChecked(sharedPref.getBoolean(SuggestFoodsFragment.OracleExclusions.MY_RECIPES.name(), false));


        // 0 = normal diet, 1 = vegetarian, 2 = vegan
        int choice = sharedPref.getInt("suggest_choice", 0);
        // A stored value outside 0 to 2 falls to default and leaves no radio button checked.
        switch (choice) {

            case 0:
                ((RadioButton) rootView.findViewById(R.id.suggestDietRadio)).setChecked(true);
                break;

            case 1:
                ((RadioButton) rootView.findViewById(R.id.suggestVegetarianRadio)).setChecked(true);
                break;

            case 2:
                ((RadioButton) rootView.findViewById(R.id.suggestVeganRadio)).setChecked(true);
                break;

            default:
                break;
        }

        ((RadioGroup) rootView.findViewById(R.id.suggestDietRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int n) {
                checkChanged((RadioButton) rg.findViewById(n));
            }
        });

        return rootView;
    }

    /**
     * Maps the checked button to its stored ordinal. The case order differs from the numbering:
     * vegan is 2 and vegetarian is 1, matching the values read in onCreateView.
     */
    private void checkChanged(RadioButton currentBtn) {
        switch (currentBtn.getId()) {
            case R.id.suggestDietRadio:
                saveChoiceSelectOrdinal(0);
                break;

            case R.id.suggestVeganRadio:
                saveChoiceSelectOrdinal(2);
                break;

            case R.id.suggestVegetarianRadio:
                saveChoiceSelectOrdinal(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // One handler serves all five switches. It reads the switch's checked state at click time
        // and stores it under the matching exclusion's name, so each click persists exactly one
        // flag.
        switch (view.getId()) {

            case R.id.swSuggestDairy:
                saveTagExclusion(SuggestFoodsFragment.OracleExclusions.Dairy,dairySwitch.isChecked());
                break;

            case R.id.swSuggestNuts:
                saveTagExclusion(SuggestFoodsFragment.OracleExclusions.Nuts,nutsSwitch.isChecked());
                break;
            case R.id.swSuggestRecipes:
                saveTagExclusion(SuggestFoodsFragment.OracleExclusions.MY_RECIPES,myRecipesSwitch.isChecked());
                break;
            case R.id.swSuggestSeafood:
                saveTagExclusion(SuggestFoodsFragment.OracleExclusions.Seafood,seafoodSwitch.isChecked());
                break;
            case R.id.swSuggestSupplements:
                saveTagExclusion(SuggestFoodsFragment.OracleExclusions.Supplement,suplSwitch.isChecked());
                break;

            default:
                break;
        }
    }

    private void saveChoiceSelectOrdinal(int ordinal) {
        SharedPreferences sharedPref = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("suggest_choice", ordinal);
        // commit writes synchronously on the calling thread, so the new choice is stored before
        // this method returns.
        editor.commit();
    }

    /**
     * Overwrites one exclusion flag. Because the key comes from exclusion.name(), renaming an enum
     * constant would leave previously saved values under the old key.
     */
    private void saveTagExclusion(SuggestFoodsFragment.OracleExclusions exclusion, boolean val) {
        SharedPreferences sharedPref = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(exclusion.name(),val);
        editor.commit();
    }
}
