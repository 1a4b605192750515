/*
 * Android fragment for creating or editing a food: its name, one serving measure, a category,
 * comments and per-nutrient amounts. onViewCreated takes the barcode, the food being edited and
 * the amount map from NewFoodActivity, then builds the views. onResume fills the fields from an
 * existing food and calls showData, which loads nutrient definitions in the background if needed
 * and seeds the amount map from the food's per-100-gram values. NutrientAdapter shows the
 * nutrients under sticky category headers; editing an amount or a daily-intake percentage updates
 * the other field and writes the map. save validates the form, converts the map back to
 * per-100-gram values and submits it on a worker thread, while delFood checks the food's usage
 * before DelFoodTask deletes or retires it.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.NewFoodActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.FoodUsage;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddFoodFragment extends BaseFragment {

    /**
     * Lower bound in pixels for the nutrient list's minimum height; setupViews applies it at once
     * and setListHeight clamps to it after layout.
     */
    private final int MIN_LIST_HEIGHT;

    LinearLayout content;
    EditText edtFoodName, edtServingName, edtWeighs;
    StickyListHeadersListView stickyList;
    NutrientAdapter adapter;
    /**
     * Barcode handed over by the activity; save copies it onto the food only when it is non-null.
     */
    String barcode = null;
    /**
     * Existing food being edited, or null when a new food is being created.
     */
    Food food = null;
    /**
     * Set in onResume when a food is present; save then updates the food's default measure instead
     * of always adding a new one.
     */
    boolean isEditingState = false;
    /**
     * Gram weight of the edited food's default measure, used by showData to scale per-100-gram
     * values; it stays 0.0 when there is no food or no such measure.
     */
    double mGrams = 0.0;
    /**
     * Id of the default measure of the edited food, read again in save to find the measure to
     * update.
     */
    int mMeasureId = 0;
    Spinner categorySpinner;
    EditText commentsText;


    public AddFoodFragment() {
        MIN_LIST_HEIGHT = 700;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the current amount map before the form fields are refilled.
        adapterNotify();

        if (food != null) {
            isEditingState = true;
            getHomeActivity().setHeaderbarForEditing();

            edtFoodName.setText(food.getName());
            food.getMeasures();
            // The default measure supplies the serving name and gram weight shown in the form.
            mMeasureId = food.getDefaultMeasureId();
            Measure measure = food.getMeasure(mMeasureId);
            if (measure != null) {
                edtServingName.setText(measure.getName());
                mGrams = measure.getValue();
                edtWeighs.setText(String.valueOf(mGrams));
                // An atomic measure has no meaningful gram weight, so the field is emptied and
                // shows "n/a"; save treats an empty weight as an Atomic measure of 100 grams.
                if(measure.isAtomic()) {
                    edtWeighs.setHint("n/a");
                    edtWeighs.setText("");
                }else {
                    edtWeighs.setHint("");
                }

            }
            if(food.getComments() != null) {
                commentsText.setText(food.getComments());
            }
            categorySpinner.setSelection(food.getCategory());
        } else {
            // A new food starts with an empty weight, which save reads as an atomic serving unless
            // the user types a gram weight.
            edtWeighs.setHint("n/a");
        }

        // Runs on every resume; already-present map entries are kept, so amounts the user typed
        // are not overwritten.
        showData();
    }

    public void adapterNotify() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    void hideKeyboard() {
        // Uses the fragment view's window token, so it only works while the view is attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void setupViews(View rootView) {
        content = (LinearLayout) rootView.findViewById(R.id.foodContent);
        edtFoodName = (EditText) rootView.findViewById(R.id.edtFoodName);
        edtServingName = (EditText) rootView.findViewById(R.id.edtServingName);

        edtWeighs = (EditText) rootView.findViewById(R.id.edtWeighs);
        stickyList = (StickyListHeadersListView) rootView.findViewById(R.id.nutrientList);
        categorySpinner = (Spinner) rootView.findViewById(R.id.category_spinner);
        commentsText = (EditText) rootView.findViewById(R.id.commentText);
        // Screen height kept for setListHeight, which sizes the list from what remains below the
        // form and header.
        windowHeight = Utils.getScreenHeight(getHomeActivity());

        ViewTreeObserver observer = getHomeActivity().getRoot().getViewTreeObserver();
        // One-shot layout listener: heights read before the first layout pass are 0, so
        // setListHeight waits for it and the listener removes itself so it runs once.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getHomeActivity().getRoot().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setListHeight();
            }
        });
        Utils.setSpinnerDropDownColor(getContext(), categorySpinner);
        // The constructor fills nutrientInfoList from whatever nutrient definitions are cached
        // now; if none are, showData rebuilds the list after loading them.
        adapter = new NutrientAdapter(getHomeActivity(), nutrientInfoList);
        stickyList.setAdapter(adapter);
        stickyList.setMinimumHeight(MIN_LIST_HEIGHT);

        // On touch down the list asks its parents not to intercept, so it can scroll inside the
        // outer scrolling layout; interception is allowed again on up or cancel. Returning false
        // lets the list still handle the event itself.
        stickyList.getWrappedList().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Handle ListView touch events.
                return false;
            }
        });
        stickyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // When the user starts dragging the list, the focused field loses focus and the
                // keyboard closes, so no edit stays focused in a row that is about to be recycled.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View view = getHomeActivity().getCurrentFocus();
                    if (view != null) {
                        view.clearFocus();
                    }
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        //hide keyboard when touch empty space
        rootView.findViewById(R.id.add_food_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These three must be read before setupViews, because the adapter it creates looks amounts
        // up in amountMap as soon as rows are drawn.
        barcode = getHomeActivity().getBarcode();
        food = getHomeActivity().getFood();
        amountMap = getHomeActivity().getAmountMap();
        setupViews(view);
    }

    private int windowHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_food, container, false);
        return rootView;
    }

    /**
     * Gives the list the height left below the form and header, with MIN_LIST_HEIGHT as the floor.
     * Example: screen 1920, content 1000, header 150 gives 770; with content 1400 the result 370
     * is raised to 700.
     */
    private void setListHeight() {
        int contentHeight = content.getHeight();
        // The header may be missing, in which case it counts as zero height.
        int headerHeight = (getHomeActivity().getHeaderMain() != null) ? getHomeActivity().getHeaderMain().getHeight() : 0;
        int height = windowHeight - (contentHeight + headerHeight);
        if (height < MIN_LIST_HEIGHT)
            height = MIN_LIST_HEIGHT;
        stickyList.setMinimumHeight(height);
    }

    /**
     * Nutrient id to amount for the current serving, not per 100 grams. It is written by showData
     * seeding and by saveAmounts, read by getView to display rows and by save to compute stored
     * values.
     */
    HashMap<Integer, Double> amountMap = null;
    /**
     * Flattened display rows in category and parent-child order; the adapter holds this same list
     * object.
     */
    List<NutrientInfo> nutrientInfoList = new ArrayList<NutrientInfo>();

    /**
     * Worker thread so the network query and map seeding stay off the UI thread; UI updates are
     * posted back with runOnUiThread, and each post is skipped when the activity is gone.
     */
    void showData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nutrient definitions are fetched only when the static cache is empty; the
                    // header list is then rebuilt on the UI thread so the adapter sees the new
                    // rows.
                    if (NutrientInfo.getNutrients() == null || NutrientInfo.getNutrients().isEmpty()) {
                        FenrovoQuery.getNutrients();
                        if (getHomeActivity() != null) {
                            getHomeActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initHeaderList();
                                    adapterNotify();
                                }
                            });
                        }
                    }

                    // Stored nutrient values are per 100 grams; they are scaled to the serving
                    // weight. Example: 12.0 per 100 g with a 250 g serving gives 12.0 / 100 * 250
                    // = 30.0.
                    if (food != null) {
                        HashMap<Integer, Double> map = (HashMap<Integer, Double>) food.getNutrients();
                        Iterator it = map.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Integer, Double> pair = (Map.Entry<Integer, Double>) it.next();
                            double val = (pair.getValue() / 100.0) * mGrams;
                            // Only missing keys are filled, so values the user already entered
                            // survive repeated resumes.
                            if (!amountMap.containsKey(pair.getKey()))
                                amountMap.put(pair.getKey(), val);
                        }
                    }

                    // Final redraw so the seeded amounts appear in the visible rows.
                    if (getHomeActivity() != null && adapter != null) {
                        getHomeActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapterNotify();
                            }
                        });
                    }
                } catch (QueryException e) {
                    // Only QueryException is caught here; it is printed and passed to
                    // Crondroid.handleError.
                    e.printStackTrace();
                    Crondroid.handleError(getHomeActivity(), "", e);
                }
            }
        }).start();
    }

    /**
     * Rebuilds the display rows per category: each top-level nutrient (no parent) is followed by
     * its descendants, depth first, so children sit directly under their parent and each
     * category's rows stay contiguous for the sticky headers.
     */
    private void initHeaderList() {
        nutrientInfoList.clear();
        for (NutrientInfo.Category c : NutrientInfo.Category.values()) {
            // Copy of the category's nutrients, iterated both here and inside the recursive
            // addNutrientRow.
            List<NutrientInfo> category = new ArrayList<NutrientInfo>(NutrientInfo.getCategory(c));
            for (NutrientInfo ni : category) {
                if (ni.getParentId() == null) {
                    addNutrientRow(ni, category, nutrientInfoList);
                }
            }
        }
    }

    /**
     * Appends ni and then, recursively, every nutrient in the same category whose parent id equals
     * ni's id. The entry with id -1205 is never appended itself, but its children still are.
     * Descendants listed in a different category are not reached from here.
     */
    private void addNutrientRow(NutrientInfo ni, List<NutrientInfo> nutrientList, List<NutrientInfo> sortedList) {
        if (ni.getId() != -1205) {
            sortedList.add(ni);
        }
        for (NutrientInfo ni2 : nutrientList) {
            if (ni2.getParentId() != null && ni2.getParentId() == ni.getId())
                addNutrientRow(ni2, nutrientList, sortedList);

        }


    }

    /**
     * List adapter over the flattened nutrient rows; the header id is the category's ordinal, so
     * consecutive rows of one category share a single sticky header.
     */
    class NutrientAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private LayoutInflater inflater;
        private List<NutrientInfo> nutrientInfos;

        public NutrientAdapter(Context context, List<NutrientInfo> infos) {
            inflater = LayoutInflater.from(context);
            nutrientInfos = infos;
            // Fills the fragment's nutrientInfoList, which nutrientInfos refers to, so later
            // rebuilds by initHeaderList show up after a notify.
            initHeaderList();
        }

        @Override
        public int getCount() {
            return (nutrientInfos == null) ? 0 : nutrientInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return nutrientInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as id; rows have no stable ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.nutrient_info_item, parent, false);

                holder.tvNutrientName = (TextView) convertView.findViewById(R.id.tvNutrientName);
                holder.tvNutrientPercent = (EditText) convertView.findViewById(R.id.tvNutrientPercent);
                holder.tvNutrientUnit = (TextView) convertView.findViewById(R.id.tvNutrientUnit);
                holder.tvNutrientValue = (EditText) convertView.findViewById(R.id.tvNutrientValue);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final NutrientInfo info = nutrientInfos.get(position);
            if (info != null) {
                holder.tvNutrientName.setText(info.getName());
                // Without a reference daily intake no percentage can be computed, so the percent
                // field is hidden.
                if (info.getReferenceDailyIntake() == null)
                    holder.tvNutrientPercent.setVisibility(View.INVISIBLE);
                else
                    holder.tvNutrientPercent.setVisibility(View.VISIBLE);

                holder.tvNutrientUnit.setText(info.getUnit());

                //first remove any existing textwatchers attached to the edittext objects
                TextWatcher valueWatcher = (TextWatcher) holder.tvNutrientValue.getTag();
                if (valueWatcher != null) {
                    holder.tvNutrientValue.removeTextChangedListener(valueWatcher);
                    valueWatcher = null;
                }
                TextWatcher percentWatcher = (TextWatcher) holder.tvNutrientPercent.getTag();
                if (percentWatcher != null) {
                    holder.tvNutrientPercent.removeTextChangedListener(percentWatcher);
                    percentWatcher = null;
                }


                // Amounts show two decimals and the percent is amount / intake * 100 with one
                // decimal. Example: amount 6.0 with intake 20 shows "6.00" and "30.0%".
                final Double amount = amountMap.get(info.getId());
                if (amount != null) {
                    holder.tvNutrientValue.setText(String.format(Locale.US, "%.2f", amount));
                    holder.tvNutrientValue.setTextColor(Color.BLACK);
                    if (info.getReferenceDailyIntake() != null) {
                        holder.tvNutrientPercent.setText(String.format(Locale.US, "%.1f%%", (amount / info.getReferenceDailyIntake()) * 100.0));
                        holder.tvNutrientPercent.setTextColor(Color.BLACK);
                    }
                } else {
                    // With no stored amount both fields are emptied so no recycled row shows old
                    // numbers.
                    holder.tvNutrientValue.getText().clear();
                    holder.tvNutrientPercent.getText().clear();
                }

                //add the change listener afresh
                if (valueWatcher == null) {
                    final ViewHolder rowHolder = holder;
                    TextWatcher newValueWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                            // The percent watcher is detached while this watcher writes the
                            // percent field, otherwise it would fire and rewrite the value field
                            // in a loop; it is reattached from the tag at the end.
                            rowHolder.tvNutrientPercent.removeTextChangedListener((TextWatcher) rowHolder.tvNutrientPercent.getTag());
                            String strValue = rowHolder.tvNutrientValue.getText().toString();
                            // Empty or unparsable input clears the percent; when the intake is
                            // missing or not positive the percent text is left as it was.
                            if (Strings.isNullOrEmpty(strValue)) {
                                rowHolder.tvNutrientPercent.getText().clear();
                            } else {
                                try {
                                    Double dbValue = Double.parseDouble(strValue);
                                    if (info.getReferenceDailyIntake() != null && info.getReferenceDailyIntake() > 0) {
                                        double percent = ((double) dbValue / (double) info.getReferenceDailyIntake()) * 100d;
                                        rowHolder.tvNutrientPercent.setText(String.format(Locale.US, "%.1f", percent) + "%");
                                    }
                                } catch (NumberFormatException e) {
                                    rowHolder.tvNutrientPercent.getText().clear();
                                }
                            }

                            // put the value for this nutrient into the amountsmap
                            saveAmounts(rowHolder.tvNutrientValue, info.getId());
                            rowHolder.tvNutrientPercent.addTextChangedListener((TextWatcher) rowHolder.tvNutrientPercent.getTag());
                        }
                    };
                    holder.tvNutrientValue.setTag(newValueWatcher);
                    holder.tvNutrientValue.addTextChangedListener(newValueWatcher);
                }

                if (percentWatcher == null) {
                    final ViewHolder rowHolder = holder;
                    TextWatcher newPercentWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                            // Mirror of the value watcher: the value watcher is detached while the
                            // amount is written back, and reattached afterwards.
                            rowHolder.tvNutrientValue.removeTextChangedListener((TextWatcher) rowHolder.tvNutrientValue.getTag());
                            // Percent text may carry the "%" written by the value watcher, so it
                            // is stripped before parsing.
                            String strValue = rowHolder.tvNutrientPercent.getText().toString().replace("%", "");
                            if (Strings.isNullOrEmpty(strValue)) {
                                rowHolder.tvNutrientValue.getText().clear();
                            } else {
                                try {
                                    Double dbValue = Double.parseDouble(strValue);
                                    if (info.getReferenceDailyIntake() != null && info.getReferenceDailyIntake() > 0) {
                                        // Amount is the percentage of the daily intake. Example:
                                        // 25% of an intake of 80 gives 20.00 in the value field.
                                        double amount = (dbValue / 100d) * info.getReferenceDailyIntake();
                                        rowHolder.tvNutrientValue.setText(String.format(Locale.US, "%.2f", amount));
                                    }
                                } catch (NumberFormatException e) {
                                    rowHolder.tvNutrientValue.getText().clear();
                                }
                            }

                            // Stores the value field, so amountMap always holds amounts rather
                            // than percentages even when the user typed a percent.
                            saveAmounts(rowHolder.tvNutrientValue, info.getId());
                            rowHolder.tvNutrientValue.addTextChangedListener((TextWatcher) rowHolder.tvNutrientValue.getTag());
                        }
                    };
                    holder.tvNutrientPercent.setTag(newPercentWatcher);
                    holder.tvNutrientPercent.addTextChangedListener(newPercentWatcher);
                }
            }

            //indentation
            if (info.getParentId() != null) {
                if (NutrientInfo.get(info.getParentId()) != null && NutrientInfo.get(info.getParentId()).getParentId() != null) holder.tvNutrientName.setPadding(75, 0, 0, 0);
                else holder.tvNutrientName.setPadding(50, 0, 0, 0);

            } else {
                holder.tvNutrientName.setPadding(0, 0, 0, 0);
            }

            return convertView;
        }

        /**
         * Reads the value field into amountMap; empty or non-numeric text is stored as 0.0, so
         * clearing a field records zero for that nutrient rather than removing it.
         */
        private void saveAmounts(EditText edtValue, int nutrientId) {
            String value = edtValue.getText().toString();
            Double val = 0.0;
            try {
                val = Double.valueOf(value);
            } catch (Exception e) {
                //not a number
            }
            amountMap.put(nutrientId, val);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            final HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.nutrient_info_header, parent, false);
                holder.tvCategory = (TextView) convertView.findViewById(R.id.tvCategoryName);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // Header label is the category enum's constant name.
            String headerText = nutrientInfos.get(position).getCategory().name();
            holder.tvCategory.setText(headerText);
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            return nutrientInfos.get(position).getCategory().ordinal();
        }

        class HeaderViewHolder {
            TextView tvCategory;
        }

        class ViewHolder {
            TextView tvNutrientName;
            EditText tvNutrientPercent;
            TextView tvNutrientUnit;
            EditText tvNutrientValue;
        }
    }


    /**
     * Validates the form, builds or updates the food and its serving measure, converts amounts to
     * per-100-gram values, then saves on a worker thread behind a progress dialog.
     */
    public void save(final boolean isNew) {
        if (getHomeActivity() == null)
            return;

        final String foodName = edtFoodName.getText().toString();
        final String servingName = edtServingName.getText().toString();
        final String amount = edtWeighs.getText().toString();

        // Checks run in order, and each one shows a warning and stops at the first failure: food
        // name, serving name, then weight.
        if (Strings.isNullOrEmpty(foodName) || foodName.trim().isEmpty()) {
            UIHelper.showWarningDialog(getHomeActivity(), "Warning", "Please input food name");
            return;
        }

        if (Strings.isNullOrEmpty(servingName) || servingName.trim().isEmpty()) {
            UIHelper.showWarningDialog(getHomeActivity(), "Warning", "Please input serving name");
            return;
        }

        // Weight is required only when editing a food whose current default measure is by weight;
        // otherwise an empty weight is accepted as atomic.
        if (Strings.isNullOrEmpty(amount) && isEditingState && food.getMeasure(mMeasureId) != null && food.getMeasure(mMeasureId).getType() == Measure.Type.Weight) {
            UIHelper.showWarningDialog(getHomeActivity(), "Warning", "Please input weight");
            return;
        }


        try {
            // Empty weight means an Atomic measure of 100 grams, which makes the conversion factor
            // below 1 so amounts are stored as entered.
            Measure.Type type = (Strings.isNullOrEmpty(amount)) ? Measure.Type.Atomic : Measure.Type.Weight;

            final Double grams = (Strings.isNullOrEmpty(amount)) ? 100.0 : Double.parseDouble(amount);

            // A weight-based serving needs a positive gram value; non-numeric text instead raises
            // NumberFormatException, which the outer catch reports.
            if (type == Measure.Type.Weight && grams <= 0) {
                UIHelper.showWarningDialog(getHomeActivity(), "Warning", "Please input a valid gram weight for the serving size");
                return;
            }

            //modify the food object
            final Food foodToSave;
            if (food != null) {
                foodToSave = food;
            } else {
                foodToSave = new Food();
            }
            // Editing changes the default measure in place when it still exists; otherwise a new
            // measure built from the serving name, grams and type is added.
            if (isEditingState) {
                Measure measure = food.getMeasure(mMeasureId);
                if (measure != null) {
                    measure.setDescription(servingName);
                    measure.setValue(grams);
                    measure.setType(type);
                } else {
                    measure = new Measure(1.0, servingName, grams, type);
                    foodToSave.addMeasure(measure);
                }
            } else {
                Measure measure = new Measure(1.0, servingName, grams, type);
                foodToSave.addMeasure(measure);
            }
            foodToSave.setName(foodName);
            foodToSave.setOwner(FenrovoApplication.get().getUser_2().getUserId());
            if (barcode != null)
                foodToSave.setBarcode(barcode);
            foodToSave.setCategory(categorySpinner.getSelectedItemPosition());
            // Comments are set only when non-blank, so clearing the field does not remove comments
            // an edited food already has.
            if(commentsText.getText().toString() != null && !commentsText.getText().toString().trim().isEmpty()) {
                foodToSave.setComments(commentsText.getText().toString().trim());
            }

            // Serving amounts become per-100-gram values: value * 100 / grams. Example: 30.0 for a
            // 250 g serving gives 30.0 * 100 / 250 = 12.0.
            for (HashMap.Entry<Integer, Double> entry : amountMap.entrySet()) {
                double val = entry.getValue() * (100.0 / grams);
                foodToSave.setNutrientAmount(entry.getKey(), val);
            }

            // The progress dialog is created on the UI thread and stored in the shared dialog
            // field, which the worker passes on to Utils.addOrEditFood.
            getHomeActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Crondroid.dismiss(dialog);
                    dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // New foods and foods without an id are saved directly; an existing food
                        // first has its usage checked.
                        if(isNew || foodToSave.getFoodId() == 0) {
                            Utils.addOrEditFood(foodToSave, isNew, getActivity(), dialog, barcode);
                        } else {
                            JSONObject jsonObject = FenrovoQuery.foodStats(foodToSave.getFoodId());
                            if (jsonObject != null) {
                                final FoodUsage usage = new FoodUsage(jsonObject);
                                // When the food is already used in servings or ingredients, the
                                // user is asked whether existing usage should change. "Yes" saves
                                // over the current food; "No" saves it as a new food and retires
                                // the original id.
                                if (usage.servings > 0 || usage.ingredients > 0) {
                                    getHomeActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UIHelper.showMessageDialogWithCallback(getActivity(), "Change Existing Usage?",
                                                    Utils.usageString(usage), "Yes", "No",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        Utils.addOrEditFood(foodToSave, isNew, getActivity(), dialog, barcode);
                                                                    } catch (QueryException e) {
                                                                        Crondroid.handleError(getHomeActivity(), "", e);
                                                                    } finally {
                                                                        Crondroid.dismiss(dialog);
                                                                    }
                                                                }
                                                            }).start();
                                                        }
                                                    }, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The food's id is cleared so addOrEditFood treats
                                                                    // it as new; retireFood then receives the original
                                                                    // id and the id the save produced.
                                                                    int originalFoodId = food.getFoodId();
                                                                    try {
                                                                        food.setFoodId(0);
                                                                        Utils.addOrEditFood(food, true, getActivity(), dialog, barcode);
                                                                        FenrovoQuery.retireFood(originalFoodId, food.getFoodId());
                                                                    } catch (QueryException e) {
                                                                        // If the save failed before a new id was assigned,
                                                                        // the original id is put back so the in-memory food
                                                                        // still matches the stored one.
                                                                        if (food.getFoodId() == 0)
                                                                            food.setFoodId(originalFoodId);
                                                                        Crondroid.handleError(getHomeActivity(), "", e);
                                                                    } finally {
                                                                        Crondroid.dismiss(dialog);
                                                                    }
                                                                }
                                                            }).start();
                                                        }
                                                    });
                                        }
                                    });
                                } else {
                                    Utils.addOrEditFood(foodToSave, isNew, getActivity(), dialog, barcode);
                                }
                            } else {
                                // No usage data came back, so the food is saved directly.
                                Utils.addOrEditFood(foodToSave, isNew, getActivity(), dialog, barcode);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the worker dismisses the dialog and is passed to
                        // Crondroid.handleError.
                        Crondroid.dismiss(dialog);
                        Crondroid.handleError(getHomeActivity(), "", e);
                    }
                }
            }).start();


        } catch (NumberFormatException e) {
            UIHelper.showWarningDialog(getHomeActivity(), "Warning", "Please input correct weighs");
        }
    }

    /**
     * Progress dialog shared by save, delFood and DelFoodTask; each dismisses the previous one
     * before showing a new one.
     */
    ProgressDialog dialog = null;

    public void delFood() {
        // Returns without doing anything when Utils.invalidRights reports that the user may not
        // change this food.
        if(Utils.invalidRights(food, getContext())) {
            return;
        }
        // Fetches the food's usage statistics off the UI thread, then lets the user choose between
        // deleting and retiring.
        new AsyncTask<String, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                Crondroid.dismiss(dialog);
                dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
            }

            @Override
            protected JSONObject doInBackground(String... strings) {
                JSONObject object = null;
                // No query runs for a missing food or one with id 0; the result then stays null
                // and nothing further is shown.
                if (food != null && food.getFoodId() != 0) {
                    try {
                        object = FenrovoQuery.foodStats(food.getFoodId());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crondroid.handleError(getHomeActivity(), "", e);
                    }
                }
                return object;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                Crondroid.dismiss(dialog);
                // A null result, including a failed query, ends the flow after the dialog is
                // dismissed.
                if (jsonObject != null) {
                    try {
                        // The first listener deletes the food (retire false), the second retires
                        // it (retire true).
                        UIHelper.deleteUsageDispaly(jsonObject, getActivity(), food.getName(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new DelFoodTask(food, false).execute();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new DelFoodTask(food, true).execute();
                            }
                        });
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes the food on the server, either by deletion or by retiring it, then closes the
     * activity on success.
     */
    class DelFoodTask extends AsyncTask<String, Void, Boolean> {
        private Food food;
        private boolean retire = false;

        public DelFoodTask(Food food, boolean retire) {
            super();
            this.food = food;
            this.retire = retire;
        }

        @Override
        protected void onPreExecute() {
            Crondroid.dismiss(dialog);
            dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
        }

        @Override
        protected Boolean doInBackground(String... terms) {

            boolean b = false;
            if (food != null && food.getFoodId() != 0) {
                try {
                    if (retire) {
                        // Retiring passes 0 as the second id, unlike the save path, which passes
                        // the id of the replacement food.
                        b = FenrovoQuery.retireFood(food.getFoodId(), 0);
                    } else {
                        b = FenrovoQuery.delFoodById(food.getFoodId());
                    }
                } catch (Exception e) {
                    Crondroid.dismiss(dialog);
                    Crondroid.handleError(getHomeActivity(), "", e);
                }
            }

            // False when the food is missing, has id 0, the server call returns false, or it
            // throws.
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            Crondroid.dismiss(dialog);

            // On success the activity returns RESULT_OK with type "delete" and food id 0 and
            // finishes; otherwise a toast reports the failure.
            if (aBoolean) {
                Intent intent = new Intent();
                intent.putExtra("type", "delete");
                intent.putExtra("foodid", 0);
                getHomeActivity().setResult(Activity.RESULT_OK, intent);
                getHomeActivity().finish();
            } else {
                UIHelper.showToast(getHomeActivity(), "Deleting food failed!");
            }
        }
    }

    /**
     * Narrows the base activity to NewFoodActivity, whose barcode, food, amount map and header
     * methods this fragment uses; any other host activity would throw ClassCastException.
     */
    protected NewFoodActivity getHomeActivity() {
        return (NewFoodActivity) super.getHomeActivity();
    }
}
