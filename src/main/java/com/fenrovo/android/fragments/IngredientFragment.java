/*
 * Shows the ingredient list of the recipe being built in AddRecipeActivityV2 and lets the user
 * rename it, remove ingredients, or open ServingsActivity to add or edit one. The fragment holds
 * no food of its own until onResume, also run from setUserVisibleHint while resumed, takes it from
 * the host activity and hands it to update. update stores it, fills the name field, refreshes the
 * list and recomputes the total weight. The inner adapter reads that same food field on every
 * call, so removing an ingredient changes the food and then calls update again. Add and edit
 * requests are started on the activity, so their results go to the activity's onActivityResult.
 */
package com.fenrovo.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.AddRecipeActivityV2;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Ingredient;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.Utils;

import java.text.DecimalFormat;
import java.util.List;
import com.fenrovo.android.Crondroid;

public class IngredientFragment extends BaseFragment
{
    private TextView totalGrams;
    private EditText edtFoodName;
    /**
     * Shared with the adapter and the name watcher; stays null until update receives a non-null
     * food.
     */
    private Food food;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View   rootView = inflater.inflate(R.layout.ingredient_layout_view, container, false);
        init(rootView);
        return rootView;
    }

    /**
     * Ends with update(null), which keeps any food already stored. On a fresh view this only
     * refreshes the empty list; if the view is rebuilt after a food was set, it also recomputes
     * the total.
     */
    private void init(View v)
    {
        totalGrams = (TextView) v.findViewById(R.id.tvTotalGrams);
        edtFoodName = (EditText) v.findViewById(R.id.edtFoodName);
        v.findViewById(R.id.btnAddIngredient).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The request code ADD_SERVING_TO_RECIPE lets the activity tell an added serving
                // apart from an edit, which uses EDIT_INGREDIENT_ON_RECIPE.
                Intent intent = new Intent(getActivity(), ServingsActivity.class);
                intent.putExtra("FromWhere", Crondroid.ADD_RECIPE);
                intent.putExtra("day", FenrovoApplication.getCurDay());
                getActivity().startActivityForResult(intent, Crondroid.ADD_SERVING_TO_RECIPE);

            }
        });
        listView = (ListView) v.findViewById(R.id.listRecipeIngredient);
        listView.setAdapter(new IngredientListAdapter(getContext()));
        edtFoodName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Typing before a food exists is not kept; once one is set, the trimmed text
                // becomes its name on every change.
                if (food != null)
                    food.setName(editable.toString().trim());

            }
        });
        update(null);
    }

    /**
     * A null argument keeps the previous food. Setting the text here also fires afterTextChanged,
     * which writes the trimmed name back into the same food.
     */
    public void update(Food food)
    {
        if (food != null)
        {
            this.food = food;
            if (edtFoodName != null)
                edtFoodName.setText(this.food.getName());

        }
        if (listView != null)
        {
            if (listView.getAdapter() != null)
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
        // Only measures that are neither Volume nor Atomic count, with value times amount taken as
        // grams. For example, value 30 and amount 2 add 60, while a Volume measure adds nothing.
        // The sum is then rounded, so 59.6 shows as "60g".
        if (this.food != null && this.food.getIngredients() != null && totalGrams != null)
        {
            double grams = 0;
            for (Ingredient ingredient : this.food.getIngredients())
            {
                if (ingredient.getMeasure() != null &&
                    ingredient.getMeasure().getType() != Measure.Type.Volume &&
                    ingredient.getMeasure().getType() != Measure.Type.Atomic)
                    grams += ingredient.getMeasure().getValue() * ingredient.getAmount();
            }
            totalGrams.setText("Total Recipe Weight - " + (Math.round(grams)) + "g");
        }
    }

    /**
     * When the page becomes visible while already resumed, onResume would not run again, so it is
     * called here to reload the food from the activity.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed())
            onResume();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The cast assumes the host is AddRecipeActivityV2.
        if (Utils.isValidActivity(getActivity()))
            update((((AddRecipeActivityV2) getActivity()).getFood()));
    }

    private class IngredientListAdapter extends BaseAdapter
    {
        /**
         * Keeps at most two decimals and drops trailing zeros, so 2.50 prints as "2.5" and 1.234
         * as "1.23".
         */
        private DecimalFormat format = new DecimalFormat("##.##");

        public IngredientListAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return getIngredientCount();
        }

        private int getIngredientCount()
        {
            int count = 0;
            if (food != null)
            {
                List<Ingredient> ingredients = food.getIngredients();
                if (ingredients != null)
                    count = ingredients.size();
            }
            return count;
        }

        /**
         * Reads food without a null check. getView only runs for positions below getCount, which
         * is zero while food is null. Positions past the end return null, and getView then skips
         * filling the row.
         */
        private Ingredient getIngredient(int position)
        {
            Ingredient ingredient = null;
            List<Ingredient> ingredients = food.getIngredients();
            if (ingredients != null && position < ingredients.size())
                ingredient = ingredients.get(position);
            return ingredient;
        }

        @Override
        public Object getItem(int i)
        {
            return getIngredient(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The position serves as the id, so ids shift when an ingredient above is removed.
            return i;
        }

        private Context context;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            IngredientViewHolder ivHolder;

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.ingredient_item_view, parent, false);
                ivHolder = new IngredientViewHolder();
                ivHolder.tvFoodName = (TextView) convertView.findViewById(R.id.tvFoodName);
                ivHolder.tvServingSize = (TextView) convertView.findViewById(R.id.tvServingSize);
                ivHolder.btnRemove = (Button) convertView.findViewById(R.id.btnRemove);
                convertView.setTag(ivHolder);
            } else
            {
                ivHolder = (IngredientViewHolder) convertView.getTag();
            }
            // Even rows are light grey and odd rows white. The colour is set on every bind because
            // recycled rows keep their old background.
            if (position % 2 == 0)
                convertView.setBackgroundColor(Color.parseColor("#F2F2F2"));
            else
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

            final Ingredient ingredient = getIngredient(position);
            if (ivHolder != null && ingredient != null)
            {
                ivHolder.tvFoodName.setText(ingredient.getFoodName());
                if (ingredient.getMeasure() != null)
                {
                    String display = ingredient.getMeasure().toString(ingredient.getAmount(), format);

                    // Appends the gram weight unless the measure is already "g" or is Volume or
                    // Atomic. For example, value 15 and amount 2 give " - 30g".
                    if (!ingredient.getMeasure().getDescription().equals("g") &&
                        ingredient.getMeasure().getType() != Measure.Type.Volume &&
                        ingredient.getMeasure().getType() != Measure.Type.Atomic)
                        display += " - " + format.format(ingredient.getMeasure().getValue() * ingredient.getAmount()) + "g";

                    ivHolder.tvServingSize.setText(display);
                } else
                    ivHolder.tvServingSize.setText(String.format("%.2f %s", ingredient.getAmount(), "Serving"));

                convertView.findViewById(R.id.layoutIngredientName)
                           .setOnClickListener(new View.OnClickListener()
                           {
                               @Override
                               public void onClick(View view)
                               {
                                   // The intent is built on a new thread and the launch is posted
                                   // to the main looper. The activity is checked again there
                                   // because the fragment may have detached in the meantime.
                                   new Thread(new Runnable()
                                   {
                                       @Override
                                       public void run()
                                       {
                                           final Intent intent = new Intent(context, ServingsActivity.class);
                                           intent.putExtra("FromWhere", Crondroid.EDIT_RECIPE_INGREDIENT);
                                           intent.putExtra("day", FenrovoApplication.getCurDay());
                                           intent.putExtra("order", 0);
                                           intent.putExtra("food", ingredient.getFood());
                                           // The serving copies the ingredient's grams, food id
                                           // and measure id, with the current day and order 0, so
                                           // the editor opens on this ingredient's values.
                                           Serving serving = new Serving();
                                           serving.setDay(FenrovoApplication.getCurDay());
                                           serving.setOrder(0);
                                           serving.setGrams(ingredient.getGrams());
                                           serving.setFoodId(ingredient.getFoodId());
                                           serving.setMeasureId(ingredient.getMeasureId());
                                           intent.putExtra("serving", serving);
                                           new Handler(Looper.getMainLooper()).post(new Runnable()
                                           {
                                               @Override
                                               public void run()
                                               {
                                                   if (Utils.isValidActivity(getActivity()))
                                                   {
                                                       ((AddRecipeActivityV2) getActivity()).setEditingIngredient(position);
                                                       getActivity().startActivityForResult(intent, Crondroid.EDIT_INGREDIENT_ON_RECIPE);
                                                   }
                                               }
                                           });

                                       }
                                   }).start();
                               }
                           });
                ivHolder.btnRemove.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Removes the ingredient and recomputes nutrients before update re-stores
                        // the same food, resets the name text, refreshes the list and recalculates
                        // the total.
                        food.removeIngredient(ingredient);
                        food.recomputeNutrients();
                        update(food);
                    }
                });
            }
            return convertView;
        }

        private LayoutInflater inflater;
    }

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    public static class IngredientViewHolder
    {
        TextView tvFoodName;
        TextView tvServingSize;
        Button   btnRemove;

    }
}
