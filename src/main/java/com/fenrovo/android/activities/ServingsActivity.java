/*
 * Hosts a ServingsContainerFragment that shows a food's serving screens, and routes food loads,
 * barcode scans, edits and label uploads into it. onCreate fills the fields through init, from the
 * intent extras on a fresh start or from the saved bundle on recreation, then either builds and
 * commits the container or looks up the one the fragment manager restored. LoadFoodTask fetches a
 * Food off the UI thread and, when it gets one, pushes an AddServingFragment through
 * gotoAddServing. onActivityResult handles results from the edit, custom-food, scanner and photo
 * screens: it either finishes with a result or sets servingWillReload, which onResume consumes by
 * popping the container twice.
 */
package com.fenrovo.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.fenrovo.android.AsyncTasks.SearchFoodByBarcodeTask;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.barcodescanner.ScannerActivity;
import com.fenrovo.android.dialogs.UploadLabelDialog;
import com.fenrovo.android.fragments.AddServingFragment;
import com.fenrovo.android.fragments.BaseContainerFragment;
import com.fenrovo.android.fragments.BaseFragment;
import com.fenrovo.android.fragments.ServingsContainerFragment;
import com.fenrovo.android.fragments.SummaryFragment;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.caches.FoodCache;
import com.fenrovo.android.model.interfaces.LabelUploader;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

public class ServingsActivity extends AppCompatActivity implements LabelUploader {
    public final static String TAG = "ServingsActivity";
    final String SERVINGS_TAG = "servings";
    /**
     * Request code passed to startActivityForResult for the scanner and matched again in
     * onActivityResult.
     */
    final static public int BARCODE_SCAN_RESULT = 1000;
    /**
     * Mode read from the "FromWhere" extra; it selects the container's arguments and how edit
     * results are handled.
     */
    private int fromWhere = Crondroid.ADD_SERVING;
    ServingsContainerFragment servingsFragment = null;
    /**
     * Set by onActivityResult when an edit returns and the activity stays open; onResume reads it
     * and clears it.
     */
    private boolean servingWillReload = false;

    /**
     * Wraps the dialog handed over by assignLabelUploader, so photo, permission and upload results
     * can reach it.
     */
    private UploadLabelDialog.UploadLabelInfoContainer uploadDialog;
    private Day curDay;
    private int order;
    private int translationId;
    private int foodId;
    private String barcode;

