/*
 * Runs the nutrient search screen: a query form fragment first, then either a Gold gate or a
 * results fragment in the same holder view. onClickSearch checks Gold status, and without it the
 * gate replaces the form. Otherwise the form's switches and spinners are read and preferences
 * saved. The query runs on a background thread, and the results fragment is shown on the UI
 * thread. Both follow-up screens go on the back stack, and onBackPressed restores the header and
 * search button before popping back to the form.
 */
package com.fenrovo.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.fragments.GoldGateFragment;
import com.fenrovo.android.fragments.OracleQueryFragment;
import com.fenrovo.android.fragments.OracleResultFragment;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.OracleResult;
import com.fenrovo.android.utils.FenrovoQuery;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OracleQueryActivity extends AppCompatActivity {

    private static final String TAG = "OracleQuery";
    private OracleQueryFragment oracleQueryFragment;
    private OracleResultFragment oracleResultFragment;
    private TextView oracleSearchHeader;
    private TextView searchButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oracle_query);
        oracleSearchHeader = (TextView)findViewById(R.id.oracleSearchHeader);
        searchButton = (TextView)findViewById(R.id.tv_search_button);
        oracleQueryTransaction();
    }


    public void onClickBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Header and button are reset before super pops the back stack, so returning to the form
        // shows them again; with an empty back stack super finishes the activity instead.
        searchButton.setVisibility(View.VISIBLE);
        oracleSearchHeader.setText("Oracle Search");
        super.onBackPressed();
    }

    /**
     * The form is not added to the back stack, so back from it leaves the activity.
     */
    private void oracleQueryTransaction() {
        oracleQueryFragment = new OracleQueryFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.oracleSearchHolder, oracleQueryFragment);
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void oracleResultTransaction(List<OracleResult> results, NutrientInfo selectedNutrient) {
        oracleResultFragment = new OracleResultFragment();
        Bundle bundle = new Bundle();
        // The cast requires results to be an ArrayList; any other List type throws
        // ClassCastException here.
        bundle.putParcelableArrayList("results",(ArrayList<OracleResult>)results);
        bundle.putParcelable("nutrient",selectedNutrient);
        oracleResultFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(TAG);
        transaction.replace(R.id.oracleSearchHolder, oracleResultFragment);
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void goldGateTransaction() {
        GoldGateFragment frag = new GoldGateFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(TAG);
        transaction.replace(R.id.oracleSearchHolder,frag);
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void onClickSearch(View v) {
         if (!FenrovoQuery.isGold()) {
            //Display Gold Gate
             runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     searchButton.setVisibility(View.GONE);
                     oracleSearchHeader.setText("This feature requires a Gold subscription");
                     goldGateTransaction();
                 }
             });

        } else {

             Set<Integer> categories = null;
             // With search-all on, categories stays null and the query gets a null array.
             // Otherwise categories holds 1-based switch positions: with the first and third
             // switches on, the set is {1, 3}.
             if (!oracleQueryFragment.searchAllSwitch.isChecked()) {
                 categories = new HashSet<>();
                 int x = 1;
                 for (Switch catSwitch : oracleQueryFragment.categorySwitches) {
                     if (catSwitch.isChecked()) {
                         categories.add(x);
                     }
                     x++;
                 }
             }
             oracleQueryFragment.savePreferences();
             //Fire query. If it returns -- go to result fragment.
             final Set<Integer> set = categories;
             new Thread(new Runnable() {
                 @Override
                 public void run() {
                     try {
                         // Arguments are the selected nutrient's id, the category array, the
                         // rank-by spinner position and the result count parsed from the results
                         // spinner text, so "25" gives 25. A parse failure is caught and reported
                         // like any other query error.
                         final List<OracleResult> results = FenrovoQuery.queryOracle(((NutrientInfo) oracleQueryFragment.nutrientSpinner.getSelectedItem()).getId(),
                                 set == null ? null : set.toArray(new Integer[set.size()]),
                                 oracleQueryFragment.rankBySpinner.getSelectedItemPosition(),
                                 Integer.parseInt((String) oracleQueryFragment.resultsSpinner.getSelectedItem()));
                         runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 // The nutrient is read from the spinner again on the UI thread,
                                 // so it reflects the selection at the moment results arrive.
                                 oracleResultTransaction(results, (NutrientInfo)oracleQueryFragment.nutrientSpinner.getSelectedItem());
                                 // INVISIBLE keeps the button's space while hiding it, unlike the
                                 // GONE used for the Gold gate.
                                 searchButton.setVisibility(View.INVISIBLE);
                                 oracleSearchHeader.setText("Results");
                             }
                         });
                     } catch (Exception e) {
                     Crondroid.handleError(OracleQueryActivity.this, e.getMessage(), e);
                 }
             }
         }).start();
        }
    }

}
