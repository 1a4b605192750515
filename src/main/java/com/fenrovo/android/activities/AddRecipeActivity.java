/*
 * Screen for creating or editing a recipe food: its name, category, comments, number of servings,
 * ingredient list and a per-serving nutrient table. onCreate picks the Food from saved state or
 * the "food" intent extra. initLayout then either builds a fresh recipe or loads the existing
 * one's ingredients on a worker thread, and separately fetches nutrient definitions to build a
 * NutrientAdapter. refreshNutrientList recomputes the Food's nutrients, divides by the servings
 * count into servingWeight and fills mAmountMap, which the adapter reads when drawing rows.
 * Ingredients come back from ServingsActivity through onActivityResult; saving and deleting run
 * server calls off the UI thread behind the shared ProgressDialog field.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.FoodUsage;
import com.fenrovo.android.model.Ingredient;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.google.common.base.Strings;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddRecipeActivity extends Activity {
	public static String TAG = "AddRecipeActivity";
	/**
	 * Formats the servings count with at most one decimal, so 3.0 shows as "3" and 2.5 as "2.5".
	 */
	private static final NumberFormat servingFormat = new DecimalFormat("0.#");
	EditText edtFoodName;
	EditText commentsText;
	StickyListHeadersListView stickyList;
	NutrientAdapter adapter;
	Spinner categorySpinner;
	/**
	 * Maps nutrient id to the value from mFood.getNutrientValue; rebuilt by refreshNutrientList
	 * and scaled by servingWeight / 100 in NutrientAdapter.getView.
	 */
	public HashMap<Integer, Double> mAmountMap = new HashMap<Integer, Double>();
	List<NutrientInfo> infos = new ArrayList<NutrientInfo>();
	EditText edtServingNum;
	/**
	 * Value returned by mFood.recomputeNutrients() divided by the servings count; getView uses it
	 * as the per-serving scale factor.
	 */
	double servingWeight = 0;
	LinearLayout content;
	RelativeLayout header;
	TextView tvAddRecipeTitle;
	TextView tvSaveButton;
	Button btnAddIngredient;
	/**
	 * Recipe being edited: from saved state "currentFood", the "food" extra, or created in
	 * initLayout.
	 */
	private Food mFood = null;
	/**
	 * Measure whose value follows the servings field: recipe-type measures get the servings count,
	 * others the per-serving weight. While null, edits to the servings field do not refresh the
	 * table.
	 */
	private Measure servingMeasure = null;
	private Day curDay = null;
	/**
	 * Lower bound, in pixels, for the nutrient list's minimum height in setListHeight.
	 */
	private final int MIN_LIST_HEIGHT = 700;
	private int windowHeight;
	ProgressDialog dialog;
	/**
	 * Cleared when the intent carries a "food" extra; the edit path then relabels the save button
	 * " Options ", and onClickSave branches on that label.
	 */
	boolean newRecipe = true;
	/**
	 * Ingredient whose row was tapped for editing; written on a worker thread before
	 * ServingsActivity starts and read and cleared on the UI thread in onActivityResult, hence
	 * volatile.
	 */
	private volatile Ingredient editingIngredient;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Crondroid.setScreenOrientation(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_recipe);
		Bundle extras = getIntent().getExtras();
		if (extras!=null){
			if(extras.get("food")!=null){
				mFood = (Food)extras.get("food");
				newRecipe = false;
			}
		}
		// Saved state overrides the intent's food, so name, category and comments captured in
		// onSaveInstanceState survive recreation.
		if(savedInstanceState!=null){
			mFood = (Food)savedInstanceState.getParcelable("currentFood");
		}
		// Must run after mFood is chosen, because initLayout treats a null mFood as a new recipe.
		initLayout();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the current widget values into mFood before parcelling, since they are otherwise
		// only written to mFood on save; ingredients already live in mFood.
		mFood.setComments(commentsText.getText().toString());
		mFood.setName(edtFoodName.getText().toString());
		mFood.setCategory(categorySpinner.getSelectedItemPosition());
		outState.putParcelable("currentFood", mFood);
	}

	private void initLayout(){
		edtFoodName = (EditText)findViewById(R.id.edtFoodName);
		content = (LinearLayout)findViewById(R.id.recipeContent);
		edtServingNum = (EditText)findViewById(R.id.edtServingName);
		stickyList = (StickyListHeadersListView)findViewById(R.id.nutrientList);
		header = (RelativeLayout)findViewById(R.id.headerBar);
		final LinearLayout recipeRoot = (LinearLayout)findViewById(R.id.recipeRoot);
		windowHeight = Utils.getScreenHeight(this);
		ViewTreeObserver observer = recipeRoot.getViewTreeObserver();
		// Content and header heights are zero until the first layout pass, so the list height is
		// set from a one-shot listener that removes itself before measuring.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				recipeRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				setListHeight();
			}
		});

		// Returning false keeps the list's own touch handling; the listener only toggles whether
		// the parent may intercept.
		stickyList.getWrappedList().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Disallow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Allow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}

				return false;
			}
		});
		// When the user starts dragging the list, whichever view holds focus loses it.
		stickyList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL==scrollState){
					View currentFocus = getCurrentFocus();
					if(currentFocus!=null){
						currentFocus.clearFocus();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}
		});
		categorySpinner = (Spinner)findViewById(R.id.category_spinner);
		Utils.setSpinnerDropDownColor(this, categorySpinner);
		btnAddIngredient = (Button)findViewById(R.id.btnAddIngredient);
		tvSaveButton = (TextView)findViewById(R.id.tv_save_button);
		tvAddRecipeTitle = (TextView)findViewById(R.id.tv_add_recipe_title);
		commentsText = (EditText)findViewById(R.id.commentText);
		// With extras, the day comes from "day" and mFood decides between building a new recipe
		// and loading an existing one; without extras, see the else branch below.
		Bundle extras = getIntent().getExtras();
		if (extras!=null){
			curDay = (Day) extras.get("day");
			if(mFood==null){
				mFood = new Food();
				mFood.makeRecipe();
				// New recipes get two recipe measures of value 1, "full recipe" and "Serving";
				// servingMeasure keeps the second so refreshNutrientList can update its value.
				mFood.addMeasure(new Measure(1, "full recipe", 1, Measure.Type.Recipe));
				servingMeasure = new Measure(1, "Serving", 1, Measure.Type.Recipe);
				mFood.addMeasure(servingMeasure);
				// Servings handed in by the caller become the recipe's initial ingredients; the
				// list is fetched again with the Serving element type.
				ArrayList<Parcelable> parcelles = extras.getParcelableArrayList("ingredientServings");
				if(parcelles!=null){
					ArrayList<Serving> ingredients = extras.getParcelableArrayList("ingredientServings");
					for(Serving serving : ingredients ){
						mFood.addIngredient(serving);
					}
				}
			}else{
				// Existing recipe: ingredients are loaded on a worker thread, and the views are
				// filled afterwards through runOnUiThread because widgets may only be touched on
				// the UI thread.
				final Food finalFood = mFood;
				new Thread(new Runnable() {

					@Override
					public void run() {
						Utils.loadRecipeIngredients(finalFood, AddRecipeActivity.this);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if(!newRecipe){
									tvAddRecipeTitle.setText("Edit Recipe");
									tvSaveButton.setText(" Options ");
								}

								edtFoodName.setText(mFood.getName());
								categorySpinner.setSelection(mFood.getCategory());
								if(mFood.getComments()!=null){
									commentsText.setText(mFood.getComments());
								}
								try{
									double totalServings = 1;
									Measure.Type mType = Measure.Type.Recipe;
									// Takes the first recipe-type measure with value above 1 not
									// named "g" as the serving measure, and its value as the
									// servings count; e.g. "full recipe" = 1 and "Serving" = 4
									// gives 4. Without a match, mType ends as the type of the last
									// measure visited.
									for(Measure m : mFood.getMeasures())
									{
										mType = m.getType();
										if(m.getType()==Measure.Type.Recipe && m.getValue()>1 && !m.getName().equals("g")){
											totalServings = m.getValue();
											servingMeasure = m;
											break;
										}

									}
									// Fallback to the measure named "Serving". For a weight
									// measure with a known recipe weight, servings = weight /
									// serving weight, truncated: 900 / 250 gives 3.
									if(servingMeasure==null){
										servingMeasure = mFood.getMeasureByName("Serving");
										if(servingMeasure!=null){
											if(servingMeasure.getType()==Measure.Type.Weight && mFood.getRecipeWeight()!=0){
												totalServings = (int)(mFood.getRecipeWeight()/servingMeasure.getValue());
											}else{
												totalServings = servingMeasure.getValue();
											}
										}
									}
									// Still nothing found: create a one-serving measure matching
									// mType, either recipe value 1 or a weight equal to the whole
									// recipe weight.
									if(servingMeasure==null){
										totalServings = 1;
										if(mType == Measure.Type.Recipe){
											servingMeasure = new Measure(1, "Serving", 1, Measure.Type.Recipe);
										}else if(mType == Measure.Type.Weight){
											servingMeasure = new Measure(1, "Serving", mFood.getRecipeWeight(), Measure.Type.Weight);
										}
										mFood.addMeasure(servingMeasure);
									}

									// Setting the text fires afterTextChanged, which refreshes the
									// nutrient table now that servingMeasure is set.
									edtServingNum.setText(servingFormat.format(totalServings));
								}catch(NullPointerException ex){
									ex.printStackTrace();
								}
							}
						});
					}
				}).start();
			}

		}else{
			// No extras: today's day and a bare recipe with no measures, so servingMeasure stays
			// null and servings edits do not refresh the table.
			curDay = Day.today();
			mFood = new Food();
			mFood.makeRecipe();
		}
		edtServingNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// refreshNutrientList also does nothing until the adapter exists, so early edits
				// are ignored.
				if(servingMeasure != null) {
					refreshNutrientList();
				}
			}
		});
		btnAddIngredient.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens ServingsActivity to pick a serving; the result is added as an ingredient
				// in onActivityResult under ADD_SERVING_TO_RECIPE.
				Intent intent = new Intent(AddRecipeActivity.this, ServingsActivity.class);
				intent.putExtra("FromWhere", Crondroid.ADD_RECIPE);
				intent.putExtra("day", curDay);
				startActivityForResult(intent, Crondroid.ADD_SERVING_TO_RECIPE);
			}
		});
		// Fetches nutrient definitions off the UI thread, then on the UI thread orders them by
		// category enum order, each top-level nutrient followed by its descendants. It builds the
		// adapter and fills the values. A QueryException from the fetch goes to
		// Crondroid.handleError; later exceptions are only logged, and only when they carry a
		// message.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FenrovoQuery.getNutrients();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								List<NutrientInfo> sortedList = new ArrayList<NutrientInfo>(); 
								for(NutrientInfo.Category c : NutrientInfo.Category.values())
								{
									// Works on a copy of the category's nutrient list.
									List<NutrientInfo> categories = new ArrayList<NutrientInfo>(NutrientInfo.getCategory(c));
									for(NutrientInfo ni : categories)//all 1st level
									{
										if(ni.getParentId()!=null)
											continue;
										else
											addNutrientRow(ni, categories, sortedList);
									}
								}
								adapter = new NutrientAdapter(AddRecipeActivity.this, sortedList);
								stickyList.setAdapter(adapter);
								refreshNutrientList();
							} catch (Exception e) {
								if(e != null){
									if(e.getMessage() != null)
									{
										Log.e(TAG, e.getMessage());
									}
								}
							}
						}
					});
				} catch (QueryException e) {
					Crondroid.handleError(AddRecipeActivity.this, "", e);
				}
			}
		});
		t.start();
	}
	/**
	 * Minimum list height is the window height minus the content and header heights, floored at
	 * MIN_LIST_HEIGHT. E.g. 1920 − (1000 + 150) = 770 is kept, while 1920 − (1500 + 150) = 270
	 * becomes 700.
	 */
	private void setListHeight(){
		int contentHeight = content.getHeight();
		int headerHeight = header.getHeight();
		int height = windowHeight - (contentHeight + headerHeight);
		if(height < MIN_LIST_HEIGHT){
			height = MIN_LIST_HEIGHT;
		}
		stickyList.setMinimumHeight(height);
	}
	/**
	 * Depth-first: adds ni, then recurses into each direct child in list order, so every nutrient
	 * appears right after its parent chain. Children are searched only within the given category
	 * list, and the children of the skipped id are still added.
	 */
	private void addNutrientRow(NutrientInfo ni, List<NutrientInfo> nutrientList, List<NutrientInfo> sortedList){
		if(ni.getId() != -1205)//nutrient -1205 is left out of the list
			sortedList.add(ni);
		for(NutrientInfo ni2 : nutrientList)
		{
			if(ni2.getParentId()!=null && ni2.getParentId().intValue() == ni.getId()){
				addNutrientRow(ni2, nutrientList, sortedList);
			}
		}
	}

	public void onClickCancel(View v){
		finish();
	}
	/**
	 * Fetches the food's usage stats behind a progress dialog, only when it has a non-zero id. If
	 * stats arrive, UIHelper.deleteUsageDispaly gets two listeners: the first runs DelRecipeTask
	 * with retire false (delete), the second with retire true (retire). Null stats just close the
	 * dialog.
	 */
	private void delRecipe(){
		new AsyncTask<String, Void, JSONObject>() {
			protected void onPreExecute() {
				// Dismisses any earlier dialog first, so the shared field refers to only one open
				// progress dialog.
				Crondroid.dismiss(dialog);
				dialog = ProgressDialog.show(AddRecipeActivity.this, "", "Loading...", true);
			}
			@Override
			protected JSONObject doInBackground(String... params) {
				JSONObject stats = null;
				if(mFood!=null && mFood.getFoodId()!=0){
					try {
						stats = FenrovoQuery.foodStats(mFood.getFoodId());
					} catch (Exception e) {
						e.printStackTrace();
						Crondroid.handleError(AddRecipeActivity.this, "", e);
					}
				}
				return stats;
			}

			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				Crondroid.dismiss(dialog);
				if(result!=null){
					try {
						UIHelper.deleteUsageDispaly(result, AddRecipeActivity.this, mFood.getName(), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								new DelRecipeTask(mFood, false).execute(new String[0]);
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								new DelRecipeTask(mFood, true).execute(new String[0]);

							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute(new String[0]);
	}
	/**
	 * Deletes or retires a food in the background. The result stays false for a null food, an id
	 * of 0 or an exception. On success the activity returns RESULT_OK with type "delete" and
	 * foodid 0 and finishes; on failure a toast is shown.
	 */
	class DelRecipeTask extends AsyncTask<String, Void, Boolean>{
		private Food food;
		private boolean retire;
		public DelRecipeTask(Food food, boolean retire){
			this.food = food;
			this.retire = retire;
		}

		protected void onPreExecute() {
			Crondroid.dismiss(dialog);
			dialog = ProgressDialog.show(AddRecipeActivity.this, "", "Loading...", true);
		}


		@Override
		protected Boolean doInBackground(String... terms) {
			Boolean result = false;
			if(food!=null){
				if(food.getFoodId()!=0){
					try {
						if(retire){
							result = FenrovoQuery.retireFood(food.getFoodId(), 0);
						}else{
							result = FenrovoQuery.delFoodById(food.getFoodId());
						}
					} catch (Exception e) {
						Crondroid.dismiss(dialog);
						Crondroid.handleError(AddRecipeActivity.this, "", e);
					}

				}
			}

			return result;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Crondroid.dismiss(dialog);
			if(result){
				Intent intent = new Intent();
				intent.putExtra("type", "delete");
				intent.putExtra("foodid", 0);
				setResult(RESULT_OK, intent);
				finish();
			}else{
				UIHelper.showToast(AddRecipeActivity.this, "Deleting food failed!");
			}
		}
	}
	/**
	 * Requires a non-blank name and at least one ingredient, otherwise it shows a warning and
	 * returns. It then writes name, owner, category and comments into mFood; blank comments leave
	 * the previous value. If an existing food is already used elsewhere, the user picks between
	 * updating it in place and saving a new copy.
	 */
	private void save(final boolean isNew){

		String foodName = edtFoodName.getText().toString();
		if(Strings.isNullOrEmpty(foodName) || foodName.trim().isEmpty()){
			UIHelper.showWarningDialog(this, "Warning", "Please input food name");
		}else if(mFood.getIngredients().size()<1){
			UIHelper.showWarningDialog(this, "Warning", "Your recipe must have at least one ingredient");
		}else{
			try {
				mFood.setName(foodName);
				mFood.setOwner(FenrovoApplication.get().getUser_2().getUserId());
				mFood.setCategory(categorySpinner.getSelectedItemPosition());
				if(commentsText.getText().toString()!=null && !commentsText.getText().toString().trim().isEmpty())
					mFood.setComments(commentsText.getText().toString().trim());
				runOnUiThread(new Runnable() {
					public void run() {
						Crondroid.dismiss(dialog);
						dialog = ProgressDialog.show(AddRecipeActivity.this, "", "Loading...", true);
					}
				});
				final Thread t = new Thread(new Runnable(){
					public void run() {
						try {
							// Usage is checked only for an existing food that already has a server
							// id; new foods go straight to addOrEditFood.
							if(!isNew && mFood.getFoodId()!=0){
								JSONObject jsonObject = FenrovoQuery.foodStats(mFood.getFoodId());
								if(jsonObject!=null){
									final FoodUsage foodUsage = new FoodUsage(jsonObject);
									// Used as a serving or an ingredient elsewhere: "Yes" edits
									// the food in place; "No" retires the old id, zeroes the id
									// and saves mFood as a new food.
									if(foodUsage.servings>0 || foodUsage.ingredients>0){
										runOnUiThread(new Runnable() {
											public void run() {
												UIHelper.showMessageDialogWithCallback(
														AddRecipeActivity.this, 
														"Change Existing Usage?", 
														Utils.usageString(foodUsage), "Yes", "No", 
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialogInterface, int which) {
																new Thread(new Runnable() {

																	@Override
																	public void run() {
																		try {
																			Utils.addOrEditFood(mFood, isNew, AddRecipeActivity.this, dialog, null);
																		} catch (QueryException e) {
																			e.printStackTrace();
																			Crondroid.dismiss(dialog);
																			Crondroid.handleError(AddRecipeActivity.this, "", e);
																		}
																	}
																}).start();
															}
														}, new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialogInterface, int which) {
																new Thread(new Runnable() {

																	@Override
																	public void run() {
																		try {
																			FenrovoQuery.retireFood(mFood.getFoodId(), 0);
																			mFood.setFoodId(0);
																			Utils.addOrEditFood(mFood, true, AddRecipeActivity.this, dialog, null);
																		} catch (QueryException e) {
																			e.printStackTrace();
																			Crondroid.dismiss(dialog);
																			Crondroid.handleError(AddRecipeActivity.this, "", e);
																		}
																	}
																}).start();
															}
														});
											}
										});
									}else{
										Utils.addOrEditFood(mFood, isNew, AddRecipeActivity.this, dialog, null);
									}
								}else{
									Utils.addOrEditFood(mFood, isNew, AddRecipeActivity.this, dialog, null);
								}

							}else{
								Utils.addOrEditFood(mFood, isNew, AddRecipeActivity.this, dialog, null);
							}
						} catch (Exception e) {
							Crondroid.dismiss(dialog);
							Crondroid.handleError(AddRecipeActivity.this, "", e);
						}
					}
				});
				t.start();

			} catch (NumberFormatException e) {
				// A NumberFormatException while filling mFood is reported as a warning and nothing
				// is saved.
				UIHelper.showWarningDialog(this, "Warning", "Please input correct weighs");
			}
		}
	}
	public void onClickSave(View v){
		// The label is "Save" for new recipes; the edit path sets " Options ", which opens a
		// chooser: item 0 saves the existing food, item 1 deletes it.
		if(tvSaveButton.getText().toString().trim().equals("Save")){
			save(true);
		}else{
			new AlertDialog.Builder(AddRecipeActivity.this, R.style.ActionDialogStyle)
			.setTitle("Select an Option")
			.setItems(R.array.edit_recipe_actions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which==0){
						save(false);
					}else if(which==1){
						delRecipe();
					}
				}
			}).show();
		}
	}
	/**
	 * Flattens ingredients and nutrients into one list. Positions 0..n−1 are ingredients, n an
	 * empty spacer, n+1 the nutrition label, and later positions map to nutrientInfos[position − n
	 * − 2]. E.g. 3 ingredients and 20 nutrients give a count of 25, and position 5 is
	 * nutrientInfos[0].
	 */
	class NutrientAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		/**
		 * View type ids must stay within 0..3 because getViewTypeCount returns 4.
		 */
		private int INGREDIENT_ITEM = 0;
		private int EMPTY_ITEM = 1;
		private int LABEL_ITEM = 2;
		private int NUTRIENT_ITEM = 3;


		private LayoutInflater inflater;
		private Context context;
		private List<NutrientInfo> nutrientInfos;
		private DecimalFormat format = new DecimalFormat("##.##");
		class HeaderViewHolder {
			TextView tvCategory;
			View view;
		}

		class ViewHolder {
			TextView tvNutrientName;
			TextView tvNutrientValue;
			TextView tvNutrientUnit;
			TextView tvNutrientPercent;
			View view;
		}

		class IngredientViewHolder{
			TextView tvFoodName;
			TextView tvServingSize;
			Button btnRemove; 
		}

		public NutrientAdapter(Context context, List<NutrientInfo> infos) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.nutrientInfos = infos;
		}

		@Override
		public int getCount() {
			int count = 0;
			count = getIngredientCount() + 2 /* EMPTY Item + LABEL item*/ ;
			if(nutrientInfos!=null)
				count += nutrientInfos.size();
			return count;
		}
		/**
		 * Reads mFood live on each call, so the row layout shifts as soon as ingredients change;
		 * callers must then call notifyDataSetChanged.
		 */
		private int getIngredientCount(){
			int count = 0;
			if(mFood!=null){
				List<Ingredient> ingredients = mFood.getIngredients();
				if(ingredients!=null){
					count = ingredients.size();
				}
			}
			return count;
		}
		private Ingredient getIngredient(int index){
			Ingredient ingredient = null;
			List<Ingredient> ingredients = mFood.getIngredients();
			if(ingredients!=null && index<ingredients.size()){
				ingredient = ingredients.get(index);
			}
			return ingredient;
		}
		@Override
		public Object getItem(int position) {
			Object object = null;
			int ingredientCount = getIngredientCount();
			if(position < ingredientCount ){
				object = getIngredient(position);
			}else if(position == ingredientCount || position== ingredientCount + 1){
				// The spacer and label rows have no backing object and return an empty string.
				object = "";
			}else{
				object = nutrientInfos.get(position - ingredientCount - 2);
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			int itemType = 0;
			int ingredientCount = getIngredientCount();
			if(position < ingredientCount ){
				itemType = INGREDIENT_ITEM;
			}else{
				if(position == ingredientCount ){
					itemType = EMPTY_ITEM;
				}else if(position== ingredientCount + 1){
					itemType = LABEL_ITEM;
				}else{
					itemType = NUTRIENT_ITEM;
				}
			}
			return itemType;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int ingredientCount = getIngredientCount();
			final int itemType = getItemViewType(position);
			if(itemType == INGREDIENT_ITEM){
				IngredientViewHolder ivHolder = null;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.ingredient_item_view, parent, false);
					ivHolder = new IngredientViewHolder();
					ivHolder.tvFoodName = (TextView) convertView.findViewById(R.id.tvFoodName);
					ivHolder.tvServingSize =  (TextView) convertView.findViewById(R.id.tvServingSize);
					ivHolder.btnRemove = (Button)convertView.findViewById(R.id.btnRemove);
					convertView.setTag(ivHolder);
				}else {
					ivHolder = (IngredientViewHolder) convertView.getTag();
				}
				final Ingredient ingredient = getIngredient(position);
				if(ivHolder!=null && ingredient!=null){
					ivHolder.tvFoodName.setText(ingredient.getFoodName());
					if(ingredient.getMeasure()!=null){
						ivHolder.tvServingSize.setText(ingredient.getMeasure().toString(ingredient.getAmount(), format));
					}else{
						ivHolder.tvServingSize.setText(String.format("%.2f %s", ingredient.getAmount(), "Serving"));
					}
					// Listeners are set again on every bind because recycled rows may belong to a
					// different ingredient.
					convertView.findViewById(R.id.layoutIngredientName).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Builds a Serving from the ingredient's grams, food id and measure id
							// for today's order 0, records the ingredient in editingIngredient,
							// and opens ServingsActivity in edit mode; the result is applied in
							// onActivityResult.
							new Thread(new Runnable() {

								@Override
								public void run() {
									Intent intent = new Intent(AddRecipeActivity.this, ServingsActivity.class);
									intent.putExtra("FromWhere", Crondroid.EDIT_RECIPE_INGREDIENT);
									intent.putExtra("day", curDay);
									intent.putExtra("order", 0);
									intent.putExtra("food", ingredient.getFood());
									Serving serving = new Serving();
									serving.setDay(curDay);
									serving.setOrder(0);
									serving.setGrams(ingredient.getGrams());
									serving.setFoodId(ingredient.getFoodId());
									serving.setMeasureId(ingredient.getMeasureId());
									editingIngredient = ingredient;
									intent.putExtra("serving", serving);
									startActivityForResult(intent, Crondroid.EDIT_INGREDIENT_ON_RECIPE);
								}
							}).start();
						}
					});
					ivHolder.btnRemove.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							removeIngredient(ingredient);
						}
					});
				}
			}else{
				if(itemType == EMPTY_ITEM){
					// The spacer row is inflated fresh each time and ignores convertView.
					convertView = inflater.inflate(R.layout.ingredient_item_empty, parent, false);
				}else if(itemType == LABEL_ITEM){
					HeaderViewHolder hvHolder = null;
					if (convertView == null) {
						hvHolder = new HeaderViewHolder();
						convertView = inflater.inflate(R.layout.ingredient_info_header, parent, false);
						hvHolder.tvCategory = (TextView) convertView.findViewById(R.id.tvCategoryName);
						hvHolder.view = convertView;
						convertView.setTag(hvHolder);
					}else {
						hvHolder = (HeaderViewHolder) convertView.getTag();
					}
					if(hvHolder!=null){
						hvHolder.tvCategory.setText(getString(R.string.header_nutrition_per_serving));
						if(FenrovoQuery.isNutrientInformationHidden()){
							hvHolder.tvCategory.setVisibility(View.GONE);
						}
					}
				}else if(itemType == NUTRIENT_ITEM){

					ViewHolder holder = null;
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = inflater.inflate(R.layout.nutrient_info_item, parent, false);
						holder.tvNutrientName = (TextView) convertView.findViewById(R.id.tvNutrientName);
						holder.tvNutrientPercent = (TextView) convertView.findViewById(R.id.tvNutrientPercent);
						holder.tvNutrientUnit = (TextView) convertView.findViewById(R.id.tvNutrientUnit);
						holder.tvNutrientValue = (TextView) convertView.findViewById(R.id.tvNutrientValue);
						holder.view = convertView;
						convertView.setTag(holder);
					}else {
						holder = (ViewHolder) convertView.getTag();
					}
					// Stored amounts are scaled as per-100 values: an amount of 12 with
					// servingWeight 250 shows 30.00, and with a reference daily intake of 60 shows
					// "50.0%". Nutrients missing from mAmountMap show grey zeros.
					NutrientInfo info = nutrientInfos.get(position - ingredientCount -2 );
					if(info!=null && holder!=null){
						holder.tvNutrientValue.setEnabled(false);
						holder.tvNutrientPercent.setEnabled(false);
						holder.tvNutrientName.setText(info.getName());
						if(info.getReferenceDailyIntake()==null){
							holder.tvNutrientPercent.setVisibility(View.INVISIBLE);
						}else{
							holder.tvNutrientPercent.setVisibility(View.VISIBLE);
						}
						holder.tvNutrientUnit.setText(info.getUnit());
						if(mAmountMap.get(info.getId())!=null){
							double value = mAmountMap.get(info.getId()) * servingWeight / 100.0;
							holder.tvNutrientValue.setText(String.format("%.2f", value));
							holder.tvNutrientValue.setTextColor(Color.BLACK);
							if(info.getReferenceDailyIntake()!=null){
								holder.tvNutrientPercent.setText(String.format("%.1f%%", value / info.getReferenceDailyIntake() * 100));
								holder.tvNutrientPercent.setTextColor(Color.BLACK);
							}
						}else{
							holder.tvNutrientValue.setText("0.0");
							holder.tvNutrientPercent.setText("0%");
							int levelOneColor = Color.parseColor("#acacac");
							holder.tvNutrientValue.setTextColor(levelOneColor);
							holder.tvNutrientPercent.setTextColor(levelOneColor);
						}
					}
					// Indentation follows depth: 50 px for a nutrient whose parent is top-level,
					// 75 px when that parent has its own parent, and 0 otherwise. It is reset
					// every time because rows are recycled.
					if(info.getParentId()!=null){
						NutrientInfo parentInfo = NutrientInfo.get(info.getParentId());
						if (parentInfo != null && parentInfo.getParentId() != null) {
							holder.tvNutrientName.setPadding(75, 0, 0, 0);
						} else {
							holder.tvNutrientName.setPadding(50, 0, 0, 0);
						}
					}else{
						holder.tvNutrientName.setPadding(0, 0, 0, 0);
					}

					if(FenrovoQuery.isNutrientInformationHidden()){
						holder.view.setVisibility(View.GONE);
					}
				}
			}

			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			final int itemType = getItemViewType(position);
			final int ingredientCount = getIngredientCount();
			// Ingredient, spacer and label rows share the ingredients header; nutrient rows show
			// their category name, hidden when nutrient information is hidden unless the name is
			// "Ingredients".
			if(itemType == INGREDIENT_ITEM || itemType == EMPTY_ITEM || itemType == LABEL_ITEM){

				HeaderViewHolder holder = null;
				if (convertView == null) {
					holder = new HeaderViewHolder();
					convertView = inflater.inflate(R.layout.ingredient_info_header, parent, false);
					holder.tvCategory = (TextView) convertView.findViewById(R.id.tvCategoryName);

					convertView.setTag(holder);
				} else {
					holder = (HeaderViewHolder) convertView.getTag();
				}
				holder.tvCategory.setText(getString(R.string.header_ingredients));
			}else{
				HeaderViewHolder holder = null;
				if (convertView == null) {
					holder = new HeaderViewHolder();
					convertView = inflater.inflate(R.layout.nutrient_info_header, parent, false);
					holder.tvCategory = (TextView) convertView.findViewById(R.id.tvCategoryName);

					convertView.setTag(holder);
				} else {
					holder = (HeaderViewHolder) convertView.getTag();
				}
				String text = nutrientInfos.get(position - ingredientCount - 2).getCategory().name();
				if(FenrovoQuery.isNutrientInformationHidden()){
					if(!text.equals("Ingredients")){
						holder.tvCategory.setVisibility(View.GONE);
					}
				}
				holder.tvCategory.setText(text);
			}

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			final int itemType = getItemViewType(position);
			final int ingredientCount = getIngredientCount();
			// Header id 0 groups every row before the nutrients, so the ingredients header sticks
			// until the first nutrient category.
			if(itemType == INGREDIENT_ITEM || itemType == EMPTY_ITEM || itemType == LABEL_ITEM){
				
				return 0;
			}
			// one header per nutrient category, after the ingredients header
			return nutrientInfos.get(position - ingredientCount - 2).getCategory().ordinal() + 1;
		}


	}
	/**
	 * Removes from mFood, redraws the rows, then recomputes the per-serving values.
	 */
	public void removeIngredient(Ingredient ingredient){
		mFood.removeIngredient(ingredient);
		adapter.notifyDataSetChanged();
		refreshNutrientList();
	}
	/**
	 * Parses the servings field, with a comma read as a decimal point ("2,5" gives 2.5) and empty
	 * text read as 1. Unparseable text leaves 0, which skips the update and keeps the old values.
	 * E.g. recomputeNutrients() returning 1000 with 4 servings gives servingWeight 250. The
	 * serving measure then gets 4 if it is recipe-type, otherwise 250.
	 */
	private void refreshNutrientList(){
		if(adapter != null){
			String number = edtServingNum.getText().toString();
			if(number != null) 
				number = number.replace(",", ".");
			double total_servings = 0.0;
			try
			{
				if(Strings.isNullOrEmpty(number))
				{
					total_servings = 1.0;
				}
				else
				{
					total_servings = Double.valueOf(number);
				}
			}
			catch (NumberFormatException e) 
			{

			}
			if(total_servings!=0)
			{
				servingWeight =	mFood.recomputeNutrients() / total_servings;
				if(servingMeasure != null){
					if(servingMeasure.isRecipe()){
						servingMeasure.setValue(total_servings);
					}else{
						servingMeasure.setValue(servingWeight);
					}
				}
				List<Integer> nutrientKeys = mFood.getNutrientList();
				// Capture the amounts and do the required calculations to derive the per-serving details
				mAmountMap.clear();
				// mAmountMap is refilled only when there are ingredients and nutrient ids, so
				// removing the last ingredient leaves it empty and every row shows zero.
				if (mFood.getIngredients() != null && mFood.getIngredients().size() > 0 && nutrientKeys != null && nutrientKeys.size() > 0) 
				{
					for (Integer nutrientId : nutrientKeys) {
						Double value = mFood.getNutrientValue(nutrientId);
						if (value != null) 
						{
							mAmountMap.put(nutrientId, value);
						}
					}
				}
				// The list height is recomputed before redrawing, since the row count may have
				// changed.
				setListHeight();
				adapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==Crondroid.ADD_SERVING_TO_RECIPE){
			if(resultCode==RESULT_OK){
				DiaryEntry entry = (DiaryEntry) data.getExtras().get("entry");
				// Only Serving entries are added as ingredients; other diary entry types are
				// ignored.
				if (entry instanceof Serving) 
				{
					mFood.addIngredient((Serving) entry);
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
					refreshNutrientList();
				}
			}
		}else if(requestCode==Crondroid.EDIT_INGREDIENT_ON_RECIPE){
			if(resultCode==RESULT_OK){
				Ingredient ingredient = (Ingredient) data.getExtras().get("entry");
				// Copies measure, grams and amount into the recorded ingredient object itself, so
				// the entry in mFood's ingredient list changes in place; the reference is then
				// cleared.
				if(editingIngredient!=null){
					editingIngredient.setMeasureId(ingredient.getMeasureId());
					editingIngredient.setGrams(ingredient.getGrams());
					editingIngredient.setAmount(ingredient.getAmount());
					editingIngredient = null;
				}
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				refreshNutrientList();
				Log.e("HERE", "WORKING WORKING WORKNIG");
			}
		}
	}
}
