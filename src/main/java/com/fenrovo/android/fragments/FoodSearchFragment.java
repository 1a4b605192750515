/*
 * Runs the food search screen: a search box, a row of category tabs and a result list. Each edit
 * of the search box and each tab click calls search, which starts a worker thread that queries
 * FenrovoQuery with the current tab and posts the hits back to the UI thread. The posted hits are
 * applied only if the box still holds the same query. When the view is built, the list is first
 * filled from a cached top-foods file. If more than an hour has passed since the last fetch, fresh
 * top foods are fetched in the background and written to that file for the next time the view is
 * built. A volatile flag makes clicks be ignored while a search is pending.
 */
package com.fenrovo.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.model.SearchHit;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.fenrovo.android.widget.ResponsiveHorizontalScrollView;
import com.google.android.gms.ads.AdView;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The fragment is its own click listener, so every tab, the erase icon, the barcode icon and the
 * back view share the single onClick below.
 */
public class FoodSearchFragment extends BaseFragment implements View.OnClickListener {


    public static final String TAG = "CRONDROID";
    /**
     * Name of the file in the activity's cache dir that save writes and load reads; it holds one
     * serialized String containing a JSON array of hits.
     */
    private static final String TOPFOODS_FILE = "topfoods.dat";
    /**
     * Static, so the value is shared by every instance in the process. At its initial 0 the
     * one-hour check in refreshTopFoods always passes, so the first built view fetches. It is set
     * only after a fetch succeeds.
     */
    public static long tmLastRefresh = 0;
    /**
     * Set to true by search and back to false in the UI-thread callbacks; onClick drops every
     * click while it is true. Volatile makes a write from one thread visible to reads on another.
     */
    private volatile boolean disableClicksWhileSearching=false;

    /**
     * Category passed to FenrovoQuery.searchFoods; onClick maps each tab view to exactly one of
     * these.
     */
    public enum FoodSearchTabSelection {
        ALL,FAVOURITES,COMMON_FOODS,SUPPLEMENTS,PRODUCTS,CUSTOM,RESTAURANT
    }


    /**
     * Read by the search worker thread when it runs, not when search is called, so it reflects the
     * tab selected at that moment.
     */
    private FoodSearchTabSelection tabSelected=FoodSearchTabSelection.ALL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden on pause only on devices that Crondroid does not treat as
        // tablets.
        if(!Crondroid.isTablet(getHomeActivity())) {
            Utils.hideKeyboard(getActivity(),getView());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Order matters here: setupViews assigns the fields that the barcode check and load use. Load
     * fills the list synchronously from the cache before refreshTopFoods starts its background
     * fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_food_search,
                container, false);

        setupViews(rootView);

        // Get barcode pref, and based on it enable the searchByBarcode button
        if (FenrovoQuery.getBooleanPref("barcode", false)) {
            ivSearchByBarcode.setVisibility(View.VISIBLE);
        } else {
            ivSearchByBarcode.setVisibility(View.GONE);
        }


        // Arrows on each side of the tab strip; the scroll view's callbacks hide the right one at
        // the end, the left one at the start, and show each again once scrolled away.
        final ImageView rightIndicator = (ImageView)rootView.findViewById(R.id.rightScrollIndicator);
        final ImageView leftIndicator = (ImageView)rootView.findViewById(R.id.leftScrollIndicator);
        final ResponsiveHorizontalScrollView scroll = (ResponsiveHorizontalScrollView) rootView.findViewById(R.id.tabCategoryScroll);
        scroll.setOnScrollActionsListener(new ResponsiveHorizontalScrollView.OnScrollActions() {
            @Override
            public void onEndScroll() {
                rightIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onStartScroll() {
                leftIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onNotStartScroll() {
                leftIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNotEndScroll() {
                rightIndicator.setVisibility(View.VISIBLE);
            }
        });


        final Resources resources = getHomeActivity().getResources();
        final ViewTreeObserver observer = rootView.getViewTreeObserver();
        // hide the right scroll indicator once laid out if the tabs fit on screen
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the check runs on the first layout pass
                // only.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // If the screen is wider than the measured tab strip, there is nothing to scroll
                // to, so the right arrow is hidden. For example, a screen of 1080 px and a strip
                // of 900 px hides it.
                if (resources != null && resources.getDisplayMetrics().widthPixels > scroll.getMeasuredWidth()) {
                    rightIndicator.setVisibility(View.GONE);
                }
            }
        });

