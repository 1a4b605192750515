/*
 * Lets the user change one nutrient target's bounds, visibility and custom flag, and lists the
 * foods that contribute to that nutrient. onCreate reads the extras, decides whether the editable
 * fields show, wires the buttons and starts loading contributor names. save parses the fields into
 * the target object, then either returns it at once or runs EditTargetTask, which stores it on the
 * server and then locally before finishWithTarget returns it. save changes the target field in
 * place, so the object in the result extra is the one the task saved.
 */
package com.fenrovo.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.FoodContributor;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.FenrovoQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Edits one nutrient target (min, max, visible, custom) and lists the foods contributing to it.
 * Extras: "name", "unit", "target" (may be null), "contributors" (may be null), "from".
 * From diet settings the edited target is only returned (RESULT_OK, extra "target") and the caller
 * saves it; otherwise it is saved here first. A macro target that follows the macro settings
 * cannot be edited here: its button returns result 2, which opens the diet settings.
 */
public class EditTargetActivity extends AppCompatActivity {

    /**
     * Set with no data Intent, unlike the RESULT_OK path, so the caller tells the two outcomes
     * apart by result code alone.
     */
    private static final int RESULT_DIET_SETTINGS = 2;

    /**
     * Null when the caller sent no target. In that case onCreate hides the fields and the save
     * button, so save, which dereferences it, cannot run.
     */
    private Target target;
    /**
     * Used in the title and in the non-numeric input toast.
     */
    private String name;
    /**
     * A missing "from" extra counts as false, because equals is called on the literal rather than
     * on the extra.
     */
    private boolean fromDietSettings;

