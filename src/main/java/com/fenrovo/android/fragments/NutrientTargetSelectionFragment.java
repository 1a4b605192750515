/*
 * Builds an editable list of per-nutrient minimum and maximum targets for one nutrient category
 * and saves each change in the background. onCreateView inflates the layout, and initView adds,
 * for each nutrient, a name label, a Min row, a Max row, a hidden sparse-data warning where it
 * applies, and a divider. Each nutrient's widgets and Target are kept in a TargetContainer, which
 * the listeners, performSave, SuggestTask and EditTargetsTask all share. A field losing focus or a
 * switch being toggled calls performSave, which checks the input, copies it into the Target and
 * starts EditTargetsTask; that task sends the edit and then stores the Target in the user's
 * targets cache. Turning the Custom switch off first runs SuggestTask, which fetches a suggested
 * target, writes it into the fields and then saves it.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NutrientTargetSelectionFragment extends BaseFragment {

    /**
     * Groups everything the listeners and tasks need for one nutrient. minText and maxText are
     * EditTexts when the nutrient is editable and plain TextViews showing "Dynamic" otherwise.
     * dynamic is set by buildRow in that second case, and it makes performSave and EditTargetsTask
     * skip validation and the server edit.
     */
    private static class TargetContainer {
        Target target;
        TextView minText;
        TextView maxText;
        Switch visibleSwitch;
        Switch customSwitch;
        LinearLayout warningLayout;
        boolean dynamic = false;
    }

    private NutrientInfo.Category category;
    /**
     * Holds one entry per nutrient row, in display order; it is cleared and refilled by initView,
     * and SuggestTask searches it by nutrient id to find the row a suggestion belongs to.
     */
    List<TargetContainer> targetContainers = new ArrayList<>();
    /**
     * Shared by SuggestTask, EditTargetsTask and onDestroyView, so whichever of them runs last
     * dismisses the same dialog.
     */
    ProgressDialog dialog;

    /**
     * Falls back to the first category so that the field is never null before onCreate reads the
     * arguments.
     */
    public NutrientTargetSelectionFragment() {
        // Required empty public constructor
        category = NutrientInfo.Category.values()[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handle any incoming arguments. Set the category if available.

        category = NutrientInfo.Category.values()[getArguments().getInt("nutrientCategoryIndex", 0)];
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the host container already shows before this layout is inflated into it.
        if (container != null) {
            container.removeAllViews();
        }

        View rootView = inflater.inflate(R.layout.fragment_nutrient_target_selection, container, false);

        LinearLayout targetContainerLayout = (LinearLayout)rootView.findViewById(R.id.layout_nutrient_target_container);
        initView(targetContainerLayout);

        return rootView;
    }

    private void initView(final LinearLayout container) {

        // Tapping empty space in the list dismisses the soft keyboard, which also moves focus away
        // from a field and so can trigger its save listener.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        TextView categoryTextView = (TextView)container.findViewById(R.id.nutrientCategoryHeader);
        categoryTextView.setText(category.name());

        //  For each nutrient, add a label, a min row and a max row, an optional sparse-data warning and a divider line
        targetContainers.clear();
        // Iterates over a copy of the category's nutrients, so changes to the list returned by
        // NutrientInfo do not affect this loop.
        List<NutrientInfo> nutrients = new ArrayList<>(NutrientInfo.getCategory(category));
        // Read once per build and passed to every buildRow call; 0 makes all rows editable, and
        // any other value turns the macro nutrients into "Dynamic" links.
        int macroIndex = FenrovoQuery.getIntPref("macroIndex", 0);
        for (final NutrientInfo nutrient : nutrients) {
            final TargetContainer targetContainer = new TargetContainer();
            TextView innerLabel1 = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            //LayoutParams args require ints, but we are given a float, so truncate.
            int paddingDp = (int)Utils.convertDpToPixel(5, getContext());
            // Indents child nutrients further: a 5dp base margin becomes 5 + 5*2 = 15dp when the
            // nutrient has a parent id.
            if(nutrient.getParentId() != null) {
                paddingDp += paddingDp * 2;
            }
            params.setMargins(paddingDp, 0, 0, 0);
            innerLabel1.setLayoutParams(params);
            innerLabel1.setTextColor(ContextCompat.getColor(getContext(),R.color.black));
            innerLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            innerLabel1.setText(nutrient.getName() + " (" + nutrient.getUnit() + ")");

            container.addView(innerLabel1);

            // The Min row must be built before the Max row; buildRow fills minText and
            // visibleSwitch on the first call and maxText and customSwitch on the second, and the
            // Custom switch listener uses both texts.
            container.addView(buildRow(true, nutrient, targetContainer, macroIndex));
            container.addView(buildRow(false, nutrient, targetContainer, macroIndex));

            // Add sparse warning here (invisible)
            if (NutrientInfo.isSparse(nutrient)) {
                LinearLayout warningLayout = new LinearLayout(getContext());
                LinearLayout.LayoutParams warningLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                warningLayout.setLayoutParams(warningLayoutParams);

                TextView warningText = new TextView(getContext());
                LinearLayout.LayoutParams warningTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                warningText.setLayoutParams(warningTextParams);
                int warningPadding = (int) Utils.convertDpToPixel(10, getContext());
                warningText.setPadding(warningPadding, warningPadding, warningPadding, warningPadding);
                warningText.setTextColor(ContextCompat.getColor(getContext(), R.color.true_red));
                warningText.setText("Warning: Our food database currently contains very sparse data for " + nutrient.getName());

                warningLayout.setVisibility(View.GONE);
                warningLayout.addView(warningText);
                targetContainer.warningLayout = warningLayout;
                container.addView(warningLayout);
            }

            //  Add the line under both rows
            View line = new View(getContext());
            // The divider is 1 pixel high and full width, with 15dp of space above and below it.
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lineParams.setMargins(0, (int)Utils.convertDpToPixel(15, getContext()), 0, (int)Utils.convertDpToPixel(15, getContext()));
            line.setLayoutParams(lineParams);
            line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
            container.addView(line);

            targetContainers.add(targetContainer);
        }
    }

    private void hideKeyboard() {
        // getView() must be non-null, so this only works while the fragment's view exists.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Builds one horizontal row: a 0.60-weight block holding the label (0.20) and the value field
     * (0.80), and a 0.40-weight block holding a fixed 60dp switch label and the switch. min
     * selects Min, Visible and the "Minimum" hint versus Max, Custom and "Maximum", and decides
     * which TargetContainer fields the row fills in.
     */
    private LinearLayout buildRow(final boolean min, final NutrientInfo info, final TargetContainer targetContainer, int macroIndex) {
        LinearLayout minRowLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams minRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        minRowParams.setMargins(0, (int)Utils.convertDpToPixel(5, getContext()), 0, 0);
        minRowLayout.setLayoutParams(minRowParams);
        minRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        minRowLayout.setWeightSum(1);

        LinearLayout minRowContainer1 = new LinearLayout(getContext());
        LinearLayout.LayoutParams minRowContainerParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.60f);
        minRowContainer1.setOrientation(LinearLayout.HORIZONTAL);
        minRowContainer1.setGravity(Gravity.CENTER);
        minRowContainer1.setWeightSum(1.0f);
        minRowContainerParams.setMargins(0, 0, (int)Utils.convertDpToPixel(10, getContext()), 0);
        minRowContainer1.setLayoutParams(minRowContainerParams);

        TextView minRowLabel1 = new TextView(getContext());
        LinearLayout.LayoutParams minRowLabel1Params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.20f);
        minRowLabel1Params.setMargins((int)Utils.convertDpToPixel(10, getContext()), 0, (int)Utils.convertDpToPixel(12, getContext()), 0);
        minRowLabel1.setLayoutParams(minRowLabel1Params);
        minRowLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        minRowLabel1.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        minRowLabel1.setText(min? "Min:" : "Max:");

        // Called for both rows of a nutrient, so the container's target is whatever the second
        // (Max) call returns.
        targetContainer.target = Target.getTarget(info.getId());

        TextView minRowText1;
        Switch minRowSwitch1 = new Switch(getContext());
        // A row is editable either when no macro setting is active (macroIndex 0) or when the
        // nutrient is not one of the macro ids rejected by isEditable. Otherwise it shows a blue
        // "Dynamic" link that opens the diet settings screen.
        if(macroIndex == 0 || isEditable(targetContainer.target)) {
            minRowText1 = new EditText(getContext());
            setTargetText((EditText)minRowText1, Target.getTarget(info.getId()), min);
            // Only the Max field gets the Done action, since it is the last input for its
            // nutrient.
            if(!min) {
                minRowText1.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

        } else {
            minRowText1 = new TextView(getContext());
            minRowText1.setText("Dynamic");
            minRowText1.setTextColor(ContextCompat.getColor(getContext(),R.color.true_blue));
            minRowText1.setClickable(true);
            minRowText1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoMacroSettings();
                }
            });
            targetContainer.dynamic = true;
            // In a dynamic nutrient, the Custom switch on the Max row is hidden so the target
            // cannot be made custom, while the Visible switch on the Min row stays usable.
            if(!min) {
                minRowSwitch1.setVisibility(View.GONE);
            } else {
                minRowSwitch1.setVisibility(View.VISIBLE);
            }

        }
        LinearLayout.LayoutParams minRowText1Params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.80f);
        minRowText1.setLayoutParams(minRowText1Params);
        minRowText1.setGravity(Gravity.CENTER);
        minRowText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Applied to both the EditText and the "Dynamic" TextView; it only affects input for the
        // EditText.
        minRowText1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        int paddingDp = (int)Utils.convertDpToPixel(5, getContext());
        minRowText1.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
        minRowText1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.ic_input_bg));
        minRowText1.setHint(min ? "Minimum" : "Maximum");

        minRowContainer1.addView(minRowLabel1);
        minRowContainer1.addView(minRowText1);

        LinearLayout minSwitchContainer1 = new LinearLayout(getContext());
        LinearLayout.LayoutParams minSwitchContainer1Params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.40f);
        minSwitchContainer1.setOrientation(LinearLayout.HORIZONTAL);
        minSwitchContainer1.setLayoutParams(minSwitchContainer1Params);

        TextView minSwitchLabel1 = new TextView(getContext());
        LinearLayout.LayoutParams minSwitchLabel1Params = new LinearLayout.LayoutParams((int)Utils.convertDpToPixel(60, getContext()), LinearLayout.LayoutParams.WRAP_CONTENT);
        minSwitchLabel1.setText(min? "Visible" : "Custom");
        minSwitchLabel1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        minSwitchLabel1.setTextColor(ContextCompat.getColor(getContext(),R.color.black));
        minSwitchLabel1.setLayoutParams(minSwitchLabel1Params);

        LinearLayout.LayoutParams minRowSwitch1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        minRowSwitch1Params.gravity = Gravity.CENTER_VERTICAL;
        minRowSwitch1.setLayoutParams(minRowSwitch1Params);

        minSwitchContainer1.addView(minSwitchLabel1);
        minSwitchContainer1.addView(minRowSwitch1);

        minRowLayout.addView(minRowContainer1);

        minRowLayout.addView(minSwitchContainer1);

        // The min row holds the "visible" switch, the max row the "custom" switch
        if(min) {
            targetContainer.minText = minRowText1;
            targetContainer.visibleSwitch = minRowSwitch1;
            minRowSwitch1.setChecked(targetContainer.target.isVisible());
        } else {
            minRowSwitch1.setChecked(targetContainer.target.isCustomTarget());
            targetContainer.maxText = minRowText1;
            targetContainer.customSwitch = minRowSwitch1;
        }


        // Losing focus, for example by moving to the other field or tapping the background, saves
        // both of this nutrient's values at once.
        minRowText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                //  Save when the field loses focus
                if(!b) {
                    performSave(targetContainer);
                }
            }
        });

        // One listener serves both switches and tells them apart by comparing with customSwitch.
        // Custom enables or disables both fields, and switching it off asks for a suggested target
        // instead of saving right away. Visible shows or hides the sparse warning and then saves.
        minRowSwitch1.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(Switch aSwitch, boolean b) {
                if(aSwitch == targetContainer.customSwitch) {
                    targetContainer.maxText.setEnabled(b);
                    targetContainer.minText.setEnabled(b);
                    if(b == false) {
                        new SuggestTask().execute(targetContainer.target.getNutrientId());
                    }
                } else {
                    if(NutrientInfo.isSparse(info)) {
                        if(targetContainer.warningLayout != null && b) {
                            targetContainer.warningLayout.setVisibility(View.VISIBLE);
                        } else if(targetContainer.warningLayout != null && !b) {
                            targetContainer.warningLayout.setVisibility(View.GONE);
                        }
                    }
                    performSave(targetContainer);
                }
            }

        });

        return minRowLayout;
    }

    /**
     * Fills a field with the value formatted to two decimals. Locale.CANADA uses a '.' separator,
     * so performSave can parse the text back with Double.valueOf. The field is enabled only for
     * custom targets.
     */
    private void setTargetText(EditText edit, Target target, boolean min) {
        // The macro branch needs three things: a dynamic macro Target, a non-zero macroIndex and a
        // diary summary. When all hold, min shows the macro target and max shows 110% of it; for
        // example, an energy target of 2000 gives "2000.00" and "2200.00". If any of them is
        // missing, the Target's own min and max are shown.
        if(target.isDynamicMacroNutrient() && FenrovoQuery.getIntPref("macroIndex", 0) != 0 && FenrovoApplication.getDiary().getSummary() != null) {
            switch (target.getNutrientId()) {
                case 208: // energy
                    if (min) {
                        edit.setText(String.format(Locale.CANADA, "%.2f", FenrovoApplication.getDiary().getSummary().getMacroTargets().getEnergy()));
                    } else {
                        edit.setText(String.format(Locale.CANADA, "%.2f", FenrovoApplication.getDiary().getSummary().getMacroTargets().getEnergy()*1.1));
                    }
                    break;
                case 203: // protein
                    if (min) {
                        edit.setText(String.format(Locale.CANADA, "%.2f", FenrovoApplication.getDiary().getSummary().getMacroTargets().getProtein()));
                    } else {
                        edit.setText(String.format(Locale.CANADA, "%.2f", FenrovoApplication.getDiary().getSummary().getMacroTargets().getProtein()*1.1));
                    }
                    break;
                case 205: // carbs
                case -1205:
                    if (min) {
                        edit.setText(String.format(Locale.CANADA, "%.2f", FenrovoApplication.getDiary().getSummary().getMacroTargets().getCarbs()));
                    } else {
                        edit.setText(String.format(Locale.CANADA, "%.2f", FenrovoApplication.getDiary().getSummary().getMacroTargets().getCarbs()*1.1));
                    }
                    break;
                case 204: // fat
                    if (min) {
                        edit.setText(String.format(Locale.CANADA, "%.2f", FenrovoApplication.getDiary().getSummary().getMacroTargets().getFat()));
                    } else {
                        edit.setText(String.format(Locale.CANADA, "%.2f", FenrovoApplication.getDiary().getSummary().getMacroTargets().getFat()*1.1));
                    }
                    break;
            }
        } else {
            // A null min or max shows as an empty field, and performSave turns an empty field back
            // into null.
            if(min) {
                if(target.getMin() == null) {
                    edit.setText("");
                } else {
                    edit.setText(String.format(Locale.CANADA,"%.2f", target.getMin()));
                }
            } else {
                if(target.getMax() == null) {
                    edit.setText("");
                } else {
                    edit.setText(String.format(Locale.CANADA, "%.2f", target.getMax()));
                }
            }
        }
        edit.setEnabled(target.isCustomTarget());
    }

    /**
     * Returns false only for the five macro nutrient ids listed; every other nutrient can be
     * edited even while a macro setting is active.
     */
    boolean isEditable(Target target) {
        int nId = target.getNutrientId();
        // Energy, protein, carbs and fat targets are derived from the macro settings
        if(nId == 208 ||
            nId == 203 ||
            nId == 205 ||
            nId == -1205 ||
            nId == 204) {
            return false;
        }
        return true;
    }

    /**
     * Validation runs on both fields before anything changes, so a bad Max value also leaves the
     * Min value unsaved, and the user gets a toast naming the nutrient. Empty or blank text is
     * accepted and means no limit. For dynamic containers, the fields and switches are not read at
     * all and the task makes no server call.
     */
    public void performSave(TargetContainer container) {
        //  First get the values and verify that they are numeric.
        String minVal = container.minText.getText().toString();
        String maxVal = container.maxText.getText().toString();
        if(minVal != null && !minVal.trim().equals("") && !container.dynamic) {
            try {
                Double.valueOf(minVal);
            } catch (NumberFormatException e) {
                UIHelper.showToast(getContext(), "Please input a numeric value for " + NutrientInfo.get(container.target.getNutrientId()).getName());
                return;
            }
        }

        if(maxVal != null && !maxVal.trim().equals("") && !container.dynamic) {
            try {
                Double.valueOf(maxVal);
            } catch (NumberFormatException e) {
                UIHelper.showToast(getContext(),"Please input a numeric value for " + NutrientInfo.get(container.target.getNutrientId()).getName());
                return;
            }
        }

        if(!container.dynamic) {
            minVal = container.minText.getText().toString();
            maxVal = container.maxText.getText().toString();

            // A value such as " 12.5 " passes the blank check and is parsed as-is by
            // Double.valueOf, which tolerates the surrounding spaces. The order of the setters
            // does not matter because they only update the Target in memory.
            Double min = minVal.trim().equals("") ? null : Double.valueOf(minVal);
            Double max = maxVal.trim().equals("") ? null : Double.valueOf(maxVal);

            container.target.setMax(max);
            container.target.setMin(min);
            // The switch states are saved along with the numbers, so the switches and the fields
            // always reach the server together.
            container.target.setCustomTarget(container.customSwitch.isChecked());
            container.target.setVisible(container.visibleSwitch.isChecked());
        }
        new EditTargetsTask().execute(container);
    }

    /**
     * Swaps the diet settings screen into the realtabcontent container and puts it on the back
     * stack under "Profile", so Back returns to this list. executePendingTransactions applies the
     * change right away instead of on a later main-loop pass.
     */
    private void gotoMacroSettings() {

        DietSettingsFragment dietSettingsFragment = new DietSettingsFragment();
        dietSettingsFragment.setFromProfile();
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.addToBackStack("Profile");
        transaction.replace(R.id.realtabcontent, dietSettingsFragment, "Profile");
        transaction.commit();
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Runs after the Custom switch is turned off. It shows a blocking progress dialog, fetches a
     * suggested Target for the nutrient id in the background, and then writes the suggestion into
     * the matching row.
     */
    class SuggestTask extends AsyncTask<Integer, Void, Target> {

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getContext(), "",
                    "Loading...", true);
        }

        @Override
        protected Target doInBackground(Integer ... entries) {

            boolean result = true;
            Target suggestTarget = null;

            try {
                int nid = entries[0];
                suggestTarget = FenrovoQuery.suggestTarget(nid);
            } catch (QueryException e) {
                result = false;
                // On failure the error goes to Crondroid.handleError, with the context cast to
                // MainActivity, and the task returns null, so onPostExecute leaves the row
                // unchanged.
                Crondroid.handleError((MainActivity)getContext(), "", e);
            }

            return result ? suggestTarget : null;

        }

        @Override
        protected void onPostExecute(Target entry) {
            super.onPostExecute(entry);
            Crondroid.dismiss(dialog);
            if(entry != null) {
                // Only the first container whose nutrient id matches is updated. Its Target is
                // replaced by the suggestion, and null limits become empty fields.
                for(TargetContainer container : targetContainers) {
                    if(container.target.getNutrientId() == entry.getNutrientId()) {
                        container.target = entry;
                        if(container.target.getMin() == null) {
                            container.minText.setText("");
                        } else {
                            container.minText.setText(String.format(Locale.CANADA, "%.2f", container.target.getMin()));
                        }
                        if(container.target.getMax() == null) {
                            container.maxText.setText("");
                        } else {
                            container.maxText.setText(String.format(Locale.CANADA, "%.2f", container.target.getMax()));
                        }
                        // Saves through the normal path, which copies the current switch states
                        // into the new Target (Custom now off) and starts EditTargetsTask.
                        performSave(container);
                        break;
                    }

                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sends a single container's Target to the server in the background and, once that finishes,
     * stores the Target in the user's targets cache. Dynamic containers skip the server call but
     * are still cached.
     */
    public class EditTargetsTask extends AsyncTask<TargetContainer, Void, TargetContainer> {

        @Override
        protected void onPreExecute() {
            if(NutrientTargetSelectionFragment.this.isResumed()) {
            }
        }

        @Override
        protected TargetContainer doInBackground(TargetContainer... targetContainer) {

            boolean result = true;

            try {
                if(!targetContainer[0].dynamic) {
                    FenrovoQuery.editTarget(targetContainer[0].target);
                }
            } catch (QueryException e) {
                result = false;
                Crondroid.handleError((Activity)getContext(), "", e);
            }

            // Returns null when the edit fails, after the error has been passed to
            // Crondroid.handleError.
            return result ? targetContainer[0] : null;

        }

        @Override
        protected void onPostExecute(TargetContainer targetContainer) {
            super.onPostExecute(targetContainer);
            // Dismisses the shared dialog, which closes the progress dialog left by a preceding
            // SuggestTask.
            Crondroid.dismiss(dialog);
            try {
                // Any exception while updating the cache is printed and then passed to
                // Crondroid.handleError, with the fragment's context cast to Activity.
                FenrovoApplication.get().getUser_2().getTargetsCache().put(targetContainer.target);
            } catch (Exception e) {
                e.printStackTrace();
                Crondroid.handleError((Activity)getContext(), "", e);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes any progress dialog still showing when the view is torn down, so it does not
        // outlive the fragment's views.
        Crondroid.dismiss(dialog);
    }
}
