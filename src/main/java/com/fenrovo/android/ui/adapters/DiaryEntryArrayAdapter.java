/*
 * Adapts a Diary's entry list to ListView rows. getCount and getItem read the diary's entries
 * directly, synchronized on that list, so the ArrayAdapter's own array is never used. getView
 * builds a group header for DiaryGroup entries and an item row for every other entry, choosing
 * icons, amount text and nutrient text by entry type. setCalorieDisplay, formatNutrient and
 * formatAmount do the number formatting. A serving whose food is not yet attached has it fetched
 * on a background thread, and the row is filled in on the UI thread. In multi-select mode, which
 * setMultiSelect switches, checked entries are kept in a set that getMultiSelectedEntries copies
 * out.
 */
package com.fenrovo.android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.model.Note;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.FenrovoQuery;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class DiaryEntryArrayAdapter extends ArrayAdapter<DiaryEntry> {

    private Diary diary;
    private Context context;
    private boolean multiSelect;
    /**
     * Entries checked in multi-select mode. Membership depends on DiaryEntry equality, and the set
     * is emptied on every setMultiSelect call.
     */
    private Set<DiaryEntry> entriesSelected = new HashSet<>();

    /**
     * The superclass gets no list, so its internal array stays empty; this is why getCount and
     * getItem read the diary instead.
     */
    public DiaryEntryArrayAdapter(Context context, int resource, Diary diary) {
        super(context, resource);
        this.context = context;
        this.diary = diary;
    }

    public int getCount() {
        // Locks the same list object that getItem locks, so the size is read while no other code
        // synchronizing on that list is changing it.
        synchronized (diary.getEntries()) {
            return (diary.getEntries().size());

        }
    }

    public DiaryEntry getItem(int index) {
        ArrayList<DiaryEntry> entries = diary.getEntries();
        synchronized (entries) {
            // An index at or past the end returns null instead of throwing, for example index 5 on
            // five entries. getView then treats the null as a blank row.
            if (entries.size() > index) {
                return entries.get(index);
            }
            return null;
        }
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // When entry is null, none of the branches below run and the row passed in is returned as
        // given, or an empty view when no row was passed in.
        final DiaryEntry entry = getItem(position);
        if (entry == null && row == null) {
            row = new View(context);
        }
        if (entry != null) {
            if (entry instanceof DiaryGroup) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Every call inflates a fresh row and ignores the row passed in, so each
                // visibility and colour set below starts from the layout's defaults.
                row = inflater.inflate(R.layout.diary_group_item, parent, false);

                // Perform some swipe display logic.
                ImageView optionGear = (ImageView) row.findViewById(R.id.optionGearImageGroup);
                int entryWidth = (int) context.getResources().getDimension(R.dimen.entry_action_width);
                // Group headers place the gear a third of the action width from the left: a 90 px
                // dimension gives a 30 px margin.
                int effectiveWidth = entryWidth / 3;

                ViewGroup.MarginLayoutParams optionGearPos = (ViewGroup.MarginLayoutParams) optionGear.getLayoutParams();
                optionGearPos.setMargins(effectiveWidth, 0, 0, 0);


                // Set the group information.
                final TextView text = (TextView) row.findViewById(R.id.list_item_section_text);
                final TextView kcal = (TextView) row.findViewById(R.id.kcal_total_text);
                if (text != null) {
                    text.setText(entry.getDescription());
                }

                // Set group kCal visibility according to preference.
                if (kcal != null) {
                    // The header's total comes from diary.getDiaryGroups(), indexed by this
                    // header's group number, not from the header entry itself. It is shown only
                    // when the DG_KCAL preference (default true) is on and the total is nonzero.
                    double averageIntake = diary.getDiaryGroups()[((DiaryGroup) entry).getGroup()].getNutrientAmount();
                    kcal.setVisibility(FenrovoQuery.getBooleanPref("DG_KCAL", true) && averageIntake != 0 ? View.VISIBLE : View.GONE);
                    NutrientInfo nutrient = NutrientInfo.get(FenrovoQuery.getIntPref("DN", 208));
                    // Rounds to a whole number and uses the selected nutrient's unit in lower
                    // case, or "kcal" when NutrientInfo.get returns null. For example, 512.6 gives
                    // "513 kcal".
                    kcal.setText(Math.round(averageIntake) + " " + (nutrient != null ? nutrient.getUnit().toLowerCase() : "kcal"));
                    kcal.setTextColor(0xff666666);

                    // Hidden when nutrient information is hidden or no nutrient is selected
                    if (FenrovoQuery.isNutrientInformationHidden() || FenrovoQuery.getIntPref("DN", 208) == 0) {
                        kcal.setVisibility(View.GONE);
                    }
                }
                // Marks the active group with white text on a green background, replacing the grey
                // colour set earlier.
                if (diary.getActiveGroupId() == DiaryGroup.getGroup(entry)) {
                    text.setTextColor(0xffFFFFFF);
                    kcal.setTextColor(0xffFFFFFF);
                    row.findViewById(R.id.list_diary_entry_container).setBackgroundColor(Color.parseColor("#159152"));
                }
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.diary_list_item, parent, false);

                // Perform some swipe display logic.
                ImageView optionGear = (ImageView) row.findViewById(R.id.optionGearImage);
                int entryWidth = (int) context.getResources().getDimension(R.dimen.entry_action_width);
                // Item rows use a quarter of the action width for the gear's left margin and half
                // of that for the delete icon's right margin. A 120 px dimension gives 30 and 15.
                int effectiveWidth = entryWidth / 4;

                ViewGroup.MarginLayoutParams optionGearPos = (ViewGroup.MarginLayoutParams) optionGear.getLayoutParams();
                optionGearPos.setMargins(effectiveWidth, 0, 0, 0);
                ImageView deleteGear = (ImageView) row.findViewById(R.id.deleteEntryImage);
                ViewGroup.MarginLayoutParams deleteGearPos = (ViewGroup.MarginLayoutParams) deleteGear.getLayoutParams();
                deleteGearPos.setMargins(0, 0, effectiveWidth / 2, 0);

                // change Item bg-color
                if (position % 2 == 0) {
                    row.findViewById(R.id.list_diary_entry_container).setBackgroundResource(R.drawable.diary_entry_backcolor2);
                } else {
                    row.findViewById(R.id.list_diary_entry_container).setBackgroundResource(R.drawable.diary_entry_backcolor1);
                }

                ((TextView) row.findViewById(R.id.nameLabel)).setText(entry.getDescription());


                // show Item type with icon

                row.findViewById(R.id.llAmount).setVisibility(View.VISIBLE);
                // Both detail sections start visible, and the type branches below hide the ones
                // that don't apply.
                row.findViewById(R.id.llDetail).setVisibility(View.VISIBLE);
                if (entry instanceof Exercise) {
                    ((ImageView) row.findViewById(R.id.itemIcon)).setImageResource(R.drawable.ic_exercise);
                } else if (entry instanceof Biometric) {
                    ((ImageView) row.findViewById(R.id.itemIcon)).setImageResource(R.drawable.ic_biometric);
                    row.findViewById(R.id.llDetail).setVisibility(View.GONE);
                } else if (entry instanceof Note) {
                    try {
                        // Any photo in a note's metadata shows the second icon. A JSON failure is
                        // reported through Crondroid.handleError with the context cast to
                        // Activity, so the adapter's context must be an Activity.
                        if(((Note)entry).getPhotosFromMeta().length()>0){
                            ImageView photoattachedimage = (ImageView)row.findViewById(R.id.itemIcon2);
                            photoattachedimage.setVisibility(View.VISIBLE);
                            photoattachedimage.setImageResource(R.drawable.photo_attached);

                        }
                    } catch (JSONException e) {
                        Crondroid.handleError((Activity) this.getContext(), "Error", "Error reading photos from note");
                    }
                    ((ImageView) row.findViewById(R.id.itemIcon)).setImageResource(R.drawable.ic_note);
                    row.findViewById(R.id.llAmount).setVisibility(View.GONE);
                    row.findViewById(R.id.llDetail).setVisibility(View.GONE);
                } else if (entry instanceof Serving) {
                    final Serving serving = (Serving) entry;

                    // With the food attached, the name is read in the serving's translation. The
                    // icon is the pill for category 24, the recipe icon for recipes, and the food
                    // icon otherwise.
                    if(serving.getFood()!=null) {
                        ((TextView) row.findViewById(R.id.nameLabel)).setText(serving.getFood().getName(serving.getTranslationId()));

                        if(serving.getFood().getCategory() == 24)
                            ((ImageView) row.findViewById(R.id.itemIcon)).setImageResource(R.drawable.ic_pill);
                        else if(serving.getFood().isRecipe()){
                            ((ImageView) row.findViewById(R.id.itemIcon)).setImageResource(R.drawable.ic_recipe);
                        } else{
                            ((ImageView) row.findViewById(R.id.itemIcon)).setImageResource(R.drawable.ic_food);
                        }
                    }
                    else {
                        // Load the food in the background, then fill in the row on the UI thread
                        final View finalRow = row;
                        // The thread calls FenrovoQuery.getFood and then posts work to the UI
                        // thread. That work does nothing unless serving.getFood() is non-null by
                        // then, so the row is only refilled once the food is reachable from the
                        // serving.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try{
                                    FenrovoQuery.getFood(serving.getFoodId());
                                    // Skips posting when the host activity is finishing or
                                    // destroyed. The UI runnable checks again because the activity
                                    // can change state between posting and running.
                                    if(getContext()==null || ((Activity) getContext()).isFinishing() || ((Activity) getContext()).isDestroyed())
                                        return;

                                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                                        public void run() {
                                            if(serving==null || serving.getFood()==null || finalRow==null || getContext()==null  || ((Activity) getContext()).isFinishing())
                                                return;

                                            boolean destroyed = ((Activity) getContext()).isDestroyed();
                                            try{
                                                if(!destroyed) {
                                                    if(serving.getFood().getCategory() == 24)
                                                        ((ImageView) finalRow.findViewById(R.id.itemIcon)).setImageResource(R.drawable.ic_pill);
                                                    else if(serving.getFood().isRecipe()){
                                                        ((ImageView) finalRow.findViewById(R.id.itemIcon)).setImageResource(R.drawable.ic_recipe);
                                                    } else {
                                                        ((ImageView) finalRow.findViewById(R.id.itemIcon)).setImageResource(R.drawable.ic_food);
                                                    }
                                                    ((TextView) finalRow.findViewById(R.id.nameLabel)).setText(serving.getFood().getName(serving.getTranslationId()));
                                                    // Units that begin with a digit are read as a count
                                                    // of a measure: amount 2 with "100 g" gives "2.0 ×
                                                    // 100 g", while "cup" gives "2.0 cup".
                                                    if( serving.getUnits().matches("\\d.*") ){
                                                        ((TextView) finalRow.findViewById(R.id.amountLabel)).setText(formatAmount(serving) + " × " + serving.getUnits());
                                                    }else{
                                                        ((TextView) finalRow.findViewById(R.id.amountLabel)).setText(formatAmount(serving) + " " + serving.getUnits());
                                                    }
                                                    // Any exception here is printed and swallowed, so a
                                                    // failed refill leaves the row as it was first
                                                    // drawn.
                                                    setCalorieDisplay(serving, finalRow);
                                                }
                                            }catch(Exception e){
                                                e.printStackTrace();
                                                return;
                                            }

                                        }
                                    });
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        t.start();
                    }
                } else {
                    ((ImageView) row.findViewById(R.id.itemIcon)).setImageResource(R.drawable.ic_food);
                }

                // amount




                if( entry.getUnits().matches("\\d.*") ){
                    ((TextView) row.findViewById(R.id.amountLabel)).setText(formatAmount(entry) + " × " + entry.getUnits());
                }else{
                    ((TextView) row.findViewById(R.id.amountLabel)).setText(formatAmount(entry) + " " + entry.getUnits());
                }

                ((TextView) row.findViewById(R.id.unitLabel)).setVisibility(View.GONE);

                // Biometrics and notes show their amount and units in the nutrient slot, in the
                // neutral colour. For a note, formatAmount returns "", so that label is empty.
                if (entry instanceof Biometric || entry instanceof Note) {
                    ((TextView) row.findViewById(R.id.caloriesLabel)).setText(formatAmount(entry));
                    ((TextView) row.findViewById(R.id.amountUnitLabel)).setText(entry.getUnits());
                    ((TextView) row.findViewById(R.id.caloriesLabel)).setTextColor(context.getResources().getColor(R.color.calorie_normal_color));
                    ((TextView) row.findViewById(R.id.amountUnitLabel)).setTextColor(context.getResources().getColor(R.color.calorie_normal_color));
                } else {
                    // For a serving whose food is still loading, this runs with the entry as it is
                    // now, and the background task calls setCalorieDisplay again after the food
                    // arrives.
                    setCalorieDisplay(entry, row);
                }
            }
        }

        // Group headers have no selection layer, so only item rows take part in multi-select.
        if(entry != null &&  !(entry instanceof DiaryGroup)){
            if (multiSelect) {
                row.findViewById(R.id.list_diary_entry_container).setVisibility(View.VISIBLE);
                // Raises the container above its siblings in the row and lays it out again so the
                // selection layer is drawn on top.
                row.findViewById(R.id.list_diary_entry_container).bringToFront();
                row.findViewById(R.id.list_diary_entry_container).requestLayout();

                if (position % 2 == 0) {
                    row.findViewById(R.id.white_bg_select).setBackgroundResource(R.drawable.diary_entry_backcolor2);
                } else {
                    row.findViewById(R.id.white_bg_select).setBackgroundResource(R.drawable.diary_entry_backcolor1);
                }
                row.findViewById(R.id.multiSelectLayout).setVisibility(View.VISIBLE);
                final View finalrow = row;
                // The listener captures this row's entry and view, then toggles set membership and
                // the icon in place without calling notifyDataSetChanged.
                row.findViewById(R.id.white_bg_select).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (entriesSelected.contains(entry)) {
                            ((ImageView) finalrow.findViewById(R.id.multiSelectItem)).setImageResource(R.drawable.icon_uncheck);
                            entriesSelected.remove(entry);
                        } else {
                            ((ImageView) finalrow.findViewById(R.id.multiSelectItem)).setImageResource(R.drawable.icon_multiselect);
                            entriesSelected.add(entry);
                        }

                    }
                });
                // Sets the icon from the current selection, so a row rebuilt while scrolling keeps
                // its checked state.
                if (entriesSelected.contains(entry)) {
                    ((ImageView) finalrow.findViewById(R.id.multiSelectItem)).setImageResource(R.drawable.icon_multiselect);
                } else {
                    ((ImageView) finalrow.findViewById(R.id.multiSelectItem)).setImageResource(R.drawable.icon_uncheck);
                }
            } else {
                // Only hides the checkbox layer. Selections are cleared by setMultiSelect, not
                // here.
                row.findViewById(R.id.multiSelectLayout).setVisibility(View.GONE);
            }
        }

        return row;
    }


    private void setCalorieDisplay(DiaryEntry entry, View row) {
        // The label shows formatNutrient's text, but its colour is chosen from
        // entry.getCalories().
        String displayText = formatNutrient(entry);

        if (Strings.isNullOrEmpty(displayText)) {
            row.findViewById(R.id.llAmount).setVisibility(View.VISIBLE);
        } else {
            ((TextView) row.findViewById(R.id.caloriesLabel)).setText(displayText);
            if(entry instanceof Serving){
                NutrientInfo nutrientInfo = NutrientInfo.get(FenrovoQuery.getIntPref("DN", 208));
                if (nutrientInfo != null) {
                    ((TextView) row.findViewById(R.id.amountUnitLabel)).setText(nutrientInfo.getId() == 208 ? "kcal" : nutrientInfo.getName() + " (" + nutrientInfo.getUnit() + ")");
                }
            }

            // Calories are rounded to a tenth before the sign test, so small negatives count as
            // good. -0.04 and -0.05 both round to 0 and get the good colour, while -0.06 becomes
            // -0.1 and gets the bad colour.
            if (Math.round( entry.getCalories() * 10. )/10. >= 0) {
                ((TextView) row.findViewById(R.id.caloriesLabel)).setTextColor(context.getResources().getColor(R.color.calorie_good_color));
                ((TextView) row.findViewById(R.id.amountUnitLabel)).setTextColor(context.getResources().getColor(R.color.calorie_good_color));
            } else {
                ((TextView) row.findViewById(R.id.caloriesLabel)).setTextColor(context.getResources().getColor(R.color.calorie_bad_color));
                ((TextView) row.findViewById(R.id.amountUnitLabel)).setTextColor(context.getResources().getColor(R.color.calorie_bad_color));
            }
        }

        // Servings and exercises hide the nutrient when nutrient information is hidden or none is selected
        if ((FenrovoQuery.isNutrientInformationHidden() || FenrovoQuery.getIntPref("DN", 208) == 0) &&
                (entry instanceof Serving || entry instanceof Exercise)) {
            ((TextView) row.findViewById(R.id.amountUnitLabel)).setVisibility(View.GONE);
            ((TextView) row.findViewById(R.id.caloriesLabel)).setVisibility(View.GONE);
        }
    }

    /**
     * Gets the string representation for the nutrient display for an entry.
     *
     * @param entry Diary entry.
     * @return String representation of the selected nutrient for servings, or the calories otherwise.
     */
    public String formatNutrient(DiaryEntry entry) {
        double value;

        if (entry instanceof Serving) {
            // Servings report the nutrient picked by the DN preference (default 208). Every other
            // entry reports its calories.
            int nutrientType = FenrovoQuery.getIntPref("DN", 208);
            value = ((Serving) entry).getNutrientAmount(nutrientType);
        } else {
            value = entry.getCalories();
        }
        // Rounds to one decimal through Math.round, which rounds halves upward. 12.345 becomes
        // "12.3", and -2.45 becomes -24 tenths, giving "-2.4".
        return String.valueOf(  ((double)Math.round(value*10.)) / 10. );
    }

    public String formatAmount(DiaryEntry entry) {
        if (entry instanceof Note) {
            return "";
        }
        // Uses the same one-decimal rounding, so 1.25 becomes 13 tenths and gives "1.3". Notes
        // return an empty string instead.
        return String.valueOf(  ((double)Math.round(entry.getAmount()*10.)) / 10 );
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        // Switching the mode either way drops every checked entry.
        entriesSelected.clear();
    }

    public List<DiaryEntry> getMultiSelectedEntries() {
        // Returns a copy so callers can't change the adapter's set. The order follows HashSet
        // iteration, not the diary's order.
        return new ArrayList<>(entriesSelected);
    }
}
