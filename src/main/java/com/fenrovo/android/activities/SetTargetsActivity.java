/*
 * Runs a one-screen wizard that collects gender and status, height, weight and birth date,
 * swapping whole layouts with setContentView instead of starting new activities. Each Next button
 * reads the next page's stored preferences on a worker thread behind a progress dialog, then
 * builds that page on the UI thread. Previous rebuilds the earlier page from the values already
 * held in fields. Answers live in activity fields shared by all pages, with height kept in
 * centimetres, weight in kilograms and unit choices as codes "1" or "2". The last page starts
 * SetTargetsTask, which saves everything, requests and loads targets, then opens MainActivity or
 * re-enables the controls.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.InputFilterDoubleMinMax;
import com.fenrovo.android.utils.InputFilterIntegerMinMax;
import com.fenrovo.android.widget.DatePicker;
import com.google.common.base.Strings;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Every page switch replaces the whole content view, so all answers are kept in these fields
 * rather than in views; each page reads them to set its defaults and SetTargetsTask reads them at
 * the end.
 */
public class SetTargetsActivity extends Activity {

    //The gender name and status.
    private String genderGender = "Male";
    /**
     * Paired with genderGender; only four combinations map to a radio button in showGenderPage,
     * and any other pair is shown as Male.
     */
    private String genderStatus = "Normal";
    private int selectedGenderId = R.id.rbMale;

    //Height related.
    private String heightInCM = "170";
    /**
     * heightInCM stays in centimetres whatever unit is shown; heightUnitPref "1" selects the
     * metric view, and any other value selects feet and inches.
     */
    private String heightUnitPref = "1";
    private String heightUnit = "Centimeters";

    //Weight related.
    private String weightInKG = "60";
    /**
     * Holds the weight in whichever unit is currently selected, not always kilograms; for example
     * 60 kg with pounds selected becomes about 132.28 here.
     */
    private double weight = 0;
    /**
     * "1" selects kilograms on the weight page; any other value selects pounds.
     */
    private String weightUnitPref = "1";
    private String weightUnit = "Kilograms";
    /**
     * Stays null until the weight page's Next loads the birthdate preference, so showAgePage must
     * only be reached through that path.
     */
    private Day birthday;

