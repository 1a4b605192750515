/*
 * Builds the diary group settings screen: a nutrient column picker, switches for group subtotals
 * and calorie totals, a spinner choosing the group for device imports, and one editable row per
 * default diary group. onCreateView inflates the layout and hands off to initValues. initValues
 * fills the sorted nutrient list and, for gold accounts only, wires each control to a preference
 * writer; for other accounts every control opens the gold gate fragment instead. Each change is
 * saved through FenrovoQuery on a background thread, and each setDiaryGroupPref write then
 * rebuilds the spinner and its position map on the UI thread. The nutrient picker runs as a
 * separate activity whose choice comes back as a list index through onActivityResult.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.SingleChoiceActivity;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DiaryGroupEditFragment extends BaseFragment {

    private Spinner diaryGroupSpinner;
    private Switch showGroups, showCalories;
    private Button chooseColumn;
    /**
     * A copy of NutrientInfo.getNutrients() plus a None entry, sorted by name. Positions in this
     * list are what the picker activity receives and returns, so its order must stay the same
     * between chooseNutrient and onActivityResult.
     */
    ArrayList<NutrientInfo> nutrientList;
    /**
     * Position in nutrientList of the chosen column, sent to the picker as the preselected row.
     * getNutrientSelected and onActivityResult overwrite it; the starting value stays only if the
     * stored nutrient id is not found.
     */
    private int nuNutrientIndex = 25;
    private LinearLayout showGroupsLinear, showCaloriesLinear, showGroupsInDiary, showDeviceImportGroup;
    /**
     * Maps a spinner position to a zero-based diary group index, counting only groups that are
     * switched on. refreshSpinner rebuilds it.
     */
    Map<Integer, Integer> groupMap;
    /**
     * Kept after onCreateView so refreshSpinner can get a context when it runs from the write
     * callbacks.
     */
    View rootView;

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
        //Remove all views if any present.
        if (container != null) {
            // Clears anything left in the container before inflating. The view is inflated with
            // attachToRoot false, so the fragment framework adds it itself.
            container.removeAllViews();
        }
        rootView = inflater.inflate(R.layout.fragment_diary_group_edit, container, false);
        showGroups = (Switch) rootView.findViewById(R.id.show_diary_groups_switch);
        showCalories = (Switch) rootView.findViewById(R.id.show_calorie_totals);
        chooseColumn = (Button) rootView.findViewById(R.id.btn_choose_column);
        showGroupsLinear = (LinearLayout) rootView.findViewById(R.id.layoutShowGroupSubtotals);
        showCaloriesLinear = (LinearLayout) rootView.findViewById(R.id.layoutShowGroupSubtotals);
        showGroupsInDiary = (LinearLayout) rootView.findViewById(R.id.showGroupsInDiary);
        showDeviceImportGroup = (LinearLayout) rootView.findViewById(R.id.layoutImportDeviceGroup);
        diaryGroupSpinner = (Spinner) rootView.findViewById(R.id.spinnerChooseDeviceGroup);


        // Every view field above must be set first, since both the gold and non-gold branches of
        // initValues attach listeners to them.
        initValues(rootView);
        return rootView;
    }

    private void initValues(View rootView) {
        // Copies into a new list, so the None entry is added to this screen's list only.
        nutrientList = new ArrayList<NutrientInfo>(NutrientInfo.getNutrients());
        NutrientInfo noneOption = new NutrientInfo();
        noneOption.setId(0);
        noneOption.setName("None");
        nutrientList.add(noneOption);
        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones. The
        // None entry lands by its name, not at the end.
        Collections.sort(nutrientList, new Comparator<NutrientInfo>() {
            @Override
            public int compare(NutrientInfo t1, NutrientInfo t2) {
                return t1.getName().compareTo(t2.getName());
            }
        });
        //modify the energy name to "Calories"
        for (NutrientInfo info : nutrientList) {
            if (info.getName().equals("Energy")) {
                info.setName("Calories");
                break;
            }
        }
        LinearLayout groupContainer = (LinearLayout) rootView.findViewById(R.id.layout_diary_group_container);
        chooseColumn = (Button) rootView.findViewById(R.id.btn_choose_column);
        // When nutrient information is hidden, the button is disabled and, below, shows None
        // whatever column is stored.
        chooseColumn.setEnabled(!FenrovoQuery.isNutrientInformationHidden());
        chooseColumn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseNutrient();
            }
        });
        // Looks up the stored column id, default 208, which also moves nuNutrientIndex to that
        // entry's position. If the id is not in the list, NutrientInfo.get(208) is tried; only if
        // that is null too is the button hidden.
        NutrientInfo selectedNutrient = getNutrientSelected(FenrovoQuery.getIntPref("DN", 208));
        if (FenrovoQuery.isNutrientInformationHidden())
            selectedNutrient = noneOption;
        if (selectedNutrient == null) {
            selectedNutrient = NutrientInfo.get(208);
        }
        if (selectedNutrient != null) {
            chooseColumn.setText(selectedNutrient.getName());
        } else {
            chooseColumn.setVisibility(View.GONE);
        }
        // Only gold accounts get working controls. The stored DG_ON and DG_KCAL flags default to
        // off.
        if (FenrovoQuery.isGold()) {
            showGroups.setChecked(FenrovoQuery.getBooleanPref("DG_ON", false));
            showCalories.setChecked(FenrovoQuery.getBooleanPref("DG_KCAL", false));

            showCalories.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setShowCalories(showCalories.isChecked());
                }
            });

            showGroups.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setShowGroups(showGroups.isChecked());
                }
            });
            // The spinner and groupMap must exist before the selection listener is attached,
            // because setDeviceDiaryGroupPref reads groupMap on every selection.
            refreshSpinner();
            diaryGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    setDeviceDiaryGroupPref();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Rows go into groupContainer at fixed child indexes, so this depends on the children
            // the layout already holds.
            buildDiaryGroupLayout(groupContainer);
        } else {
            // For non-gold accounts, the switches and their surrounding rows all open the gold
            // gate instead of saving anything.
            showGroupsLinear.setClickable(true);
            showCaloriesLinear.setClickable(true);
            showDeviceImportGroup.setClickable(true);
            showGroupsInDiary.setClickable(true);

            View.OnClickListener listern = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goldGateTransaction();
                }
            };

            showGroups.setOnClickListener(listern);
            showCalories.setOnClickListener(listern);
            showGroupsLinear.setOnClickListener(listern);
            showCaloriesLinear.setOnClickListener(listern);
            showDeviceImportGroup.setOnClickListener(listern);
            showGroupsInDiary.setOnClickListener(listern);
        }


    }

    //Rebuild the device import group spinner and its position-to-group map.
    private void refreshSpinner() {
        // Runs only on the UI thread because it changes the spinner; background writes post it
        // through runOnUiThread.
        Utils.initDiaryGroupSpinnerForDeviceImport(diaryGroupSpinner, rootView.getContext());
        groupMap = getGroupMap(FenrovoApplication.getDiary().getDiaryGroups());
    }

    /**
     * Linear search by id. When the id is absent it returns null and leaves nuNutrientIndex
     * unchanged. For example, if the match is fifth in the sorted list, nuNutrientIndex becomes 4.
     */
    private NutrientInfo getNutrientSelected(int nutrientId) {
        NutrientInfo result = null;
        int x = 0;
        for (NutrientInfo info : nutrientList) {
            if (nutrientId == info.getId()) {
                result = info;
                nuNutrientIndex = x;
                break;
            }
            x++;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        final Dialog dialog;
        // Any other result code, such as a cancelled picker, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Crondroid.PICK_NUTRIENT:
                    Bundle bundle = intent.getExtras();
                    // This local shadows the field. "selected" is a position in nutrientList, not
                    // a nutrient id, and it is copied to the field only when it differs from
                    // "selected_old".
                    int nuNutrientIndex = bundle.getInt("selected");
                    int selected_old = bundle.getInt("selected_old");
                    if (selected_old != nuNutrientIndex) {
                        this.nuNutrientIndex = nuNutrientIndex;

                        // The button text changes at once on the UI thread; the id is stored
                        // afterwards.
                        final NutrientInfo selectedNutrient = nutrientList.get(nuNutrientIndex);
                        chooseColumn.setText(selectedNutrient.getName());

                        // The save runs off the UI thread behind a progress dialog. The dialog is
                        // dismissed after the try block, so it closes on both success and failure.
                        dialog = ProgressDialog.show(getHomeActivity(), "", "Saving...", true);
                        //Save the newly selected nutrient column in the background
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Stores the nutrient id, not the list position, under DN,
                                    // then calls FenrovoQuery.getProfile. A failure in either step
                                    // reaches handleError with the exception message.
                                    FenrovoQuery.setPref("DN", selectedNutrient.getId());
                                    FenrovoQuery.getProfile();

                                } catch (Exception e) {
                                    Crondroid.handleError(getHomeActivity(), "Error", e.getMessage());
                                }
                                Crondroid.dismiss(dialog);
                            }
                        }).start();


                    }
                    break;
            }

        }
    }

    private void chooseNutrient() {
        Intent myIntent = new Intent(getHomeActivity(), SingleChoiceActivity.class);
        myIntent.putExtra("title", "Select Nutrient");
        // The list goes out as an array in sorted order, so the index returned in "selected" can
        // be read back from nutrientList.
        myIntent.putExtra("list", nutrientList.toArray());
        myIntent.putExtra("selected", nuNutrientIndex);
        SingleChoiceActivity.Convertor convertor = new TrendsFragment.NutrientInfoRepresentator();
        myIntent.putExtra("convertor", convertor);

        // The choice comes back to onActivityResult under Crondroid.PICK_NUTRIENT.
        startActivityForResult(myIntent, Crondroid.PICK_NUTRIENT);
        getHomeActivity().overridePendingTransition(R.anim.move_in_left, R.anim.move_out_left);
    }

    private void buildDiaryGroupLayout(LinearLayout container) {
        // Row padding of 8 dp on the sides and 10 dp on top and bottom, converted to pixels for
        // setPadding.
        int layoutPaddingLeftRight = (int) Utils.convertDpToPixel(8, getContext());
        int layoutPaddingTopBottom = (int) Utils.convertDpToPixel(10, getContext());

        // One row for each entry in DiaryGroup.GROUP_DEFAULTS. Group numbers are x + 1, so x = 0
        // is group 1, with keys DG01 and DG01ON.
        for (int x = 0; x < DiaryGroup.GROUP_DEFAULTS.length; x++) {
            final int finalx = x;

            //Horizontal diary group row configuration
            LinearLayout diaryGroupLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            diaryGroupLayout.setLayoutParams(lp);
            diaryGroupLayout.setPadding(layoutPaddingLeftRight, layoutPaddingTopBottom, layoutPaddingLeftRight, layoutPaddingTopBottom);
            diaryGroupLayout.setGravity(Gravity.CENTER_VERTICAL);
            diaryGroupLayout.setOrientation(LinearLayout.HORIZONTAL);

            //Group number text configuration
            TextView groupNumberText = new TextView(getContext());
            groupNumberText.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            groupNumberText.setLayoutParams(lp5);
            groupNumberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            groupNumberText.setText("Group " + (x + 1) + ":  ");

            //Edit Name text field configuration
            final EditText textView = new EditText(getContext());
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.light_blue));
            // A stored name under DG0 plus the group number wins; otherwise the default from
            // GROUP_DEFAULTS is shown.
            textView.setText(FenrovoQuery.getPref("DG0" + (x + 1), DiaryGroup.GROUP_DEFAULTS[x]));
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(lp2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            //Send server update when focus changes
            textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    setDiaryGroupname(finalx + 1, textView.getText().toString());
                }
            });

            //A View that is put between the edit name text and diary group switch to separate them out almost as far as possible
            View emptyView = new View(getContext());
            // Zero width with weight 1 lets this view take all leftover width, which pushes the
            // switch to the right edge.
            emptyView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

            //Diary group switch configuration
            final Switch diarySwitch = new Switch(getContext());
            // The initial state comes from FenrovoQuery.isDiaryGroupOn for the one-based group
            // number.
            diarySwitch.setChecked(FenrovoQuery.isDiaryGroupOn(x + 1));
            LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            diarySwitch.setLayoutParams(lp4);
            diarySwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setDiaryGroupOn(finalx + 1, diarySwitch.isChecked());
                }
            });

            //Add the different views to the diary group layout
            diaryGroupLayout.addView(groupNumberText);
            diaryGroupLayout.addView(textView);
            diaryGroupLayout.addView(emptyView);
            diaryGroupLayout.addView(diarySwitch);

            //Add the diary group layout to the outer diary group container
            container.addView(diaryGroupLayout, x + 3 + x); //Offset by the three leading children, plus one line separator per earlier row
            //Configure the line separation between layouts!
            View lineView = new View(getContext());
            // Row x sits at child index 2x + 3 and this separator at 2x + 4, so x = 0 gives 3 and
            // 4, and x = 1 gives 5 and 6. The container must already hold at least three children,
            // or addView throws.
            LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lineView.setLayoutParams(lp6);
            lineView.setBackgroundColor(Color.BLACK);
            container.addView(lineView, x + 4 + x); //Placed directly after the row added above
        }
    }

    private void setDiaryGroupOn(int groupNumber, boolean on) {
        // Stored as the string "true" or "false" under DG0, the group number and ON, for example
        // DG03ON for group 3.
        setDiaryGroupPref("DG0" + groupNumber + "ON", Boolean.toString(on));
    }

    private void setDiaryGroupname(int groupNumber, String name) {
        // Saves the text as typed under DG0 plus the group number; empty text is saved too.
        setDiaryGroupPref("DG0" + groupNumber, name);
    }

    private void setShowCalories(boolean show) {
        setDiaryGroupPref("DG_KCAL", Boolean.toString(show));
    }

    private void setDeviceDiaryGroupPref() {
        // Compares the stored import group, default 0, with the group index mapped from the
        // selected position, and writes only when they differ. For example, if groups 1 and 3 are
        // on, position 1 maps to index 2, so picking it over a stored 0 saves "2".
        if (FenrovoQuery.getIntPref("DIDEVIMP", 0) != groupMap.get(diaryGroupSpinner.getSelectedItemPosition())) {
            setDiaryGroupPref("DIDEVIMP", Integer.toString(groupMap.get(diaryGroupSpinner.getSelectedItemPosition())));
        }
    }

    private void setShowGroups(boolean show) {
        setDiaryGroupPref("DG_ON", Boolean.toString(show));
    }

    /**
     * Every successful write rebuilds the spinner and groupMap on the UI thread, so switching a
     * group on or off changes the positions that setDeviceDiaryGroupPref looks up. A failed write
     * is logged and reported to the user, and the switch or text keeps what the user entered.
     */
    private void setDiaryGroupPref(final String pref, final String value) {
        //Spawn thread so not to block activity execution!
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FenrovoQuery.setPref(pref, value);//Set desired preference
                    // The refresh is posted to the UI thread because refreshSpinner changes views.
                    getHomeActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSpinner();
                        }
                    });

                } catch (Exception e) {
                    // Log.e gets the message only when it is non-null; otherwise the stack trace
                    // is printed. handleError still receives the message, which may be null.
                    if (e.getMessage() != null) {
                        Log.e("DG", e.getMessage());
                    } else {
                        e.printStackTrace();
                    }
                    Crondroid.handleError(getHomeActivity(), "Error", e.getMessage());
                }
            }
        }).start();

    }

    /**
     * Only groups.length is read from the array; whether a group is on comes from
     * FenrovoQuery.isDiaryGroupOn. Enabled groups are numbered one after another, so with three
     * groups and group 2 off the map is 0 to 0 and 1 to 2. With all groups off the map is empty.
     */
    private Map<Integer, Integer> getGroupMap(DiaryGroup[] groups) {
        int y = 0;
        Map<Integer, Integer> m = new HashMap<>();
        for (int x = 0; x < groups.length; x++) {
            if (FenrovoQuery.isDiaryGroupOn(x + 1)) {
                m.put(y++, x);
            }
        }

        return m;
    }

    private void goldGateTransaction() {
        GoldGateFragment frag = new GoldGateFragment();
        FragmentManager manager2 = getFragmentManager();
        FragmentTransaction transaction2 = manager2.beginTransaction();
        // Added to the back stack under Profile, so Back returns to this screen.
        // executePendingTransactions runs the replace at once rather than on a later pass.
        transaction2.addToBackStack("Profile");
        transaction2.replace(R.id.realtabcontent, frag, "Profile");
        transaction2.commit();
        manager2.executePendingTransactions();
    }

}
