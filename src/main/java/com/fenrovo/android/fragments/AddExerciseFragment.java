/*
 * Lets the user log a new exercise entry or edit an existing one, reading the mode, day, order,
 * exercise and activity from the fragment arguments. onCreateView unpacks those arguments and
 * setupViews wires the widgets, fills in the edit case from the stored exercise, and keeps the
 * calorie label in step with the minutes box through updateValues. Tapping the add button builds
 * or updates an Exercise from the boxes and passes it to one of two AsyncTasks. Each task saves it
 * off the main thread and, on success, hands it back to the hosting activity as an "entry" extra
 * with RESULT_OK, then finishes.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.ActivitiesActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.ExActivity;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.google.android.gms.ads.AdView;
import com.google.common.base.Strings;

import java.util.Locale;

public class AddExerciseFragment extends BaseFragment
{
    private static final String   TAG         = "AddExerciseFragment";

    // 11 means a new exercise is being added; anything else edits an existing one
    int                           fromWhere   = Crondroid.ADD_EXERCISE;
    TextView                      activityNameLabel;
    TextView                      activitySourceLabel;
    EditText                      amountBox;
    EditText                      caloriesBox;
    Button                        addButton;
    Button                        backButton;
    TextView                      caloriesLabel;
    TextView                      weightLabel;
    /**
     * Activity the entry is based on; may be null, in which case calories come from the stored
     * exercise or the custom calorie box.
     */
    ExActivity                    activity;
    /**
     * Existing entry being edited; the edit path dereferences it without a null check, so edit
     * mode needs this argument.
     */
    Exercise                      exercise;
    /**
     * Position of the entry within the day; the diary group choice in the click handler can
     * replace it with a derived order value.
     */
    int order;
    Day day;
    /**
     * Stays null whenever the diary group picker is hidden, and the save step checks for that
     * before reading a selection.
     */
    private Spinner diaryGroupSpinner;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_add_exercise, container, false);

        Bundle bundle = getArguments();

        // Without arguments every field keeps its default, so the screen opens in add mode with no
        // day, exercise or activity.
        if (bundle != null)
        {
            fromWhere = bundle.getInt("FromWhere");
            day = bundle.getParcelable("day");
            order = bundle.getInt("order");
            exercise = bundle.getParcelable("exercise");
            activity = bundle.getParcelable("activity");
        }

        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    void setupViews(View rootView)
    {
        Utils.initAd((AdView) rootView.findViewById(R.id.ad_add_exercise));
        // The group picker needs all three: the DG_ON preference, a diary that has groups, and a
        // gold account.
        if (FenrovoQuery.getBooleanPref("DG_ON", false) && FenrovoApplication.getDiary().getDiaryGroups() != null && FenrovoQuery.isGold()) {
            rootView.findViewById(R.id.diaryGroupSelectionView).setVisibility(View.VISIBLE);
            diaryGroupSpinner = (Spinner) rootView.findViewById(R.id.diaryGroupSpinner);
            Utils.initDiaryGroupSpinner(diaryGroupSpinner, rootView.getContext(), fromWhere == Crondroid.ADD_EXERCISE, exercise);
        } else {
            rootView.findViewById(R.id.diaryGroupSelectionView).setVisibility(View.GONE);
            diaryGroupSpinner = null;
        }
        activityNameLabel = (TextView) rootView.findViewById(R.id.activityNameLabel);
        amountBox = (EditText) rootView.findViewById(R.id.minutesBox);
        caloriesBox = (EditText) rootView.findViewById(R.id.caloriesBox);
        activitySourceLabel = (TextView) rootView.findViewById(R.id.activitySourceLabel);
        caloriesLabel = (TextView) rootView.findViewById(R.id.caloriesLabel);
        weightLabel = (TextView) rootView.findViewById(R.id.weightLabel);

        // The weight is rounded for display only; for example 154.6 lbs shows as "155 lbs". The
        // saved entry always stores pounds.
        if(FenrovoQuery.getPreferredWeightUnit() == FenrovoQuery.PrefferedWeightUnit.Pounds)
        {
            weightLabel.setText("Based on your current weight of " + Math.round(FenrovoQuery.getWeightInPounds()) + " lbs");
        }
        else
        {
            weightLabel.setText("Based on your current weight of " + Math.round(FenrovoQuery.getWeightInKg()) + " kg");
        }

        // Every change to the minutes box recomputes the calorie label, so the figure follows the
        // user's typing.
        amountBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                updateValues();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        if (activity != null)
        {
            activityNameLabel.setText(activity.getName());
            activitySourceLabel.setText(Strings.isNullOrEmpty(activity.getGroup()) ? "" : activity.getGroup());
        }

        addButton = (Button) rootView.findViewById(R.id.addButton);

        if (fromWhere == Crondroid.ADD_EXERCISE)
        {
            addButton.setText("ADD EXERCISE");

        }
        else
        {
            addButton.setText("EDIT EXERCISE");
            // The old amount becomes the hint and the text is cleared, so leaving the box empty
            // keeps the previous value, because parsing falls back to the hint.
            amountBox.setHint(String.valueOf(exercise.getAmount()));
            amountBox.setText("");
            updateValues();

            // A custom entry (no activity, or activity id 0) has no per-minute rate, so the
            // calorie box is shown in place of the computed labels.
            if (activity == null || activity.getId() == 0)
            {
                activityNameLabel.setText(exercise.getDescription());
                activitySourceLabel.setText("");
                caloriesLabel.setVisibility(View.GONE);
                weightLabel.setVisibility(View.GONE);
                rootView.findViewById(R.id.lrtCustomCalorieBurn).setVisibility(View.VISIBLE);
                // Stored calories are negative, so the sign is flipped for display; a stored
                // -250.0 becomes the hint "250.00". Locale.US keeps the decimal point so that
                // Double.parseDouble can read the hint back.
                caloriesBox.setHint(String.valueOf(String.format(Locale.US, "%.2f", -exercise.getCalories())));
                caloriesBox.setText("");
            }
        }

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Add mode builds a new Exercise; edit mode changes the passed-in exercise in
                    // place, so the edited object is the one returned to the caller.
                    Exercise exerciseToAdd;
                    if (fromWhere == Crondroid.ADD_EXERCISE) {
                        exerciseToAdd = new Exercise();
                        exerciseToAdd.setOrder(order);
                        exerciseToAdd.setDay(day);
                        if (activity != null)
                        {
                            exerciseToAdd.setActivityId(activity.getId());
                        }
                    } else {
                        exerciseToAdd = exercise;
                    }

                    // Activity id 0 marks a custom entry: the typed calories, or the hint when the
                    // box is empty, are negated before they are stored, so typing "300" stores
                    // -300.
                    if (exerciseToAdd.getActivityId() == 0)
                    {
                        if(caloriesBox.getText().toString().equals(""))
                        {
                            exerciseToAdd.setCalories(-Double.parseDouble(caloriesBox.getHint().toString()));
                        }
                        else
                        {
                            exerciseToAdd.setCalories(-Double.parseDouble(caloriesBox.getText().toString()));
                        }
                    }
                    // Duration uses the same text-or-hint fallback. A value that is not a number
                    // here, or in the calorie box above, throws NumberFormatException, and the
                    // catch below shows the minutes message.
                    double duration;
                    if(amountBox.getText().toString().equals(""))
                    {
                        duration = Double.parseDouble(amountBox.getHint().toString());
                    }
                    else
                    {
                        duration = Double.parseDouble(amountBox.getText().toString());
                    }
                    exerciseToAdd.setAmount(duration);

                    // For a real activity, calories are recomputed from the duration and negated.
                    // This replaces any stored value, so editing the minutes also updates the
                    // burn.
                    if (activity != null && activity.getId() != 0)
                    {
                        exerciseToAdd.setCalories(-activity.getCaloriesBurned(duration));
                    }

                    exerciseToAdd.setWeight(FenrovoQuery.getWeightInPounds());
                    if (diaryGroupSpinner != null && FenrovoApplication.getDiary().getDiaryGroups() != null) {
                        // A return of -1 means no group was chosen, and the order stays as it was;
                        // otherwise DiaryGroup.toOrder derives the order from the group selection
                        // and the current order.
                        int diaryGroupSelection = Utils.getDiaryEntryDiaryGroupSelection(diaryGroupSpinner);
                        if (diaryGroupSelection != -1) {
                            int orderValue = DiaryGroup.toOrder(diaryGroupSelection, order);
                            exerciseToAdd.setOrder(orderValue);
                        }
                    }

                    // The same mode flag that chose how the entry was built now picks which task
                    // saves it.
                    if (fromWhere == Crondroid.ADD_EXERCISE)
                    {
                        new AddExerciseTask().execute(exerciseToAdd);
                    }
                    else
                    {
                        new EditExerciseTask().execute(exerciseToAdd);
                    }
                }
                catch(NumberFormatException e)
                {
                    Toast.makeText(getHomeActivity(), "Please enter a valid number of minutes", Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton = (Button) rootView.findViewById(R.id.cancelButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getHomeActivity().onBackPressed();
            }
        });

        // Fills the label before any typing. selectAll lets the first keystroke replace the
        // prefilled text.
        updateValues();
        amountBox.requestFocus();
        amountBox.selectAll();
        // The soft keyboard is forced open only on tablets.
        if(Crondroid.isTablet(getHomeActivity()))
        {
            showKeyboard();
        }

        // INVISIBLE keeps the labels' layout space, unlike the GONE used for custom entries, so
        // the layout does not shift.
        if (FenrovoQuery.isNutrientInformationHidden())
        {
            caloriesLabel.setVisibility(View.INVISIBLE);
            weightLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads minutes from the text, or from the hint when the text is empty. Unparsable input
     * counts as 0 minutes instead of failing, so an activity label then reads "burns 0 calories".
     */
    private void updateValues()
    {
        double amountValue = 0;
        try
        {
            if(amountBox.getText().toString().equals(""))
            {
                amountValue = Double.parseDouble(amountBox.getHint().toString());
            }
            else
            {
                amountValue = Double.parseDouble(amountBox.getText().toString());
            }
        }
        catch(NumberFormatException e)
        {
            amountValue = 0;
        }

        if (activity != null)
        {
            double calories = activity.getCaloriesBurned(amountValue);
            caloriesLabel.setText("burns " + Math.round(calories) + " calories");
        }
        else if (exercise != null)
        {
            // Without an activity, the label shows the exercise's stored calories unchanged
            // instead of recomputing them from the minutes.
            double calories = exercise.getCalories();
            caloriesLabel.setText("burns " + Math.round(calories) + " calories");
        }
    }

    public void showKeyboard()
    {
        getHomeActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Saves edits to an existing entry. A progress dialog covers the screen from onPreExecute
     * until onPostExecute dismisses it.
     */
    class EditExerciseTask extends AsyncTask<Exercise, Void, Exercise> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getHomeActivity(), "", "Saving changes...", true);
        }

        @Override
        protected Exercise doInBackground(Exercise... params) {
            try {
                Exercise exercise = params[0];
                FenrovoQuery.editExercise(exercise);
                return exercise;
            } catch (QueryException e) {
                Crondroid.handleError(getHomeActivity(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exercise exercise) {
            super.onPostExecute(exercise);
            try {
                // The dialog is dismissed before the result is checked, so it closes on failure
                // too. Any exception in this UI step is logged under TAG instead of propagating.
                Crondroid.dismiss(dialog);
                if (exercise != null) {
                    Intent resultData = new Intent();
                    resultData.putExtra("entry", exercise);
                    getHomeActivity().setResult(Activity.RESULT_OK, resultData);
                    getHomeActivity().finish();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Edit exercise failed");
            }
        }
    }

    /**
     * Saves a new entry; unlike the edit task, any failure during the save becomes a null result
     * and is reported with a toast.
     */
    class AddExerciseTask extends AsyncTask<Exercise, Void, Exercise> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getHomeActivity(), "", "Adding Exercise...", true);
        }

        @Override
        protected Exercise doInBackground(Exercise... params) {
            try {
                Exercise exercise = params[0];
                FenrovoQuery.addExercise(exercise);
                return exercise;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exercise exercise) {
            super.onPostExecute(exercise);
            try {
                Crondroid.dismiss(dialog);
                if (exercise != null) {
                    // Only a successful add is counted in the analytics event; failed adds and
                    // edits record nothing.
                    Answers.getInstance().logCustom(new CustomEvent("exercise logged"));
                    Intent resultData = new Intent();
                    resultData.putExtra("entry", exercise);
                    getHomeActivity().setResult(Activity.RESULT_OK, resultData);
                    getHomeActivity().finish();
                } else {
                    Toast.makeText(getHomeActivity(), "The exercise could not be added", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Add exercise failed");
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected ActivitiesActivity getHomeActivity() {
        // Narrows the host type for the task callbacks. A host that is not an ActivitiesActivity
        // throws ClassCastException when this is called.
        return (ActivitiesActivity) super.getHomeActivity();
    }
}
