/*
 * Shows the user's custom foods and custom recipes in one sticky-header list with three sections:
 * an Oracle search header, a custom foods section and a custom recipes section. Each onResume runs
 * showData, which fetches the lists on a worker thread and then, on the UI thread, refills the two
 * lists that the fragment and MyFoodsListAdapter share by reference. Tapping a food or recipe row
 * runs LoadFoodTask, which fetches the full food and the current day's summary and then opens an
 * edit screen or the servings screen. A row's delete button first fetches usage stats and shows
 * them in a dialog. The dialog's choices run DelFoodTask to delete or retire the item, and then
 * the lists are fetched again.
 */
package com.fenrovo.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.AddRecipeActivityV2;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.NewFoodActivity;
import com.fenrovo.android.activities.OracleQueryActivity;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.MyFood;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Holds the list view, its adapter and the two lists the adapter reads.
 */
public class MyFoodsFragment extends BaseFragment {

    private StickyListHeadersListView lvMyFoods = null;
    /**
     * Both lists are handed to the adapter by reference in onCreateView, so showData and
     * DelFoodTask change them in place rather than reassigning them.
     */
    private List<MyFood> myFoodsList = new ArrayList<>();
    private List<MyFood> myRecipesList = new ArrayList<>();
    private MyFoodsListAdapter myFoodsAdapter;

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the create, edit and servings screens,
        // so the list picks up changes made there. onActivityResult does no refresh of its own.
        showData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_myfoods, container, false);

        setupViews(rootView);

        // Fresh lists are made each time the view is built, and the adapter below captures these
        // exact instances, which showData later fills.
        myFoodsList = new ArrayList<>();
        myRecipesList = new ArrayList<>();

        myFoodsAdapter = new MyFoodsListAdapter(getHomeActivity(), myFoodsList, myRecipesList);

        // set listview
        lvMyFoods.setAdapter(myFoodsAdapter);
        lvMyFoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Placeholder rows return null from getItem, so only real food and recipe rows
                // start a load.
                MyFood food = (MyFood) parent.getItemAtPosition(position);
                if (food != null) {
                    new LoadFoodTask().execute(food.getFoodId());
                }
            }
        });

        return rootView;
    }

    /**
     * Fetches on a new thread and applies the results on the UI thread, because the adapter's
     * lists may only change where the list view reads them.
     */
    void showData() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // The return value is ignored, and the UI step reads the lists back from the
                    // application's user object, so this call is relied on to store them there.
                    FenrovoQuery.getMyCustomFoods();
                    getHomeActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A null list from the user object leaves the previous entries in
                            // place instead of clearing them.
                            if (FenrovoApplication.get().getUser_2().getMyFoods() != null) {
                                myFoodsList.clear();
                                // Sorts the user object's own list in place, so every other reader
                                // also sees the new order, before copying it into the adapter's
                                // list.
                                Collections.sort(FenrovoApplication.get().getUser_2().getMyFoods());
                                myFoodsList.addAll(FenrovoApplication.get().getUser_2().getMyFoods());
                            }

                            if (FenrovoApplication.get().getUser_2().getMyRecipes() != null) {
                                myRecipesList.clear();
                                Collections.sort(FenrovoApplication.get().getUser_2().getMyRecipes());
                                myRecipesList.addAll(FenrovoApplication.get().getUser_2().getMyRecipes());
                            }

                            // The adapter is told to redraw only when at least one of the two
                            // lists was refreshed.
                            if (FenrovoApplication.get().getUser_2().getMyFoods() != null || FenrovoApplication.get().getUser_2().getMyRecipes() != null) {
                                myFoodsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } catch (Exception e) {
                    Crondroid.handleError(getHomeActivity(), "", e);
                }
            }
        });
        t.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

    }

    void setupViews(View view) {

        lvMyFoods = (StickyListHeadersListView) view.findViewById(R.id.lv_myfoods);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Maps one flat position range onto three header sections. Position 0 alone is the Oracle
     * section, position 1 plus the foods form the custom foods section, and position foods+2 plus
     * the recipes form the recipes section. Positions 0, 1 and foods+2 are hidden placeholder
     * rows, so every header has a row to attach to even when its list is empty. With 2 foods and 1
     * recipe, positions 0 and 1 are placeholders, 2 and 3 are foods, 4 is a placeholder and 5 is
     * the recipe.
     */
    class MyFoodsListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private List<MyFood> myFoods = null;
        private List<MyFood> myRecipes = null;
        private LayoutInflater inflater;
        /**
         * View type values must lie between 0 and getViewTypeCount() minus 1, which is why these
         * are 0 and 1 with a count of 2.
         */
        private int EMPTY_ITEM = 0;
        private int MY_FOOD_ITEM = 1;

        public MyFoodsListAdapter(Context context, List<MyFood> myFoods, List<MyFood> myRecipes) {
            inflater = LayoutInflater.from(context);
            this.myFoods = myFoods;
            this.myRecipes = myRecipes;
        }

        @Override
        public int getCount() {
            // Three placeholder rows plus both lists, so 2 foods and 1 recipe give 6.
            return myFoods.size() + 3 + myRecipes.size();
        }

        @Override
        public Object getItem(int position) {
            // Deduct the position of the header
            if (position == 0) {
                return null;
            }

            // Foods start at position 2, so position 1 gives index -1 and returns null.
            int index = position - 2;
            if (index < 0) {
                return null;
            }

            if (index < myFoods.size()) {
                return myFoods.get(index);
            }

            // This extra step skips the placeholder at position foods+2, which lands at index
            // foods-1 and returns null. With 2 foods and 1 recipe, position 5 gives index 3, then
            // 2, which maps to recipe 0.
            index--;
            if (index < myFoods.size() || index >= myFoods.size() + myRecipes.size()) {
                return null;
            }

            return myRecipes.get(index - myFoods.size());
        }

        @Override
        public long getItemId(int position) {
            // Ids are only positions, so an item's id changes whenever a list above it changes
            // size.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // These are the three placeholder positions that keep each section's header present.
            if ((position == 0) || (position == 1) || (position == myFoods.size() + 2)) { // Headers
                return EMPTY_ITEM;
            }

            if ((position > 2) && (position > myFoods.size() + myRecipes.size() + 2)) { // Footer
                return EMPTY_ITEM;
            }

            return MY_FOOD_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder r;
            // This is the last food position, since foods run from 2 through myFoods.size() + 1.
            int startRecipes = myFoods.size() + 1;

            int type = getItemViewType(position);
            if (type == MY_FOOD_ITEM) {
                if (convertView == null) {
                    // A new row caches its views in a tag holder, and recycled rows take the
                    // holder back from the tag.
                    convertView = inflater.inflate(R.layout.myfood_list_item, parent, false);
                    r = new ViewHolder();
                    r.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                    r.ivDeleteButton = (ImageView) convertView.findViewById(R.id.iv_delete_food_button);
                    convertView.setTag(r);
                } else {
                    r = (ViewHolder) convertView.getTag();
                }

                // Rows from 2 to startRecipes are foods, and later data rows are recipes. The
                // placeholder at foods+2 is an EMPTY_ITEM and never reaches here. The listener is
                // set again on every bind because a recycled row may have shown another item.
                if ((position <= startRecipes) && (position > 1)) {
                    final MyFood food = (MyFood) getItem(position);
                    r.tvName.setText(food.getName());

                    r.ivDeleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            delFood(food);
                        }
                    });
                } else if (position > 2) {
                    final MyFood food = (MyFood) getItem(position);
                    r.tvName.setText(food.getName());

                    r.ivDeleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            delRecipe(food);
                        }
                    });
                }
            } else if (type == EMPTY_ITEM) {
                // Placeholders always inflate a fresh view and are hidden, so they take no space
                // but still anchor their section's header.
                convertView = inflater.inflate(R.layout.myfood_list_item_empty, parent, false);
                convertView.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            final HeaderViewHolder holder;
            int startRecipes = myFoods.size() + 1;
            // The untagged LinearLayout used for a hidden Oracle header fails the tag check, so it
            // is never reused as a real header and a full one is inflated instead.
            if (convertView == null || convertView.getTag() == null) {
                holder = new HeaderViewHolder();
                // When nutrient information is hidden, the Oracle section gets a blank view whose
                // holder fields stay unset. The position 0 branch below skips it by the same test,
                // so those fields are never touched.
                if (position == 0 && FenrovoQuery.isNutrientInformationHidden()) {
                    convertView = new LinearLayout(getContext());
                } else {
                    convertView = inflater.inflate(R.layout.header_myfoods_list, parent, false);
                    holder.tvMyFoods = (TextView) convertView.findViewById(R.id.tv_my_food_header);
                    holder.ivAddNewFoodButton = (TextView) convertView.findViewById(R.id.iv_add_new_food_button);
                    holder.ivMyFoodsHeader = (ImageView) convertView.findViewById(R.id.iv_my_food_header);
                    convertView.setTag(holder);
                }
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            if (position == 0) {
                if (!FenrovoQuery.isNutrientInformationHidden()) {
                    holder.tvMyFoods.setText("Ask The Oracle");
                    holder.ivMyFoodsHeader.setImageResource(R.drawable.oracle_icon);

                    holder.ivAddNewFoodButton.setText("New Search");
                    holder.ivAddNewFoodButton.setBackgroundResource(R.drawable.shape_green_button);
                    holder.ivAddNewFoodButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            launchOracleFragment();
                        }
                    });
                }
            } else if (position <= startRecipes) {
                holder.tvMyFoods.setText("Your Custom Foods");
                holder.ivMyFoodsHeader.setImageResource(R.drawable.ic_food_header);

                holder.ivAddNewFoodButton.setText("Create New Food");
                holder.ivAddNewFoodButton.setBackgroundResource(R.drawable.shape_orange_button);
                holder.ivAddNewFoodButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(getHomeActivity(), NewFoodActivity.class), Crondroid.ADD_CUSTOM_FOOD);
                    }
                });
            } else {
                holder.tvMyFoods.setText("Your Custom Recipes");
                holder.ivMyFoodsHeader.setImageResource(R.drawable.ic_recipe_header);

                holder.ivAddNewFoodButton.setText("Create New Recipe");
                holder.ivAddNewFoodButton.setBackgroundResource(R.drawable.shape_orange_button);
                holder.ivAddNewFoodButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getHomeActivity(), AddRecipeActivityV2.class);
                        // The new recipe screen receives the application's current day.
                        intent.putExtra("day", FenrovoApplication.getCurDay());
                        startActivityForResult(intent, Crondroid.ADD_RECIPE);
                    }
                });
            }

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {

            // These bounds must agree with getItem and getHeaderView: position foods+1 is the last
            // food and stays in section 1, and the placeholder at foods+2 opens section 2.
            if (position == 0) {
                return 0;
            } else if (position > 0 && position <= myFoods.size() + 1) {
                return 1;
            } else {
                return 2;
            }
        }

        class ViewHolder {
            TextView tvName;
            ImageView ivDeleteButton;
        }

        class HeaderViewHolder {
            TextView tvMyFoods;
            TextView ivAddNewFoodButton;
            ImageView ivMyFoodsHeader;
        }
    }

    /**
     * Loads a full Food and the current day's Summary off the UI thread under a progress dialog,
     * and then chooses which screen to open.
     */
    public class LoadFoodTask extends AsyncTask<Integer, Void, Map<String, Object>> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
        }

        @Override
        protected Map<String, Object> doInBackground(Integer... foodIds) {
            try {
                // Only the first id passed to execute is used.
                Food result = FenrovoQuery.getFood(foodIds[0]);
                Summary summary = FenrovoQuery.getSummary(FenrovoApplication.getCurDay());
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("food", result);
                map.put("summary", summary);
                return map;
            } catch (Exception e) {
                // Errors are reported and null is returned, which onPostExecute treats as nothing
                // to open.
                Crondroid.handleError(getHomeActivity(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);
            // Nothing opens if loading failed or the activity is no longer valid, but the dialog
            // below is still dismissed.
            if ((result != null) && Utils.isValidActivity(getHomeActivity())) {
                Food food = (Food) result.get("food");
                // Recipes always go to the recipe editor. Custom foods go to the food editor when
                // nutrient information is hidden, and otherwise open in the servings screen with
                // the day's summary.
                if (FenrovoQuery.isNutrientInformationHidden() || food.isRecipe()) {
                    if (food.isRecipe()) {
                        Intent intent = new Intent(getHomeActivity(), AddRecipeActivityV2.class);
                        intent.putExtra("food", food);
                        intent.putExtra("day", FenrovoApplication.getCurDay());
                        startActivityForResult(intent, Crondroid.EDIT_RECIPE);
                    } else {
                        Intent intent = new Intent(getHomeActivity(), NewFoodActivity.class);
                        intent.putExtra("food", food);
                        intent.putExtra("day", FenrovoApplication.getCurDay());
                        startActivityForResult(intent, Crondroid.EDIT_CUSTOM_FOOD);
                    }
                } else {
                    Summary summary = (Summary) result.get("summary");
                    Intent intent = new Intent(getHomeActivity(), ServingsActivity.class);
                    intent.putExtra("FromWhere", Crondroid.MY_FOODS);
                    intent.putExtra("food", (Food) result.get("food"));
                    intent.putExtra("summary", summary);
                    startActivity(intent);
                }
            }

            Crondroid.dismiss(dialog);
        }
    }

    /**
     * Deletes or retires one food or recipe, with retire choosing which call is made.
     */
    class DelFoodTask extends AsyncTask<String, Void, Boolean> {
        private MyFood food;
        private boolean retire;
        ProgressDialog dialog;

        public DelFoodTask(MyFood food, boolean retire) {
            this.food = food;
            this.retire = retire;
        }

        @Override
        protected void onPreExecute() {
            Crondroid.dismiss(dialog);
            dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
        }

        @Override
        protected Boolean doInBackground(String... terms) {
            // A missing food or an id of 0 fails at once, which leads to the failure toast.
            if ((food == null) || (food.getFoodId() == 0)) {
                return false;
            }

            try {
                boolean ret;
                if (retire)
                    ret = FenrovoQuery.retireFood(food.getFoodId(), 0);
                else
                    ret = FenrovoQuery.delFoodById(food.getFoodId());
                return ret;
            } catch (Exception e) {
                Crondroid.dismiss(dialog);
                Crondroid.handleError(getHomeActivity(), "", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Crondroid.dismiss(dialog);
            if (result == false) {
                UIHelper.showToast(getHomeActivity(), "Deleting food failed!");
            } else {
                // The item is removed locally so the list updates at once, and then showData
                // fetches the full lists again.
                if (food.isRecipe())
                    myRecipesList.remove(food);
                else
                    myFoodsList.remove(food);
                showData();
                myFoodsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches the recipe's usage stats and shows them in a dialog. The first listener deletes the
     * recipe and the second retires it, each through DelFoodTask. If the stats fetch fails, no
     * dialog appears.
     */
    private void delRecipe(final MyFood food) {
        new AsyncTask<String, Void, JSONObject>() {
            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                Crondroid.dismiss(dialog);
                dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
            }

            @Override
            protected JSONObject doInBackground(String... params) {
                try {
                    return FenrovoQuery.foodStats(food.getFoodId());
                } catch (Exception e) {
                    e.printStackTrace();
                    Crondroid.handleError(getHomeActivity(), "", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                Crondroid.dismiss(dialog);
                if (result != null) {
                    try {
                        UIHelper.deleteUsageDispaly(result, getActivity(), food.getName(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new DelFoodTask(food, false).execute();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new DelFoodTask(food, true).execute();
                            }
                        });
                    } catch (JSONException je) {
                        // A stats object that cannot be read is only logged, and no dialog is
                        // shown.
                        je.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Follows the same flow as delRecipe for a custom food. DelFoodTask picks which local list to
     * update from isRecipe, not from which method started it.
     */
    private void delFood(final MyFood food) {
        new AsyncTask<String, Void, JSONObject>() {
            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                Crondroid.dismiss(dialog);
                dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
            }

            @Override
            protected JSONObject doInBackground(String... params) {
                try {
                    return FenrovoQuery.foodStats(food.getFoodId());
                } catch (Exception e) {
                    e.printStackTrace();
                    Crondroid.handleError(getHomeActivity(), "", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                Crondroid.dismiss(dialog);
                if (result != null) {
                    try {
                        UIHelper.deleteUsageDispaly(result, getActivity(), food.getName(), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new DelFoodTask(food, false).execute();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new DelFoodTask(food, true).execute();
                            }
                        });
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Narrows the base class's host to MainActivity, so the cast throws if the fragment is
     * attached to any other activity.
     */
    @Override
    protected MainActivity getHomeActivity() {
        return (MainActivity) super.getHomeActivity();
    }

    /**
     * Starts OracleQueryActivity. Nutrient definitions are fetched first
     * only if none are loaded. Any exception is reported and nothing opens.
     */
    private void startOracleQueryActivity() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // An empty list counts as not loaded, so the definitions are fetched again on
                    // each launch until some are held.
                    if (NutrientInfo.getNutrients() == null || NutrientInfo.getNutrients().isEmpty()) {
                        FenrovoQuery.getNutrients();
                    }
                    Utils.safeRunOnUiThread(MyFoodsFragment.this, new Runnable() {
                        public void run() {
                            Intent i = new Intent(getHomeActivity(), OracleQueryActivity.class);
                            getHomeActivity().startActivity(i);
                        }
                    });
                } catch (Exception e) {
                    Crondroid.handleError(getHomeActivity(), "", e);
                }
            }

        }).start();
    }

    /**
     * Called by the Oracle header's New Search button; it opens an activity, not a fragment.
     */
    private void launchOracleFragment() {
        startOracleQueryActivity();
    }
}
