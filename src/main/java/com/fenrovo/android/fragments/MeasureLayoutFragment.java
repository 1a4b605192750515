/*
 * Lets the user edit the measures of the food held by the host AddRecipeActivityV2, one list row
 * per measure with editable description, amount and value fields. onResume fetches that food and
 * passes it to update, which picks the measure mode, refreshes the list and shows the summed
 * ingredient weight. The list adapter reads food.getMeasures() directly, so every change to the
 * food (add, remove, edit, mode switch) is followed by notifyDataSetChanged. The spinner switches
 * between servings-per-recipe and weight modes, and onChangeMeasureType converts the existing
 * measures between them. The fields food, servingMode and justAdded are shared by the click
 * handlers, the watchers and the adapter.
 */
package com.fenrovo.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.AddRecipeActivityV2;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Ingredient;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MeasureLayoutFragment extends BaseFragment {

    /**
     * Type given to measures created by the add button; update and onChangeMeasureType keep it in
     * step with the spinner.
     */
    private Measure.Type servingMode = Measure.Type.Recipe;
    /**
     * Only update assigns this, and only with a non-null food, so a null argument never clears it.
     */
    private Food food;
    private TextView totalGrams;
    /**
     * Set by the add button and cleared by getView once that measure's row is bound.
     */
    private volatile Measure justAdded;
    private TextView measureTypeLabel;
    private ListView listView;
    private Spinner spinnerRecipeMeasureType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedState) {
        View mView = inflater.inflate(R.layout.measure_layout_view, container, false);
        // init ends by calling update, so a food delivered before the view existed is applied
        // here.
        init(mView);
        return mView;
    }

    private void init(View v) {
        totalGrams = (TextView) v.findViewById(R.id.tvTotalGrams);
        measureTypeLabel = (TextView) v.findViewById(R.id.measureTypeLabel);
        measureTypeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same condition under which update leaves the spinner visible: only foods with id
                // 0 may change mode.
                if(spinnerRecipeMeasureType!=null && food!=null && food.getFoodId()==0 ) {
                    spinnerRecipeMeasureType.performClick();
                }
            }
        });
        v.findViewById(R.id.btnAddIngredient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new measure starts as one "Serving" with amount 1 and value 1, in the current
                // mode; it is stored only when a food is present.
                Measure m = new Measure();
                m.setType(servingMode);
                m.setAmount(1);
                m.setDescription("Serving");
                m.setValue(1);
                if(food!=null) {
                    food.addMeasure(m);
                }

                // justAdded is set before the refresh below, so the rebinding getView can find the
                // new row and open the keyboard on it.
                clearFocus();
                Utils.hideKeyboard(getContext(), getView());
                justAdded = m;
                if(listView!=null && listView.getAdapter()!=null) {
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        listView = (ListView) v.findViewById(R.id.listRecipeIngredient);

        spinnerRecipeMeasureType = (Spinner) v.findViewById(R.id.spinnerRecipeMeasureType);
        // Spinner position 0 means servings per recipe and position 1 means weight, as read by
        // update and onChangeMeasureType.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item_rightalign,
                Arrays.asList(getResources().getStringArray(R.array.recipeMeasureType)));
        typeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spinnerRecipeMeasureType.setAdapter(typeAdapter);
        spinnerRecipeMeasureType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
              onChangeMeasureType();
            }

            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

            }
        });
        Utils.setSpinnerDropDownColor(getContext(), spinnerRecipeMeasureType);

        listView.setAdapter(new MeasureListAdapter(getContext()));
        // Starting a touch scroll drops focus and hides the keyboard while rows are recycled.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    clearFocus();
                    Utils.hideKeyboard(getContext(), getView());
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        // With a null food this still refreshes the list, and the total if a food was set earlier.
        update(food);
    }

    private void clearFocus() {

        // Assumes the fragment is attached, since getActivity is dereferenced directly.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
    }

    /**
     * Applies a food and refreshes the view. A null argument keeps the current food but still
     * refreshes the list and the total. Mode is weight when the food uses any Weight measure,
     * giving spinner position 1 and the label "Grams". Otherwise it is position 0 and "Servings
     * Per Recipe".
     */
    public void update(Food food) {
        if(food!=null) {
            this.food = food;
            if(spinnerRecipeMeasureType!=null) {
                boolean weight = food.usesMeasureType(Measure.Type.Weight);
                // The false argument turns off the animation for this programmatic selection.
                spinnerRecipeMeasureType.setSelection(weight?1:0, false);
                measureTypeLabel.setText(weight?"Grams":"Servings Per Recipe");
                servingMode = weight?Measure.Type.Weight :Measure.Type.Recipe;
                // Foods with a non-zero id lose the spinner, so only the label is shown for them.
                if(food.getFoodId() != 0) {
                    spinnerRecipeMeasureType.setVisibility(View.GONE);
                }
            }
        }

        if(listView!=null && listView.getAdapter()!=null) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }

        // Sums value times amount over ingredients whose measure is neither Volume nor Atomic. For
        // example, 2 × 28.35 plus 100 × 1 gives 156.7, shown as "157g".
        double grams = 0;
        if(this.food != null && this.food.getIngredients()!=null && totalGrams!=null) {
            for (Ingredient i : this.food.getIngredients()) {
                if(i.getMeasure()!=null
                        && i.getMeasure().getType()!= Measure.Type.Volume
                        && i.getMeasure().getType() != Measure.Type.Atomic) {
                    grams += i.getMeasure().getValue() * i.getAmount();
                }
            }
            totalGrams.setText("Total Recipe Weight - " +Math.round(grams)+ "g");
        }
    }

    /**
     * Does nothing for a null context. A view already on screen gets focus and the keyboard at
     * once. Otherwise a one-shot attach listener defers both until the view is attached, and the
     * listener removes itself on attach or detach.
     */
    public void showVirtualKeyboard(final Context context, final View view) {
        if(context!=null) {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(view.isShown()) {
                view.requestFocus();
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            } else {
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        // Posting runs the request after the attach pass, when focus can be taken.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.requestFocus();
                                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                        view.removeOnAttachStateChangeListener(this);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        view.removeOnAttachStateChangeListener(this);
                    }
                });
            }
        }
    }

    /**
     * Cached child views of a measure row, stored as the row view's tag.
     */
    public static class MeasureViewHolder {
        EditText value;
        EditText num;
        EditText name;
        Button btnRemove;
    }

    /**
     * Rows are positions in food.getMeasures(), with a count of 0 when there is no food or no
     * list.
     */
    private class MeasureListAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        /**
         * Positions drawn as empty rows, plus rows striped as if they were the row before them,
         * used only for the background parity.
         */
        private Set<Integer> skipped = new HashSet<>();

        public MeasureListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return getMeasureCount();
        }

        private int getMeasureCount() {
            int count = 0;
            if (food != null) {
                List<Measure> measures = food.getMeasures();
                if(measures!=null) {
                    count += measures.size();
                }
            }

            return count;
        }

        /**
         * Returns null past the end of the list; requires food to be non-null.
         */
        private Measure getMeasure(int position) {
            List<Measure> measures = food.getMeasures();
            if(measures!=null && position < measures.size()) {
                return measures.get(position);
            }

            return null;
        }


        @Override
        public Object getItem(int position) {
            Measure measure = getMeasure(position);
            return measure;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when a measure is removed.
            return (long) position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = null;
            final Measure measure = getMeasure(position);
            // Built-in gram, ounce and whole-recipe measures are shown as empty rows
            if(measure.isGrams() && !measure.isAtomic() ||
               measure.isOz() ||
               food.isRecipe() && (measure.isFullRecipe() ||  measure.isRecipeGrams()) ) {
                // Recording the position lets the next row keep the stripe sequence unbroken.
                skipped.add(position);
                view = inflater.inflate(R.layout.empty_list_item, parent, false);
            } else  {


                MeasureViewHolder holder = null;
                // Empty rows carry no tag, so they are never reused as measure rows.
                if(convertView!=null && convertView.getTag()!=null) {
                    holder = (MeasureViewHolder)convertView.getTag();
                    view = convertView;
                } else {
                    view = inflater.inflate(R.layout.measure_item_view, parent, false);
                    holder = new MeasureViewHolder();
                    holder.name = (EditText) view.findViewById(R.id.edtMeasureName);
                    holder.value = (EditText) view.findViewById(R.id.edtMeasureValue);
                    holder.num = (EditText) view.findViewById(R.id.edtMeasureNum);
                    holder.btnRemove = (Button) view.findViewById(R.id.btnRemove);
                    view.setTag(holder);
                }
                // A row after a skipped position takes the previous position's parity and marks
                // itself skipped too. With position 0 empty, position 1 checks 0 (even colour) and
                // position 2 checks 1 (white). This depends on the previous position having been
                // bound first.
                int check = position;
                if(skipped.contains(position-1)) {
                    skipped.add(position);
                    check = position-1;
                } else {
                    // Otherwise a stale mark from an earlier binding is cleared so normal parity
                    // returns.
                    skipped.remove(position);
                }
                // Even check values get the fixed parsed colour, and odd ones get the white
                // resource.
                if(check % 2 == 0) {
                    view.setBackgroundColor(Color.parseColor("#F2F2F2"));
                } else {
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                }

                if(holder==null || measure==null) {
                    return view;
                }

                // Watchers live in each EditText's tag. They are detached before setText so
                // filling a recycled row doesn't write this row's text into the measure it showed
                // before.
                TextWatcher nameWatcher = (TextWatcher) holder.name.getTag();
                if(nameWatcher!=null) {
                    holder.name.removeTextChangedListener(nameWatcher);
                    nameWatcher = null;
                }

                TextWatcher numWatcher = (TextWatcher) holder.num.getTag();
                if(numWatcher!=null) {
                    holder.num.removeTextChangedListener(numWatcher);
                    numWatcher = null;
                }

                TextWatcher valueWatcher = (TextWatcher) holder.value.getTag();
                if(valueWatcher!=null) {
                    holder.value.removeTextChangedListener(valueWatcher);
                    valueWatcher = null;
                }

                // Doubles are turned into text by concatenation, so a value of 1 appears as "1.0".
                holder.value.setText(measure.getValue()+"");
                holder.name.setText(measure.getDescription());
                holder.num.setText(measure.getAmount()+"");

                // The measure is looked up by position at click time, not taken from this binding.
                holder.btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.hideKeyboard(getContext(), getActivity().getWindow().getDecorView());
                        food.removeMeasure(getMeasure(position));
                        if(listView!=null && listView.getAdapter()!=null) {
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });

                // Always true here, since every watcher was cleared above, so each binding gets
                // fresh watchers tied to its own measure.
                if(nameWatcher==null) {
                    final MeasureViewHolder holderF2 = holder;
                    nameWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                            // Writing only when the text differs stops setText of the same
                            // description from re-triggering the write. The watcher detaches
                            // itself around the update.
                            if(!holderF2.name.getText().toString().equals(measure.getDescription())) {
                                holderF2.name.removeTextChangedListener((TextWatcher) holderF2.name.getTag());
                                String strValue = holderF2.name.getText().toString();
                                measure.setDescription(strValue);
                                // A new description can turn the measure into a built-in kind,
                                // which checkDuplicate then removes.
                                checkDuplicate(measure);
                                holderF2.name.addTextChangedListener((TextWatcher) holderF2.name.getTag());
                            }
                        }
                    };
                    holder.name.setTag(nameWatcher);
                    holder.name.addTextChangedListener(nameWatcher);
                }
                if(numWatcher==null) {
                    final MeasureViewHolder holderF3 = holder;
                    numWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Compares against the amount's text form, so typing "2" over "2.0"
                            // still parses and stores 2.0.
                            if(!holderF3.num.getText().toString().equals(measure.getAmount()+"")) {
                                holderF3.num.removeTextChangedListener((TextWatcher) holderF3.num.getTag());
                                String strValue = holderF3.num.getText().toString();
                                try {
                                    measure.setAmount(Double.parseDouble(strValue));
                                    checkDuplicate(measure);
                                } catch (Exception e) {
                                    // Text that doesn't parse, such as an empty field, stores
                                    // amount 0 and skips the duplicate check.
                                    measure.setAmount(0);
                                }
                                holderF3.num.addTextChangedListener((TextWatcher) holderF3.num.getTag());
                            }
                        }
                    };
                    holder.num.setTag(numWatcher);
                    holder.num.addTextChangedListener(numWatcher);
                }


                if(valueWatcher==null) {
                    final MeasureViewHolder holderF4 = holder;
                    valueWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Unlike the other two fields, value is written back on every change
                            // without comparing first.
                            holderF4.value.removeTextChangedListener((TextWatcher) holderF4.value.getTag());
                            String strValue = holderF4.value.getText().toString();
                            try {
                                measure.setValue(Double.parseDouble(strValue));
                                checkDuplicate(measure);
                            } catch (Exception e) {
                                measure.setValue(0);
                            }
                            holderF4.value.addTextChangedListener((TextWatcher) holderF4.value.getTag());
                        }
                    };
                    holder.value.setTag(valueWatcher);
                    holder.value.addTextChangedListener(valueWatcher);
                }

                // A freshly added measure opens the keyboard on its amount field the first time its
                // row is bound.
                if(measure!=null && measure == justAdded) {
                    showVirtualKeyboard(context, holder.num);
                    justAdded = null;
                }
            }

            return view;
        }
    }

    /**
     * Uses the same test that getView uses to draw empty rows. A measure edited into a gram, ounce
     * or, for recipes, a whole-recipe kind is removed from the food and the list is refreshed.
     * Requires food to be non-null.
     */
    private void checkDuplicate(Measure measure) {
        if((measure.isGrams() && !measure.isAtomic())
                || measure.isOz()
                || (food.isRecipe() && (measure.isFullRecipe() || measure.isRecipeGrams()))
                ) {
            food.removeMeasure(measure);
            if(listView!=null && listView.getAdapter()!=null) {
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private void onChangeMeasureType() {
        if(food!=null) {
            // The spinner stays disabled while measures are converted.
            spinnerRecipeMeasureType.setEnabled(false);
            // Switching to servings: weight measures in grams or ounces are removed, and other
            // weight measures become Recipe with value total / value. For example, a 600 g recipe
            // and a 150 g measure give 4. A zero-valued "full recipe" measure gets 1.
            if (spinnerRecipeMeasureType.getSelectedItemPosition() == 0) {
                servingMode = Measure.Type.Recipe;
                measureTypeLabel.setText("Servings Per Recipe");
                double total = food.getRecipeWeight();
                // The loop walks a copy of the list taken before any removal.
                for (Measure m : new ArrayList<>(food.getMeasures())) {
                    if (m.getType() == Measure.Type.Weight) {
                        if(m.isGrams() || m.isOz()) {
                            food.removeMeasure(m);
                        } else {
                            m.setType(Measure.Type.Recipe);
                            if (m.getValue() > 0) {
                                m.setValue(total / m.getValue());
                            } else if (m.getDescription().equals("full recipe")) {
                                m.setValue(1);
                            }
                        }
                    }
                }
            } else {
                // Switching to weight: each recipe measure becomes Weight. A recipe-grams measure
                // gets value 1 and others get total / value, so a 600 g recipe with 4 servings
                // gives 150. Zero values are left unchanged.
                servingMode = Measure.Type.Weight;
                measureTypeLabel.setText("Grams");

                double total = food.getRecipeWeight();
                boolean hasGrams = false;
                for (Measure m : food.getMeasures()) {
                    if (m.isRecipe()) {
                        if (m.isRecipeGrams()) {
                            m.setType(Measure.Type.Weight);
                            m.setValue(1);
                        } else {
                            m.setType(Measure.Type.Weight);
                            if (m.getValue() > 0) {
                                m.setValue(total / m.getValue());
                            }
                        }
                    }
                    if (m.isGrams() || m.isRecipeGrams()) {
                        hasGrams = true;
                    }
                }

                // Adds the shared GRAM measure when no gram measure was found, after the loop has
                // finished.
                if(!hasGrams) {
                    food.addMeasure(Measure.GRAM);
                }
            }
            spinnerRecipeMeasureType.setEnabled(true);
        }
        // The list is refreshed even when there is no food.
        if(listView!=null && listView.getAdapter()!=null) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }

    }

    /**
     * When the fragment becomes visible after it has already resumed, onResume is called again to
     * reload the food.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is cast to AddRecipeActivityV2, so this fragment requires that activity.
        if(Utils.isValidActivity(getActivity())) {
            update(((AddRecipeActivityV2)getActivity()).getFood());
        }
    }
}
