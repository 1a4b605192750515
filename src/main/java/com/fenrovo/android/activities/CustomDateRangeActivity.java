/*
 * Lets the user pick a start and an end date with two DatePicker widgets, preloaded from the
 * "start" and "end" Day extras. Save returns the two dates as "start" and "end" extras with
 * RESULT_OK. Cancel and back finish without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.fenrovo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.widget.DatePicker;

import java.util.Calendar;

public class CustomDateRangeActivity extends AppCompatActivity {
    DatePicker dpStart;
    DatePicker dpEnd;
    TextView tvCancelButton;
    TextView tvSaveButton;
    TextView tvTitle;
    Day start;
    Day end;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_date_range_picker);
        // initData must run first because initLayout hands start and end to the pickers; without
        // extras both stay null.
        initData();
        initLayout();
    }

    void initLayout(){
        tvCancelButton = (TextView) findViewById(R.id.tv_cancel_button);
        tvSaveButton = (TextView) findViewById(R.id.tv_save_button);
        dpStart = (DatePicker)findViewById(R.id.dp_start);
        dpEnd = (DatePicker)findViewById(R.id.dp_end);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        showSaveCancelButtons();

        dpStart.initData(start);
        dpEnd.initData(end);
    }

    public void showBackArrowButtons(){
        tvCancelButton.setVisibility(View.INVISIBLE);
        tvSaveButton.setVisibility(View.INVISIBLE);
    }

    public void showSaveCancelButtons(){
        tvCancelButton.setVisibility(View.VISIBLE);
        tvSaveButton.setVisibility(View.VISIBLE);
    }

    public void onClickBack(View v){
        this.finish();
    }

    public void onClickCancel(View v){
        this.finish();
    }

    public void onClickSave(View v){
        // Builds a "year-month-day" string without zero padding, for example 2020, 3 and 7 give
        // "2020-3-7", and parses it back into a Day.
        start = new Day(dpStart.getYear() + "-" + dpStart.getMonth() + "-" + dpStart.getDay());
        end = new Day(dpEnd.getYear() + "-" + dpEnd.getMonth() + "-" + dpEnd.getDay());

        Intent intent = new Intent();
        intent.putExtra("start", start);
        intent.putExtra("end", end);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * Returns the day that lies diff days before the given day, for example diff 7 from the 10th
     * gives the 3rd. Calendar handles month and year rollover, and a negative diff moves forward.
     */
    Day getDayByDiff(Day day, int diff){
        Calendar c = Calendar.getInstance();
        c.setTime(day.toDate());
        c.add(Calendar.DATE, -diff);
        return new Day(c.getTime());
    }

    void initData(){
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            start = (Day)bundle.get("start");
            end = (Day)bundle.get("end");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