    //Progress dialog.
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);

        // The wizard always starts at the introductory page, whatever state an earlier run left in
        // preferences.
        showTargetPage();
    }

    private void showTargetPage() {
        setContentView(R.layout.activity_set_targets);

        TextView tvBlurb = (TextView) findViewById(R.id.blurb);
        tvBlurb.setText(Html.fromHtml(getString(R.string.set_targets_blurb)));

        //Set the click event for Next Button.
        TextView nextButton = (TextView) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog field is shared by every page and by SetTargetsTask; each Next
                // overwrites it before starting its load.
                dialog = ProgressDialog.show(SetTargetsActivity.this, "", "Loading ...");

                //Retrieve related preferences.
                new Thread(new Runnable() {
                    public void run() {
                        // Preferences are read off the UI thread, and views may only be touched
                        // again through runOnUiThread.
                        try {
                            genderGender = FenrovoQuery.getPref("gender", "Male");
                            genderStatus = FenrovoQuery.getPref("status", "Normal");

                            // showGenderPage calls setContentView, so it has to run on the UI
                            // thread after both preferences are stored in fields.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Crondroid.dismiss(dialog);
                                    showGenderPage();
                                }
                            });
                        } catch (Exception e) {
                            // On failure the dialog is dismissed and the intro page stays shown,
                            // so the user can press Next again.
                            Crondroid.dismiss(dialog);
                            Crondroid.handleError(SetTargetsActivity.this, "", e);
                        }
                    }
                }).start();
            }
        });

        //Set the click event for Cancel Button.
        TextView cancelButton = (TextView) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Recurses into nested groups and toggles only leaf views; the groups themselves keep their
     * enabled state. Called with false before saving and with true after a failed save.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            } else {
                child.setEnabled(enable);
            }
        }
    }

    private void showGenderPage() {
        setContentView(R.layout.activity_set_gender);

        TextView prevButton = (TextView) findViewById(R.id.btnPrevious);

        //Set the click event for Next Button.
        TextView nextButton = (TextView) findViewById(R.id.btnNext);

        final RadioGroup genderGroup = (RadioGroup) findViewById(R.id.genderGroup);
        // Maps the stored gender and status strings to one radio button. For example, Female with
        // Pregnant checks rbFemalePre, and an unknown pair falls back to rbMale.
        if (genderGender.equals("Male") && genderStatus.equals("Normal")) {
            genderGroup.check(R.id.rbMale);
            selectedGenderId = R.id.rbMale;
        } else if (genderGender.equals("Female") && genderStatus.equals("Normal")) {
            genderGroup.check(R.id.rbFemale);
            selectedGenderId = R.id.rbFemale;
        } else if (genderGender.equals("Female") && genderStatus.equals("Pregnant")) {
            genderGroup.check(R.id.rbFemalePre);
            selectedGenderId = R.id.rbFemalePre;
        } else if (genderGender.equals("Female") && genderStatus.equals("Lactating")) {
            genderGroup.check(R.id.rbFemaleLac);
            selectedGenderId = R.id.rbFemaleLac;
        } else {
            genderGroup.check(R.id.rbMale);
            selectedGenderId = R.id.rbMale;
        }

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked button is turned back into the gender and status strings that
                // SetTargetsTask later saves.
                int selected = genderGroup.getCheckedRadioButtonId();

                if(selected == R.id.rbMale) {
                    genderGender = "Male";
                    genderStatus = "Normal";
                }
                else if(selected == R.id.rbFemale) {
                    genderGender = "Female";
                    genderStatus = "Normal";
                }
                else if(selected == R.id.rbFemalePre) {
                    genderGender = "Female";
                    genderStatus = "Pregnant";
                }
                else if(selected == R.id.rbFemaleLac) {
                    genderGender = "Female";
                    genderStatus = "Lactating";
                }
                else{
                    UIHelper.showToast(SetTargetsActivity.this, "Please select gender");
                }

                // Height preferences are loaded only now, so returning to this page with Previous
                // and pressing Next reloads them from storage.
                dialog = ProgressDialog.show(SetTargetsActivity.this, "", "Loading ...");

                //Retrieve related height preferences.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            heightInCM = FenrovoQuery.getPref("heightInCM", "170");
                            heightUnitPref = FenrovoQuery.getPref("pref.height.unit", "1");
                            heightUnit = FenrovoQuery.getPref("heightUnit", "Centimeters");

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Crondroid.dismiss(dialog);
                                    showHeightPage();
                                }
                            });
                        } catch (Exception e) {
                            Crondroid.dismiss(dialog);
                            Crondroid.handleError(SetTargetsActivity.this, "", e);
                        }
                    }
                }).start();
            }
        });

        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTargetPage();
            }
        });
    }

    private void showHeightPage() {
        setContentView(R.layout.activity_set_height);

        final LinearLayout lrtFeet = (LinearLayout) findViewById(R.id.lrtFeet);
        final LinearLayout lrtInches = (LinearLayout) findViewById(R.id.lrtInches);
        final LinearLayout lrtCenti = (LinearLayout) findViewById(R.id.lrtCenti);
        final EditText edtFeet = (EditText) findViewById(R.id.edtFeet);
        final EditText edtInches = (EditText) findViewById(R.id.edtInches);
        final EditText edtCenti = (EditText) findViewById(R.id.edtCentimeters);
        final RadioGroup units = (RadioGroup) findViewById(R.id.unitsGroup);

        // Bounds are 1 to 8 feet, 0 to 11 inches and 1 to 250 centimetres; the hints set below are
        // not run through these filters.
        edtFeet.setFilters(new InputFilter[]{new InputFilterIntegerMinMax(1, 8)});
        edtInches.setFilters(new InputFilter[]{new InputFilterIntegerMinMax(0, 11)});
        edtCenti.setFilters(new InputFilter[]{new InputFilterIntegerMinMax(1, 250)});

        double cm = 0;

        // If the stored height cannot be parsed, cm stays 0 and all three hints show 0.
        try {
            cm = Double.parseDouble(heightInCM);
        } catch (NumberFormatException e) {
            //Ignore error.
        }
        // Converts centimetres to whole inches, then splits them into feet and inches. For
        // example, 170 cm gives 66.93, which is cut to 66 inches, giving 5 feet and 6 inches, and
        // a centimetre hint of 170.
        int inches = (int) (cm / 2.53999996);
        int feet = inches / 12;
        inches -= (feet * 12);
        edtCenti.setHint(String.valueOf((int) Math.round(cm)));
        edtFeet.setHint(String.valueOf(feet));
        edtInches.setHint(String.valueOf(inches));

        // Only "1" shows the centimetre field; every other code shows the feet and inches fields.
        if (heightUnitPref.equals("1")) {
            units.check(R.id.metric);
            lrtFeet.setVisibility(View.GONE);
            lrtInches.setVisibility(View.GONE);
            lrtCenti.setVisibility(View.VISIBLE);
        } else {
            units.check(R.id.imperial);
            lrtFeet.setVisibility(View.VISIBLE);
            lrtInches.setVisibility(View.VISIBLE);
            lrtCenti.setVisibility(View.GONE);
        }

        // Switching units carries the current entry into the other unit's hints, so the value
        // survives the toggle even though the typed text does not move across.
        units.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.metric) {
                    lrtFeet.setVisibility(View.GONE);
                    lrtInches.setVisibility(View.GONE);
                    lrtCenti.setVisibility(View.VISIBLE);
                    String heightFeet = edtFeet.getText().toString();
                    String heightInches = edtInches.getText().toString();
                    // An empty field falls back to its hint, which already holds the converted
                    // value.
                    if (Strings.isNullOrEmpty(heightFeet))
                        heightFeet = edtFeet.getHint().toString();
                    if (Strings.isNullOrEmpty(heightInches))
                        heightInches = edtInches.getHint().toString();
                    // Unparsable parts are left at 0 rather than reported; the Next button is
                    // where input is validated.
                    int feet = 0, inches = 0;
                    try {
                        feet = Integer.parseInt(heightFeet);
                    } catch (NumberFormatException e) {
                    }

                    try {
                        inches = Integer.parseInt(heightInches);
                    } catch (NumberFormatException e) {
                    }

                    // Both the stored value and the hint come from the total inches. For example,
                    // 5 feet 6 inches gives 66 × 2.53999996 ≈ 167.64, which is stored as the
                    // string "167.63999736" and shown as the hint 168.
                    heightInCM = String.valueOf((feet * 12 + inches) * 2.53999996);
                    edtCenti.setHint(String.valueOf((int) Math.round((feet * 12 + inches) * 2.53999996)));

                    heightUnitPref = "1";
                    heightUnit = "Centimeters";
                } else {
                    lrtFeet.setVisibility(View.VISIBLE);
                    lrtInches.setVisibility(View.VISIBLE);
                    lrtCenti.setVisibility(View.GONE);
                    // A typed centimetre value replaces heightInCM; if the field is empty, the
                    // stored value is converted instead.
                    String heightCenti = edtCenti.getText().toString();
                    if (Strings.isNullOrEmpty(heightCenti))
                        heightCenti = heightInCM;
                    else
                        heightInCM = heightCenti;

                    double cm = 0;

                    try {
                        cm = Double.parseDouble(heightCenti);
                    } catch (NumberFormatException e) {
                        //Ignore error.
                    }
                    // Uses the same truncating split as the initial hints, so 167.64 cm shows as 5
                    // feet 6 inches.
                    int inches = (int) (cm / 2.53999996);
                    int feet = inches / 12;
                    inches -= (feet * 12);
                    edtFeet.setHint(String.valueOf(feet));
                    edtInches.setHint(String.valueOf(inches));

                    heightUnitPref = "2";
                    heightUnit = "Inches";
                }
            }
        });

        //Set the click event for Next Button.
        TextView nextButton = (TextView) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the checked radio button at the moment Next is pressed, not
                // heightUnitPref, and it sets both unit fields to match.
                if (units.getCheckedRadioButtonId() == R.id.metric) {
                    String heightCenti = edtCenti.getText().toString();
                    // An empty field keeps the stored centimetres. A typed value is stored exactly
                    // as entered, and it is only checked to parse as a double.
                    if (Strings.isNullOrEmpty(heightCenti))
                        heightCenti = heightInCM;
                    else
                        heightInCM = heightCenti;

                    //Validate the entered height.
                    try {
                        Double.parseDouble(heightCenti);
                    } catch (NumberFormatException e) {
                        UIHelper.showToast(SetTargetsActivity.this, "Please input correct number");
                        return;
                    }

                    heightUnitPref = "1";
                    heightUnit = "Centimeters";
                } else {
                    // Empty feet or inches fields use the hints. Both are parsed inside one try,
                    // so a failure in either leaves heightInCM unchanged and stops here.
                    String heightFeet = edtFeet.getText().toString();
                    String heightInches = edtInches.getText().toString();
                    if (Strings.isNullOrEmpty(heightFeet))
                        heightFeet = edtFeet.getHint().toString();
                    if (Strings.isNullOrEmpty(heightInches))
                        heightInches = edtInches.getHint().toString();
                    int feet = 0, inches = 0;
                    try {
                        feet = Integer.parseInt(heightFeet);
                        inches = Integer.parseInt(heightInches);
                    } catch (NumberFormatException e) {
                        UIHelper.showToast(SetTargetsActivity.this, "Please input correct number");
                        return;
                    }

                    heightUnitPref = "2";
                    heightUnit = "Inches";
                    // Height is always saved in centimetres, whichever unit was used to enter it.
                    heightInCM = String.valueOf((feet * 12 + inches) * 2.53999996);
                }

                // The weight page's defaults are read here, after the height answers are settled
                // in fields.
                dialog = ProgressDialog.show(SetTargetsActivity.this, "", "Loading ...");

                //Retrieve related weight preferences.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            weightInKG = FenrovoQuery.getPref("weightInKG", "60");
                            weightUnitPref = FenrovoQuery.getPref("pref.weight.unit", "1");
                            weightUnit = FenrovoQuery.getPref("weightUnit", "Kilograms");

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Crondroid.dismiss(dialog);
                                    showWeightPage();
                                }
                            });
                        } catch (Exception e) {
                            Crondroid.dismiss(dialog);
                            Crondroid.handleError(SetTargetsActivity.this, "", e);
                        }
                    }
                }).start();
            }
        });

        //Set the click event for Previous Button.
        TextView prevButton = (TextView) findViewById(R.id.btnPrevious);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showGenderPage();
            }
        });
    }

    private void showWeightPage() {
        setContentView(R.layout.activity_set_weight);

        final EditText edtWeight = (EditText) findViewById(R.id.edtWeight);
        final RadioGroup units = (RadioGroup) findViewById(R.id.unitsGroup);

        // Typed weight is bounded to 1 to 1000 in whichever unit is selected.
        edtWeight.setFilters(new InputFilter[]{new InputFilterDoubleMinMax(1, 1000)});

        double weightVal = 0;
        try {
            weightVal = Double.valueOf(weightInKG);
        } catch (NumberFormatException e) {
            //Ignore error.
        }

        // weightInKG is stored in kilograms and is converted only for display. For example, 60 kg
        // with the pounds preference gives 60 / 0.45359237038 ≈ 132.28, shown as the hint "132.3".
        if(weightUnitPref.equals("1")) {
            units.check(R.id.kilograms);
            weight = weightVal;
        }
        else {
            units.check(R.id.pounds);
            weight = weightVal / 0.45359237038;
        }

        edtWeight.setHint(String.format("%.1f", weight));

        //Add click event for units changed.
        units.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The source value is the typed text, or the current weight if the field is empty.
                // It is assumed to be in the unit that was selected before this change; unparsable
                // text leaves it at 0.
                double value = 0;
                String weightStr = edtWeight.getText().toString();
                if(Strings.isNullOrEmpty(weightStr))
                    value = weight;
                else {
                    try {
                        value = Double.parseDouble(weightStr);
                    } catch (NumberFormatException e) {
                        //Ignore error.
                    }
                }

                // Converts from the old unit to the newly checked one. For example, 132.3 lb
                // switched to kilograms gives 132.3 × 0.45359237038 ≈ 60.01.
                if (checkedId == R.id.kilograms) {
                    //Convert pounds to kilograms.
                    weight = value * 0.45359237038;
                } else if (checkedId == R.id.pounds) {
                    //Convert kilograms to pounds.
                    weight = value / 0.45359237038;
                }

                // The text is cleared so the converted hint is shown, and so Next falls back to
                // the converted weight instead of the stale typed number.
                edtWeight.setText("");
                edtWeight.setHint(String.format("%.1f", weight));
            }
        });

        //Set the click event for Next Button.
        TextView nextButton = (TextView) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                double value;
                String weightStr = edtWeight.getText().toString();
                // Empty input uses weight, which is already in the selected unit, so the branch
                // below converts it the same way as typed input.
                if(Strings.isNullOrEmpty(weightStr))
                    value = weight;
                else {
                    try {
                        value = Double.parseDouble(weightStr);
                    } catch (NumberFormatException e) {
                        UIHelper.showToast(SetTargetsActivity.this, "Please input correct number");
                        return;
                    }
                }

                // Kilograms are saved as given, while pounds are converted back. For example, 150
                // lb gives 150 × 0.45359237038 ≈ 68.04 kg.
                if (units.getCheckedRadioButtonId() == R.id.kilograms) {
                    weightUnitPref = "1";
                    weightUnit = "Kilograms";
                    weightInKG = String.valueOf(value);
                } else {
                    //Convert pounds to kilograms.
                    weightUnitPref = "2";
                    weightUnit = "Pounds";
                    weightInKG = String.valueOf(value * 0.45359237038);
                }

                dialog = ProgressDialog.show(SetTargetsActivity.this, "", "Loading ...");

                //Retrieve the birthdate preference.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // When no birthdate preference exists, today's date is the default.
                            // That default gives an age of 0, which showAgePage then replaces.
                            birthday = new Day(FenrovoQuery.getPref("birthdate", Day.today().toString()));

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Crondroid.dismiss(dialog);
                                    showAgePage();
                                }
                            });
                        } catch (Exception e) {
                            Crondroid.dismiss(dialog);
                            Crondroid.handleError(SetTargetsActivity.this, "", e);
                        }
                    }
                }).start();
            }
        });

        //Set the click event for Previous Button.
        TextView prevButton = (TextView) findViewById(R.id.btnPrevious);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeightPage();
            }
        });
    }

    private void showAgePage() {
        setContentView(R.layout.activity_set_age);

        final TextView textHint = (TextView) findViewById(R.id.tvHint);

        // An age of 0, as with the today default, is replaced by 1 February exactly 26 years back.
        // Calendar months start at 0, so 1 means February.
        if (birthday.getAge() == 0) {
            Calendar c = Calendar.getInstance();
            c.set(c.get(Calendar.YEAR) - 26, 1, 1);
            birthday.setDate(c.getTime());
        }

        textHint.setText("You are " + String.valueOf(birthday.getAge()) + " years old");

        Calendar c = Calendar.getInstance();
        // The picker is seeded from the Calendar fields, with the month 0-based as Calendar
        // supplies it.
        c.setTime(birthday.toDate());

        final DatePicker dp = (DatePicker) findViewById(R.id.datePicker);
        dp.initData(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dp.setDateChangedListener(new DatePicker.DateWatcher() {
            @Override
            public void onDateChanged(Calendar c) {
                // Calendar's 0-based month gets 1 added before it is passed to Day. The shown age
                // and birthday update on every picker change.
                Day birth = new Day( c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                textHint.setText(String.format("You are %d years old", birth.getAge()));
                birthday = birth;
            }
        });

        //Set the click event for Next Button.
        TextView nextButton = (TextView) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // birthday is rebuilt from the picker's own getters on Next, overriding what the
                // change listener stored.
                birthday = new Day(dp.getYear() + "-" + dp.getMonth() + "-" + dp.getDay());

                setTargets();
            }
        });

        //Set the click event for Previous Button.
        TextView prevButton = (TextView) findViewById(R.id.btnPrevious);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeightPage();
            }
        });
    }

    private void setTargets() {
        // Leaf controls under root_view are disabled so nothing can be pressed again while the
        // task runs; onPostExecute re-enables them only on failure.
        disableEnableControls(false, (ViewGroup) findViewById(R.id.root_view));
        SetTargetsTask task = new SetTargetsTask();
        task.execute();
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes this wizard from the task, so Back from the main
     * screen does not return here.
     */
    public void showDiary() {
        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivityForResult(myIntent, Crondroid.DIARY);
    }

    /**
     * Takes no real parameters and reads the activity fields directly. It returns true only when
     * every call in doInBackground completes without an exception.
     */
    class SetTargetsTask extends AsyncTask<Day, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Day... params) {
            Boolean b;
            try {
                // The gender edit runs first, so an exception there stops the method before any
                // preference is saved.
                JSONObject genderJSON = new JSONObject();
                genderJSON.put("gender", genderGender);
                genderJSON.put("status", genderStatus);

                FenrovoQuery.setGender(genderGender);
                FenrovoQuery.apiV2("edit_gender", genderJSON);

                //Save related preferences.
                FenrovoQuery.setPref("gender", genderGender);
                FenrovoQuery.setPref("status", genderStatus);
                FenrovoQuery.setPref("heightInCM", heightInCM);
                FenrovoQuery.setPref("pref.height.unit", heightUnitPref);
                FenrovoQuery.setPref("heightUnit", heightUnit);
                FenrovoQuery.setPref("weightInKG", weightInKG);
                FenrovoQuery.setPref("pref.weight.unit", weightUnitPref);
                FenrovoQuery.setPref("weightUnit", weightUnit);
                FenrovoQuery.setPref("birthdate", birthday.toString());
                // Only the year and month of the birthday are sent, and the day is always "-1".
                // The full date goes only into the local birthdate preference.
                FenrovoQuery.apiV2(
                    "edit_birthdate", new JSONObject().put("birthdate", birthday.getYear() + "-" + birthday.getMonth() + "-1"));

                // These run after all preferences are saved and both edit calls have returned;
                // either one throwing makes the task report false.
                FenrovoQuery.suggestTargets();
                FenrovoQuery.loadTargets();
                b = true;
            } catch (Exception e) {
                // Any exception in the chain is reported and turned into false, so onPostExecute
                // decides the next screen.
                Crondroid.handleError(SetTargetsActivity.this, "", e);
                b = false;
            }
            return b;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, replacing the dialog field that
            // onPostExecute dismisses.
            dialog = ProgressDialog.show(SetTargetsActivity.this, "", "Loading ...");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Crondroid.dismiss(dialog);
            // Success leaves for MainActivity. Failure keeps the age page and re-enables its
            // controls, so Next can submit again.
            if (result) {
                showDiary();
            } else {
                disableEnableControls(true, (ViewGroup) findViewById(R.id.root_view));
            }
        }

    }
}
