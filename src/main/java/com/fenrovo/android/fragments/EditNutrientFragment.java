/*
 * Lets the user enter one nutrient's amount either as an absolute value or as a percent of its
 * reference daily intake, keeping the two fields in step. The arguments bundle supplies a
 * NutrientInfo parcelable and an optional prior value; onViewCreated reads them and then
 * setupViews binds the views and prefills them. Two TextWatchers convert in opposite directions,
 * and each one detaches the other while it writes so that the fields do not keep updating each
 * other. saveAmounts parses the value field into the hosting activity's amount map, keyed by
 * nutrient id.
 */
package com.fenrovo.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.NewFoodActivity;
import com.fenrovo.android.model.NutrientInfo;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Locale;

public class EditNutrientFragment extends BaseFragment {


    NutrientInfo nutrientInfo;
    /**
     * Null means no prior amount was passed in.
     */
    Double initalValue = null;
    TextView     tvUnit;
    EditText     edtValue;
    EditText     edtPercent;
    RelativeLayout rltPercent;
    /**
     * Set in onViewCreated, so it refers to the most recent instance whose view was created.
     */
    public static EditNutrientFragment This = null;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * Uses the fragment's own view for the window token, so it needs both the activity and the
     * view to still exist; it runs from onPause.
     */
    void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    public EditNutrientFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_nutrient, container, false);


        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        This = this;
        Bundle b = getArguments();
        if(b!=null) {
            nutrientInfo = (NutrientInfo) b.getParcelable("NutrientInfo");
            // The default of -1 marks a missing "Value" entry, and it is mapped to null below, so
            // a stored value of exactly -1 is also treated as absent.
            initalValue = b.getDouble("Value", -1);
            if(initalValue==-1)
                initalValue=null;
            if(nutrientInfo==null)
                getHomeActivity().onBackPressed();
        } else {
            getHomeActivity().onBackPressed();
        }
        setupViews(view);
        getHomeActivity().showToolbar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }



    void setupViews(View view)
    {
        tvUnit = (TextView)view.findViewById(R.id.tvUnit);
        tvUnit.setText(nutrientInfo.getUnit());
        edtValue = (EditText)view.findViewById(R.id.edtValue);
        edtValue.addTextChangedListener(valueWatcher);
        edtPercent = (EditText)view.findViewById(R.id.edtPercent);
        edtPercent.addTextChangedListener(percentWatcher);
        getHomeActivity().setToolbarTitle(nutrientInfo==null?"":nutrientInfo.getName());
        rltPercent = (RelativeLayout)view.findViewById(R.id.rltPercent);
        // Without a positive reference daily intake, no percent can be derived, so the whole
        // percent row is hidden.
        if(nutrientInfo.getReferenceDailyIntake()==null || nutrientInfo.getReferenceDailyIntake().doubleValue()==0)
        {
            rltPercent.setVisibility(View.GONE);
        }

        // For example, an initial value of 30 with a reference intake of 60 prefills the percent
        // as 30 / 60 * 100 = "50.0".
        if(initalValue!=null) {
            edtValue.setText(String.valueOf(initalValue));
            if (nutrientInfo.getReferenceDailyIntake() != null && nutrientInfo.getReferenceDailyIntake() > 0) {
                // The watcher is detached so that this programmatic text does not make
                // percentWatcher rewrite the value field.
                edtPercent.removeTextChangedListener(percentWatcher);
                edtPercent.setText(String.format("%.1f", (initalValue / nutrientInfo.getReferenceDailyIntake() * 100)));
                edtPercent.addTextChangedListener(percentWatcher);
            }
        }
    }

    /**
     * Recomputes the percent, to one decimal place, whenever the value text changes. For example,
     * a value of 15 with a reference intake of 60 gives 15 / 60 * 100 = 25.0.
     */
    TextWatcher valueWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // The watcher is detached before writing and reattached on every exit path, which
            // prevents the two watchers from triggering each other.
            edtPercent.removeTextChangedListener(percentWatcher);
            String strValue = edtValue.getText().toString();
            if(Strings.isNullOrEmpty(strValue))
            {
                edtPercent.setText("");
                edtPercent.addTextChangedListener(percentWatcher);
                return;

            }
            try {
                Double dbValue = Double.parseDouble(strValue);
                // When the reference intake is missing or zero, the percent field is left as it
                // was.
                if(nutrientInfo.getReferenceDailyIntake()!=null && nutrientInfo.getReferenceDailyIntake()>0)
                    edtPercent.setText(String.format("%.1f", (dbValue/nutrientInfo.getReferenceDailyIntake()*100)));
            } catch (NumberFormatException e) {
                // Text that does not parse, such as a lone ".", clears the percent field.
                edtPercent.setText("");
            }
            edtPercent.addTextChangedListener(percentWatcher);
        }
    };

    /**
     * Reverse of valueWatcher: it turns a percent back into an amount with two decimals. For
     * example, 25 percent of 60 gives 25 / 100 * 60 = "15.00"; Locale.US keeps the decimal point
     * as a dot.
     */
    TextWatcher percentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            edtValue.removeTextChangedListener(valueWatcher);
            String strValue = edtPercent.getText().toString();
            if(Strings.isNullOrEmpty(strValue))
            {
                edtValue.setText("");
                edtValue.addTextChangedListener(valueWatcher);
                return;
            }
            try {
                Double dbValue = Double.parseDouble(strValue);
                if(nutrientInfo.getReferenceDailyIntake()!=null && nutrientInfo.getReferenceDailyIntake()>0)
                    edtValue.setText(String.format(Locale.US, "%.2f", (dbValue/100* nutrientInfo.getReferenceDailyIntake())));
            } catch (NumberFormatException e) {
                edtValue.setText("");
            }
            edtValue.addTextChangedListener(valueWatcher);
        }
    };


    /**
     * Returns early once the activity is gone. An empty or unparseable value is stored as 0.0, and
     * any earlier entry for the same nutrient id is overwritten.
     */
    public void saveAmounts()
    {
        if(getHomeActivity()==null || getHomeActivity().isDestroyed())
            return;
        int nutrientId = nutrientInfo.getId();
        String value = edtValue.getText().toString();
        HashMap<Integer, Double> amountMap = getHomeActivity().getAmountMap();
        Double val = Double.valueOf(0);
        try {
            val = Double.valueOf(value);
        } catch (Exception e) {}

        amountMap.put(nutrientId, val);
    }

    /**
     * Narrows the base class's activity to NewFoodActivity, which supplies getAmountMap and the
     * toolbar calls; the cast fails in any other host.
     */
    protected NewFoodActivity getHomeActivity() {
        return (NewFoodActivity)super.getHomeActivity();
    }
}
