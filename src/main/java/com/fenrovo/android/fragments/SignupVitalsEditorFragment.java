/*
 * Collects a new user's sex, weight, birthday and height on one signup screen, then hands the
 * values to CreateAccountActivityV2 to continue to weight-goal setup. Sex, weight and height come
 * from dialog fragments whose results reach the activity via onActivityResult and come back
 * through viewUpdate; birthday comes from a DatePickerDialog. Each accepted value is stored in a
 * field, shown in its row, mirrored into the user's prefs (except birthday), and then
 * setIconColors recolours the rows. Weight and height are kept in kilograms and centimetres and
 * converted only for display, following the unit-preference fields, which also survive recreation
 * via the saved-state Bundle.
 */
package com.fenrovo.android.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.CreateAccountActivityV2;
import com.fenrovo.android.dialogs.GenderDialogFragment;
import com.fenrovo.android.dialogs.HeightDialogFragment;
import com.fenrovo.android.dialogs.WeightDialogFragment;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import java.util.Calendar;
import java.util.Locale;
import com.fenrovo.android.Crondroid;

public class SignupVitalsEditorFragment extends BaseFragment {
	private LinearLayout sexBorder;
	private LinearLayout birthdayBorder;
	private LinearLayout weightBorder;
	private LinearLayout heightBorder;
	private ImageView sexIcon;
	private ImageView weightIcon;
	private ImageView heightIcon;
	private ImageView bdayIcon;
	private TextView weightText;
	private TextView heightText;
	private TextView bdayText;
	private TextView sexText;
	private TextView nextText;
	/**
	 * Sex and status as returned by the sex dialog; null until chosen.
	 */
	private String gender;
	private String status;
	/**
	 * Metric values kept as strings whatever the display unit; null means the field is still
	 * missing, which drives both the row colours and onNext.
	 */
	private String heightInCM = null;
	private String weightInKG = null;

	private Day      birthday;
	/**
	 * Unit preferences hold enum constant names, compared by name() when choosing the display
	 * unit.
	 */
	private String weightUnitPref = FenrovoQuery.PrefferedWeightUnit.Kilograms.name();
	private String heightUnitPref = FenrovoQuery.PrefferedHeightUnit.Centimeters.name();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Locale locale = null;

