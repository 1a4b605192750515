/*
 * Shows a list of options passed in the launching intent and returns the user's pick to the caller
 * as an activity result. onCreate reads the title, the selected index, the option array and an
 * optional Convertor from the extras. initLayout then binds the array to an adapter that draws
 * each row's title and subtitle through the Convertor and puts a check mark on the selected row.
 * Tapping the row already selected just closes; tapping another sets RESULT_OK with the old and
 * new indices, then closes with a slide-out animation.
 */
package com.fenrovo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;

import java.io.Serializable;

public class SingleChoiceActivity extends AppCompatActivity {
	ImageView ivBackButton;
	TextView tvTitle;
	ListView lvOptions;


	/**
	 * Serializable so a caller can pass a subclass in the intent extras. The default shows a
	 * String as its own text, any other object as an empty title, and gives every entry an empty
	 * subtitle.
	 */
	public static class Convertor implements Serializable {
		public String getTitle(Object object){
			if(object instanceof String) return (String) object;
			return "";
		}
		public String getSubTitle(Object object){
			return "";
		}
	}

	/**
	 * A non-static inner class, so getView can use the activity's inflater, convertor and selected
	 * index.
	 */
	public class SingleChoiceListAdapter extends ArrayAdapter<Object> {
		Object[] items;
		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int index) {
			return items[index];
		}

		public SingleChoiceListAdapter(Context context,  Object[] items) {
			super(context, R.layout.choices_list_item, items);
			this.items = items;
		}

		@Override
		public
		View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row and inflates a new one only when none is given.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.choices_list_item, parent, false);
			}

			Object entry = getItem(position);
			if(entry != null){
				String desciption = convertor.getTitle(entry);
				String detail = convertor.getSubTitle(entry);

				((TextView) row.findViewById(R.id.tv_name)).setText(desciption);
				((TextView) row.findViewById(R.id.tv_detailed)).setText(detail);

				// An empty subtitle, as the default Convertor returns, hides the detail view so
				// the row shows only the title.
				if (detail == "") {
					row.findViewById(R.id.tv_detailed).setVisibility(View.GONE);
				} else {
					row.findViewById(R.id.tv_detailed).setVisibility(View.VISIBLE);
				}

				// INVISIBLE rather than GONE keeps the check mark's space, so checked and
				// unchecked rows share one layout.
				if (position == selected) {
					((ImageView) row.findViewById(R.id.iv_view_check))
							.setVisibility(View.VISIBLE);
				} else {
					((ImageView) row.findViewById(R.id.iv_view_check))
							.setVisibility(View.INVISIBLE);
				}
			}
			return row;
		}
	}


	SingleChoiceListAdapter adapter = null;

	void initLayout() {
		ivBackButton = (ImageView) findViewById(R.id.iv_left_arrow);
		lvOptions = (ListView) findViewById(R.id.lv_options);
		tvTitle = (TextView) findViewById(R.id.tv_title);


		// Without extras the default title stays. With extras, a missing "title" key gives null
		// here.
		tvTitle.setText(title);

		// With no "list" extra no adapter or click listener is set, so the list is empty and taps
		// do nothing.
		if(array != null) {
			adapter = new SingleChoiceListAdapter(this,array);

			lvOptions.setAdapter(adapter);

			lvOptions.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Example: opened with selected 2. Tapping row 2 closes without setResult, so
					// the caller gets the default RESULT_CANCELED. Tapping row 4 returns
					// selected_old 2 and selected 4.
					if (position == selected) {
						onBackPressed();
					} else {
						selected = position;
						// Redraws the rows so the check mark moves before the activity closes.
						adapter.notifyDataSetChanged();
						Intent intent=new Intent();
						intent.putExtra("selected_old", selected_old);
						intent.putExtra("selected", selected);
						setResult(RESULT_OK,intent);
						onBackPressed();
					}
				}
			});
		}
	}

	public void showBackArrowButtons() {
		ivBackButton.setVisibility(View.VISIBLE);
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	String title = "Select an options...";
	int selected = 0;
	/**
	 * Reset in onCreate after the extras are read, so the result always reports the index the
	 * screen was opened with.
	 */
	int selected_old = selected;
	Object[] array = null;
	Convertor convertor;

	/**
	 * Empty hook called before initLayout.
	 */
	void initData(){

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Crondroid.setScreenOrientation(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_choice);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			title = bundle.getString("title");
			selected = bundle.getInt("selected");
			selected_old = selected;
			// The "list" extra must hold an Object[] or this cast throws.
			array = (Object[])bundle.get("list");
			convertor = (Convertor) bundle.getSerializable("convertor");
			// Falls back to the default Convertor when the caller passed none.
			if(convertor==null)
			convertor = new Convertor();
		}

		initData();
		initLayout();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Every close, by tap, back arrow or system Back, finishes with the right-slide animation. A
	 * result already set is kept.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.move_in_right,
				R.anim.move_out_right);
	}


}
