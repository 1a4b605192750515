/*
 * Shows the date-range labels passed in the "list" extra, with a check mark on the index given by
 * "selected". Tapping an ordinary row returns its index as "selected" with RESULT_OK. Tapping the
 * custom-range row opens CustomDateRangeActivity for gold users and shows GoldGateFragment in the
 * container for everyone else. A custom pick is passed back to the caller along with its start and
 * end days. Every exit goes through onBackPressed, which finishes with a slide animation.
 */
package com.fenrovo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.fragments.GoldGateFragment;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.utils.FenrovoQuery;

public class DateRangeChoiceActivity extends AppCompatActivity {
    /**
     * List position that starts the custom-range flow, so the caller's list must put its custom
     * entry at this index.
     */
    public static int CUSTOM_DATE_RANGE_INDEX = 9;

    ImageView ivBackButton;
    ListView lvOptions;
    TextView tvTitle;
    DateRangeChoiceListAdapter adapter = null;
    String title = "Date Ranges";
    int selected = 0;
    String[] array = null;
    Day start, end;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_single_choice);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            selected = bundle.getInt("selected");
            array = (String[]) (bundle.get("list"));
            start = (Day)bundle.get("start");
            end = (Day)bundle.get("end");
        }
        initData();
        initLayout();
    }

    void initLayout(){
        ivBackButton = (ImageView) findViewById(R.id.iv_left_arrow);
        lvOptions = (ListView)findViewById(R.id.lv_options);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        tvTitle.setText(title);

        // With no "list" extra the list stays empty and no click handler is set.
        if(array != null) {
            adapter = new DateRangeChoiceListAdapter(this, array);
            lvOptions.setAdapter(adapter);
            lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(position == CUSTOM_DATE_RANGE_INDEX){
                        if(FenrovoQuery.isGold())
                            gotoCustomDateRangePickerActivity();
                        else
                            goldGateTransaction();

                    }
                    else {
                        selected = position;
                        // Redraws the rows so the check mark moves before the screen closes.
                        adapter.notifyDataSetChanged();
                        Intent intent = new Intent();
                        intent.putExtra("selected", selected);
                        // The result is set before onBackPressed calls finish, because finish
                        // delivers whatever result is set at that moment.
                        DateRangeChoiceActivity.this.setResult(RESULT_OK, intent);
                        onBackPressed();
                    }
                }
            });
        }
    }

    public void showBackArrowButtons(){
        ivBackButton.setVisibility(View.VISIBLE);
    }

    public void onClickBack(View v){
        onBackPressed();

    }

    void initData(){
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reuses the intent returned by CustomDateRangeActivity, adds the custom index as
        // "selected", and returns it to this screen's caller.
        if(requestCode == Crondroid.PICK_CUSTOM_DATE_RANGE && resultCode == RESULT_OK ){
            Bundle extras = data.getExtras();
            start = (Day)extras.get("start");
            end = (Day)extras.get("end");
            data.putExtra("start", start);
            data.putExtra("end", end);
            data.putExtra("selected", CUSTOM_DATE_RANGE_INDEX);
            setResult(RESULT_OK, data);
            this.onBackPressed();
        }
    }

    /**
     * Passes the current range on, so the picker opens at the dates the caller supplied.
     */
    void gotoCustomDateRangePickerActivity() {
        Intent intent = new Intent(this, CustomDateRangeActivity.class);
        intent.putExtra("start", start);
        intent.putExtra("end", end);
        startActivityForResult(intent, Crondroid.PICK_CUSTOM_DATE_RANGE);
    }

    public class DateRangeChoiceListAdapter extends ArrayAdapter<String>{
        String[] items;
        public DateRangeChoiceListAdapter(Context context, String[] items) {
            super(context, R.layout.choices_list_item, items);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public String getItem(int index) {
            return items[index];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // Rows are recycled through convertView and only inflated when none is supplied.
                row = getLayoutInflater().inflate(R.layout.choices_list_item, parent, false);
            }

            String entry = getItem(position);
            if (entry != null) {
                String desciption = entry;
                ((TextView) row.findViewById(R.id.tv_name)).setText(desciption);
                // The detail line is always hidden because entries are plain labels.
                row.findViewById(R.id.tv_detailed).setVisibility(View.GONE);
                // Unchecked rows use INVISIBLE rather than GONE, so the check mark keeps its space
                // and the labels stay aligned.
                if(position == selected)
                    ((ImageView)row.findViewById(R.id.iv_view_check)).setVisibility(View.VISIBLE);
                else
                    ((ImageView)row.findViewById(R.id.iv_view_check)).setVisibility(View.INVISIBLE);
            }

            return row;
        }
    }

    /**
     * Because this always finishes, pressing back while the gold gate is shown closes the whole
     * screen rather than popping the gate's back-stack entry.
     */
    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(R.anim.move_in_right, R.anim.move_out_right);
    }

    private void goldGateTransaction() {
        GoldGateFragment frag  = new GoldGateFragment();

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.single_choice_container, frag);
        transaction.commitAllowingStateLoss();
        // Runs the replace at once, so the gate is showing as soon as the row click returns.
        getSupportFragmentManager().executePendingTransactions();
    }
}
