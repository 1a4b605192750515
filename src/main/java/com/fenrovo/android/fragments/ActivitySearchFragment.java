/*
 * Exercise activity search screen. Typing three or more non-blank characters starts a background
 * search; the results are cached and shown in the list. While the box is empty, the list shows top
 * activities, first read from a file in the cache directory and then refetched from the server at
 * most once an hour after a success. Tapping a row opens AddExerciseFragment through the parent
 * container, passing the host's day and order. The static pending and tmLastRefresh are shared by
 * all instances.
 */
package com.fenrovo.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.ActivitiesActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.ExActivity;
import com.fenrovo.android.model.caches.ActivityCache;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.google.android.gms.ads.AdView;
import com.google.common.base.Strings;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivitySearchFragment extends BaseFragment {

	public static final String TOPACTIVITIES_FILE = "topactivities.dat";
	public static final String TAG = "CRONDROID";

	private EditText searchBox;
	private ListView listBox;
	/**
	 * Read from the host activity in onCreateView and only passed on to AddExerciseFragment.
	 */
	private Day day;
	private int order;
	/**
	 * Counts searches started but not yet finished, so the progress bar hides only when the last
	 * one ends.
	 */
	private static int pending = 0;
	private ProgressBar progressIndicator;
	/**
	 * Starting at 0 makes the first refresh in a process always run, because any current time
	 * minus 0 exceeds one hour.
	 */
	static long tmLastRefresh = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_activity_search, container, false);
		Utils.initAd((AdView) rootView.findViewById(R.id.ad_activity_search));
		day = this.getHomeActivity().getDay();
		order = this.getHomeActivity().getOrder();
		setupViews(rootView);
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	void setupViews(View view){

		searchBox = (EditText)view.findViewById(R.id.searchBox);
		searchBox.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				String q = s.toString();
				// Shorter input starts nothing and leaves the list as it is. Each qualifying edit
				// starts its own task, so several searches can overlap.
				if(q.trim().length() >= 3) {
					new SearchActivityTask().execute(q);
				}   
			}
		});

		listBox = (ListView) view.findViewById(R.id.resultList);
		listBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Any failure from the cast or the fragment switch is only logged.
					ExActivity act = (ExActivity) listBox.getItemAtPosition(position);
					startAddExerciseFragment(act);
				} catch (Exception e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		});

		progressIndicator = (ProgressBar) view.findViewById(R.id.progressIndicator);
		// The cached list shows at once; refreshTopActivities may replace it later, but only while
		// the box is still empty.
		load(TOPACTIVITIES_FILE);
		refreshTopActivities();
	}

	/**
	 * Reads back one serialized String holding a JSON array, the format save writes. A missing
	 * file leaves the list without an adapter, and any read or parse error is only printed.
	 */
	private void load(String filename) {
		File f = new File(getHomeActivity().getCacheDir(), filename);
		if(f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				ObjectInputStream ois = new ObjectInputStream(fis);
				String hitsstr = (String) ois.readObject();
				ExActivity[] hits = ExActivity.fromJSON(new JSONArray(hitsstr));
				listBox.setAdapter(new ExActivityArrayAdapter(getHomeActivity(), hits));
				ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(fis);
			}
		}
	}

	/**
	 * Wraps the JSON text of the hits in a single serialized String, overwriting any earlier file.
	 */
	private void save(ExActivity hits[], String filename) {
		File f = new File(getHomeActivity().getCacheDir(), filename);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			String hitsstr = ExActivity.toJSON(hits).toString();
			oos.writeObject(hitsstr);
			oos.close();
		} catch (JSONException e) { 
			e.printStackTrace();
		} catch (IOException e) { 
			e.printStackTrace();
		} finally {
			// Also closes the file stream when an exception skipped oos.close or the object stream
			// was never built.
			closeQuietly(fos);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null activity does nothing. The cast requires the parent to be an
	 * ActivitiesContainerFragment.
	 */
	private void startAddExerciseFragment(ExActivity act) {
		if (act!=null) {
			AddExerciseFragment addExerciseFragment = new AddExerciseFragment();

			Bundle bundle = new Bundle();
			bundle.putParcelable("day", day);
			bundle.putInt("order", order);
			bundle.putParcelable("activity", act);
			bundle.putInt("FromWhere", Crondroid.ADD_EXERCISE);
			addExerciseFragment.setArguments(bundle);
			((ActivitiesContainerFragment) getParentFragment()).replaceFragment(addExerciseFragment, true);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected ActivitiesActivity getHomeActivity() {
		return (ActivitiesActivity) super.getHomeActivity();
	}

	private void refreshTopActivities() {
		
		long t_now = System.currentTimeMillis();
		long t_since_last_refresh = t_now - tmLastRefresh;
		// 3600000 ms is one hour. For example, a call 30 minutes after a successful refresh is
		// skipped, and one after 61 minutes refetches.
		final long t_min_since_last_refresh = 3600000;
		if(t_since_last_refresh > t_min_since_last_refresh) {
			Log.i("CRONODROID", "Refreshing Top Activity List");
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						final ExActivity[] hits = FenrovoQuery.getTopActivities();
						// Set only after a successful fetch, so after a failure the next call
						// retries at once.
						tmLastRefresh = System.currentTimeMillis();
						save(hits, TOPACTIVITIES_FILE);
						// The fetch runs on a plain thread, so list changes are posted back to the
						// UI thread.
						getHomeActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									// Applied only while the box is empty, so search results being
									// shown are not overwritten.
									if(searchBox.getText().toString().length() == 0) {
										listBox.setAdapter(new ExActivityArrayAdapter(getHomeActivity(), hits));
									}
								} catch (Exception e) {
									Log.e(TAG, e.getLocalizedMessage());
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
	}

	class SearchActivityTask extends AsyncTask<String, Void, ExActivity[]> {
		/**
		 * Set in doInBackground and read in onPostExecute to log the search and to check whether
		 * the box still holds this query.
		 */
		private String query;

		@Override
		protected void onPreExecute() {
			// pending is changed only in onPreExecute and onPostExecute, both on the UI thread.
			pending++;
			progressIndicator.setVisibility(View.VISIBLE);		}

		@Override
		protected ExActivity[] doInBackground(String... terms) {
			this.query = terms[0];
			try {
				return FenrovoQuery.searchActivities(query);
			} catch (Exception e) {	
				Crondroid.handleError(getHomeActivity(), "", e);
			}
			// Reached only after an error was handled; onPostExecute then stops once the counter
			// is updated.
			return null;
		}

		@Override
		protected void onPostExecute(final ExActivity[] result) {
			super.onPostExecute(result);
			// Decremented even for a null result, so a failed search still lets the progress bar
			// hide.
			pending--;
			if(pending==0) progressIndicator.setVisibility(View.GONE);
			if(result == null) return;

			try {
				Answers.getInstance().logSearch(new SearchEvent().putQuery(query).putCustomAttribute("type", "exercise"));

				// Every result is cached, even when the box has since changed and the list will
				// not show them.
				for (ExActivity act : result) {
					ActivityCache.put(act);
				}

				// if the query hasn't changed in the interim
				if (searchBox.getText().toString().trim().equals(query.trim())) {
					listBox.setAdapter(new ExActivityArrayAdapter(getHomeActivity(), result));
				}
			} catch (Exception e) {
				if(e.getMessage()!=null) {
					Log.e("CRONDROID", e.getMessage());
				} else {
					e.printStackTrace();
				}
			}	
		}
	}

	public class ExActivityArrayAdapter extends ArrayAdapter<ExActivity> {

		/**
		 * getCount and getItem read this array directly, so an out-of-range index throws from the
		 * array.
		 */
		ExActivity[] items;

		public ExActivityArrayAdapter(Context context, ExActivity[] items) {
			super(context, R.layout.activities_list_item, items);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public ExActivity getItem(int index) {
			return items[index];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			// A recycled row is reused, so every view set below must be set on each call.
			if (row == null) {
				row = getHomeActivity().getLayoutInflater().inflate(R.layout.activities_list_item, parent, false);
			}

			// Alternates backgrounds: rows 0, 2, 4 use backcolor1, and rows 1, 3, 5 use
			// backcolor2.
			if(position % 2 == 0) {
				row.findViewById(R.id.root_view).setBackgroundResource(R.drawable.diary_entry_backcolor1);
			}
			else {
				row.findViewById(R.id.root_view).setBackgroundResource(R.drawable.diary_entry_backcolor2);
			}

			ExActivity entry = getItem(position);
			if(entry!=null) {
				((TextView) row.findViewById(R.id.nameLabel)).setText(entry.getName());
				((TextView) row.findViewById(R.id.sourceLabel)).setText(Strings.isNullOrEmpty(entry.getGroup())?"":entry.getGroup());
			}
			return row;
		}

	}
}