        // Shows the cached top foods at once. The refresh below only rewrites the cache file, so
        // freshly fetched foods appear the next time the view is created.
        load(TOPFOODS_FILE);
        refreshTopFoods();

        return rootView;
    }


    /**
     * Must be called on the UI thread, since it touches views before starting the worker. Each
     * call starts a new thread, so several may run at once. Stale replies are dropped by the text
     * check in the callback: if the reply for "ap" arrives while the box already holds "app", it
     * is ignored.
     */
    private void search(final String query) {

        this.disableClicksWhileSearching=true;
        progressIndicator.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The search is logged to Answers only when Fabric has been set up.
                if(Fabric.isInitialized()) {
                    Answers.getInstance()
                            .logSearch(new SearchEvent()
                                    .putQuery(query)
                                    .putCustomAttribute("type","food"));
                }
                try {
                    // Blocking network query, which is why it runs off the UI thread. A
                    // QueryException skips straight to the catch below.
                    final SearchHit[] result = FenrovoQuery.searchFoods(query, tabSelected);
                    // The list and spinner can only be touched on the UI thread, so the result is
                    // applied there.
                    Utils.safeRunOnUIThread(getHomeActivity(), new Runnable() {
                        @Override
                        public void run() {
                            // ignore results for a query that is no longer in the search box
                            if (searchBox.getText().toString().trim().equals(query.trim())) {
                                if (result != null) {
                                    if (searchBox.getText().toString().trim().equals(query.trim())) {
                                        // No adapter exists yet when load found no cache file or
                                        // failed, so one is created empty before it is filled.
                                        if ((SearchHitArrayAdapter)listBox.getAdapter()==null) {
                                            listBox.setAdapter(new SearchHitArrayAdapter(getHomeActivity(), new ArrayList<SearchHit>()));
                                        }
                                        ((SearchHitArrayAdapter)listBox.getAdapter()).clear();
                                        ((SearchHitArrayAdapter)listBox.getAdapter()).addAll(result);
                                        ((SearchHitArrayAdapter)listBox.getAdapter()).notifyDataSetChanged();


                                    }
                                    // The spinner is hidden only when a result came back; a null
                                    // result leaves it as it is.
                                    progressIndicator.setVisibility(View.GONE);
                                }
                                // On the favourites tab, a null or empty result shows the
                                // instructions text instead of a blank list; on any other tab, or
                                // when there are hits, the text is hidden.
                                if(tabSelected==FoodSearchTabSelection.FAVOURITES&&(result==null||result.length==0)) {
                                    favInstructions.setVisibility(View.VISIBLE);
                                } else {
                                    favInstructions.setVisibility(View.GONE);
                                }
                                disableClicksWhileSearching=false;
                            }


                        }
                    });
                } catch (QueryException e) {
                    // On a query error the list is left as it is; the spinner is hidden and clicks
                    // are enabled again.
                    Crondroid.handleError(getHomeActivity(),"",e);
                    // Spinner and flag are reset on the UI thread so the screen is usable again
                    // after a failed query.
                    Utils.safeRunOnUIThread(getHomeActivity(), new Runnable() {
                        @Override
                        public void run() {
                            progressIndicator.setVisibility(View.GONE);
                            disableClicksWhileSearching=false;
                        }
                    });
                }
            }

        }).start();
    }



    /**
     * Shown by search and hidden by its UI-thread callbacks.
     */
    private ProgressBar progressIndicator;

    /**
     * Its adapter is set either by load from the cache or lazily in search, and must be a
     * SearchHitArrayAdapter because search casts it.
     */
    private ListView listBox;

    /**
     * Its trimmed text is the query. It is also compared with each finished query to decide
     * whether that reply is still wanted.
     */
    private EditText searchBox;


    /**
     * Shown only when the "barcode" preference is true; otherwise it is GONE.
     */
    private ImageView ivSearchByBarcode;

    /**
     * Clearing the box through this icon also fires the text watcher, which runs search with an
     * empty query.
     */
    private ImageView erase;

    /**
     * Looks up every view field and attaches the listeners. It must run before any other method
     * that uses these fields, or they are still null.
     */
    void setupViews(View mainView)
    {
        Utils.initAd((AdView)mainView.findViewById(R.id.ad_food_search));

        searchBox = (EditText) mainView.findViewById(R.id.searchBox);
        searchBox.setTextColor(getResources().getColor(R.color.black));
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including each single keystroke and a clear, so a search
                // starts for each change.
                search(s.toString());
            }
        });

        listBox = (ListView) mainView.findViewById(R.id.resultList);
        listBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The row's hit supplies the index and translation id that the host activity uses
                // to open that food.
                SearchHit hit = (SearchHit) listBox.getItemAtPosition(position);
                getHomeActivity().loadFood(hit.getIndex(), hit.getTranslationId());
            }
        });

        progressIndicator = (ProgressBar) mainView.findViewById(R.id.progressIndicator);


        ivSearchByBarcode = (ImageView) mainView.findViewById(R.id.iv_search_by_barcode);
        erase =(ImageView)mainView.findViewById(R.id.erase);

        allTab = (TextView)mainView.findViewById(R.id.allTab);
        allTabSelected = (TextView)mainView.findViewById(R.id.allTabSelected);

        favoriteTab = (TextView)mainView.findViewById(R.id.favoriteTab);
        favoriteTabSelected = (TextView)mainView.findViewById(R.id.favoriteTabSelected);

        commonTab = (TextView)mainView.findViewById(R.id.commonTab);
        commonTabSelected = (TextView)mainView.findViewById(R.id.commonTabSelected);

        supplmentsTab = (TextView)mainView.findViewById(R.id.supplementTab);
        supplementsTabSelected = (TextView)mainView.findViewById(R.id.supplementTabSelected);

        brandTab = (TextView)mainView.findViewById(R.id.brandTab);
        brandTabSelected = (TextView)mainView.findViewById(R.id.brandTabSelected);

        restaurantTab = (TextView)mainView.findViewById(R.id.restaurantTab);
        restaurantTabSelected = (TextView)mainView.findViewById(R.id.restaurantTabSelected);

        customTab = (TextView)mainView.findViewById(R.id.customTab);
        customTabSelected = (TextView)mainView.findViewById(R.id.customTabSelected);

        favInstructions=(TextView)mainView.findViewById(R.id.favInstructions);



        // All seven tab views, the barcode icon, the erase icon and the back view are routed to
        // onClick, which tells them apart by view id.
        customTab.setOnClickListener(this);
        restaurantTab.setOnClickListener(this);
        brandTab.setOnClickListener(this);
        supplmentsTab.setOnClickListener(this);
        commonTab.setOnClickListener(this);
        allTab.setOnClickListener(this);
        favoriteTab.setOnClickListener(this);

        ivSearchByBarcode.setOnClickListener(this);
        erase.setOnClickListener(this);

        (mainView.findViewById(R.id.foodBack)).setOnClickListener(this);



        ImageView searchIcon = (ImageView)mainView.findViewById(R.id.searchIcon);

        Drawable searchButtonDrawable = searchIcon.getDrawable();
        // Both icons are tinted the same grey through DrawableCompat so the tint also works on
        // older platform versions.
        DrawableCompat.setTint(searchButtonDrawable, ContextCompat.getColor(getContext(), R.color.search_grey));
        DrawableCompat.setTint(erase.getDrawable(), ContextCompat.getColor(getContext(), R.color.search_grey));
        // Asks the window to show the soft keyboard, so typing can start as soon as the screen
        // opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    /**
     * Fetches only if more than 3,600,000 ms (1000 × 60 × 60, one hour) have passed since the last
     * successful fetch. For example, 1,800,000 ms since then skips the fetch, while 4,000,000 ms
     * starts a thread.
     */
    private void refreshTopFoods() {
        // refresh the top foods list every hour
        if (System.currentTimeMillis() - tmLastRefresh > (1000 * 60 * 60)) {
            Log.i("CRONODROID", "Refreshing Top Foods List");
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Skips the query when the host activity is no longer valid, since the
                        // cache dir is reached through it.
                        if(Utils.isValidActivity(getHomeActivity())) {
                            SearchHit[] hits = FenrovoQuery.getTopFoods();
                            // The timestamp is updated only after getTopFoods returns. A thrown
                            // exception leaves it unchanged, so the next view creation tries
                            // again.
                            tmLastRefresh=System.currentTimeMillis();
                            save(hits, TOPFOODS_FILE);
                        }
                    } catch (Exception e) {
                        // Any failure here, from the query or from the save, is reported through
                        // Crondroid.handleError and otherwise ignored.
                        Crondroid.handleError(getHomeActivity(),"",e);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * When the file is absent nothing happens. Any failure, such as a bad cast, unreadable stream
     * or invalid JSON, is printed and leaves the list as it was; on success, a new adapter
     * replaces the current one.
     */
    private void load(String filename) {
        File f = new File(getHomeActivity().getCacheDir(), filename);
        if (f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                ObjectInputStream ois = new ObjectInputStream(fis);
                String hits_str = (String) ois.readObject();
                SearchHit[] hits = SearchHit.fromJSON(new JSONArray(hits_str));
                // The hits are copied into an ArrayList because the adapter's clear and addAll
                // change its list in place, and the fixed-size list from Arrays.asList would throw
                // on either.
                listBox.setAdapter(new SearchHitArrayAdapter(getHomeActivity(), new ArrayList<SearchHit>(Arrays.asList(hits))));
                ois.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Overwrites the cache file with the hits as one JSON string wrapped in an object stream, the
     * format load expects. JSON and IO errors are printed and not passed on.
     */
    private void save(SearchHit[] hits, String filename) {
        File f = new File(getHomeActivity().getCacheDir(), filename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            String hits_str = SearchHit.toJSON(hits).toString();
            oos.writeObject(hits_str);
            // Closing the object stream flushes its buffered data into the file; the finally block
            // then closes the underlying stream for the case where an exception came first.
            oos.close();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Casts the host to ServingsActivity; hosting this fragment in any other activity type makes
     * this throw ClassCastException.
     */
    protected ServingsActivity getHomeActivity() {
        return (ServingsActivity)super.getHomeActivity();
    }
    /**
     * Each tab is a pair of TextViews: a plain one that takes clicks and a Selected one shown in
     * its place while that tab is chosen.
     */
    private TextView customTab;
    private TextView customTabSelected;
    private TextView brandTab;
    private TextView brandTabSelected;
    private TextView allTab;
    private TextView allTabSelected;
    private TextView commonTab;
    private TextView commonTabSelected;
    private TextView favoriteTab;
    private TextView favoriteTabSelected;
    private TextView supplmentsTab;
    private TextView supplementsTabSelected;
    private TextView restaurantTab;
    private TextView restaurantTabSelected;
    /**
     * Shown only for an empty or null favourites result.
     */
    private TextView favInstructions;

    /**
     * While a search is pending, every click is dropped. Tab clicks reset all tabs, swap in the
     * chosen pair, set the category and fall through to a new search with the current text.
     * Barcode and back return without searching. Erase clears the box and also reaches that
     * search.
     */
    @Override
    public void onClick(View v) {
        if(!disableClicksWhileSearching)
        {
            switch(v.getId())
            {

                // Every tab case follows the same steps: reset all pairs first, then hide this
                // plain view, show its Selected view and set the matching category.
                case R.id.supplementTab:
                    hideSelected();
                    supplmentsTab.setVisibility(View.GONE);
                    supplementsTabSelected.setVisibility(View.VISIBLE);
                    tabSelected=FoodSearchTabSelection.SUPPLEMENTS;
                    break;
                case R.id.brandTab:
                    hideSelected();
                    brandTab.setVisibility(View.GONE);
                    brandTabSelected.setVisibility(View.VISIBLE);
                    tabSelected=FoodSearchTabSelection.PRODUCTS;
                    break;
                case R.id.customTab:
                    hideSelected();
                    customTab.setVisibility(View.GONE);
                    customTabSelected.setVisibility(View.VISIBLE);
                    tabSelected=FoodSearchTabSelection.CUSTOM;
                    break;
                case R.id.commonTab:
                    hideSelected();
                    commonTab.setVisibility(View.GONE);
                    commonTabSelected.setVisibility(View.VISIBLE);
                    tabSelected=FoodSearchTabSelection.COMMON_FOODS;
                    break;
                case R.id.restaurantTab:
                    hideSelected();
                    restaurantTab.setVisibility(View.GONE);
                    restaurantTabSelected.setVisibility(View.VISIBLE);
                    tabSelected=FoodSearchTabSelection.RESTAURANT;
                    break;
                case R.id.allTab:
                    hideSelected();
                    allTab.setVisibility(View.GONE);
                    allTabSelected.setVisibility(View.VISIBLE);
                    tabSelected=FoodSearchTabSelection.ALL;
                    break;
                case R.id.favoriteTab:
                    hideSelected();
                    favoriteTab.setVisibility(View.GONE);
                    favoriteTabSelected.setVisibility(View.VISIBLE);
                    tabSelected=FoodSearchTabSelection.FAVOURITES;
                    break;
                case R.id.iv_search_by_barcode:
                    Utils.onClickBarcode(getHomeActivity());
                    return;
                case R.id.erase:
                    searchBox.getText().clear();
                    break;
                case R.id.foodBack:
                    getActivity().onBackPressed();
                    return;

            }
            // Re-runs the current query so the list matches the newly chosen tab; the ids that are
            // not listed also reach this line.
            search(searchBox.getText().toString());
        }
    }

    /**
     * Puts all seven pairs back into the unselected state, with the plain view visible and the
     * Selected one gone. Callers then mark one pair, so only one Selected view ends up shown.
     */
    private void hideSelected() {
        favoriteTabSelected.setVisibility(View.GONE);
        favoriteTab.setVisibility(View.VISIBLE);
        allTabSelected.setVisibility(View.GONE);
        allTab.setVisibility(View.VISIBLE);
        commonTab.setVisibility(View.VISIBLE);
        commonTabSelected.setVisibility(View.GONE);
        supplmentsTab.setVisibility(View.VISIBLE);
        supplementsTabSelected.setVisibility(View.GONE);
        brandTab.setVisibility(View.VISIBLE);
        brandTabSelected.setVisibility(View.GONE);
        restaurantTab.setVisibility(View.VISIBLE);
        restaurantTabSelected.setVisibility(View.GONE);
        customTab.setVisibility(View.VISIBLE);
        customTabSelected.setVisibility(View.GONE);

    }



    /**
     * Keeps its own reference to the same list handed to the superclass, so the inherited clear
     * and these overrides act on one list.
     */
    public class SearchHitArrayAdapter extends ArrayAdapter<SearchHit> {


        private ArrayList<SearchHit> items;

        public SearchHitArrayAdapter(final Context context, final ArrayList<SearchHit> items) {
            super(context, R.layout.food_list_item, items);
            this.items = items;
        }

        /**
         * Count and items are read straight from the shared list.
         */
        public int getCount() {
            return items.size();
        }

        /**
         * Appends without notifying the list view; search calls notifyDataSetChanged itself after
         * adding.
         */
        public void addAll(final SearchHit... items) {
            this.items.addAll(Arrays.asList(items));
        }

        public SearchHit getItem(int index) {
            return items.get(index);
        }

        /**
         * Rows are recycled: a new row gets a Holder with its child views looked up once and
         * stored in its tag, and a reused row gets that Holder back from the tag.
         */
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final Holder holder;
            if (convertView == null) {

                convertView = getHomeActivity().getLayoutInflater().inflate(R.layout.food_list_item, parent, false);
                holder = new Holder(convertView);
                holder.rootView = (LinearLayout) holder.row.findViewById(R.id.root_view);
                holder.label = (TextView) holder.row.findViewById(R.id.nameLabel);
                holder.sourceLabel = (TextView) holder.row.findViewById(R.id.sourceLabel);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final SearchHit entry = getItem(position);
            if(entry!=null) {
                // Rows alternate backgrounds: even positions such as 0 and 2 get the first
                // drawable, and odd positions such as 1 and 3 get the second.
                if (position % 2 == 0) {
                    holder.rootView.setBackgroundResource(R.drawable.diary_entry_backcolor1);
                } else {
                    holder.rootView.findViewById(R.id.root_view).setBackgroundResource(R.drawable.diary_entry_backcolor2);
                }
                holder.label.setText(entry.getName());

                // Custom foods get a blue name and every other hit gets dark grey. Both branches
                // set a colour because a recycled row would otherwise keep the colour of its
                // previous hit.
                if (entry.getSource() != null && entry.getSource() == SearchHit.Source.Custom) {
                    holder.label.setTextColor(Color.rgb(0, 0, 255));
                } else {
                    holder.label.setTextColor(Color.rgb(50, 50, 50));
                }

                if(entry.getSource()!=null) {
                    // The source label shows the hit's source, and is cleared when it has none.
                    holder.sourceLabel.setText(entry.getSource().toString());
                } else {
                    // Cleared explicitly so a recycled row does not show the source of the hit it
                    // held before.
                    holder.sourceLabel.setText("");
                }
            }
            return convertView;
        }

        /**
         * Caches the child views of one row so getView does not look them up again on every bind.
         */
        public class Holder {

            private View row;
            private TextView label;
            private LinearLayout rootView;
            private TextView sourceLabel;

            public Holder(View row) {
                this.row = row;
            }
        }

    }


}
