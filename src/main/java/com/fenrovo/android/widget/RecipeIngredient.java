/*
 * Builds a list row for one recipe ingredient by inflating ingredient_item_view into itself,
 * showing the food name and the amount as its measure formats it. setServing must be called before
 * the remove button is tapped, because it stores the listener that onClick calls.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.model.Ingredient;

public class RecipeIngredient extends LinearLayout implements View.OnClickListener {

	public static interface RecipeRemoveListener {
		public void onRemoveRecipe(Object tag);		
	}
	TextView tvFoodName;
	TextView tvServingName;
	TextView tvServingSize;
	Button btnRemove;

	RecipeRemoveListener mListener;

	public RecipeIngredient(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RecipeIngredient(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.ingredient_item_view, this, true);

		tvFoodName = (TextView)findViewById(R.id.tvFoodName);
		tvServingSize = (TextView)findViewById(R.id.tvServingSize);
		btnRemove = (Button)findViewById(R.id.btnRemove);
		btnRemove.setOnClickListener(this);
	}

	public void setServing(Ingredient s, RecipeRemoveListener listener) {
		mListener = listener;
		tvFoodName.setText(s.getFoodName());
		// The measure turns the numeric amount into display text.
		tvServingSize.setText(s.getMeasure().toString(s.getAmount()));
	}

	@Override
	public void onClick(View v) {
		// The view's tag is passed on, so the owner should set a tag that identifies this
		// ingredient.
		mListener.onRemoveRecipe(getTag());

	}

}