            // Android N and later expose a locale list, so its first entry is used; older versions
            // only have the single deprecated locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getActivity().getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                locale = getActivity().getResources().getConfiguration().locale;
            }

            // US and Canada locales default weight display to pounds; the pref is written only on
            // a fresh start so a restored instance keeps what the user picked.
            if (locale != null && (locale.getCountry().equals(Locale.US.getCountry()) || locale.getCountry().equals(Locale.CANADA.getCountry()))) {
                if (savedInstanceState == null) {
                    FenrovoApplication.get().getUser_2().addPref("weightUnit", FenrovoQuery.PrefferedWeightUnit.Pounds.name());
                }
                weightUnitPref = FenrovoQuery.PrefferedWeightUnit.Pounds.name();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		// Restored values run after the locale default, so a saved unit overrides it; a missing
		// key falls back to the current field value.
		if (savedInstanceState != null) {
			gender = savedInstanceState.getString("gender", null);
			status = savedInstanceState.getString("status", null);
			heightInCM = savedInstanceState.getString("height", null);
			heightUnitPref = savedInstanceState.getString("heightUnit", heightUnitPref);
			weightInKG = savedInstanceState.getString("weight", null);
			weightUnitPref = savedInstanceState.getString("weightUnit", weightUnitPref);

			String day      = savedInstanceState.getString("birthday", null);
			if (day != null) {
				birthday = new Day(day);
			}
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here must match the ones read back in onCreate; birthday is stored via Day.toString
		// and rebuilt with the Day(String) constructor.
		outState.putString("gender", gender);
		outState.putString("status", status);
		outState.putString("height", heightInCM);
		outState.putString("weight", weightInKG);
		outState.putString("birthday", birthday == null ? null : birthday.toString());
		outState.putString("weightUnit", weightUnitPref);
		outState.putString("heightUnit", heightUnitPref);
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views already in the container are removed before this layout is inflated; attachToRoot
		// is false because the caller attaches the returned view.
		if (container != null) {
			container.removeAllViews();
		}
		View rootView = inflater.inflate(R.layout.fragment_signup_vitals, container, false);
		initViews(rootView);	
		if (gender != null) {
			sexText.setText(gender);
		}
		if (weightInKG != null) {
			// Weight is divided by kilograms per pound for non-metric display, e.g. "70" gives 70
			// / 0.45359237038 ≈ 154.32, shown as "154.3 lbs".
			double weight = FenrovoQuery.PrefferedWeightUnit.Kilograms.name().equals(weightUnitPref) ? Double.valueOf(weightInKG) : Double.valueOf(weightInKG) / 0.45359237038;
			weightText.setText(String.format("%.1f %s", weight, FenrovoQuery.PrefferedWeightUnit.Kilograms.name().equals(weightUnitPref) ? "kg" : "lbs"));
		}
		if (birthday != null) {
			bdayText.setText(birthday.toString());
		}
		if (heightInCM != null) {
			// The int cast drops the fraction before Math.round, so "175.8" passes 175 to the
			// imperial formatter.
			heightText.setText(heightUnitPref.equals(FenrovoQuery.PrefferedHeightUnit.Centimeters.name()) ? heightInCM + " cm": Utils.getImperialHeightDisplay(Math.round((int) Double.parseDouble(heightInCM))));
		}
		setIconColors();
		return rootView;
	}
	
	/**
	 * Walks the fields in the order gender, weight, birthday, height: filled fields turn green,
	 * the first missing field turns orange, and missing fields after it stay grey. For example,
	 * with gender set and weight and birthday null, gender is green, weight orange and birthday
	 * grey.
	 */
	private void setIconColors(){
		boolean foundOrange = false;
		//first field thats not green is set to orange
		if(gender == null) {
			setOrange("gender");		
			foundOrange = true;
		}
		else {
			setGreen("gender");
		}
		
		// Once an orange field exists, a later missing field is grey rather than a second orange.
		if(foundOrange) {
			if (weightInKG == null) {
				setGrey("weight");
			}
			else {
				setGreen("weight");
			}
		}
		else {
			if (weightInKG == null) {
				setOrange("weight");
				foundOrange = true;
			}
			else {
				setGreen("weight");
			}
			
		}
		if(foundOrange) {
			if (birthday == null) {
				setGrey("birthday");
			}
			else {
				setGreen("birthday");
			}
		}
		else {
			if (birthday == null) {
				setOrange("birthday");
				foundOrange = true;
			}
			else {
				setGreen("birthday");
			}
			
		}
		if(foundOrange){
			if (heightInCM == null){
				setGrey("height");
			}
			else {
				setGreen("height");
			}
		}
		else {
			if (heightInCM == null){
				setOrange("height");
			}
			else {
				setGreen("height");
			}
		}
	}
	
	/**
	 * Next prompts for the first missing field in the same order setIconColors uses, so the orange
	 * row is the one opened; only when all four are set does it move on.
	 */
	private void onNext(){
		if(gender == null){
			launchDialogFragment(GenderDialogFragment.newInstance(false), Crondroid.CHANGE_SEX_REQ);
		}
		else if (weightInKG == null){
			launchDialogFragment(WeightDialogFragment.newInstance(false), Crondroid.CHANGE_WEIGHT_REQ);
		}
		else if (birthday == null) {
			getBirthDate();
		}
		else if (heightInCM == null){
			launchDialogFragment(HeightDialogFragment.newInstance(false), Crondroid.CHANGE_HEIGHT_REQ);
		}
		else{			
			((CreateAccountActivityV2) getActivity()).goToSetWeightGoal(gender, status, heightInCM, String.valueOf(FenrovoQuery.PrefferedWeightUnit.Kilograms.name().equals(weightUnitPref) ? Double.valueOf(weightInKG) : Double.valueOf(weightInKG) / 0.45359237038), birthday.toString(), weightUnitPref, heightUnitPref);
		}
		
	}

	/**
	 * Opens the date picker seeded with the current birthday, or with year 1980 and today's month
	 * and day when none is set yet.
	 */
	private void getBirthDate() {
		final Calendar c = Calendar.getInstance();

		if (birthday != null) {
			c.setTimeInMillis(birthday.getTime());
		} else {
			c.set(Calendar.YEAR, 1980);
		}

		new DatePickerDialog(getHomeActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year,
								  int monthOfYear, int dayOfMonth) {

				// Only the date parts are overwritten, so the time of day already in c is carried
				// into the new Day.
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				birthday = new Day(c.getTime());
				bdayText.setText(birthday.toString());
				setIconColors();

			}

		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();

	}

	/**
	 * Green marks a filled field: green icon and text, with the orange border background cleared
	 * by resource 0.
	 */
	private void setGreen(String field){
		switch(field){
			// Unknown field names match no case and change nothing; the same holds in setOrange
			// and setGrey.
			case "gender": sexIcon.setImageResource(R.drawable.menu_btn_sex_green);
						   sexBorder.setBackgroundResource(0);
						   sexText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_green));
						   break;
			case "birthday": bdayIcon.setImageResource(R.drawable.menu_btn_birthday_green);
						   birthdayBorder.setBackgroundResource(0);
						   bdayText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_green));
						   break;
			case "weight": weightIcon.setImageResource(R.drawable.menu_btn_weight_green);
						   weightBorder.setBackgroundResource(0);
						   weightText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_green));
						   break;
			case "height": heightIcon.setImageResource(R.drawable.menu_btn_height_green);
						   heightBorder.setBackgroundResource(0);		
						   heightText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_green));
						   break;
		}
	}
	
	/**
	 * Orange marks the next field to fill: orange icon and text plus the orange border background.
	 */
	private void setOrange(String field){
		switch(field){
			case "gender": sexIcon.setImageResource(R.drawable.menu_btn_sex_orange);
				   		   sexBorder.setBackgroundResource(R.drawable.shape_orange_border);
				   		   sexText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_orange_text));
				   break;
			case "birthday": bdayIcon.setImageResource(R.drawable.menu_btn_birthday_orange);
						   	 birthdayBorder.setBackgroundResource(R.drawable.shape_orange_border);
						   	 bdayText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_orange_text));
						   break;
			case "weight": weightIcon.setImageResource(R.drawable.menu_btn_weight_orange);
				   		   weightBorder.setBackgroundResource(R.drawable.shape_orange_border);
				   		   weightText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_orange_text));
				   break;
			case "height": heightIcon.setImageResource(R.drawable.menu_btn_height_orange);
				   		   heightBorder.setBackgroundResource(R.drawable.shape_orange_border);
				   		   heightText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_orange_text));
				   break;
		}
	}
	
	/**
	 * Grey marks a missing field that is not yet next, with no border background.
	 */
	private void setGrey(String field){
		switch(field){
			case "gender": sexIcon.setImageResource(R.drawable.menu_btn_sex_grey);
				   		   sexBorder.setBackgroundResource(0);
				   		   sexText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_grey));
				   break;
			case "birthday": bdayIcon.setImageResource(R.drawable.menu_btn_birthday_grey);
						   	 birthdayBorder.setBackgroundResource(0);
						   	 bdayText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_grey));
						   break;
			case "weight": weightIcon.setImageResource(R.drawable.menu_btn_weight_grey);
				   		   weightBorder.setBackgroundResource(0);
				   		   weightText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_grey));
				   break;
			case "height": heightIcon.setImageResource(R.drawable.menu_btn_height_grey);
				   		   heightBorder.setBackgroundResource(0);
				   		   heightText.setTextColor(ActivityCompat.getColor(getContext(), R.color.signup_grey));
				   break;
		}
	}
	
	/**
	 * Must run before any colour or text update, since setGreen, setOrange, setGrey and viewUpdate
	 * all use these views.
	 */
	private void initViews(View rootView){
		sexBorder = (LinearLayout)rootView.findViewById(R.id.sexLayout);
		birthdayBorder = (LinearLayout)rootView.findViewById(R.id.birthdayLayout);
		weightBorder = (LinearLayout)rootView.findViewById(R.id.weightLayout);
		heightBorder = (LinearLayout)rootView.findViewById(R.id.heightLayout);
		sexIcon = (ImageView)rootView.findViewById(R.id.signupSexIcon);
		weightIcon = (ImageView)rootView.findViewById(R.id.signupWeightIcon);
		heightIcon = (ImageView)rootView.findViewById(R.id.signupHeightIcon);
		bdayIcon = (ImageView)rootView.findViewById(R.id.signupBdayIcon);
		weightText =(TextView)rootView.findViewById(R.id.weightText);
		heightText =(TextView)rootView.findViewById(R.id.heightText);
		bdayText =(TextView)rootView.findViewById(R.id.bdayText);
		sexText =(TextView)rootView.findViewById(R.id.sexText);
		nextText =(TextView)rootView.findViewById(R.id.nextText);
		// Tapping an icon reopens its editor whether or not a value exists, unlike Next, which
		// only opens the first missing one.
		sexIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchDialogFragment(GenderDialogFragment.newInstance(false), Crondroid.CHANGE_SEX_REQ);
				
			}
		});
		weightIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchDialogFragment(WeightDialogFragment.newInstance(false), Crondroid.CHANGE_WEIGHT_REQ);				
			}
		});
		bdayIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getBirthDate();
			}
		});
		heightIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchDialogFragment(HeightDialogFragment.newInstance(false), Crondroid.CHANGE_HEIGHT_REQ);	
				
			}
		});	
		nextText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onNext();				
			}
		});
	}

	/**
	 * Setting this fragment as target lets the dialog deliver its result to onActivityResult with
	 * the given request code; every dialog shares the "SIGNUP" tag.
	 */
	private void launchDialogFragment(DialogFragment dialog, int requestCode) {
		dialog.setTargetFragment(this, requestCode);
		dialog.show(getFragmentManager(), "SIGNUP");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Results are forwarded to the host activity's onResult rather than applied here; the cast
	    // assumes the host is a CreateAccountActivityV2.
	    super.onActivityResult(requestCode, resultCode, data);
	    ((CreateAccountActivityV2)getHomeActivity()).onResult(requestCode, resultCode, data);
	}
	
	/**
	 * Applies a dialog result by request code and ignores other codes; data must be non-null for
	 * the three handled codes because its extras are read directly.
	 */
	public void viewUpdate(int requestCode, Intent data) {
		switch (requestCode) {
		case Crondroid.CHANGE_SEX_REQ:
			gender = data.getStringExtra("gender");
			status = data.getStringExtra("status");
			// Sex and status are also saved to the user's prefs so they persist beyond this
			// fragment's state.
			FenrovoApplication.get().getUser_2().addPref("status", status);
			FenrovoApplication.get().getUser_2().addPref("gender", gender);
			sexText.setText(gender);
			setIconColors();
			break;
		case Crondroid.CHANGE_WEIGHT_REQ:
			// The dialog supplies kilograms plus the chosen unit; display then uses the same
			// kg-to-pounds rule as onCreateView.
			weightInKG = data.getStringExtra("weightInKG");
			weightUnitPref = data.getStringExtra("weightUnit");
			FenrovoApplication.get().getUser_2().addPref("weightInKG", weightInKG);
			FenrovoApplication.get().getUser_2().addPref("weightUnit", weightUnitPref);
			double weight = FenrovoQuery.PrefferedWeightUnit.Kilograms.name().equals(weightUnitPref) ? Double.valueOf(weightInKG) : Double.valueOf(weightInKG) / 0.45359237038;
			weightText.setText(String.format("%.1f %s", weight, FenrovoQuery.PrefferedWeightUnit.Kilograms.name().equals(weightUnitPref) ? "kg" : "lbs"));
			setIconColors();
			break;
		case Crondroid.CHANGE_HEIGHT_REQ:
			// Height comes back in centimetres plus the chosen unit; a non-centimetre unit is
			// rendered through Utils.getImperialHeightDisplay after the same truncating cast.
			heightInCM = data.getStringExtra("heightInCM");
			heightUnitPref = data.getStringExtra("heightUnit");
			FenrovoApplication.get().getUser_2().addPref("heightInCM", heightInCM);
			FenrovoApplication.get().getUser_2().addPref("heightUnit", heightUnitPref);
			heightText.setText(heightUnitPref.equals(FenrovoQuery.PrefferedHeightUnit.Centimeters.name()) ? heightInCM + " cm": Utils.getImperialHeightDisplay(Math.round((int) Double.parseDouble(heightInCM))));
			setIconColors();
			break;
		default:
			break;
		}
	}
}