    private EditText minText, maxText;
    private CheckBox visibleCheck, customCheck;
    private ArrayAdapter<String> contributorsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_target);

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        final String unit = intent.getStringExtra("unit");
        target = intent.getParcelableExtra("target");
        fromDietSettings = "dietSettings".equals(intent.getStringExtra("from"));

        ((TextView) findViewById(R.id.edit_target_title)).setText(name + " (" + unit + ")");

        minText = (EditText) findViewById(R.id.edit_target_min);
        maxText = (EditText) findViewById(R.id.edit_target_max);
        visibleCheck = (CheckBox) findViewById(R.id.edit_target_visible);
        customCheck = (CheckBox) findViewById(R.id.edit_target_custom);

        // The macro-settings lock needs all of these: not opened from diet settings, a dynamic
        // macro nutrient, and a non-zero stored "macroIndex". With the default 0 the target stays
        // editable. Example: macroIndex 3 and a dynamic macro target opened elsewhere gives
        // dynamic true.
        boolean dynamic = target != null && !fromDietSettings && target.isDynamicMacroNutrient()
                && FenrovoQuery.getIntPref("macroIndex", 0) != 0;
        // The fields and the save button are hidden together, so a null or locked target can never
        // reach save.
        if (target == null || dynamic) {
            findViewById(R.id.edit_target_fields).setVisibility(View.GONE);
            findViewById(R.id.edit_target_save).setVisibility(View.GONE);
        } else {
            fillFields();
        }
        // The diet-settings button is reachable only while the target is locked.
        findViewById(R.id.edit_target_dynamic_layout).setVisibility(dynamic ? View.VISIBLE : View.GONE);
        findViewById(R.id.edit_target_diet_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_DIET_SETTINGS);
                finish();
            }
        });
        findViewById(R.id.edit_target_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.edit_target_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Starts empty; loadContributors adds rows later on the UI thread.
        contributorsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.edit_target_contributors)).setAdapter(contributorsAdapter);
        // The extra may be absent, and then the contributors heading is hidden.
        loadContributors(intent.getParcelableArrayExtra("contributors"), unit);
    }

    /**
     * The bounds can be typed only for a custom target, as in NutrientTargetSelectionFragment.
     */
    private void fillFields() {
        // A null bound leaves its field blank, which save reads back as null. Locale.CANADA gives
        // a dot decimal separator that Double.valueOf can parse back; for example, 12.5 shows as
        // "12.50".
        if (target.getMin() != null)
            minText.setText(String.format(Locale.CANADA, "%.2f", target.getMin()));
        if (target.getMax() != null)
            maxText.setText(String.format(Locale.CANADA, "%.2f", target.getMax()));
        visibleCheck.setChecked(target.isVisible());
        customCheck.setChecked(target.isCustomTarget());
        // The bounds start enabled only for a custom target, and the listener below keeps them in
        // step when the box is toggled.
        minText.setEnabled(target.isCustomTarget());
        maxText.setEnabled(target.isCustomTarget());
        customCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                minText.setEnabled(isChecked);
                maxText.setEnabled(isChecked);
            }
        });
    }

    /**
     * A blank field is a null bound. A non-numeric one stops the save with a toast.
     */
    private void save() {
        // Both values are parsed before anything is written, so a bad max leaves the target
        // untouched even when min was valid.
        Double min, max;
        try {
            String minVal = minText.getText().toString().trim();
            String maxVal = maxText.getText().toString().trim();
            // Trimmed text: " 7.5 " gives 7.5, "" gives null, and "abc" throws and stops the save.
            min = minVal.isEmpty() ? null : Double.valueOf(minVal);
            max = maxVal.isEmpty() ? null : Double.valueOf(maxVal);
        } catch (NumberFormatException e) {
            UIHelper.showToast(this, "Please input a numeric value for " + name);
            return;
        }
        // The shared target is changed even if the server save later fails; in that case no result
        // is set and the screen stays open.
        target.setMin(min);
        target.setMax(max);
        target.setVisible(visibleCheck.isChecked());
        target.setCustomTarget(customCheck.isChecked());

        if (fromDietSettings) {
            finishWithTarget();
        } else {
            new EditTargetTask().execute(target);
        }
    }

    /**
     * Reached directly from diet settings, or after a successful server save.
     */
    private void finishWithTarget() {
        Intent result = new Intent();
        result.putExtra("target", target);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Saves the target on the server, then in the local store, as SummaryTarget.EditTargetTask.
     */
    class EditTargetTask extends AsyncTask<Target, Void, Exception> {

        @Override
        protected void onPreExecute() {
            // Disabling save stops a second tap from starting a parallel save of the same object.
            findViewById(R.id.edit_target_save).setEnabled(false);
        }

        @Override
        protected Exception doInBackground(Target... targets) {
            // The failure is returned rather than thrown, so onPostExecute can report it on the UI
            // thread; null means success.
            try {
                FenrovoQuery.editTarget(targets[0]);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                // The local store is updated only after the server accepts the change, keyed by
                // the target's nutrient id.
                Target.updateTarget(target.getNutrientId(), target);
                finishWithTarget();
            } else {
                // Re-enabled so the user can retry after the error is shown.
                findViewById(R.id.edit_target_save).setEnabled(true);
                Crondroid.handleError(EditTargetActivity.this, "", e);
            }
        }
    }

    /**
     * Lists "food: amount unit" for each contributor; food names are loaded off the UI thread.
     */
    private void loadContributors(Parcelable[] parcels, final String unit) {
        // With no contributors the heading is hidden and the list stays empty.
        if (parcels == null || parcels.length == 0) {
            findViewById(R.id.edit_target_contributors_title).setVisibility(View.GONE);
            return;
        }
        final List<FoodContributor> contributors = new ArrayList<>();
        // Food ids are collected in a set, so a food on several rows is looked up once.
        final Set<Integer> ids = new HashSet<>();
        for (Parcelable p : parcels) {
            FoodContributor fc = (FoodContributor) p;
            contributors.add(fc);
            ids.add(fc.getFoodId());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<Integer, String> names = new HashMap<>();
                // A failed lookup is only logged. The names map stays empty and every row falls
                // back to "Food <id>".
                try {
                    for (Food food : FenrovoQuery.getFoods(ids))
                        names.put(food.getFoodId(), food.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The adapter backs a visible ListView, so rows are added on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (FoodContributor fc : contributors) {
                            String foodName = names.get(fc.getFoodId());
                            // Example: amount 12.34 for a food named "Oats" with unit "g" gives
                            // "Oats: 12.3 g".
                            contributorsAdapter.add((foodName != null ? foodName : "Food " + fc.getFoodId())
                                    + ": " + String.format(Locale.getDefault(), "%.1f", fc.getAmount()) + " " + unit);
                        }
                    }
                });
            }
        }).start();
    }
}
