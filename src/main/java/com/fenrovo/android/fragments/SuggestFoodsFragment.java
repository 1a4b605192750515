/*
 * Shows up to five food suggestions as swipeable cards and lets the user dismiss, rate or log each
 * one. On every resume the fragment reads the suggest choice and exclusion flags from the
 * activity's private preferences, and SuggestFoodsTask posts them to the suggest_foods API. Its
 * callback then fills the shared hitsDisplayed array from the returned queue and redraws each card
 * view the pager has created. Dismissing a card shifts the later cards left and refills the last
 * slot from the remaining queue, while thumbs feedback and diary additions run off the main
 * thread. onCreateView must run before onResume, since it builds the adapter that onResume
 * attaches.
 */
package com.fenrovo.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.RecommendationHit;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.fenrovo.android.widget.MacroPieChart;
import com.fenrovo.android.widget.TargetIncreasePieChart;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestFoodsFragment extends BaseFragment {

    private ViewPager pager;
    private CirclePageIndicator indicator;
    /**
     * Number of pager pages and the size of both card arrays; the pager shows this many pages even
     * when fewer hits exist, and the empty slots show the no-result view.
     */
    private final int pageCount = 5;
    private SuggestFoodsPagerAdapter adapter;
    private int curPageNum = 0;
    /**
     * Hits not yet shown, in the order the server returned them; cards are filled by popping from
     * its head, and it is null when the request failed.
     */
    private LinkedList<RecommendationHit> hits;
    /**
     * Hit shown on each page, indexed by page position; a null entry means that card shows the
     * no-result container.
     */
    private RecommendationHit hitsDisplayed[] = new RecommendationHit[pageCount];
    /**
     * Card layout the adapter created for each position, kept so cards can be redrawn when results
     * arrive or shift; an entry stays null until the pager instantiates that page.
     */
    private ViewGroup[] suggestViews = new ViewGroup[pageCount];
    private Day day;
    /**
     * Food ids the user gave a thumbs up to in this fragment instance, so a card rebound to the
     * same food keeps the green icon.
     */
    private Set<Integer> liked = new HashSet<Integer>();
    /**
     * Used as both the back stack name and the fragment tag when the options screen is opened.
     */
    private String currentTabTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The day argument is only used as the day of servings added from a card.
        day = getArguments().getParcelable("day");
        currentTabTag = getArguments().getString("currentTabTag");
    }

    public void onResume() {
        super.onResume();

        // Attaching here relies on onCreateView having already built the adapter.
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        // Selected page dot is green, the others light grey, with no outline.
        indicator.setFillColor(Color.parseColor("#27ae61"));
        indicator.setPageColor(Color.parseColor("#DDDDDD"));
        indicator.setStrokeWidth(0.0f);
        indicator.setRadius(getHomeActivity().getResources().getDimensionPixelSize(R.dimen.circle_indicator_radius));

        // Restores the page index held in curPageNum.
        pager.setCurrentItem(curPageNum);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        // Runs on every resume, so coming back from the options screen requests suggestions again
        // with the updated preferences.
        getSuggestItems();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null) {
            // Clears any views left in the container before this layout is added to it.
            container.removeAllViews();
        }

        final View rootView = inflater.inflate(R.layout.fragment_suggest_foods, container, false);
        pager = (ViewPager)rootView.findViewById(R.id.suggest_pager);
        indicator = (CirclePageIndicator)rootView.findViewById(R.id.suggest_indicator);

        rootView.findViewById(R.id.suggestBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        rootView.findViewById(R.id.suggestBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        rootView.findViewById(R.id.suggestGear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchOptions();
            }
        });

        // Built with the activity as context; onResume depends on this being set.
        this.adapter = new SuggestFoodsPagerAdapter(getHomeActivity());
        return rootView;
    }

    /**
     * Swaps the options fragment into the tab content under the same tag and records the step on
     * the back stack, so back returns here and onResume runs again; executePendingTransactions
     * applies the change at once instead of on a later loop.
     */
    private void launchOptions(){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(currentTabTag);
        transaction.replace(R.id.realtabcontent, new SuggestOptionsFragment(), currentTabTag);
        transaction.commit();
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Reads the choice as an ordinal from the suggest_choice preference, defaulting to 0, which is
     * ALL_FOOD; the stored number must be a valid ordinal, so reordering the enum constants
     * changes what saved values mean.
     */
    private OracleSuggestChoice getSuggestChoice(){
        SharedPreferences sharedPref = getHomeActivity().getPreferences(Context.MODE_PRIVATE);
        return OracleSuggestChoice.values()[sharedPref.getInt("suggest_choice", 0)];
    }

    /**
     * Collects the exclusions whose preference flag is true; each flag is keyed by the constant's
     * name, so renaming a constant drops the user's saved setting.
     */
    private Set<OracleExclusions> getExclusions(){
        Set<OracleExclusions> exclusions = new HashSet<OracleExclusions>();
        SharedPreferences sharedPref = getHomeActivity().getPreferences(Context.MODE_PRIVATE);
        addExclusion(sharedPref, OracleExclusions.Dairy, exclusions);
        addExclusion(sharedPref, OracleExclusions.Supplement, exclusions);
        addExclusion(sharedPref, OracleExclusions.Nuts, exclusions);
        addExclusion(sharedPref, OracleExclusions.Seafood, exclusions);
        addExclusion(sharedPref, OracleExclusions.MY_RECIPES, exclusions);
        return exclusions;
    }

    private void addExclusion(SharedPreferences sharedPref, OracleExclusions exclusion, Set<OracleExclusions> exclusions){
        if(sharedPref.getBoolean(exclusion.name(), false)){
            exclusions.add(exclusion);
        }
    }

    /**
     * Gathers the current options and starts the network task; the callback only redraws the
     * cards, because the task fills hitsDisplayed before calling it.
     */
    private void getSuggestItems(){

        Set<OracleExclusions> exclusions = getExclusions();

        OracleSuggestChoice choice = getSuggestChoice();

        SuggestFoodsTask task = new SuggestFoodsTask(new SuggestFoodsTaskCallback() {
            @Override
            public void execute() {
                adapter.setAllCardViews();
            }
        });
        // Suggestions are requested for FenrovoApplication.getCurDay(), while servings added
        // from a card use the day argument (see getServing).
        task.execute(new SuggestTaskParameterContainer(choice, FenrovoApplication.getCurDay(), exclusions));
    }

    /**
     * Pager adapter over a fixed count of card pages; it reads and writes the fragment's
     * hitsDisplayed and suggestViews arrays rather than holding data of its own.
     */
    public class SuggestFoodsPagerAdapter extends PagerAdapter{

        private Context context;

        public SuggestFoodsPagerAdapter(Context context){
            this.context = context;
        }

        /**
         * Registers the new layout so later refreshes can find it, then binds it to whatever hit
         * its slot holds at that moment, which is none before results arrive.
         */
        private void initHitCardByRetrieval(ViewGroup layout, int position){
            suggestViews[position] = layout;
            setSuggestCardViews(layout, position);
        }

        /**
         * Rebinds every slot; positions the pager has not created yet are null and skipped inside
         * setSuggestCardViews.
         */
        private void setAllCardViews(){
            for(int x  = 0; x < suggestViews.length; x++){
                setSuggestCardViews(suggestViews[x], x);
            }
        }

        /**
         * Binds one card to hitsDisplayed[position], or shows the no-result container when that
         * slot is empty. The listeners capture this hit and position, so each rebind replaces them
         * with ones matching the current content.
         */
        private void setSuggestCardViews(ViewGroup layout, final int position) {

            if(layout != null) {

                if (hitsDisplayed != null && hitsDisplayed[position] != null){

                    final RecommendationHit hit = hitsDisplayed[position];
                    layout.findViewById(R.id.suggestNoResultContainer).setVisibility(View.GONE);
                    layout.findViewById(R.id.cardContainer).setVisibility(View.VISIBLE);
                    ((TextView) layout.findViewById(R.id.tv_rec_name)).setText(hit.getName());
                    ((TextView) layout.findViewById(R.id.tv_rec_measure)).setText(hit.getMeasureName());

                    // All three nutrient rows are made visible first because a reused layout may
                    // still have rows hidden by an earlier binding.
                    layout.findViewById(R.id.tv_rec_id1).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.tv_rec_id1percent).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.tv_rec_id2).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.tv_rec_id2percent).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.tv_rec_id3).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.tv_rec_id3percent).setVisibility(View.VISIBLE);
                    // x is the next row to fill, so after the loop it equals the number of
                    // nutrients plus one; only the first three keys get a row, in the map's
                    // iteration order.
                    int x = 1;
                    for(Integer nutrient: hit.getTopNutrientIncreases().keySet()){
                        switch(x){
                            case 1:
                                ((TextView) layout.findViewById(R.id.tv_rec_id1)).setText(NutrientInfo.get(nutrient).getName());
                                ((TextView) layout.findViewById(R.id.tv_rec_id1percent)).setText(" +" + String.valueOf(hit.getTopNutrientIncreases().get(nutrient)) + "%");
                                break;
                            case 2:
                                ((TextView) layout.findViewById(R.id.tv_rec_id2)).setText(NutrientInfo.get(nutrient).getName());
                                ((TextView) layout.findViewById(R.id.tv_rec_id2percent)).setText(" +" + String.valueOf(hit.getTopNutrientIncreases().get(nutrient)) + "%");
                                break;
                            case 3:
                                ((TextView) layout.findViewById(R.id.tv_rec_id3)).setText(NutrientInfo.get(nutrient).getName());
                                ((TextView) layout.findViewById(R.id.tv_rec_id3percent)).setText(" +" + String.valueOf(hit.getTopNutrientIncreases().get(nutrient)) + "%");
                                break;
                        }
                        x++;
                    }

                    // if not all of the controls are used, then hide the unused ones
                    if (x <= 3){
                        layout.findViewById(R.id.tv_rec_id3).setVisibility(View.GONE);
                        layout.findViewById(R.id.tv_rec_id3percent).setVisibility(View.GONE);
                    }
                    // Example: a hit with two nutrients leaves x at 3, so only the third row is
                    // hidden; with no nutrients x stays 1 and all three rows are hidden.
                    if (x <= 2){
                        layout.findViewById(R.id.tv_rec_id2).setVisibility(View.GONE);
                        layout.findViewById(R.id.tv_rec_id2percent).setVisibility(View.GONE);
                    }
                    if (x <= 1){
                        layout.findViewById(R.id.tv_rec_id1).setVisibility(View.GONE);
                        layout.findViewById(R.id.tv_rec_id1percent).setVisibility(View.GONE);
                    }

                    // Close drops the card without sending any feedback.
                    layout.findViewById(R.id.tv_rec_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissSuggest(position);
                        }
                    });

                    // Thumbs down sends negative feedback and also removes the card.
                    layout.findViewById(R.id.img_rec_thumb_down).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            feedback(false, hit.getFoodId());
                            dismissSuggest(position);
                        }
                    });

                    // Thumbs up keeps the card; it records the food in liked and disables the
                    // button so that view sends the positive feedback only once.
                    final ImageView thumbup = (ImageView) layout.findViewById(R.id.img_rec_thumb_up);
                    thumbup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            thumbup.setEnabled(false);
                            liked.add(hit.getFoodId());
                            thumbup.setImageResource(R.drawable.thumbs_up_green);
                            feedback(true, hit.getFoodId());
                        }
                    });

                    // Restores the icon from liked, since a dismiss can shift a liked food onto a
                    // different layout.
                    if(liked.contains(hit.getFoodId())){
                        thumbup.setImageResource(R.drawable.thumbs_up_green);
                    } else{
                        thumbup.setImageResource(R.drawable.thumbs_up);
                        thumbup.setEnabled(true);
                    }

                    MacroPieChart chart = (MacroPieChart) layout.findViewById(R.id.recMacroChart);
                    chart.setValues(hit.getProtein(), hit.getCarbs(), hit.getFat(), hit.getAlcohol());

                    TargetIncreasePieChart targetChart = (TargetIncreasePieChart) layout.findViewById(R.id.recTargetChart);
                    // The same percent increase drives both the target chart and the label beside
                    // it.
                    targetChart.setTargetValue(hit.getPercentIncrease());
                    ((TextView)layout.findViewById(R.id.rec_target_increase)).setText("+" + hit.getPercentIncrease() + "%");

                    layout.findViewById(R.id.img_rec_add_to_diary).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The food lookup runs on its own thread because it is a network call.
                            // The AsyncTask is then started through runOnUiThread because
                            // AsyncTask.execute must be called on the main thread. If the lookup
                            // throws, the error is reported and no serving is added.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        FenrovoQuery.getFood(hit.getFoodId());
                                        getHomeActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AddServingTask().execute(getServing(hit));
                                            }
                                        });
                                    } catch (Exception e){
                                        Crondroid.handleError(getHomeActivity(), "", e);
                                    }
                                }
                            }).start();
                        }
                    });
                } else{
                    // Shown for any slot without a hit, which is every slot when the request
                    // failed and hits is null.
                    layout.findViewById(R.id.suggestNoResultContainer).setVisibility(View.VISIBLE);
                    layout.findViewById(R.id.cardContainer).setVisibility(View.GONE);
                }

                layout.invalidate();
            }
        }

        /**
         * Builds a serving from the hit's food, measure and amount for the fragment's day
         * argument, with its order computed by DiaryGroup.toOrder from the diary's active group id
         * and Utils.getCurrentOrderForGroup.
         */
        private Serving getServing(RecommendationHit hit){
            Serving serving = new Serving();
            serving.setFoodId(hit.getFoodId());
            serving.setMeasureId(hit.getMeasureId());
            serving.setAmount(hit.getAmount().doubleValue());
            serving.setDay(day);
            serving.setOrder(DiaryGroup.toOrder(FenrovoApplication.getDiary().getActiveGroupId(),
                    Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary())));
            return serving;
        }

        /**
         * Sends the rating in the background without waiting for it; like goes as the string true
         * or false, and a failure is only printed, so the card updates either way.
         */
        private void feedback(final boolean like, final int id){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        FenrovoQuery.apiV2("suggest_feedback", new JSONObject().put("foodId", id).put("like", String.valueOf(like)));
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Posts one serving to the server behind a progress dialog, then leaves the suggestions
         * screen when it succeeds.
         */
        private class AddServingTask extends AsyncTask<Serving, Void, Serving> {

            private ProgressDialog dialog;

            @Override
            protected void onPreExecute(){
                dialog = ProgressDialog.show(getHomeActivity(), "", "Adding Serving...", true);
            }

            @Override
            protected Serving doInBackground(Serving... servings) {
                Serving s = null;
                try{
                    FenrovoQuery.addServing(servings[0]);
                    s = servings[0];
                } catch (Exception e){
                    Crondroid.handleError(getHomeActivity(), "", e);
                }
                return s;
            }

            @Override
            protected void onPostExecute(Serving s){
                super.onPostExecute(s);
                Crondroid.dismiss(dialog);
                // After a successful add, a MainActivity host switches its bottom navigation to
                // the diary, while any other host hands the serving back to its caller with
                // returned_from set to 10 and finishes.
                if(s != null){

                    try {
                        Answers.getInstance().logCustom(new CustomEvent("serving logged"));

                        if(getHomeActivity() != null) {
                            if (getHomeActivity() instanceof MainActivity) {
                                ((MainActivity) getHomeActivity()).getBottomNavigationViewController().checkItem(R.id.menu_diary, true);
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("returned_from", 10);
                                intent.putExtra("entry", s);
                                getHomeActivity().setResult(Activity.RESULT_OK, intent);
                                getHomeActivity().finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Removes the card at position and redraws all cards, then jumps the pager to a neighbour
         * page without animation and back with animation, so the current page slides in showing
         * its new content. The indicator stays hidden during the jump and reappears 200 ms later.
         */
        private void dismissSuggest(final int position){
            popHits(position);
            setAllCardViews();
            indicator.setVisibility(View.GONE);
            if(pager.getCurrentItem() == 0) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            } else {
                pager.setCurrentItem(pager.getCurrentItem() - 1, false);
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    indicator.setVisibility(View.VISIBLE);
                }
            }, 200);
        }


        /**
         * Shifts every slot after position one place left and fills the last slot from the queue
         * head, or with null once the queue is empty. Example: dismissing position 1 copies slots
         * 2, 3 and 4 into 1, 2 and 3, then pops the next hit into slot 4.
         */
        private void popHits(int position){
            for(;position < pageCount; position++){
                if (position >= hitsDisplayed.length - 1){
                    if (hits != null && hits.peek() != null){
                        hitsDisplayed[position] = hits.pop();
                    } else{
                        hitsDisplayed[position] = null;
                    }
                } else{
                    hitsDisplayed[position] = hitsDisplayed[position + 1];
                }
            }
        }

        /**
         * Each page gets a fresh card layout that is bound immediately and registered in
         * suggestViews for later refreshes.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            int resId = R.layout.reccomendation_panel;
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup layout = (ViewGroup) inflater.inflate(resId, collection, false);

            initHitCardByRetrieval(layout, position);

            collection.addView(layout);

            return layout;
        }

        /**
         * The entry in suggestViews is left in place; instantiateItem overwrites it when the page
         * is created again.
         */
        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by their layout, which instantiateItem returns as the page key.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles; the circle indicator shows the position instead.
            return "";
        }
    }


    /**
     * Each constant's name is its preference key and, for all but MY_RECIPES, the tag string sent
     * to the server, so renaming one changes both.
     */
    public enum OracleExclusions {
        Seafood,
        Nuts,
        Dairy,
        Supplement,
        MY_RECIPES
    }

    /**
     * Stored in preferences by ordinal and sent to the server by constant name; displayName holds
     * a label and is not read in this class.
     */
    public enum OracleSuggestChoice {
        ALL_FOOD("All Foods"),
        VEGETARIAN("Vegetarian Only"),
        VEGAN("Vegan Only");

        public String displayName;

        OracleSuggestChoice(String displayName){
            this.displayName = displayName;
        }
    }

    /**
     * Runs on the main thread after the task has filled hitsDisplayed.
     */
    interface SuggestFoodsTaskCallback{
        public abstract void execute();
    }

    /**
     * Bundles the three request inputs into the single parameter type that AsyncTask accepts.
     */
    public static class SuggestTaskParameterContainer{

        public OracleSuggestChoice foodType;
        public Day day;
        public Set<OracleExclusions> exclusions;

        public SuggestTaskParameterContainer(OracleSuggestChoice foodType, Day day, Set<OracleExclusions> exclusions){
            this.foodType = foodType;
            this.day = day;
            this.exclusions = exclusions;
        }
    }

    /**
     * Requests suggestions in the background, then on the main thread loads the first five hits
     * into the card slots and keeps the rest for refilling.
     */
    public class SuggestFoodsTask extends AsyncTask<SuggestTaskParameterContainer, Void, LinkedList<RecommendationHit>>{

        public SuggestFoodsTask(SuggestFoodsTaskCallback callback){
            this.callback = callback;
        }

        private SuggestFoodsTaskCallback callback;
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute(){
            dialog = ProgressDialog.show(getHomeActivity(), "", "Getting Suggestions...", true);
        }

        /**
         * Builds the request and parses the reply into hits, reading only container[0]; any
         * failure is reported and yields null, which leaves every card empty.
         */
        @Override
        protected LinkedList<RecommendationHit> doInBackground(SuggestTaskParameterContainer... container) {
            LinkedList<RecommendationHit> hits = null;
            try{
                JSONObject exclusionJo = new JSONObject();

                // With no exclusions the field is sent as an empty object. Example: Nuts and
                // MY_RECIPES give recipes true and tags holding Nuts; the order of several tags
                // follows the HashSet.
                if(!container[0].exclusions.isEmpty()){

                    JSONArray tags = new JSONArray();
                    boolean recipes = false;

                    for(OracleExclusions exclusion: container[0].exclusions){
                        if(exclusion == OracleExclusions.MY_RECIPES){
                            recipes = true;
                        } else{
                            tags.put(exclusion.name());
                        }
                    }

                    if(recipes){
                        exclusionJo.put("recipes", true);
                    }

                    if(tags.length() > 0){
                        exclusionJo.put("tags", tags);
                    }
                }

                // day is sent in its toString form and foodType by constant name.
                JSONObject request = new JSONObject().put("foodType", container[0].foodType.name())
                        .put("day", container[0].day.toString()).putOpt("exclusions", exclusionJo);

                JSONObject response = FenrovoQuery.apiV2("suggest_foods", request);
                hits = RecommendationHit.getHits(response);

            } catch(Exception e){
                Crondroid.handleError(getHomeActivity(), "", e);
            }
            return hits;
        }

        @Override
        protected void onPostExecute(LinkedList<RecommendationHit> hits){
            super.onPostExecute(hits);
            // The shared queue is replaced even when null, so later dismissals fill their slots
            // with null.
            SuggestFoodsFragment.this.hits = hits;

            // the list shrinks as hits are popped, so only its head is checked
            for(int x = 0; x < pageCount; x++){
                if(hits != null){
                    if (hits.peek() != null){
                        hitsDisplayed[x] = hits.pop();
                    } else{
                        hitsDisplayed[x] = null;
                    }
                } else{
                    hitsDisplayed[x] = null;
                }
            }

            // The cards are redrawn before the progress dialog is dismissed.
            if(callback != null){
                callback.execute();
            }

            Crondroid.dismiss(dialog);
        }
    }

}