    private Food food;
    private Serving serving;
    private Summary summary;
    /**
     * Last food id passed to loadFood, used as the cache key for VIEW_NUTRITION_SUMMARY when the
     * intent carries no food.
     */
    private int openedFood;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_servings);

        // The saved bundle uses the same keys as the extras because onSaveInstanceState writes
        // them under the names init reads.
        init((savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState);

        // On recreation the fragment manager has already restored the container, so it is only
        // looked up; building a new one would add a second container.
        if(savedInstanceState == null)
            setupFragment();
        else
            getContainer();
    }

    /**
     * A null bundle leaves every field at its default: fromWhere is ADD_SERVING, ints are 0 and
     * objects are null.
     */
    private void init(Bundle bundle) {
        if (bundle != null) {
            fromWhere = bundle.getInt("FromWhere", Crondroid.ADD_SERVING);
            curDay = bundle.getParcelable("day");
            order = bundle.getInt("order");
            food = bundle.getParcelable("food");
            serving = bundle.getParcelable("serving");
            summary = bundle.getParcelable("summary");

            // The upload container is restored from this same bundle, where onSaveInstanceState
            // stores it under "uploadInfoContainer".
            uploadDialog = Utils.handleLabelUploadRestoreState(bundle, this);

            translationId = bundle.getInt("translationId");
            foodId = bundle.getInt("foodId");
            // Using the current field as the default keeps barcode null when the key is absent on
            // first start.
            barcode = bundle.getString("barcode", barcode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The container is serialized only when the dialog reports it should be saved, and save()
        // runs before it is written.
        if (uploadDialog != null && uploadDialog.shouldSave()) {
            uploadDialog.save();
            outState.putSerializable("uploadInfoContainer", uploadDialog);
        }

        outState.putInt("FromWhere", fromWhere);
        outState.putParcelable("day", curDay);
        outState.putInt("order", order);
        outState.putParcelable("food", food);
        outState.putParcelable("serving", serving);
        outState.putParcelable("summary", summary);

        outState.putInt("translationId", translationId);
        outState.putInt("foodId", foodId);
        outState.putString("barcode", barcode);
    }

    public Day getCurrentDay() {
        return curDay;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both pops go to the container found by SERVINGS_TAG. Clearing the flag makes this happen
        // once per edit result, not on every resume.
        if(servingWillReload) {
            ((BaseContainerFragment)getSupportFragmentManager().findFragmentByTag(SERVINGS_TAG)).popFragment();
            ((BaseContainerFragment)getSupportFragmentManager().findFragmentByTag(SERVINGS_TAG)).popFragment();
            servingWillReload = false;
        }
    }

    /**
     * Looks the container up by layout id, because on recreation the field starts null.
     */
    private void getContainer() {
        if(servingsFragment == null)
            servingsFragment = (ServingsContainerFragment)getSupportFragmentManager().findFragmentById(R.id.fl_realcontent);
    }

    /**
     * Runs only on a fresh start. Edit modes get the day, order, food and serving, MY_FOODS gets
     * the food and summary, and every other mode gets no arguments.
     */
    void setupFragment() {
        if(servingsFragment == null) {
            servingsFragment = new ServingsContainerFragment();
            if (fromWhere == Crondroid.EDIT_SERVING || fromWhere == Crondroid.EDIT_RECIPE_INGREDIENT) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("day", curDay);
                bundle.putInt("order", order);
                bundle.putParcelable("food", food);
                bundle.putParcelable("serving", serving);
                bundle.putInt("FromWhere", fromWhere);
                servingsFragment.setArguments(bundle);
            } else if (fromWhere == Crondroid.MY_FOODS) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("food", food);
                bundle.putParcelable("summary", summary);
                bundle.putInt("FromWhere", fromWhere);
                servingsFragment.setArguments(bundle);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The transaction is tagged SERVINGS_TAG, so onResume and onBackPressed can find the
            // container by that tag.
            ft.addToBackStack(SERVINGS_TAG);
            ft.replace(R.id.fl_realcontent, servingsFragment, SERVINGS_TAG);
            ft.commit();
            // A diary scan switches to ADD_SERVING before loading, so the AddServingFragment built
            // after the load receives ADD_SERVING as its FromWhere.
            if(fromWhere == Crondroid.DIARY_SCAN_FOOD) {
                fromWhere = Crondroid.ADD_SERVING;
                new LoadFoodTask(barcode).execute(new LoadFoodContainer(translationId, foodId));
            }
        }
    }

    /**
     * Forwards the edit click only while the container's current child is a SummaryFragment; in
     * any other state the click is ignored.
     */
    public void onClickEdit(View v) {
        if (this.servingsFragment != null) {
            BaseFragment currentChild = servingsFragment.getCurrentChildFragment();
            if (currentChild != null && currentChild instanceof SummaryFragment) {
                ((SummaryFragment)currentChild).gotoEditFood();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Crondroid.PERMISSION_REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // The pending click is replayed only while the dialog is still showing.
                    if (uploadDialog != null && uploadDialog.dialog.isShowing()) {
                        uploadDialog.dialog.onClickClickedView();
                    }
                }

                break;
            }

            case Crondroid.PERMISSION_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once the camera is granted, the scanner is launched with BARCODE_SCAN_RESULT
                    // so its result returns to onActivityResult.
                    Intent intent = new Intent(this, ScannerActivity.class);
                    this.startActivityForResult(intent, BARCODE_SCAN_RESULT);
                }

                break;
            }
        }
    }

    public void loadFood(int foodId, int translationId) {
        // Records the id for the nutrition-summary restart, then loads without a barcode.
        openedFood = foodId;
        new LoadFoodTask(null).execute(new LoadFoodContainer(translationId, foodId));
    }

    @Override
    public void assignLabelUploader(UploadLabelDialog dialog) {
        uploadDialog = new UploadLabelDialog.UploadLabelInfoContainer(dialog);
    }

    /**
     * Builds the add-serving screen for a loaded food and swaps it into the container.
     */
    private void gotoAddServing(Food f, String barcode, int translationId)
    {
        AddServingFragment addServingFragment = new AddServingFragment();

        Bundle bundle = new Bundle();

        // Day and order come from the launching intent extras, not from the curDay and order
        // fields, and order defaults to 0 when missing.
        Day d = (Day)getIntent().getExtras().get("day");
        bundle.putParcelable("day", d);
        bundle.putParcelable("diary", FenrovoApplication.getDiary());
        int  order = getIntent().getExtras().getInt("order", 0);
        bundle.putInt("order", order);
        bundle.putParcelable("food", f);
        bundle.putInt("FromWhere", fromWhere);

        // The barcode and translation id are added only when present. A translationId of 0 is left
        // out, so the fragment sees the key as absent.
        if (barcode != null) {
            bundle.putString("barcode", barcode);
        }
        if (translationId != 0) {
            bundle.putInt("translationId", translationId);
        }

        addServingFragment.setArguments(bundle);

        servingsFragment.replaceFragment(addServingFragment, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled here; any other result code goes to the superclass.
        if (resultCode == RESULT_OK) {
            // Recipe edit result. An "edit" type either returns the food id to the caller
            // (EDIT_SERVING), finishes quietly (MY_FOODS) or marks the screen for reload. Any
            // other type, including a missing one, is reported to the caller as a delete.
            if (requestCode == Crondroid.EDIT_RECIPE) {
                String type = intent.getExtras().getString("type");
                if (type != null && type.equals("edit")) {
                    int foodid = intent.getExtras().getInt("foodid");
                    if (fromWhere == Crondroid.EDIT_SERVING) {
                        Intent myIntent = new Intent();
                        myIntent.putExtra("returned_from", 21);
                        myIntent.putExtra("type", "edit");
                        myIntent.putExtra("foodid", foodid);
                        setResult(RESULT_OK, myIntent);
                        this.finish();
                    } else if (fromWhere == Crondroid.MY_FOODS) {
                        this.finish();
                    } else {
                        servingWillReload = true;
                    }
                } else {
                    Intent myIntent = new Intent();
                    myIntent.putExtra("returned_from", 21);
                    myIntent.putExtra("type", "delete");
                    setResult(RESULT_OK, myIntent);
                    this.finish();
                }
            } else if (requestCode == Crondroid.EDIT_CUSTOM_FOOD) {
                String type = intent.getExtras().getString("type");
                if (type != null && type.equals("edit")) {
                    if (fromWhere == Crondroid.EDIT_SERVING) {
                        Intent myIntent = new Intent();
                        myIntent.putExtra("returned_from", 21);
                        myIntent.putExtra("type", "edit");

                        int foodid = intent.getExtras().getInt("foodid");
                        myIntent.putExtra("foodid", foodid);

                        setResult(RESULT_OK, myIntent);
                        this.finish();
                    } else if (fromWhere == Crondroid.MY_FOODS) {
                        this.finish();
                    } else {
                        servingWillReload = true;
                    }
                } else {
                    Intent myIntent = new Intent();
                    myIntent.putExtra("returned_from", 21);
                    myIntent.putExtra("type", "delete");
                    setResult(RESULT_OK, myIntent);
                    this.finish();
                }
            } else if (requestCode == Crondroid.ADD_CUSTOM_FOOD_FOR_BARCODE) {
                Food f = (Food) intent.getExtras().get("food");
                // The food id is stored as a string and parsed here; a non-numeric id throws
                // NumberFormatException.
                int foodId = Integer.valueOf(f.getFoodId());
                int translationId = intent.getExtras().getInt("translationId", 0);
                new LoadFoodTask(null).execute(new LoadFoodContainer(translationId, foodId));
            } else if (requestCode == BARCODE_SCAN_RESULT) {
                // A barcode found by the search is loaded with translation id 0, and the barcode
                // is carried through to the add-serving screen.
                Utils.processBarCodeScanResult(intent, this, this, new SearchFoodByBarcodeTask.LoadFoodFoundCallback() {
                    @Override
                    public void onFoodFoundCallback(int foodId, int translationId, String barcode) {
                        new LoadFoodTask(barcode).execute(new LoadFoodContainer(0, foodId));
                    }
                });
            } else if (requestCode == Crondroid.PHOTO_LABEL || requestCode == Crondroid.PHOTO_FACTS) {
                // The photo is processed only while the upload dialog is still showing; otherwise
                // it is ignored.
                if (uploadDialog != null && uploadDialog.dialog.isShowing()) {
                    uploadDialog.dialog.processPhoto(requestCode);
                }
            } else if (requestCode == Crondroid.ADD_CUSTOM_FOOD_FOR_BARCODE_AND_SEND_TO_SERVER) {
                // The whole upload is skipped if the dialog is no longer showing.
                Food food = (Food)intent.getExtras().get("food");
                final int foodId = Integer.valueOf(food.getFoodId());
                if (uploadDialog != null && uploadDialog.dialog.isShowing()) {
                    // The dialog's values are copied into finals before the dialog is cancelled,
                    // so the background thread uses this snapshot.
                    final String labelUri = uploadDialog.labelURI;
                    final String factsUri = uploadDialog.factsURI;
                    final String barcode = uploadDialog.barcode;
                    final boolean email = uploadDialog.email;
                    uploadDialog.dialog.cancel();

                    // The upload runs on a plain thread so it does not block the UI. Failures go
                    // to Crondroid.handleError and do not stop the food load below.
                    new Thread(new Runnable() {

                        public void run() {
                            try {
                                FenrovoQuery.uploadLabel(Utils.getPhotoByteArray(labelUri, getContentResolver()), Utils.getPhotoByteArray(factsUri, getContentResolver()), foodId, barcode, email);
                            } catch (Exception e) {
                                Crondroid.handleError(ServingsActivity.this, e.getMessage(), e);
                            }
                        }
                    }).start();

                    // A food id of 0 is not loaded.
                    if (foodId != 0) {
                        int translationId = intent.getExtras().getInt("translationId", 0);
                        new LoadFoodTask(null).execute(new LoadFoodContainer(translationId, foodId));
                    }
                }
            } else if (requestCode == Crondroid.VIEW_NUTRITION_SUMMARY) {
                // Restarts the activity with its own intent, replacing the "food" extra with the
                // FoodCache entry. The key is the intent food's id, or openedFood when the intent
                // has no food.
                Intent i = getIntent();

                Food f = (Food)i.getExtras().getParcelable("food");
                if (f != null) {
                    f = FoodCache.get(f.getFoodId());
                }
                else {
                    f = FoodCache.get(openedFood);
                }
                i.putExtra("food", f);
                this.finish();
                startActivity(i);
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    public void turnOffHeader() {
        // The null check lets this run on layouts without a headerBar view.
        if(findViewById(R.id.headerBar) != null)
            findViewById(R.id.headerBar).setVisibility(View.GONE);
    }

    public void turnOnHeader() {
        if(findViewById(R.id.headerBar) != null)
            findViewById(R.id.headerBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Turn on header bar before going back
        turnOnHeader();

        // When popFragment returns false there is nothing left to pop inside the container, so the
        // back press closes the activity.
        ServingsContainerFragment containerFragment = (ServingsContainerFragment)getSupportFragmentManager().findFragmentByTag(SERVINGS_TAG);

        if (!containerFragment.popFragment()) {
            this.finish();
        }
    }

    /**
     * Holds the ids passed to LoadFoodTask; only the first element of the varargs array is read.
     */
    public static class LoadFoodContainer {
        public int translationid;
        public int foodId;

        public LoadFoodContainer(int translationid, int foodId) {
            this.translationid = translationid;
            this.foodId = foodId;
        }
    }

    /**
     * Loads a food by id and opens the add-serving screen with it. The barcode comes in through
     * the constructor and the translation id through the container.
     */
    public class LoadFoodTask extends AsyncTask<LoadFoodContainer, String, Food> {
        private ProgressDialog dialog;
        private int translationId;
        private String barcode;

        public LoadFoodTask(String barcode) {
            this.barcode = barcode;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate progress dialog shown for the whole load; onPostExecute always
            // dismisses it.
            dialog = ProgressDialog.show(ServingsActivity.this, "", "Loading...", true);
        }

        @Override
        protected Food doInBackground(LoadFoodContainer... containers)
        {
            Food f = null;
            try
            {
                // The translation id is only stored here for onPostExecute; the query itself uses
                // just the food id.
                translationId = containers[0].translationid;
                int foodId = containers[0].foodId;
                f = FenrovoQuery.getFood(foodId);
            }
            catch( Exception e )
            {
                // Any failure is reported and leaves f null, which onPostExecute treats as nothing
                // to show.
                Crondroid.handleError(ServingsActivity.this, "", e);
            }
            return f;
        }

        @Override
        protected void onPostExecute(Food food)
        {
            super.onPostExecute(food);

            try
            {
                Crondroid.dismiss(dialog);

                // A null food dismisses the dialog without navigating.
                if( food != null )
                {
                    gotoAddServing(food, barcode, translationId);
                }
            }
            catch( Exception e )
            {
                // Exceptions from dismissing or navigating are logged, not rethrown.
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }
}
