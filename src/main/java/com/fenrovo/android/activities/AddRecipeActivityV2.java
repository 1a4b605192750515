/*
 * Lets the user build a new recipe or edit an existing one passed as the "food" extra, across the
 * pages of a ViewPager, and exposes the shared Food and Summary through public getters. onCreate
 * loads recipe ingredients and the current day's summary on a background thread, then builds the
 * pager on the UI thread through initView and updatePager. Ingredients come back through
 * onActivityResult and are merged into the shared Food, with setEditingIngredient marking which
 * entry an edit result replaces. Saving and deleting run queries off the UI thread behind a
 * progress dialog kept in the dialog field. An edited recipe that other foods already use can be
 * saved in place or saved as a new food that retires the old one.
 */
package com.fenrovo.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.fragments.FoodSearchFragment;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.FoodUsage;
import com.fenrovo.android.model.Ingredient;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.uimodel.AddRecipePagerAdapter;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.google.common.base.Strings;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddRecipeActivityV2 extends AppCompatActivity {


    public static String TAG = "AddRecipeActivity";
    private LinearLayout moreButton;
    private AddRecipePagerAdapter recipeAdapter;
    private ViewPager recipePager;
    private CirclePageIndicator recipePagerIndicator;
    /**
     * The recipe being built or edited; null until an intent extra, saved state or initView
     * supplies one. It is read and written from both background threads and the UI thread.
     */
    private volatile Food food = null;
    private Dialog dialog;

    /**
     * Pager position captured in onPause and reapplied by updatePager; onSaveInstanceState stores
     * the live position instead.
     */
    private int currentPage;
    /**
     * Index into food's ingredient list that the next EDIT_INGREDIENT_ON_RECIPE result overwrites;
     * -1 means no edit is pending.
     */
    private int editingIngredient = -1;
    /**
     * Hand-off slot: onActivityResult stores the returned serving here, and addIngredient consumes
     * and clears it.
     */
    private volatile Serving addedIngredient;

    private volatile Ingredient editedIngredient;
    /**
     * False when an existing food was passed in. This switches the more button from next/save
     * paging to the Save/Delete popup and skips the save prompt on back.
     */
    boolean newRecipe = true;

    /**
     * Day summary fetched once on onCreate's background thread; the pager is first built only
     * after it is non-null.
     */
    Summary summary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        // Passing null rather than savedInstanceState means the framework restores no earlier
        // fragment state; this activity restores its own fields from savedInstanceState further
        // down.
        super.onCreate(null);
        setContentView(R.layout.activity_add_recipe_v2);

        moreButton = (LinearLayout) findViewById(R.id.more_button);
        findViewById(R.id.backRecipe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        Bundle b = this.getIntent().getExtras();
        // An existing recipe arrives as the "food" extra; without it the screen stays in
        // new-recipe mode.
        if(b != null && b.get("food") != null) {
            food = (Food) b.get("food");
            newRecipe = false;
            TextView tvAddRecipeTitle = (TextView) findViewById(R.id.tv_add_recipe_title);
            tvAddRecipeTitle.setText("Edit Recipe");

            ImageView ivMore = (ImageView) findViewById(R.id.more_button_image);
            ivMore.setImageResource(R.drawable.more_dots_vertical);
        }
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!newRecipe){
                    onClickMoreTab(view);
                }else{
                    // Example: with an adapter of three pages, taps on pages 0 and 1 advance one
                    // page, and a tap on page 2 (count - 1) asks to save. Before initView has run,
                    // recipePager is null and the tap does nothing.
                    if (recipePager != null) {
                        if (recipePager.getCurrentItem() != recipeAdapter.getCount() - 1) {
                            recipePager.setCurrentItem(recipePager.getCurrentItem() + 1, true);
                        } else {
                            save();
                        }
                    }
                }
            }
        });

        // Restored state overrides the intent's food, so edits made before a recreation carry over
        // along with the page and the pending edit index.
        if (savedInstanceState != null) {
            food = savedInstanceState.getParcelable("currentFood");
            currentPage = savedInstanceState.getInt("page");
            editingIngredient = savedInstanceState.getInt("editingIngredient");
        }

        // Ingredient loading and the summary query block, so they run off the UI thread; view
        // setup is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadIngredients(food, new Utils.GeneralCallback() {
                    @Override
                    public void onFinished() {
                        // If the summary is already set, only initView runs, without updatePager.
                        // If the query returns null, nothing is posted and the pager stays empty.
                        if(AddRecipeActivityV2.this.summary == null) {
                            try {
                                AddRecipeActivityV2.this.summary = FenrovoQuery.getSummary(FenrovoApplication.getCurDay());

                                if (AddRecipeActivityV2.this.summary != null) {

                                    AddRecipeActivityV2.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            initView();
                                            updatePager();
                                        }
                                    });


                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Crondroid.handleError(AddRecipeActivityV2.this, "", e);
                            }
                        }else{
                            AddRecipeActivityV2.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initView();
                                }
                            });

                        }

                    }
                });
            }
        }).start();

    }

    /**
     * Runs Utils.loadRecipeIngredients on the calling thread, then invokes the callback on that
     * same thread, so the callback has to post UI work itself.
     */
    private void loadIngredients(Food food, Utils.GeneralCallback callback){
        Utils.loadRecipeIngredients(food, this);
        callback.onFinished();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("currentFood", food);
        // The position falls back to 0 when initView has not yet built the adapter.
        outState.putInt("page", recipeAdapter != null ? recipePager.getCurrentItem() : 0);
        outState.putInt("editingIngredient", editingIngredient);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until initView has run, recipePager is null and this does nothing; the first real pager
        // setup comes from the background load.
        updatePager();
    }

    /**
     * Attaches the adapter to the pager, styles the circle indicator and reapplies currentPage. It
     * runs after the first initView on the load path and again on every resume.
     */
    private void updatePager() {
        if (recipePager != null) {
            recipePager.setAdapter(recipeAdapter);
            recipePagerIndicator.setViewPager(recipePager);
            recipePagerIndicator.setFillColor(Color.parseColor("#27ae61"));
            recipePagerIndicator.setPageColor(Color.parseColor("#DDDDDD"));
            recipePagerIndicator.setStrokeWidth(0);
            recipePagerIndicator.setRadius(getResources().getDimensionPixelSize(R.dimen.diary_indicator_radius));

            recipePager.setCurrentItem(currentPage);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (recipePager != null) {
            currentPage = recipePager.getCurrentItem();
        }
    }




    /**
     * Must run on the UI thread once loading has finished. It binds the pager views, creates a
     * blank recipe when no food was given or restored, and creates a fresh adapter; updatePager is
     * what attaches that adapter to the pager.
     */
    private void initView() {

        recipePager = (ViewPager) findViewById(R.id.add_recipe_pager);
        recipePagerIndicator = (CirclePageIndicator) findViewById(R.id.add_recipe_pager_indicator);

        Bundle bundle = getIntent().getExtras();

        // Only a recipe with no food from the intent or saved state reaches here; servings passed
        // as "ingredientServings" seed it, each added as serving.copy().
        if (food == null) {
            food = new Food();
            food.makeRecipe();


            ArrayList<Serving> ir = null;

            if (bundle != null && (ir = bundle.getParcelableArrayList("ingredientServings")) != null) {
                for (Serving serving : ir) {
                    food.addIngredient(serving.copy());
                }
            }
        }

        recipeAdapter = new AddRecipePagerAdapter(getSupportFragmentManager());
        // A PageIndicator serves here only as a page-change listener; the one thing it does is
        // hide the soft keyboard while pages scroll.
        recipePager.addOnPageChangeListener(new PageIndicator() {
            @Override
            public void setViewPager(ViewPager view) {

            }

            @Override
            public void setViewPager(ViewPager view, int initialPosition) {

            }

            @Override
            public void setCurrentItem(int item) {

            }

            @Override
            public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {

            }

            @Override
            public void notifyDataSetChanged() {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Utils.hideKeyboard(AddRecipeActivityV2.this, recipePager.getRootView());
            }

            @Override
            public void onPageSelected(int position) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recipeAdapter != null) {
                        }
                    }
                }, 300);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Asks for confirmation first; only Yes reaches onSave, which validates and stores the recipe.
     * Nothing happens when food is null.
     */
    public void save() {
        if (food != null) {
            UIHelper.showMessageDialogWithCallback(this, "Save recipe?", "Yes", "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onSave();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
    }

    /**
     * Validates the name and ingredient count with warning dialogs, then shows a progress dialog
     * and saves on a worker thread through Utils.addOrEditFood, which receives that dialog. A food
     * id of 0 marks a recipe that has never been stored.
     */
    private void onSave() {

        final boolean isNew = food.getFoodId() == 0;

        String foodName = food.getName();
        // A name made only of spaces, such as "   ", is rejected just like a null or empty one.
        if (Strings.isNullOrEmpty(foodName) || foodName.trim().isEmpty()) {
            UIHelper.showWarningDialog(this, "Warning", "Please input food name");
        } else {

            if (food.getIngredients().size() < 1) {
                UIHelper.showWarningDialog(this, "Warning", "Your recipe must have at least one ingredient");
            } else {
                try {
                    food.setOwner(FenrovoApplication.get().getUser_2().getUserId());

                    // Any earlier dialog is dismissed before the progress dialog replaces it in
                    // the shared field.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Crondroid.dismiss(dialog);
                            dialog = ProgressDialog.show(AddRecipeActivityV2.this, "", "Loading...", true);

                        }
                    });

                    final boolean isNewRecipe = isNew;
                    Thread saveThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only a recipe that was already stored has its usage checked; a
                                // new one is saved directly.
                                if(!isNewRecipe && food.getFoodId() != 0) {
                                    JSONObject statsResposne = FenrovoQuery.foodStats(food.getFoodId());

                                    if (statsResposne != null) {

                                        final FoodUsage usage = new FoodUsage(statsResposne);
                                        // If servings or recipes still reference this food, the
                                        // user chooses: Yes edits it in place, No saves the
                                        // changes as a separate food.
                                        if(usage.servings > 0 || usage.ingredients > 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    UIHelper.showMessageDialogWithCallback(AddRecipeActivityV2.this, "Change Existing Usage?",
                                                            Utils.usageString(usage), "Yes", "No",
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                                    Thread thread = new Thread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                Utils.addOrEditFood(food, isNewRecipe, AddRecipeActivityV2.this, dialog, null);
                                                                            } catch (QueryException e) {
                                                                                e.printStackTrace();
                                                                                Crondroid.dismiss(dialog);
                                                                                Crondroid.handleError(AddRecipeActivityV2.this, "", e);
                                                                            }
                                                                        }
                                                                    });
                                                                    thread.start();
                                                                }
                                                            },
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                                    Thread thread = new Thread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // The old id has to be captured before it is
                                                                            // cleared. Clearing it makes addOrEditFood insert a
                                                                            // new food, and then retireFood is called with the
                                                                            // old and new ids. If the insert fails and leaves
                                                                            // the id at 0, the old id is put back so the recipe
                                                                            // still points at the stored food.
                                                                            final int oldFoodId = food.getFoodId();
                                                                            try {




                                                                                food.setFoodId(0);
                                                                                Utils.addOrEditFood(food, true, AddRecipeActivityV2.this, dialog, null);
                                                                                FenrovoQuery.retireFood(oldFoodId, food.getFoodId());
                                                                                FoodSearchFragment.tmLastRefresh = 0;

                                                                            } catch (QueryException e) {
                                                                                e.printStackTrace();
                                                                                if (food.getFoodId() == 0) {
                                                                                    food.setFoodId(oldFoodId);
                                                                                }
                                                                                Crondroid.dismiss(dialog);
                                                                                Crondroid.handleError(AddRecipeActivityV2.this, "", e);
                                                                            }
                                                                        }
                                                                    });

                                                                    thread.start();

                                                                }
                                                            });
                                                }
                                            });
                                        }else{
                                            // Food with no usage: the changes are written over the
                                            // existing record.
                                            Utils.addOrEditFood(food, isNewRecipe, AddRecipeActivityV2.this, dialog, null);

                                        }
                                    } else {
                                        Utils.addOrEditFood(food, isNewRecipe, AddRecipeActivityV2.this, dialog, null);
                                    }

                                }else{
                                    Utils.addOrEditFood(food, isNewRecipe, AddRecipeActivityV2.this, dialog, null);
                                }
                            }catch (Exception e){
                                Crondroid.dismiss(dialog);
                                Crondroid.handleError(AddRecipeActivityV2.this,"",e);
                            }
                        }
                    });


                    saveThread.start();


                } catch (NumberFormatException e) {
                    UIHelper.showWarningDialog(this, "Warning", "Please input correct weighs");
                }

            }
        }
    }


    /**
     * Popup for existing recipes. Delete is added only when newRecipe is false, and the more
     * button opens this menu only in that case.
     */
    public void onClickMoreTab(View v) {

        PopupMenu popup = new PopupMenu(AddRecipeActivityV2.this, v);
        popup.getMenu().add("Save").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                save();
                return true;
            }
        });
        if (!newRecipe) {

            popup.getMenu().add("Delete").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    delRecipe();
                    return true;
                }
            });
        }
        popup.show();

    }

    /**
     * Unless Utils.invalidRights stops it, fetches the recipe's usage stats in the background and
     * passes them to UIHelper.deleteUsageDispaly. Its first callback starts a deleting
     * DelRecipeTask and its second a retiring one. A null response, from an unsaved recipe or a
     * failed query, ends without any prompt.
     */
    private void delRecipe() {

        if (!Utils.invalidRights(food, this)) {
            new AsyncTask<String, Void, JSONObject>() {
                @Override
                protected void onPreExecute() {
                    Crondroid.dismiss(dialog);
                    dialog = ProgressDialog.show(AddRecipeActivityV2.this, "", "Loading...", true);
                }

                @Override
                protected JSONObject doInBackground(String... params) {
                    JSONObject response = null;

                    if (food != null && food.getFoodId() != 0) {
                        try {
                            response = FenrovoQuery.foodStats(food.getFoodId());

                        } catch (Exception e) {
                            e.printStackTrace();
                            Crondroid.handleError(AddRecipeActivityV2.this, "", e);

                        }
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    Crondroid.dismiss(dialog);

                    if (result != null) {
                        try {
                            UIHelper.deleteUsageDispaly(result, AddRecipeActivityV2.this, food.getName(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new DelRecipeTask(food, false).execute();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new DelRecipeTask(food, true).execute();
                                }
                            });
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }
            }.execute();
        }

    }

    /**
     * Removes the given food on a background thread: with retire it calls FenrovoQuery.retireFood
     * with replacement id 0, otherwise delFoodById. On success the activity finishes with
     * RESULT_OK carrying type "delete" and foodid 0. Otherwise a failure toast is shown, and this
     * also happens after an exception has already been reported.
     */
    class DelRecipeTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Captured at construction; it shadows the activity's food field.
         */
        private Food food;
        private boolean retire;

        public DelRecipeTask(Food food, boolean retire) {
            this.food = food;
            this.retire = retire;
        }

        @Override
        protected void onPreExecute() {
            Crondroid.dismiss(dialog);
            dialog = ProgressDialog.show(AddRecipeActivityV2.this, "", "Loading...", true);
        }

        @Override
        protected Boolean doInBackground(String... terms) {
            boolean deleted = false;

            if (food != null && food.getFoodId() != 0) {
                try {

                    if (retire) {
                        deleted = FenrovoQuery.retireFood(food.getFoodId(), 0);
                    } else {
                        deleted = FenrovoQuery.delFoodById(food.getFoodId());
                    }

                } catch (Exception e) {
                    Crondroid.dismiss(dialog);
                    Crondroid.handleError(AddRecipeActivityV2.this, "", e);
                }
            }

            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Crondroid.dismiss(dialog);
            if (result) {
                Intent data = new Intent();
                data.putExtra("type", "delete");
                data.putExtra("foodid", 0);
                setResult(RESULT_OK, data);
                finish();
            } else {
                UIHelper.showToast(AddRecipeActivityV2.this, "Deleting food failed!");
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Closes any progress dialog still showing so it is not left attached to a window that is
        // going away.
        Crondroid.dismiss(dialog);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only an unsaved new recipe prompts. Yes runs onSave without leaving, and if validation
        // fails the warning shows and the screen stays open. No leaves through the superclass so
        // the prompt does not show again.
        if (newRecipe && food != null) {
            UIHelper.showMessageDialogWithCallback(this, "Would you like to save the recipe?",
                    "Yes", "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            onSave();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            AddRecipeActivityV2.super.onBackPressed();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    public Food getFood(){
        return food;
    }

    public Summary getSummary(){
        return summary;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled. ADD_SERVING_TO_RECIPE appends the entry if it is a
        // Serving, and EDIT_INGREDIENT_ON_RECIPE replaces the entry at editingIngredient.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case Crondroid.ADD_SERVING_TO_RECIPE:
                    DiaryEntry e = (DiaryEntry) data.getExtras().get("entry");
                    if (e instanceof Serving) {
                        addedIngredient = (Serving) e;
                        addIngredient();
                    }
                    break;

                case Crondroid.EDIT_INGREDIENT_ON_RECIPE:
                    editedIngredient = (Ingredient) data.getExtras().get("entry");
                    editIngriedient();
                    break;

            }
        }
    }

    /**
     * Adds a copy of the returned serving, clears the slot so a repeat call adds nothing, and
     * recomputes nutrients to include it.
     */
    private void addIngredient() {
        if (food != null && addedIngredient != null) {
            food.addIngredient(addedIngredient.copy());
            addedIngredient = null;

            food.recomputeNutrients();

        }
    }

    /**
     * Applies the returned edit through updateIngredient, clears the slot, and recomputes
     * nutrients for the changed amounts.
     */
    private void editIngriedient() {
        if (food != null && editedIngredient != null) {

            updateIngredient(editedIngredient);

            editedIngredient = null;
            food.recomputeNutrients();

        }
    }


    /**
     * Copies measure id, grams and amount into the ingredient at editingIngredient, leaving its
     * other fields as they are. It returns unchanged when the index is -1, out of range or points
     * at null; for example, index 3 with three ingredients is ignored. After an update the index
     * resets to -1, so each edit needs a fresh setEditingIngredient call.
     */
    public void updateIngredient(Ingredient i) {

        if(editingIngredient < 0 ||
                food.getIngredients() == null ||
                editingIngredient >= food.getIngredients().size() ||
                food.getIngredients().get(editingIngredient)  == null){
            return;
        }

        Ingredient ingredient = food.getIngredients().get(editingIngredient);

        ingredient.setMeasureId(i.getMeasureId());
        ingredient.setGrams(i.getGrams());
        ingredient.setAmount(i.getAmount());

        editingIngredient = -1;

    }

    /**
     * Must be called before the ingredient editor is launched. The index is kept in saved instance
     * state so it carries over a recreation.
     */
    public void setEditingIngredient(int index){
        editingIngredient = index;

    }
}
