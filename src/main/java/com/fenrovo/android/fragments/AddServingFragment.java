/*
 * Lets the user choose an amount and a measure for one food, shows the resulting energy and macro
 * totals as the inputs change, and then saves the result as a new diary serving, an edited
 * serving, or a recipe ingredient handed back to the calling activity. State comes from the
 * fragment arguments or, if there are none, from the saved instance state, through init, before
 * setupViews binds and wires the views. Every amount or measure change reruns updateValues, which
 * recomputes the labels and the pie chart. getServing builds a Serving from the current inputs and
 * is shared by saving, the nutrition summary and the favourite star. Network work runs off the
 * main thread in AsyncTasks or plain threads, and results are posted back to the UI thread before
 * the host ServingsActivity is finished with a result.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.activities.SummaryActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.FavouriteFood;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.caches.FoodCache;
import com.fenrovo.android.ui.adapters.MeasureFoodAdapter;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.fenrovo.android.widget.MacroPieChart;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;

public class AddServingFragment extends BaseFragment {
    /**
     * Tag passed to every Log call in this class.
     */
    private static String TAG = "AddServingFragment";

    /**
     * Mode flag compared against Crondroid constants; it picks the button label, the save path,
     * and whether getServing reuses the existing serving. init defaults it to ADD_SERVING when the
     * bundle lacks it.
     */
    private int fromWhere;
    private Food food;
    /**
     * Existing serving, read only in the edit modes; in EDIT_SERVING mode getServing writes the
     * current inputs into this same instance.
     */
    private Serving serving;
    /**
     * Base order for new servings; when a diary group is chosen it is combined with the group
     * through DiaryGroup.toOrder.
     */
    private int order;
    /**
     * Selects which translation of the food name is shown and stored; 0 when absent from the
     * bundle.
     */
    private int translationId;
    private String barcode;
    private Spinner diaryGroupSpinner;
    private AdView ad;
    private TextView listedNutrientsLabel,carbsTextLabel;
    private Spinner measureBox;
    private ImageView favStar;
    private EditText amountBox;
    private TextView foodNameLabel, energyLabel, proteinLabel, carbsLabel, fatLabel, alternateText, alternateLink, tvMoreDetailsButton, calorieBreakdownLabel;
    private MacroPieChart pieChart;
    private Button saveButton, cancelButton;
    /**
     * Progress dialog for the more-details load, shown on the main thread and dismissed by the
     * worker thread or by its posted runnable.
     */
    ProgressDialog dialog = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focusing the box and selecting its text lets typing replace whatever is there.
        amountBox.requestFocus();
        amountBox.selectAll();
        // Tablets force the soft keyboard open through the window's input mode, and phones hide
        // it.
        if (Crondroid.isTablet(getHomeActivity())) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
        // Without a food after init there is nothing to edit, so the host activity is closed.
        if (food == null) {
            if (Utils.isValidActivity(getHomeActivity()))
                getHomeActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // hideKeyboard reads the window token from getView, so it must run while the view still
        // exists, as it does here.
        hideKeyboard();
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones init reads, so a restored bundle goes through the same path as
        // the arguments. food and serving are written only when non-null, while barcode may be
        // stored as null.
        outState.putInt("FromWhere", fromWhere);
        if(food != null) {
            outState.putParcelable("food", food);
        }
        outState.putInt("order", order);
        if(serving != null) {
            outState.putParcelable("serving", serving);
        }
        outState.putString("barcode", barcode);
        outState.putInt("translationId", translationId);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments take precedence: when they exist the saved state is ignored, even after
        // recreation. With neither bundle, food stays null and onResume closes the activity.
        Bundle bundle = getArguments();
        if(bundle != null){
            init(bundle);
        }else if(savedInstanceState != null){
            init(savedInstanceState);
        }
        setupViews(view);
    }

    /**
     * Missing keys leave order at 0, the parcelables and barcode at null, and translationId at 0.
     */
    private void init(Bundle bundle){
        fromWhere = bundle.getInt("FromWhere", Crondroid.ADD_SERVING);
        food = bundle.getParcelable("food");
        order = bundle.getInt("order");
        serving = bundle.getParcelable("serving");
        barcode = bundle.getString("barcode");
        translationId = bundle.getInt("translationId", 0);
    }

    /**
     * Needs an attached activity and a non-null view, or the lookups throw.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_serving, container, false);
    }

    /**
     * Reads food, serving and fromWhere, so it must run after init. The order is: diary group row,
     * view binding, input listeners, measure list and mode-specific text, button handlers, header
     * check, then the favourite star.
     */
    void setupViews(View view) {
        ad = (AdView) view.findViewById(R.id.ad_add_serving);
        Utils.initAd(ad);
        // The group selector appears only when the preference is on, the diary has groups,
        // fromWhere is neither 16 nor 29, and isGold holds. Otherwise the spinner is left null,
        // which tells getServing to skip group ordering.
        if (FenrovoQuery.getBooleanPref("DG_ON", false) && FenrovoApplication.getDiary().getDiaryGroups() != null && fromWhere != 16 &&
                fromWhere != 29 && FenrovoQuery.isGold()) {
            view.findViewById(R.id.diaryGroupSelectionView).setVisibility(View.VISIBLE);
            diaryGroupSpinner = (Spinner) view.findViewById(R.id.diaryGroupSpinner);
            Utils.initDiaryGroupSpinner(diaryGroupSpinner, view.getContext(), fromWhere == Crondroid.ADD_SERVING, serving, FenrovoApplication.getDiary());
        } else {
            diaryGroupSpinner = null;
            view.findViewById(R.id.diaryGroupSelectionView).setVisibility(View.GONE);
        }

        foodNameLabel = (TextView) view.findViewById(R.id.foodNameLabel);
        amountBox = (EditText) view.findViewById(R.id.amountBox);
        measureBox = (Spinner) view.findViewById(R.id.measureBox);
        saveButton = (Button) view.findViewById(R.id.addButton);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        listedNutrientsLabel = (TextView) view.findViewById(R.id.listedNutrientsLabel);
        energyLabel = (TextView) view.findViewById(R.id.energyLabel);
        proteinLabel = (TextView) view.findViewById(R.id.proteinLabel);
        carbsLabel = (TextView) view.findViewById(R.id.carbsLabel);
        carbsTextLabel = (TextView) view.findViewById(R.id.serving_summary_carb_label);
        fatLabel = (TextView) view.findViewById(R.id.fatLabel);
        pieChart = (MacroPieChart) view.findViewById(R.id.pieChart);
        tvMoreDetailsButton = (TextView) view.findViewById(R.id.tv_more_details);
        calorieBreakdownLabel = (TextView) view.findViewById(R.id.tvCalorieBreakdown);
        alternateText = (TextView) view.findViewById(R.id.alternateText);
        alternateLink = (TextView) view.findViewById(R.id.alternateLink);
        favStar = (ImageView) view.findViewById(R.id.add_serving_fav_star);

        // Hides the whole nutrient section instead of filling it.
        if (FenrovoQuery.isNutrientInformationHidden()) {
            view.findViewById(R.id.servingNutrientInfo).setVisibility(View.GONE);
        }

        // Only afterTextChanged does work; each edit recomputes the totals through updateValues.
        amountBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateValues();
            }
        });

        // When showAds holds, the ad is INVISIBLE, which keeps its layout space, while the amount
        // box has focus, and visible again once focus leaves.
        amountBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (FenrovoQuery.showAds()) {
                    ad.setVisibility(hasFocus ? View.INVISIBLE : View.VISIBLE);
                }
            }
        });

        // Touch restores focusability; returning false lets the normal touch handling, such as
        // cursor placement, continue.
        amountBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        // Done clears focus, which fires the focus listener above and shows the ad again;
        // returning false lets the keyboard's default action run as well.
        amountBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    amountBox.clearFocus();
                }
                return false;
            }
        });

        // Choosing a measure, or losing the selection, recomputes the totals just as an amount
        // edit does.
        measureBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                updateValues();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                updateValues();
            }

        });

        // Without a food, the alternate row is hidden and the measure spinner gets no adapter.
        if (food != null) {
            foodNameLabel.setText(food.getName(translationId));

            // The alternate row is shown only when the alternate id is non-zero and FoodCache
            // returns a food; on a cache miss the row keeps its layout visibility.
            if (food.getAlternateId() != 0) {
                final Food alternateFood = FoodCache.get(food.getAlternateId());
                if (alternateFood != null) {
                    view.findViewById(R.id.alternateLayout).setVisibility(View.VISIBLE);
                    alternateText.setText(Utils.fromHtml("Want better data? We found a similar food with <b>" + alternateFood.getNutrients().size() + " Listed nutrients:</b>"));
                    alternateLink.setText(alternateFood.getName());
                    alternateLink.setPaintFlags(alternateLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    alternateLink.setClickable(true);
                    alternateLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Replaces this fragment with a new one for the alternate food,
                            // carrying over order, fromWhere and barcode. serving and
                            // translationId are not passed, so the new fragment reads
                            // translationId as 0.
                            com.fenrovo.android.fragments.AddServingFragment addServingFragment = new com.fenrovo.android.fragments.AddServingFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("order", order);
                            bundle.putParcelable("food", alternateFood);
                            bundle.putParcelable("diary", FenrovoApplication.getDiary());
                            bundle.putInt("FromWhere", fromWhere);
                            if (barcode != null)
                                bundle.putString("barcode", barcode);
                            addServingFragment.setArguments(bundle);
                            relaunchFragment(addServingFragment);
                        }
                    });


                }
            } else {
                view.findViewById(R.id.alternateLayout).setVisibility(View.GONE);
            }

            // Spinner entries come from MeasureFoodAdapter.makeAdapterList(food); the selection
            // loops below treat an index in getMeasures as the same spinner position.
            ArrayAdapter<MeasureFoodAdapter> adapter = new ArrayAdapter<MeasureFoodAdapter>(
                    getHomeActivity(), android.R.layout.simple_spinner_item,
                    MeasureFoodAdapter.makeAdapterList(food));

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            measureBox.setAdapter(adapter);
            // The loop has no break, so if several measures match the default id the last one is
            // selected; a match only at index 2 selects position 2.
            for (int i = 0; i < food.getMeasures().size(); i++) {
                if (food.getMeasures().get(i).getID() == food.getDefaultMeasureId()) {
                    measureBox.setSelection(i);
                }
            }
        } else {
            view.findViewById(R.id.alternateLayout).setVisibility(View.GONE);
        }

        // Add modes start with empty text and the hint "1.0"; updateValues and getServing fall
        // back to the hint when the text is empty, so an untouched box means an amount of 1.0.
        if (fromWhere == Crondroid.ADD_RECIPE || fromWhere == Crondroid.ADD_SERVING) {
            saveButton.setText("ADD SERVING");
            amountBox.setText("");
            amountBox.setHint("1.0");

        } else if (fromWhere == Crondroid.EDIT_SERVING || fromWhere == Crondroid.EDIT_RECIPE_INGREDIENT) {
            // Edit modes put the existing amount in the hint, so a blank box keeps the old amount.
            // The measure is matched against the serving's food measures, using the same index as
            // the spinner built from food.
            if (serving != null && serving.getFood() != null) {
                saveButton.setText("EDIT SERVING");
                foodNameLabel.setText(serving.getFood().getName(serving.getTranslationId()));
                for (int i = 0; i < serving.getFood().getMeasures().size(); ++i) {
                    if (serving.getFood().getMeasures().get(i).getID() == serving.getMeasureId()) {
                        measureBox.setSelection(i);
                    }
                }

                amountBox.setHint(Utils.formatAmount(serving.getAmount()));
                amountBox.setText("");
            } else {
                // An edit without a serving or its food leaves through back and returns early, so
                // the save, cancel and details handlers, the header check and the star are never
                // set up.
                getHomeActivity().onBackPressed();
                return;
            }
        }

        // Recipe modes return the serving to the calling activity as a result, with no network
        // call; ADD_SERVING runs AddServingTask, and any other mode runs EditServingTask. A
        // NumberFormatException from getServing is caught, and the screen is left as it was.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (fromWhere == Crondroid.ADD_RECIPE ||
                            fromWhere == Crondroid.EDIT_RECIPE_INGREDIENT) {
                        Intent intent = new Intent();
                        // The mode travels back so the caller can tell an added ingredient from an
                        // edited one.
                        intent.putExtra("returned_from", fromWhere);
                        intent.putExtra("entry", getServing());
                        getHomeActivity().setResult(Activity.RESULT_OK, intent);
                        getHomeActivity().finish();
                    } else if (fromWhere == Crondroid.ADD_SERVING) {
                        new AddServingTask().execute(getServing());
                    } else {
                        new EditServingTask().execute(getServing());
                    }
                } catch (NumberFormatException e) {

                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getHomeActivity().onBackPressed();
            }
        });


        tvMoreDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shown on the main thread before the worker starts; every path below dismisses
                // it.
                dialog = ProgressDialog.show(getHomeActivity(), "", "Loading ...");

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The day summary is fetched on the worker thread. A null result only
                            // dismisses the dialog, and no screen opens.
                            final Summary summary = FenrovoQuery
                                    .getSummary(getHomeActivity().getCurrentDay());
                            if (summary != null) {
                                getHomeActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Crondroid.dismiss(dialog);

                                        try {
                                            final Intent myIntent = new Intent(
                                                    getHomeActivity(),
                                                    SummaryActivity.class);

                                            Bundle bundle = new Bundle();
                                            // The summary screen gets type 1, a one-element
                                            // servings array built from the current inputs, the
                                            // day summary, the food, the selected measure id, and
                                            // the barcode if there is one.
                                            bundle.putInt("summary_type", 1);
                                            bundle.putParcelableArray("servings", new Serving[]{getServing()});
                                            bundle.putParcelable("summary", summary);
                                            bundle.putParcelable("food", food);

                                            // The cast assumes the spinner has a selection;
                                            // otherwise the exception is caught below and logged.
                                            bundle.putInt("selected_measure", ((MeasureFoodAdapter)measureBox.getSelectedItem()).getMeasure().getID());

                                            if (barcode != null) {
                                                bundle.putString("barcode", barcode);
                                            }

                                            myIntent.putExtras(bundle);
                                            // The launch is posted again and runs only while the
                                            // fragment is still added, so a fragment detached
                                            // during the load starts no activity.
                                            getHomeActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (com.fenrovo.android.fragments.AddServingFragment.this != null && com.fenrovo.android.fragments.AddServingFragment.this.isAdded())
                                                        getHomeActivity().startActivityForResult(myIntent,
                                                                Crondroid.VIEW_NUTRITION_SUMMARY);
                                                }
                                            });

                                        } catch (Exception e) {
                                            if (e.getMessage() != null)
                                                Log.e(TAG, e.getMessage());
                                            else {
                                                String msg = "Error opening more foods details view";
                                                Log.e(TAG, msg);
                                            }
                                        }
                                    }
                                });

                            } else {
                                Crondroid.dismiss(dialog);
                            }
                        } catch (Exception e) {
                            // Any failure in the fetch dismisses the dialog and passes the
                            // exception to handleError, still on the worker thread.
                            Crondroid.dismiss(dialog);
                            Crondroid.handleError(getHomeActivity(), "", e);
                        }
                    }
                }
                );
                t.start();

            }
        });


        try {
            // The header is dropped when the fully measured view is taller than half the screen;
            // for example, a 1920 px screen and a 1100 px view give 1100 > 960, so turnOffHeader
            // runs. Any exception here is only logged.
            WindowManager wm = (WindowManager) getHomeActivity().getSystemService(
                    Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int height = size.y;

            // UNSPECIFIED lets the view report its full natural height, unconstrained by the
            // screen.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int viewHeight = view.getMeasuredHeight();

            //Decide if the header can be turned off
            if (viewHeight > (height / 2)) {
                getHomeActivity().turnOffHeader();
            }


        } catch (Exception e) {
            Log.e(TAG, "header toggle: " + e.getMessage());
        }

        // Star state is set from the favourites map and its toggle is wired only when there is a
        // food.
        if (food != null && getServing() != null) {
            showFavourite();
            favStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    markFavourite();
                }
            });
        }
    }

    /**
     * Each total is the amount times food.getNutrientAmount for the selected measure. The amount
     * comes from the text, or from the hint when the text is empty. With an amount of 2 and a
     * per-unit value of 55.34, 110.68 becomes Math.round(1106.8) = 1107, then 110.7. Text that
     * does not parse throws NumberFormatException, which is caught, so the labels keep their
     * previous values.
     */
    private void updateValues() {
        if (food != null) {

            calorieBreakdownLabel.setVisibility(View.VISIBLE);

            try {
                Measure m = ((MeasureFoodAdapter) measureBox.getSelectedItem()).getMeasure();
                double amount;
                if (amountBox.getText().toString().equals("")) {
                    amount = Double.parseDouble(amountBox.getHint().toString());
                } else {
                    amount = Double.parseDouble(amountBox.getText().toString());
                }
                double energy = amount * food.getNutrientAmount(208, m);
                double protein = amount * food.getNutrientAmount(203, m);
                double carbs;
                // use net carbs if the preference is set
                boolean useNetCarbs = FenrovoQuery.getBooleanPref("targets.macros.netcarbs", true);

                if (useNetCarbs) {
                    carbs = amount * food.getNutrientAmount(-1205, m);
                    carbsTextLabel.setText("Net Carbs : ");

                } else {
                    carbs = amount * food.getNutrientAmount(205, m);
                    carbsTextLabel.setText("Carbs : ");
                }
                double fat = amount * food.getNutrientAmount(204, m);

                // The pie chart takes its own set of nutrient ids, each scaled by the same amount,
                // with -1 as its fifth argument.
                double p = amount * food.getNutrientAmount(-203, m);
                double c = amount * food.getNutrientAmount(-205, m);
                double f = amount * food.getNutrientAmount(-204, m);
                double a = amount * food.getNutrientAmount(-221, m);
                pieChart.setValues(p, c, f, a, -1);
                // Rounding to one decimal before %.1f keeps the shown value steady; String.format
                // without a locale uses the default locale's decimal separator.
                energyLabel.setText(String
                        .format("%.1f", (double) Math.round(energy * 10) / 10));
                proteinLabel.setText(String.format("%.1f",
                        (double) Math.round(protein * 10) / 10));
                carbsLabel.setText(String.format("%.1f",
                        (double) Math.round(carbs * 10) / 10));
                fatLabel.setText(String.format("%.1f",
                        (double) Math.round(fat * 10) / 10));
                listedNutrientsLabel.setText(food.getNutrients().size() + " listed nutrients");

            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * In EDIT_SERVING mode this returns and mutates this.serving; every other mode builds a new
     * Serving on each call. Order, day and translation are set only for ADD_SERVING. A selected
     * diary group other than -1 replaces the order with DiaryGroup.toOrder(group, order). It
     * requires a non-null food and a selected measure.
     */
    private Serving getServing() {
        Serving serving = (fromWhere == Crondroid.EDIT_SERVING) ? this.serving : new Serving();
        if (fromWhere == Crondroid.ADD_SERVING) {
            serving.setOrder(order);
            serving.setDay(getHomeActivity().getCurrentDay());
            serving.setTranslationId(translationId);
        }
        if (diaryGroupSpinner != null && FenrovoApplication.getDiary().getDiaryGroups() != null && diaryGroupSpinner.getSelectedItem() != null) {
            int group = Utils.getDiaryEntryDiaryGroupSelection(diaryGroupSpinner, FenrovoApplication.getDiary());
            if (group != -1) {
                serving.setOrder(DiaryGroup.toOrder(group, order));
            }
        }
        serving.setFoodId(food.getFoodId());
        serving.setMeasureId(((MeasureFoodAdapter) measureBox
                .getSelectedItem()).getMeasure().getID());
        try {
            // This first parse only tests the text; any failure, including empty text, falls
            // through to the hint. If the hint does not parse either, the NumberFormatException
            // reaches the caller.
            Double.parseDouble(amountBox.getText().toString().trim());
            serving.setAmount(Double.parseDouble(amountBox.getText().toString().trim()));
        } catch (Exception e) {
            serving.setAmount(Double.parseDouble(amountBox.getHint().toString()));
        }

        return serving;
    }

    /**
     * Opens the keyboard by setting the window's soft input mode rather than calling the input
     * method directly.
     */
    public void showKeyboard() {
        getHomeActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Narrowing cast, so the host must be a ServingsActivity or a ClassCastException is thrown.
     */
    @Override
    protected ServingsActivity getHomeActivity() {
        return ((ServingsActivity)super.getHomeActivity());
    }

    /**
     * Needs a parent fragment whose child manager owns container_framelayout.
     * commitAllowingStateLoss permits the swap even after state is saved, and
     * executePendingTransactions applies it at once.
     */
    private void relaunchFragment(Fragment fragment){
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.container_framelayout, fragment);
        transaction.commitAllowingStateLoss();
        getParentFragment().getChildFragmentManager().executePendingTransactions();
    }

    //FAVOURITES-----------------------------------------------
    private void markFavourite() {
        // Toggles the favourite: the star is disabled, the worker sends the opposite of the
        // current membership through apiV2, the local favourites are updated to match, and the
        // icon is refreshed.
        final Serving serving = getServing();
        if (serving != null) {

            favStar.setEnabled(false);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // True when the food is not yet a favourite, meaning this tap adds it.
                        boolean beingMarkedAsFav = !(FenrovoApplication.get().getUser_2().getFavFoods().containsKey(serving.getFoodId()));

                        JSONObject args = new JSONObject();
                        args.put("foodId", serving.getFoodId());
                        args.put("fav", beingMarkedAsFav);
                        args.put("translationId", serving.getTranslationId());

                        FenrovoQuery.apiV2("mark_favourite", args);

                        // The local map changes only after the API call returns without throwing,
                        // so on a failure both the map and the icon stay as they were.
                        if (!beingMarkedAsFav)
                            FenrovoApplication.get().getUser_2().removeFavouriteFood(serving.getFoodId());
                        else
                            FenrovoApplication.get().getUser_2().addFavouriteFood(new FavouriteFood(serving.getFoodId(), serving.getTranslationId()));

                        // The icon is refreshed only while the fragment is still added and
                        // visible.
                        if (com.fenrovo.android.fragments.AddServingFragment.this != null && com.fenrovo.android.fragments.AddServingFragment.this.isAdded() && com.fenrovo.android.fragments.AddServingFragment.this.isVisible())
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showFavourite();
                                    favStar.setEnabled(true);
                                }
                            });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the try whatever its outcome, so the star is re-enabled even on a
                    // failure; a detached fragment has a null activity and skips it.
                    final Activity activity = getActivity();
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                favStar.setEnabled(true);
                            }
                        });
                }
            });

            thread.start();
        }
    }

    /**
     * The icon follows whether the current serving's food id is in the favourites map; because it
     * calls getServing, in EDIT_SERVING mode it also writes the inputs into this.serving.
     */
    private void showFavourite() {
        if (FenrovoApplication.get().getUser_2().getFavFoods().containsKey(getServing().getFoodId())) {
            favStar.setImageResource(R.drawable.fav_star);
        } else {
            favStar.setImageResource(R.drawable.fav_star_unselected);
        }
    }


    /**
     * Sends an edited serving with a blocking progress dialog. The result is the serving on
     * success, or null after a QueryException, and only a non-null result finishes the host with
     * RESULT_OK.
     */
    class EditServingTask extends AsyncTask<Serving, Void, Serving> {

        private ProgressDialog dialog;

        protected void onPreExecute() {
            dialog = ProgressDialog.show(getHomeActivity(), "",
                    "Saving changes...", true);
        }

        @Override
        protected Serving doInBackground(Serving... servings) {

            Serving toRet = null;

            try {
                // Only QueryException is caught, and handleError is called from the background
                // thread.
                FenrovoQuery.editServing(servings[0]);
                toRet = servings[0];
            } catch (QueryException e) {
                Crondroid.handleError(getHomeActivity(), "", e);
            }

            return toRet;

        }

        protected void onPostExecute(Serving s) {
            super.onPostExecute(s);

            Crondroid.dismiss(dialog);

            if (s != null) {
                try {

                    Intent intent = new Intent();
                    intent.putExtra("returned_from", 34);
                    // The entry is rebuilt with getServing instead of using s; in EDIT_SERVING
                    // mode both refer to the same instance.
                    intent.putExtra("entry", getServing());
                    getHomeActivity().setResult(Activity.RESULT_OK, intent);
                    getHomeActivity().finish();

                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e(TAG, e.getMessage());
                }
            }

        }
    }

    /**
     * Adds a new serving with the same flow as EditServingTask but catches any exception. On
     * success it may update the food's default measure, logs a custom analytics event, and
     * finishes the host with returned_from 10.
     */
    class AddServingTask extends AsyncTask<Serving, Void, Serving> {
        private ProgressDialog dialog;

        protected void onPreExecute() {
            dialog = ProgressDialog.show(getHomeActivity(), "",
                    "Adding Serving...", true);
        }

        @Override
        protected Serving doInBackground(Serving... servings) {

            Serving diaryEntry = null;

            try {
                FenrovoQuery.addServing(servings[0]);
                diaryEntry = servings[0];

            } catch (Exception e) {
                Crondroid.handleError(getHomeActivity(), "", e);
            }

            return diaryEntry;
        }

        protected void onPostExecute(Serving s) {
            super.onPostExecute(s);

            Crondroid.dismiss(dialog);

            if (s != null) {
                try {
                    // When the serving carries its food, the measure just used becomes that food's
                    // default.
                    if (s.getFood() != null)
                        s.getFood().setDefaultMeasure(s.getMeasureId());
                    Answers.getInstance().logCustom(new CustomEvent("serving logged"));
                    Intent intent = new Intent();
                    intent.putExtra("returned_from", 10);
                    intent.putExtra("entry", s);
                    // The host can be gone by the time the task finishes, so the result is set
                    // only when it is still there.
                    if (getHomeActivity() != null) {
                        getHomeActivity().setResult(Activity.RESULT_OK, intent);
                        getHomeActivity().finish();
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e(TAG, e.getMessage());
                    } else {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
