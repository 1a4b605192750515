/*
 * Shows and edits the user's diet targets. A profile picked from SummaryFragment.MACRO_CHOICES
 * decides which section is visible: fixed per-nutrient targets, a protein/carb/fat split, or keto
 * settings. onCreateView loads preferences into fields, finds and wires the views, then runs
 * refreshDietProfile and updateKetoValues so the layouts and keto inputs match the stored profile.
 * Preference writes, target reloads and nutrient fetches each run on a new background thread, and
 * any step that touches views is posted back with runOnUiThread. Fixed targets are edited in
 * EditTargetActivity; the returned target is cached, redrawn and passed to
 * FenrovoQuery.editTarget.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.EditTargetActivity;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.model.caches.FoodCache;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.google.common.base.Strings;
import com.rey.material.widget.Switch;

public class DietSettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request code used by gotoEditTarget and matched in onActivityResult; any other request code
     * is ignored there.
     */
    public static final int MACRO_SETTINGS_EDIT = 10001;

    /**
     * Loaded from the "targets.macros.netcarbs" preference (default true) and flipped by
     * swUseNetCarbs. It selects which carb target id the carb row shows in setFixedValues and
     * edits in gotoEditTarget.
     */
    boolean mUseNetCarbs;
    /**
     * Position in mDietProfiles and MACRO_CHOICES. Index 0 shows the fixed targets, index 5 shows
     * the keto settings, and the last index makes the protein/carb/fat fields editable; any other
     * index shows a read-only preset split.
     */
    int mDietProfileIndex;
    /**
     * Loaded in initValues from the macroCarbs, macroLipids and macroProtein preferences, each
     * defaulting to 0.
     */
    int mDietProfileCarb;
    int mDietProfileFat;
    int mDietProfileProtein;

    TextView edtEnMax, edtEnMin, edtProMax, edtProMin, edtCarbMin, edtCarbMax, edtFatMax, edtFatMin;
    TextView enMinUnit, enMaxUnit, proMinUnit, proMaxUnit, carbMinUnit, carbMaxUnit, fatMinUnit, fatMaxUnit;
    LinearLayout energyLayout, proteinLayout, carbLayout, fatLayout, fixedTargetsEditLayout;
    LinearLayout macroSettings, ketoSettings, ketoStrict, netCarbsLayout;
    Switch swUseNetCarbs, ketoAthleticSwitch, swFullMacroNutrientBreakdown, swIncludeSugar;
    TextView fixedCarbsLabel, tvStrictness;
    TextView tvDietProfile;
    EditText edtDynamicCarbs, edtDynamicFat, edtDynamicProtein, edtKetoProtein, edtKetoCarbs;
    /**
     * Sized to MACRO_CHOICES, so position i holds the display name of choice i; initValues fills
     * it before the profile dialog can use it.
     */
    String[] mDietProfiles = new String[SummaryFragment.MACRO_CHOICES.length];
    /**
     * Order matters: the strictness dialog maps the chosen position back through this array, and
     * updateKetoValues switches on these exact strings.
     */
    String[] strictTitles = {"Rigorous", "Moderate", "Relaxed", "Custom"};
    /**
     * Current keto strictness name, read from "macro.keto.level" (default "Rigorous") and stored
     * by saveKeto.
     */
    String ketoLevel = null;
    LinearLayout lrtDietProfile;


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

        // setFromProfile has to be called before the view is created for any views already in the
        // container to be removed here.
        if (fromProfile && container != null) {
            container.removeAllViews();
        }

        // Inflated with attachToRoot false; the fragment framework attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_diet_settings, container, false);
        // initValues must run before setupViews, which reads mUseNetCarbs and ketoLevel, and
        // before refreshDietProfile, which reads mDietProfileIndex and mDietProfiles.
        initValues();
        setupViews(rootView);

        // Both calls need the views found in setupViews. updateKetoValues only acts when index 5
        // is selected.
        refreshDietProfile();

        updateKetoValues();

        return rootView;
    }

    private void initValues() {
        mUseNetCarbs = FenrovoQuery.getBooleanPref("targets.macros.netcarbs", true);
        mDietProfileIndex = FenrovoQuery.getIntPref("macroIndex", 0);
        mDietProfileCarb = FenrovoQuery.getIntPref("macroCarbs", 0);
        mDietProfileFat = FenrovoQuery.getIntPref("macroLipids", 0);
        mDietProfileProtein = FenrovoQuery.getIntPref("macroProtein", 0);
        ketoLevel = FenrovoQuery.getPref("macro.keto.level", "Rigorous");

        // Only column 0, the display name, is copied. Column 1 holds the colon-separated split
        // that refreshDietProfile parses.
        for (int i = 0; i < SummaryFragment.MACRO_CHOICES.length; i++) {
            mDietProfiles[i] = SummaryFragment.MACRO_CHOICES[i][0];
        }
    }


    private void setupViews(View view) {
        fixedCarbsLabel = (TextView) view.findViewById(R.id.fixedCarbsLabel);
        // setFixedValues sets this label again, so after a net-carbs toggle the label follows
        // mUseNetCarbs once the rows are redrawn.
        fixedCarbsLabel.setText(mUseNetCarbs ? "Net Carbs:" : "Carbs:");

        fixedTargetsEditLayout = (LinearLayout) view.findViewById(R.id.fixedTargetsEditLayout);

        swUseNetCarbs = (Switch) view.findViewById(R.id.swUseNetCarbs);
        swUseNetCarbs.setChecked(mUseNetCarbs);
        swUseNetCarbs.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                    mUseNetCarbs = checked;

                    // changePref compares against the stored value, with "true" assumed when the
                    // key is unset, and writes only if they differ.
                    changePref("targets.macros.netcarbs", String.valueOf(mUseNetCarbs), String.valueOf(true));

                    // Only the fixed-targets section (index 0) shows carb values, so other
                    // profiles need no redraw when the carb kind changes.
                    if (mDietProfileIndex == 0)
                        updateFixedValues();
            }
        });

        ketoAthleticSwitch = (Switch) view.findViewById(R.id.keto_athletic_switch);

        swFullMacroNutrientBreakdown = (Switch) view.findViewById(R.id.swMacronutrientBreakdown);
        // Defaults to on when the preference has never been stored. Clicks are handled in onClick,
        // not through a checked-change listener.
        swFullMacroNutrientBreakdown.setChecked(FenrovoQuery.getBooleanPref("targets.macros", true));
        swFullMacroNutrientBreakdown.setOnClickListener(this);

        swIncludeSugar = (Switch) view.findViewById(R.id.swIncludeSugarAlcohol);
        swIncludeSugar.setChecked(FenrovoQuery.includeSugarAlcoholInNetCarbs());
        swIncludeSugar.setOnClickListener(this);

        tvDietProfile = (TextView) view.findViewById(R.id.tvDietProfile);

        lrtDietProfile = (LinearLayout) view.findViewById(R.id.lrtDietProfile);

        edtDynamicCarbs = (EditText) view.findViewById(R.id.edtDynamicCarbs);
        edtDynamicFat = (EditText) view.findViewById(R.id.edtDynamicFat);
        edtDynamicProtein = (EditText) view.findViewById(R.id.edtDynamicProtein);

        edtKetoProtein = (EditText) view.findViewById(R.id.keto_protein_edit);
        edtKetoCarbs = (EditText) view.findViewById(R.id.keto_carb_edit);

        edtEnMin = (TextView) view.findViewById(R.id.energyMin);
        edtEnMax = (TextView) view.findViewById(R.id.energyMax);
        edtProMax = (TextView) view.findViewById(R.id.proteinMax);
        edtProMin = (TextView) view.findViewById(R.id.proteinMin);
        edtCarbMin = (TextView) view.findViewById(R.id.carbMin);
        edtCarbMax = (TextView) view.findViewById(R.id.carbMax);
        edtFatMax = (TextView) view.findViewById(R.id.fatMax);
        edtFatMin = (TextView) view.findViewById(R.id.fatMin);

        enMinUnit = (TextView) view.findViewById(R.id.enMinUnit);
        enMaxUnit = (TextView) view.findViewById(R.id.enMaxUnit);
        proMinUnit = (TextView) view.findViewById(R.id.proMinUnit);
        proMaxUnit = (TextView) view.findViewById(R.id.proMaxUnit);
        carbMaxUnit = (TextView) view.findViewById(R.id.carbMaxUnit);
        carbMinUnit = (TextView) view.findViewById(R.id.carbMinUnit);
        fatMaxUnit = (TextView) view.findViewById(R.id.fatMaxUnit);
        fatMinUnit = (TextView) view.findViewById(R.id.fatMinUnit);


        energyLayout = (LinearLayout) view.findViewById(R.id.energyFixedTargetEdit);
        energyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row opens the editor for the same nutrient id whose target setFixedValues
                // draws in that row.
                gotoEditTarget(208);
            }
        });

        proteinLayout = (LinearLayout) view.findViewById(R.id.proteinFixedTargetEdit);
        proteinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoEditTarget(203);
            }
        });
        carbLayout = (LinearLayout) view.findViewById(R.id.carbFixedTargetEdit);
        carbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits whichever carb target the row currently shows: -1205 while net carbs are
                // on, otherwise 205.
                if (mUseNetCarbs)
                    gotoEditTarget(-1205);
                else
                    gotoEditTarget(205);
            }
        });
        fatLayout = (LinearLayout) view.findViewById(R.id.fatFixedTargetEdit);
        fatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoEditTarget(204);
            }
        });


        lrtDietProfile.setClickable(true);
        lrtDietProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getHomeActivity());
                alert.setTitle("Select your diet profile")
                        .setSingleChoiceItems(mDietProfiles, mDietProfileIndex,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Order matters here. refreshDietProfile swaps the layouts
                                        // and fills the split fields. updateKetoValues sets the
                                        // keto inputs. Then updateTargets saves the new index and,
                                        // for preset profiles, the field values that
                                        // refreshDietProfile has just written.
                                        mDietProfileIndex = which;
                                        refreshDietProfile();
                                        updateKetoValues();
                                        updateTargets();

                                        Crondroid.dismiss((AlertDialog) dialog);

                                    }
                                }).show();

            }
        });

        tvStrictness = (TextView) view.findViewById(R.id.tvStrictness);
        tvStrictness.setText(ketoLevel);

        macroSettings = (LinearLayout) view.findViewById(R.id.diet_macro_settings);
        netCarbsLayout = (LinearLayout)view.findViewById(R.id.netcarbsLayout);

        ketoSettings = (LinearLayout) view.findViewById(R.id.diet_keto_settings);
        ketoStrict = (LinearLayout) view.findViewById(R.id.linear_keto_strict);
        ketoStrict.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If ketoLevel matches none of strictTitles, the dialog preselects position 0
                // ("Rigorous").
                int index = 0;
                for (int i = 0; i < strictTitles.length; i++) {
                    if (strictTitles[i].equals(ketoLevel)) {
                        index = i;
                        break;
                    }
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(getHomeActivity());
                alert.setTitle("Set your weight goal").setSingleChoiceItems(strictTitles, index,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the fields change here. The level is stored later by
                                // saveKeto, which runs from updateTargets or onDestroyView while
                                // index 5 is selected.
                                ketoLevel = strictTitles[which];
                                tvStrictness.setText(strictTitles[which]);
                                updateKetoValues();
                                Crondroid.dismiss((AlertDialog) dialog);
                            }
                        }).show();
            }
        });
    }

    /**
     * Makes one of three sections visible for the current profile and fills the three split
     * fields. Preset profiles take their numbers from MACRO_CHOICES and lock the fields. The last
     * profile reads the stored values and unlocks them.
     */
    private void refreshDietProfile() {
        // Integer rather than int, so a missing or empty part can be null and show as an empty
        // field.
        Integer pp = 0, pc = 0, pf = 0;
        // Every index except the last uses a preset. The last index loads the user's own stored
        // split instead.
        if (mDietProfileIndex != SummaryFragment.MACRO_CHOICES.length-1) {

            // Parts are in protein:carb:fat order. For example "30::30" splits into
            // ["30","","30"], giving pp=30, pc=null and pf=30. Trailing empty parts are dropped by
            // split, and the length checks below turn those into null.
            String[] parts = SummaryFragment.MACRO_CHOICES[mDietProfileIndex][1].split(":");
            // Index 5 skips parsing, so pp, pc and pf stay 0 and the hidden split fields show "0".
            if (mDietProfileIndex != 5) {
                ketoSettings.setVisibility(View.GONE);

                // Index 0 hides the split and shows the fixed rows. updateFixedValues may fetch
                // nutrient info before it draws them.
                if (mDietProfileIndex == 0) {
                    macroSettings.setVisibility(View.GONE);
                    fixedTargetsEditLayout.setVisibility(View.VISIBLE);
                    updateFixedValues();
                } else {
                    macroSettings.setVisibility(View.VISIBLE);
                    fixedTargetsEditLayout.setVisibility(View.GONE);
                }

                if (parts.length > 0)
                    pp = Strings.isNullOrEmpty(parts[0])?null:Integer.parseInt(parts[0]);
                else
                    pp = null;
                if (parts.length > 1)
                    pc = Strings.isNullOrEmpty(parts[1])?null:Integer.parseInt(parts[1]);
                else
                    pc = null;
                if (parts.length > 2)
                    pf = Strings.isNullOrEmpty(parts[2])?null:Integer.parseInt(parts[2]);
                else
                    pf = null;
            } else {
                fixedTargetsEditLayout.setVisibility(View.GONE);
                ketoSettings.setVisibility(View.VISIBLE);
                macroSettings.setVisibility(View.GONE);
            }

            // Preset and keto profiles show their split read-only. Only the last index enables
            // editing.
            edtDynamicProtein.setEnabled(false);
            edtDynamicFat.setEnabled(false);
            edtDynamicCarbs.setEnabled(false);
        } else {

            // Stored values default to 0 when unset, so a fresh custom profile shows 0 in each
            // field.
            pp = FenrovoQuery.getIntPref("macroProtein", 0);
            pc = FenrovoQuery.getIntPref("macroCarbs", 0);
            pf = FenrovoQuery.getIntPref("macroLipids", 0);

            edtDynamicProtein.setEnabled(true);
            edtDynamicFat.setEnabled(true);
            edtDynamicCarbs.setEnabled(true);

            ketoSettings.setVisibility(View.GONE);
            fixedTargetsEditLayout.setVisibility(View.GONE);
            macroSettings.setVisibility(View.VISIBLE);

        }

        // Runs for every profile, so the title always matches mDietProfileIndex.
        tvDietProfile.setText(mDietProfiles[mDietProfileIndex]);
        edtDynamicCarbs.setText(pc==null?"":String.valueOf(pc));
        edtDynamicFat.setText(pf==null?"":String.valueOf(pf));
        edtDynamicProtein.setText(pp==null?"":String.valueOf(pp));

        // Listeners are attached again on each refresh, replacing the previous ones. Both gaining
        // and losing focus save the field. changePref compares against an unset default of "" and
        // skips the write when the text is unchanged.
        edtDynamicFat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Utils.hideKeyboard(getActivity(), getView());
                changePref("macroLipids", edtDynamicFat.getText().toString(), "");
            }
        });
        edtDynamicCarbs.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Utils.hideKeyboard(getActivity(), getView());
                changePref("macroCarbs", edtDynamicCarbs.getText().toString(), "");
            }
        });
        edtDynamicProtein.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Utils.hideKeyboard(getActivity(), getView());
                changePref("macroProtein", edtDynamicProtein.getText().toString(), "");
            }
        });
    }



    /**
     * Saves the selected profile and its values, then reloads targets, all on a new thread. It
     * reads the current text of the split and keto fields, so it must be called after
     * refreshDietProfile and updateKetoValues have filled them.
     */
    private void updateTargets() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The index is compared against a default of "0", so choosing index 0 on a
                    // fresh install writes nothing.
                    changePref("macroIndex", String.valueOf(mDietProfileIndex), String.valueOf(0));

                    // Index 0 stores only the index. Index 5 stores the keto values. Any other
                    // index overwrites the three macro preferences with the split fields.
                    if (mDietProfileIndex != 5) {

                        if (mDietProfileIndex != 0) {

                            FenrovoQuery.setPref("macroProtein", edtDynamicProtein.getText().toString() );
                            FenrovoQuery.setPref("macroCarbs", edtDynamicCarbs.getText().toString() );
                            FenrovoQuery.setPref("macroLipids", edtDynamicFat.getText().toString() );

                        }
                    } else {
                        saveKeto();
                    }

                    // Targets are reloaded after the writes above. For index 0 the fixed rows are
                    // then redrawn, posted to the UI thread because views are only changed there.
                    FenrovoQuery.loadTargets();

                    if (mDietProfileIndex == 0) {
                        getHomeActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setFixedValues();
                            }
                        });
                    }
                }
                catch (Exception e) {
                    // Exceptions without a message are reported by their description.
                    Crondroid.handleError(getActivity(), "Error", e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        }).start();
    }

    /**
     * An empty field is skipped, so the stored number stays. Non-empty text must parse as a
     * double, otherwise NumberFormatException reaches the caller. The athletic switch is stored as
     * "true" or "false", and the level is written on every call.
     */
    private void saveKeto() throws Exception{

        if (!edtKetoProtein.getText().toString().isEmpty()) {
            FenrovoQuery.setPref("macro.keto.protein", Double.parseDouble(edtKetoProtein.getText().toString()));
        }
        if (!edtKetoCarbs.getText().toString().isEmpty()) {
            FenrovoQuery.setPref("macro.keto.carb", Double.parseDouble(edtKetoCarbs.getText().toString()));
        }
        FenrovoQuery.setPref("macro.keto.bonus", Boolean.toString(ketoAthleticSwitch.isChecked()));
        FenrovoQuery.setPref("macro.keto.level", ketoLevel);
    }

    /**
     * Does nothing unless index 5 is selected. The three presets fill fixed numbers and lock the
     * inputs, for example "Moderate" gives protein 1.0, carbs 40.0 and the switch on. Only
     * "Custom" loads the stored values (defaults 1.0, 40.0 and true) and unlocks the inputs.
     */
    private void updateKetoValues() {
        if (mDietProfileIndex == 5) {
            edtKetoProtein.setEnabled(false);
            edtKetoCarbs.setEnabled(false);
            edtKetoProtein.setBackgroundResource(R.drawable.keto_edit_shape_disabled);
            edtKetoCarbs.setBackgroundResource(R.drawable.keto_edit_shape_disabled);
            ketoAthleticSwitch.setEnabled(false);

            // A name outside the four cases matches nothing, which leaves the inputs disabled with
            // their current text.
            switch (ketoLevel) {
                case "Rigorous" : {
                    edtKetoProtein.setText("0.8");
                    edtKetoCarbs.setText("20.0");
                    ketoAthleticSwitch.setChecked(false);
                }
                break;
                case "Moderate" : {
                    edtKetoProtein.setText("1.0");
                    edtKetoCarbs.setText("40.0");
                    ketoAthleticSwitch.setChecked(true);
                }
                break;
                case "Relaxed" : {
                    edtKetoProtein.setText("1.5");
                    edtKetoCarbs.setText("50.0");
                    ketoAthleticSwitch.setChecked(true);
                }
                break;

                // Custom reads stored strings, so whatever saveKeto last wrote is shown here.
                case "Custom" : {
                    edtKetoProtein.setText(FenrovoQuery.getPref("macro.keto.protein", "1.0"));
                    edtKetoCarbs.setText(FenrovoQuery.getPref("macro.keto.carb", "40.0"));
                    ketoAthleticSwitch.setChecked(FenrovoQuery.getBooleanPref("macro.keto.bonus", true));
                    edtKetoProtein.setEnabled(true);
                    edtKetoProtein.setBackgroundResource(R.drawable.keto_edit_shape);
                    edtKetoCarbs.setBackgroundResource(R.drawable.keto_edit_shape);
                    edtKetoCarbs.setEnabled(true);
                    ketoAthleticSwitch.setEnabled(true);
                }
                break;
            }
        }
    }

    /**
     * Redraws the fixed rows. If the nutrient map is empty or any of the five ids that
     * setFixedValues reads units for is missing, it first fetches nutrients on a new thread and
     * then draws on the UI thread. Otherwise it draws at once.
     */
    public void updateFixedValues() {
        if (NutrientInfo.getNutrientsAsMap().isEmpty() || NutrientInfo.get(208)==null || NutrientInfo.get(-1205)==null || NutrientInfo.get(205)==null || NutrientInfo.get(203)==null || NutrientInfo.get(204)==null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FenrovoQuery.getNutrients();
                        getHomeActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setFixedValues();
                            }
                        });
                    }
                    catch (Exception e) {
                        // A fetch failure is only logged, and the rows keep their previous text.
                        Log.e("ds", e.getMessage());
                    }
                }
            }).start();
        }
        else {
            setFixedValues();
        }
    }

    /**
     * For energy, protein, carbs and fat, shows min and max with one decimal and the nutrient's
     * unit. A bound of 1800 shows as "1800.0", formatted in the default locale. A missing target
     * or bound shows a gray "none" with no unit. A row is skipped when either of its views is
     * null.
     */
    private void setFixedValues() {

        Target enTarget = Target.getTarget(208);
        if (edtEnMin != null && enMinUnit != null)
        {
            if (enTarget != null && enTarget.getMin() != null) {
                edtEnMin.setTextColor(getResources().getColor(R.color.black));
                edtEnMin.setText(String.format("%.1f", enTarget.getMin()));
                enMinUnit.setText(NutrientInfo.get(208).getUnit());
            } else {
                edtEnMin.setTextColor(getResources().getColor(R.color.darker_gray));
                edtEnMin.setText("none");
                enMinUnit.setText("");
            }
        }

        if (edtEnMax != null && enMaxUnit != null)
        {
            if (enTarget != null && enTarget.getMax() != null) {
                edtEnMax.setTextColor(getResources().getColor(R.color.black));
                edtEnMax.setText(String.format("%.1f", enTarget.getMax()));
                enMaxUnit.setText(NutrientInfo.get(208).getUnit());
            } else {
                edtEnMax.setTextColor(getResources().getColor(R.color.darker_gray));
                edtEnMax.setText("none");
                enMaxUnit.setText("");
            }

        }


        Target proTarget = Target.getTarget(203);
        if (edtProMin != null && proMinUnit != null)
        {
            if (proTarget != null && proTarget.getMin() != null) {
                edtProMin.setTextColor(getResources().getColor(R.color.black));
                edtProMin.setText(String.format("%.1f", proTarget.getMin()));
                proMinUnit.setText(NutrientInfo.get(203).getUnit());
            } else {
                edtProMin.setTextColor(getResources().getColor(R.color.darker_gray));
                edtProMin.setText("none");
                proMinUnit.setText("");
            }
        }
        if (edtProMax != null && proMaxUnit != null)

        {
            if (proTarget != null && proTarget.getMax() != null) {
                edtProMax.setTextColor(getResources().getColor(R.color.black));
                edtProMax.setText(String.format("%.1f", proTarget.getMax()));
                proMaxUnit.setText(NutrientInfo.get(203).getUnit());
            } else {
                edtProMax.setTextColor(getResources().getColor(R.color.darker_gray));
                edtProMax.setText("none");
                proMaxUnit.setText("");
            }
        }

        // The carb row follows mUseNetCarbs, id -1205 when on and 205 when off, matching the id
        // that gotoEditTarget opens for the same row.
        if (mUseNetCarbs) {
            Target carbTarget = Target.getTarget(-1205);
            if (edtCarbMin != null && carbMinUnit != null) {
                if (carbTarget != null && carbTarget.getMin() != null) {
                    edtCarbMin.setTextColor(getResources().getColor(R.color.black));
                    edtCarbMin.setText(String.format("%.1f", carbTarget.getMin()));
                    carbMinUnit.setText(NutrientInfo.get(-1205).getUnit());
                } else {
                    edtCarbMin.setTextColor(getResources().getColor(R.color.darker_gray));
                    edtCarbMin.setText("none");
                    carbMinUnit.setText("");
                }
            }

            if (edtCarbMax != null && carbMaxUnit != null) {
                if (carbTarget != null && carbTarget.getMax() != null) {
                    edtCarbMax.setTextColor(getResources().getColor(R.color.black));
                    edtCarbMax.setText(String.format("%.1f", carbTarget.getMax()));
                    carbMaxUnit.setText(NutrientInfo.get(-1205).getUnit());
                } else {
                    edtCarbMax.setTextColor(getResources().getColor(R.color.darker_gray));
                    edtCarbMax.setText("none");
                    carbMaxUnit.setText("");
                }
            }
        }
        else {
            Target carbTarget = Target.getTarget(205);
            if (edtCarbMin != null && carbMinUnit != null) {
                if (carbTarget != null && carbTarget.getMin() != null) {
                    edtCarbMin.setTextColor(getResources().getColor(R.color.black));
                    edtCarbMin.setText(String.format("%.1f", carbTarget.getMin()));
                    carbMinUnit.setText(NutrientInfo.get(205).getUnit());
                } else {
                    edtCarbMin.setTextColor(getResources().getColor(R.color.darker_gray));
                    edtCarbMin.setText("none");
                    carbMinUnit.setText("");
                }
            }
            if (edtCarbMax != null && carbMaxUnit != null) {
                if (carbTarget != null && carbTarget.getMax() != null) {
                    edtCarbMax.setTextColor(getResources().getColor(R.color.black));
                    edtCarbMax.setText(String.format("%.1f", carbTarget.getMax()));
                    carbMaxUnit.setText(NutrientInfo.get(205).getUnit());
                } else {
                    edtCarbMax.setTextColor(getResources().getColor(R.color.darker_gray));
                    edtCarbMax.setText("none");
                    carbMaxUnit.setText("");
                }
            }
        }
        // Keeps the label in step with the carb id just drawn.
        fixedCarbsLabel.setText(mUseNetCarbs ? "Net Carbs:" : "Carbs:");

        Target fatTarget = Target.getTarget(204);
        if (edtFatMin != null && fatMinUnit != null) {
            if (fatTarget != null && fatTarget.getMin() != null) {
                edtFatMin.setTextColor(getResources().getColor(R.color.black));
                edtFatMin.setText(String.format("%.1f", fatTarget.getMin()));
                fatMinUnit.setText(NutrientInfo.get(204).getUnit());
            } else {
                edtFatMin.setTextColor(getResources().getColor(R.color.darker_gray));
                edtFatMin.setText("none");
                fatMinUnit.setText("");
            }
        }

        if (edtFatMax != null && fatMaxUnit != null) {
            if (fatTarget != null && fatTarget.getMax() != null) {
                edtFatMax.setTextColor(getResources().getColor(R.color.black));
                edtFatMax.setText(String.format("%.1f", fatTarget.getMax()));
                fatMaxUnit.setText(NutrientInfo.get(204).getUnit());
            } else {
                edtFatMax.setTextColor(getResources().getColor(R.color.darker_gray));
                edtFatMax.setText("none");
                fatMaxUnit.setText("");
            }
        }
    }

    /**
     * Must be called before onCreateView for the container to be cleared there.
     */
    public void setFromProfile() {
        fromProfile = true;
    }

    private boolean fromProfile = false;

    /**
     * An id with no NutrientInfo shows a toast and opens nothing. The target can be null when none
     * is set; it is put in the intent either way.
     */
    private void gotoEditTarget(int nId) {

        NutrientInfo ni = NutrientInfo.get(nId);
        if (ni == null) {
            UIHelper.showToast(getHomeActivity(), "Invalid Nutrient - Id: " + String.valueOf(nId));
            return ;
        }

        Intent intent = new Intent(getHomeActivity(), EditTargetActivity.class);
        intent.putExtra("name", ni.getName());
        intent.putExtra("unit", ni.getUnit());
        Target target = Target.getTarget(nId);
        intent.putExtra("target", target);
        intent.putExtra("from", "dietSettings");
        // The result comes back to onActivityResult under MACRO_SETTINGS_EDIT.
        startActivityForResult(intent, MACRO_SETTINGS_EDIT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            case MACRO_SETTINGS_EDIT:
                if (resultCode == Activity.RESULT_OK)
                {
                    // On RESULT_OK the returned target is put in the user's targets cache first,
                    // so updateFixedValues draws it at once. FenrovoQuery.editTarget then runs on
                    // a background thread.
                    final Target t = (Target)intent.getExtras().get("target");
                    FenrovoApplication.get().getUser_2().getTargetsCache().put(t);
                    updateFixedValues();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FenrovoQuery.editTarget(t);
                            }
                            catch (Exception e) {
                                // Errors without a message are not reported.
                                if (e.getMessage() != null)
                                    Crondroid.handleError(getActivity(), "Error", e.getMessage());
                            }
                        }
                    }).start();
                }
                break;
        }
    }

    /**
     * The stored value is compared against the current setting as its default. FoodCache is
     * adjusted at once, without waiting for the background write.
     */
    private void changeSugarAlcoholSetting() {

        changePref("targets.macros.sugaralcohol", String.valueOf(swIncludeSugar.isChecked()), String.valueOf(FenrovoQuery.includeSugarAlcoholInNetCarbs()));
        FoodCache.adjustNetCarbs(swIncludeSugar.isChecked());

    }
    /**
     * Runs on a new thread. It reads the stored value, using defaultValue when unset, and writes
     * only on a difference. For example, a value of "true" against an unset key with default
     * "true" writes nothing. Failures are only printed.
     */
    private void changePref(final String key, final String value, final String defaultValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!FenrovoQuery.getPref(key, defaultValue).equals(value))
                        FenrovoQuery.setPref(key, value);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only the two switches that registered this listener in setupViews reach here; other ids are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.swIncludeSugarAlcohol:
                changeSugarAlcoholSetting();
                break;
            case R.id.swMacronutrientBreakdown:
                // Saves the switch state after the click, compared against a default of "true".
                changePref("targets.macros", String.valueOf(swFullMacroNutrientBreakdown.isChecked()), String.valueOf(true));
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Keto values are saved when the view is destroyed, only while the keto profile is selected.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // saveKeto reads the keto fields and ketoLevel as they stood when the view was
                    // destroyed.
                    if (mDietProfileIndex == 5)
                        saveKeto();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
