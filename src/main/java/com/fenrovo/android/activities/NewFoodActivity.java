/*
 * Hosts the screen for creating or editing a food, optionally seeded with a barcode and a Food
 * from the intent extras. After the views are bound, a background thread makes sure the nutrient
 * list is loaded. It then adds a NewFoodContainerFragment tagged New Food on the UI thread. The
 * header buttons and back navigation are routed to that container's add-food fragment, and public
 * getters expose the extras, a shared amount map and header views to code running inside the
 * activity.
 */
package com.fenrovo.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.fragments.BaseContainerFragment;
import com.fenrovo.android.fragments.NewFoodContainerFragment;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import java.util.HashMap;

public class NewFoodActivity extends AppCompatActivity {
    final static String TAG = "NewFoodActivity";
    /**
     * The same tag names both the back-stack entry and the fragment, and onBackPressed finds the
     * container by it.
     */
    String NEW_FOOD_TAG = "New Food";
    TextView tvSaveButton;
    TextView tvAddFoodTitle;
    FrameLayout headerMain;
    LinearLayout root;
    ProgressDialog dialog;

    private String barcode = null;
    private Food mFood = null;
    /**
     * One map instance lives for the whole activity and getAmountMap hands out that same instance,
     * so a change made through it is seen by every caller.
     */
    final HashMap<Integer, Double> mAmountMap = new HashMap<>();
    /**
     * Stays null until the UI runnable posted from buildLayout creates it, which is why the header
     * handlers check it first.
     */
    NewFoodContainerFragment newFoodFragment = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_food);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Either extra may be absent, leaving its field null; a food extra that is not a Food
            // makes the cast throw.
            barcode = (String) bundle.get("barcode");
            mFood = (Food) bundle.get("food");
        }
         buildLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            // Home first lets the add-food fragment refresh its adapter, then takes the same path
            // as the back key.
            if(newFoodFragment != null && newFoodFragment.getAddFoodFragment() != null) {
                newFoodFragment.getAddFoodFragment().adapterNotify();
            }
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public String getBarcode() {
        return barcode;
    }

    public Food getFood() {
        return mFood;
    }

    public HashMap<Integer, Double> getAmountMap() {
        return mAmountMap;
    }


    private void buildLayout() {
        tvSaveButton = (TextView) findViewById(R.id.tv_save_button);
        tvAddFoodTitle = (TextView) findViewById(R.id.tv_add_food_title);
        headerMain = (FrameLayout) findViewById(R.id.header_main);
        root = (LinearLayout)findViewById(R.id.newFoodRoot);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Any exception here is reported through handleError, and the container fragment
                // is then never added.
                try {
                    // The fetch runs only when the NutrientInfo list is null or empty, and the
                    // fragment is added only after this step returns.
                    if(NutrientInfo.getNutrients() == null || NutrientInfo.getNutrients().isEmpty()) {
                        FenrovoQuery.getNutrients();
                    }
                    Utils.safeRunOnUIThread(NewFoodActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            NewFoodActivity activity = NewFoodActivity.this;
                            if (newFoodFragment == null) {
                                newFoodFragment = new NewFoodContainerFragment();
                            }

                            FragmentTransaction parentFragmentTransaction = getSupportFragmentManager().beginTransaction();
                            parentFragmentTransaction.addToBackStack(NEW_FOOD_TAG);
                            parentFragmentTransaction.replace(R.id.fl_realcontent, newFoodFragment, NEW_FOOD_TAG);
                            // If the activity is finishing or destroyed by the time this runnable
                            // runs, the prepared transaction is dropped without a commit.
                            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                                return;
                            }
                            parentFragmentTransaction.commitAllowingStateLoss();
                        }
                    });
                } catch (Exception ex) {
                    Crondroid.handleError(NewFoodActivity.this, "", ex);
                }
            }
        });
        thread.start();
    }

    /**
     * After this call the save button no longer reads Save, so onClickSave opens the options
     * dialog.
     */
    public void setHeaderbarForEditing() {
        tvSaveButton.setText(" Options ");
        tvAddFoodTitle.setText("Edit Food");
    }

    public void onClickCancel(View v) {
        finish();
    }

    public void onClickSave(View v) {
        // The label decides the action: Save saves at once, while any other text, such as the
        // padded Options set by setHeaderbarForEditing, opens the options dialog.
        if(tvSaveButton.getText().toString().trim().equals("Save")) {
            if(newFoodFragment != null && newFoodFragment.getAddFoodFragment() != null) {
                newFoodFragment.getAddFoodFragment().save(true);
            }
        }
        else {
            new AlertDialog.Builder(this, R.style.ActionDialogStyle).setTitle("Select an Option")
                    .setItems(R.array.edit_food_actions, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Item positions follow the order of the edit_food_actions array: 0
                            // saves with false, 1 deletes, and other positions do nothing.
                            if (item == 0) {
                                newFoodFragment.getAddFoodFragment().save(false);
                            } else if (item == 1) {
                                newFoodFragment.getAddFoodFragment().delFood();
                            }
                        }
                    }).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The container fragment gets the first chance to pop its own inner screen, and whatever
        // holds the New Food tag must be a BaseContainerFragment for the cast. Only when nothing
        // is popped does the activity finish. super is never called, so the framework back-stack
        // entry added in buildLayout is not popped here.
        boolean poped = false;
        Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag(NEW_FOOD_TAG);
        if (fragmentByTag != null) {
            poped = ((BaseContainerFragment) fragmentByTag).popFragment();
        }

        if(!poped) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public FrameLayout getHeaderMain() {
        return headerMain;
    }
    public void showToolbar() {
        headerMain.setVisibility(View.VISIBLE);
    }
    public void setToolbarTitle(String title) {
        tvAddFoodTitle.setText(title);
    }
    public LinearLayout getRoot() {
        return root;
    }
}
