package com.fenrovo.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.fenrovo.android.AsyncTasks.SearchFoodByBarcodeTask;
import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.AddRecipeActivityV2;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.activities.SummaryActivity;
import com.fenrovo.android.barcodescanner.ScannerActivity;
import com.fenrovo.android.callbacks.LazyCatchAllCallback;
import com.fenrovo.android.dialogs.ActivityLevelDialogFragment;
import com.fenrovo.android.dialogs.UploadLabelDialog;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.fragments.FoodSearchFragment;
import com.fenrovo.android.fragments.SummaryFragment;
import com.fenrovo.android.googlefit.GoogleFitManager;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.FoodUsage;
import com.fenrovo.android.model.Ingredient;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.model.Note;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.model.interfaces.LabelUploader;
import com.fenrovo.android.widget.NutrientTarget;
import com.fenrovo.android.widget.NutrientTargetChart;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Static helpers shared by screens: diary entry actions, photos, billing, ads and small view
 * utilities. Methods that reach the server run on a worker thread, either their own or the
 * caller's, as noted on each.
 */
public class Utils {

    public interface GeneralCallback {
        void onFinished();
    }

    /** Chart axis label when every day lies in one year. */
    public static final SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MMM d", Locale.getDefault());

    private static final int APP_GREEN = Color.rgb(39, 174, 97);
    private static final int MAX_PHOTO_SIDE = 1024;
    private static final int THUMBNAIL_SIDE = 256;
    private static final String[] ACTIVITY_LEVELS = {"None", "Sedentary", "Light", "Moderate", "Very Active", "Custom"};
    private static volatile String siteErrorMessage;

    // ============================ activities and threads ============================

    public static boolean isValidActivity(Activity a) {
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }

    public static void safeRunOnUIThread(Activity a, Runnable r) {
        if (isValidActivity(a)) a.runOnUiThread(r);
    }

    public static void safeRunOnUiThread(Fragment f, Runnable r) {
        if (f.getActivity() != null && f.isAdded()) f.getActivity().runOnUiThread(r);
    }

    /** Shows an indeterminate "Loading..." dialog, or returns null when the activity is gone. */
    public static ProgressDialog safeStartProgressDialog(Activity a) {
        return isValidActivity(a) ? ProgressDialog.show(a, "", "Loading...", true) : null;
    }

    /** True when every permission is held; otherwise asks for them under requestCode. */
    public static boolean checkPermissions(Activity a, String[] permissions, int requestCode) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(a, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(a, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static void webLaunch(Activity a, String url) {
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // ============================ crash reporting ============================

    public static void intializeFabric(Activity a) {
        Fabric.with(a, new Crashlytics(), new Answers());
    }

    public static void reportGeneralError(String tag, Exception e) {
        Crashlytics.getInstance().core.log(tag);
        Crashlytics.getInstance().core.logException(e);
    }

    // ============================ network ============================

    /** Null when a network is connected, otherwise the message to show. */
    public static String isInternetConnection(Context c) {
        NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() ? null
                : "No internet connection. Please check your network settings and try again.";
    }

    /** Reads {"status": n, "message": text} from the status host; 0 (no outage) when unreadable. */
    public static int getSiteStatus() {
        try {
            JSONObject jo = new JSONObject(HttpCaller.getURLContents(FenrovoQuery.STATUS).run());
            siteErrorMessage = jo.optString("message", null);
            return jo.optInt("status", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getSiteErrorMessage() {
        return siteErrorMessage;
    }

    /** Blocking download, for worker threads. */
    public static Bitmap getBitmapFromURL(String url) throws IOException {
        try (Response response = HttpCaller.getHttpClientInstance().newCall(new Request.Builder().url(url).build()).execute()) {
            Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
            if (bitmap == null) throw new IOException("No image at " + url + " (HTTP " + response.code() + ")");
            return bitmap;
        }
    }

    // ============================ billing ============================

    /** The owned subscriptions bundle, or null when billing is unbound or answers an error. */
    private static Bundle getSubscriptions(String pkg) throws Exception {
        IInAppBillingService service = FenrovoApplication.get().getBillingService();
        Bundle owned = service == null ? null : service.getPurchases(3, pkg, "subs", null);
        return owned != null && owned.getInt("RESPONSE_CODE") == 0 ? owned : null;
    }

    /** Sku of the active store subscription, or null. */
    public static String getActiveSubscription(String pkg) {
        try {
            Bundle owned = getSubscriptions(pkg);
            List<String> skus = owned == null ? null : owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            return skus == null || skus.isEmpty() ? null : skus.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** User id stored as the active subscription's developer payload, or -1. */
    public static int getActiveSubscriptionOwner(String pkg) {
        try {
            List<String> data = getSubscriptions(pkg).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            return Integer.parseInt(new JSONObject(data.get(0)).getString("developerPayload"));
        } catch (Exception e) {
            return -1;
        }
    }

    /** Store price text of a subscription sku, or null. Worker thread. */
    public static String getPrice(String sku, String pkg) {
        try {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Collections.singletonList(sku)));
            Bundle details = FenrovoApplication.get().getBillingService().getSkuDetails(3, pkg, "subs", query);
            if (details.getInt("RESPONSE_CODE") == 0) {
                for (String d : details.getStringArrayList("DETAILS_LIST")) {
                    JSONObject jo = new JSONObject(d);
                    if (sku.equals(jo.getString("productId"))) return jo.getString("price");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // ============================ foods ============================

    /**
     * Saves the food (the new id is written back into it), then closes the activity with
     * RESULT_OK, "type" "edit", "foodid" and "food". Worker thread; failures are thrown.
     */
    public static void addOrEditFood(final Food food, boolean isNew, final Activity a, final Dialog progress, String barcode)
            throws QueryException {
        FenrovoQuery.addFood(food);
        if (isNew) FoodSearchFragment.tmLastRefresh = 0;
        final Intent data = new Intent();
        data.putExtra("type", "edit");
        data.putExtra("foodid", food.getFoodId());
        data.putExtra("food", food);
        if (barcode != null) data.putExtra("barcode", barcode);
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Crondroid.dismiss(progress);
                a.setResult(Activity.RESULT_OK, data);
                a.finish();
            }
        });
    }

    /** Loads and caches every ingredient's food. Synchronous, for worker threads. */
    public static void loadRecipeIngredients(Food food, Activity a) {
        if (food == null || !food.isRecipe()) return;
        Set<Integer> ids = new HashSet<>();
        for (Ingredient i : food.getIngredients()) ids.add(i.getFoodId());
        try {
            FenrovoQuery.getFoods(ids);
        } catch (QueryException e) {
            Crondroid.handleError(a, "", e);
        }
    }

    /** True, after telling the user, when the food belongs to someone else. */
    public static boolean invalidRights(Food food, Context c) {
        if (food.getOwner() == FenrovoApplication.get().getUser_2().getUserId()) return false;
        UIHelper.showMessageDialog(c, "You can only change or delete foods you created.");
        return true;
    }

    public static String usageString(FoodUsage usage) {
        return "This food is used in " + usage.servings + " diary entries and " + usage.ingredients + " recipes"
                + (usage.usedByOthers ? ", including by other users" : "")
                + ". Change it everywhere it is used? Choose No to save it as a new food instead.";
    }

    /** Fills in the kcal pseudo nutrients (-203, -204, -205, -221) from the macro grams. */
    public static void deriveMacroCalories(Food food) {
        int[][] kcalPerGram = {{203, 4}, {204, 9}, {205, 4}, {221, 7}};
        for (int[] k : kcalPerGram) {
            if (food.hasNutrientValue(k[0])) food.setNutrientAmount(-k[0], food.getNutrientAmount(k[0]) * k[1]);
        }
    }

    // ============================ diary entries ============================

    public static Serving[] getServings(Diary diary) {
        return servingsOf(diary.getDiaryEntries());
    }

    private static Serving[] servingsOf(List<DiaryEntry> entries) {
        List<Serving> servings = new ArrayList<>();
        for (DiaryEntry e : entries) {
            if (e instanceof Serving) servings.add((Serving) e);
        }
        return servings.toArray(new Serving[servings.size()]);
    }

    /** Order for a new entry at the end of the diary's active group. */
    public static int getCurrentOrderForGroup(Diary diary) {
        int group = diary.getActiveGroupId();
        return DiaryGroup.toOrder(group, nextSeq(diary.getDiaryEntries(), group));
    }

    private static int nextSeq(List<DiaryEntry> entries, int group) {
        int seq = 0;
        for (DiaryEntry e : entries) {
            if (DiaryGroup.getGroup(e) == group) seq = Math.max(seq, DiaryGroup.getSeq(e));
        }
        return seq + 1;
    }

    /**
     * Gives the new entries consecutive orders in group: right after "after" when it is an entry
     * of that group, moving the later entries down (saved with update_order), else at the end.
     */
    private static void placeEntries(List<DiaryEntry> added, int group, DiaryEntry after) throws Exception {
        List<DiaryEntry> current = new ArrayList<>(FenrovoApplication.getDiary().getDiaryEntries());
        boolean insert = after != null && !(after instanceof DiaryGroup) && DiaryGroup.getGroup(after) == group;
        int start = insert ? DiaryGroup.getSeq(after) + 1 : nextSeq(current, group);
        List<DiaryEntry> moved = new ArrayList<>();
        for (DiaryEntry e : current) {
            if (insert && DiaryGroup.getGroup(e) == group && DiaryGroup.getSeq(e) >= start) {
                DiaryGroup.setSeq(e, DiaryGroup.getSeq(e) + added.size());
                moved.add(e);
            }
        }
        if (!moved.isEmpty())
            FenrovoQuery.apiV2("update_order", new JSONObject().put("diaryEntries", FenrovoQuery.diaryEntriesToJSONArray(moved)));
        for (int i = 0; i < added.size(); i++) added.get(i).setOrder(DiaryGroup.toOrder(group, start + i));
    }

    private static void addEntry(DiaryEntry e) throws QueryException {
        if (e instanceof Serving) FenrovoQuery.addServing((Serving) e);
        else if (e instanceof Exercise) FenrovoQuery.addExercise((Exercise) e);
        else if (e instanceof Biometric) FenrovoQuery.addBiometric((Biometric) e);
        else if (e instanceof Note) FenrovoQuery.addNote((Note) e);
    }

    /** Deletes the entries in the background (group headers skipped), then always calls cb. */
    public static void deleteEntries(List<DiaryEntry> entries, final Activity a, final GeneralCallback cb) {
        // The list may be the diary's live list, so a copy is iterated.
        final List<DiaryEntry> toDelete = new ArrayList<>(entries);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (DiaryEntry e : toDelete) {
                        if (!(e instanceof DiaryGroup)) FenrovoQuery.deleteEntry(e);
                    }
                } catch (Exception e) {
                    Crondroid.handleError(a, "", e);
                }
                cb.onFinished();
            }
        }).start();
    }

    /**
     * Adds copies of the buffer's entries to day in the background, then always calls cb. They go
     * into group, right after "after" when that is one of its entries, else at its end. The last
     * flag (false right after a multi-select action) has no evidenced meaning and is not used.
     */
    public static void pasteEntries(List<DiaryEntry> buffer, Day day, final int group, final GeneralCallback cb,
                                    final DiaryEntry after, boolean unused) {
        final List<DiaryEntry> copies = new ArrayList<>();
        for (DiaryEntry e : buffer) {
            DiaryEntry copy = e instanceof Serving ? new Serving((Serving) e) : e instanceof Exercise ? new Exercise((Exercise) e)
                    : e instanceof Biometric ? new Biometric((Biometric) e) : e instanceof Note ? new Note((Note) e) : null;
            if (copy == null) continue;
            copy.setId(0);
            copy.setDay(new Day(day));
            copies.add(copy);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    placeEntries(copies, group, after);
                    for (DiaryEntry e : copies) addEntry(e);
                } catch (Exception e) {
                    Crondroid.handleError(FenrovoApplication.get().getActiveActivity(), "", e);
                }
                cb.onFinished();
            }
        }).start();
    }

    /**
     * Replaces a recipe serving by one serving per ingredient, scaled to the part of the recipe
     * it held, in its place in the group. Background; cb is always called.
     */
    public static void explodeRecipe(final Serving recipe, final Activity a, final GeneralCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Food food = FenrovoQuery.getFood(recipe.getFoodId());
                    Measure m = recipe.getMeasure(food);
                    // Recipe measures store a count of the measure, others store grams.
                    double part = m.isRecipe() ? recipe.getGrams() / m.getValue() : recipe.getGrams() / food.getRecipeWeight();
                    List<DiaryEntry> parts = new ArrayList<>();
                    for (Ingredient i : food.getIngredients()) {
                        Serving s = new Serving();
                        s.setFoodId(i.getFoodId());
                        s.setMeasureId(i.getMeasureId());
                        s.setGrams(i.getGrams() * part);
                        s.setDay(new Day(recipe.getDay()));
                        s.setTime(recipe.getTime());
                        s.setOffset(recipe.getOffset());
                        parts.add(s);
                    }
                    placeEntries(parts, DiaryGroup.getGroup(recipe), recipe);
                    for (DiaryEntry s : parts) addEntry(s);
                    FenrovoQuery.deleteEntry(recipe);
                } catch (Exception e) {
                    Crondroid.handleError(a, "", e);
                }
                cb.onFinished();
            }
        }).start();
    }

    /** Opens the recipe editor seeded with the selected servings. */
    public static void createRecipeFromItems(List<DiaryEntry> entries, Activity a) {
        ArrayList<Serving> servings = new ArrayList<>();
        Collections.addAll(servings, servingsOf(entries));
        Intent intent = new Intent(a, AddRecipeActivityV2.class);
        intent.putParcelableArrayListExtra("ingredientServings", servings);
        a.startActivityForResult(intent, Crondroid.CREATE_RECIPE_FROM_SERVINGS);
    }

    /** Opens the food summary for the selected servings; groupName (or null) titles it. */
    public static void showNutritionSummary(List<DiaryEntry> entries, Activity a, String groupName) {
        Serving[] servings = servingsOf(entries);
        Intent intent = new Intent(a, SummaryActivity.class);
        intent.putExtra("summary_type", SummaryFragment.SUMMARY_FOOD);
        intent.putExtra("servings", servings);
        intent.putExtra("groupName", groupName);
        intent.putExtra("day", FenrovoApplication.getCurDay());
        intent.putExtra("summary", FenrovoApplication.getDiary().getSummary());
        if (servings.length == 1) intent.putExtra("food", servings[0].getFood());
        a.startActivityForResult(intent, Crondroid.VIEW_NUTRITION_SUMMARY);
    }

    /** Sets the completed flag on a worker thread; on success runs cb on the UI thread. */
    public static void markDayCompleted(final boolean complete, final Day day, final Activity a, final LazyCatchAllCallback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FenrovoQuery.markDayCompleted(day, complete);
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cb.execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    Crondroid.handleError(a, "", e);
                }
            }
        }).start();
    }

    public static void showMarkCompleteConfirmationDialogWithCallback(Context c, DialogInterface.OnClickListener onOk) {
        UIHelper.showMessageDialogWithPositiveButtonCallback(c, c.getString(R.string.app_name),
                "This day is marked as Complete.\nAdding an entry will revert it to incomplete.",
                "OK", "Cancel", R.mipmap.ic_launcher, onOk);
    }

    // ============================ Google Fit ============================

    public static boolean isGoogleFitEntry(DiaryEntry e) {
        return e != null && GoogleFitManager.SOURCE_GOOGLEFIT.equals(e.getSource());
    }

    /**
     * Null (drop the entry) when externalId already occurs in the day's meta; otherwise stores it
     * in the entry's meta. Same rule as fenrovo.a.ExternalIdHelper.withExternalId.
     */
    public static DiaryEntry setGoogleFitExternalId(DiaryEntry e, String externalId, String dayInfoMeta) {
        try {
            if (dayInfoMeta != null && dayInfoMeta.contains(externalId)) return null;
            String meta = new JSONObject().putOpt("externalId", externalId).toString();
            if (e instanceof Exercise) ((Exercise) e).setMeta(meta);
            else if (e instanceof Biometric) ((Biometric) e).setMeta(meta);
            return e;
        } catch (JSONException x) {
            x.printStackTrace();
            return null;
        }
    }

    public static void disconnectGoogleAPIClient(Activity a, GoogleApiClient client) {
        if (client == null) return;
        try {
            client.stopAutoManage((FragmentActivity) a);
        } catch (Exception e) {
            // not auto-managed by this activity
        }
        client.disconnect();
    }

    // ============================ units and numbers ============================

    /** Biometric amount in kg (unit 2 is lb). */
    public static double getAmountInKilograms(Biometric b) {
        return b.getUnitId() == 2 ? FenrovoQuery.poundsToKg(b.getAmount()) : b.getAmount();
    }

    /** Biometric amount in cm (unit 4 is in). */
    public static double getAmountInCM(Biometric b) {
        return b.getUnitId() == 4 ? b.getAmount() * 2.54 : b.getAmount();
    }

    public static double getAmountInPounds(double kg) {
        return kg / 0.45359237038;
    }

    public static double getAmountInInches(double cm) {
        return cm / 2.54;
    }

    /** e.g. 180 gives 5' 11". */
    public static String getImperialHeightDisplay(int cm) {
        int inches = (int) Math.round(cm / 2.54);
        return (inches / 12) + "' " + (inches % 12) + "\"";
    }

    /** Text Double.parseDouble reads back: '.' separator, no trailing zeros. */
    public static String formatAmount(double amount) {
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    public static String formatAmountMacro(double amount) {
        return new DecimalFormat("0.#").format(amount);
    }

    public static float convertDpToPixel(float dp, Context c) {
        return dp * c.getResources().getDisplayMetrics().density;
    }

    /**
     * Activity kcal: the BMR times the activity level (pref "calories.activity", -1 = custom
     * level), over the part of the day not spent exercising. 0 when device entries are present
     * and the user chose to ignore activity then.
     */
    public static double getActivityEstimate(Day day, List<DiaryEntry> entries, double bmrKcal, double exerciseMinutes) {
        if (FenrovoQuery.getBooleanPref(FenrovoQuery.IGNORE_ACTIVITY_IF_DEVICE_PREF, false)) {
            for (DiaryEntry e : entries) {
                if (e.getSource() != null) return 0;
            }
        }
        double level = FenrovoQuery.getDoublePref(SummaryActivity.USER_PREF_ACTIVITY, 0.2);
        if (level == -1) level = FenrovoQuery.getDoublePref(SummaryActivity.USER_PREF_CUSTOM_ACTIVITY, 0);
        return bmrKcal * level * Math.max(0, 1440 - exerciseMinutes) / 1440;
    }

    public static String getStringActivityLevel() {
        double level = FenrovoQuery.getDoublePref(SummaryActivity.USER_PREF_ACTIVITY, 0.2);
        double[] values = ActivityLevelDialogFragment.activityValues;
        for (int i = 0; i < values.length - 1; i++) {
            if (values[i] == level) return ACTIVITY_LEVELS[i];
        }
        return ACTIVITY_LEVELS[ACTIVITY_LEVELS.length - 1];
    }

    // ============================ views ============================

    public static void hideKeyboard(Context c, View v) {
        if (c == null || v == null) return;
        ((InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static int getScreenHeight(Activity a) {
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    @SuppressWarnings("deprecation")
    public static void setTextAppearance(Context c, TextView tv, int style) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) tv.setTextAppearance(style);
        else tv.setTextAppearance(c, style);
    }

    /** Tints the spinner's drop-down arrow in the app green. */
    public static void setSpinnerDropDownColor(Context c, Spinner s) {
        s.getBackground().setColorFilter(APP_GREEN, PorterDuff.Mode.SRC_ATOP);
    }

    /** The ad shows only when ads are on and the view has an ad unit; otherwise it is hidden. */
    public static void initAd(AdView ad) {
        if (FenrovoQuery.showAds() && ad.getAdUnitId() != null) {
            ad.setVisibility(View.VISIBLE);
            ad.loadAd(new AdRequest.Builder().build());
        } else {
            ad.setVisibility(View.GONE);
        }
    }

    /**
     * Fills two rows of target circles: the overall percent, then the highlighted nutrients
     * (prefs "CT.0".."CT.6"), four per row. shortNames uses the compact nutrient names.
     */
    public static void setNurientTargetsDisplay(Context c, LinearLayout row1, LinearLayout row2, SparseArray<Double> amounts,
                                                int overallPercent, NutrientTargetChart.SIZE size, boolean shortNames) {
        row1.removeAllViews();
        row2.removeAllViews();
        List<NutrientTarget> views = new ArrayList<>();
        NutrientTarget overall = new NutrientTarget(c, size);
        overall.setData(overallPercent, "Overall");
        views.add(overall);
        for (int i = 0; i < 7; i++) {
            int id = FenrovoQuery.getIntPref(SummaryFragment.PREF_PREFIX + i, SummaryFragment.DEFAULTS[i]);
            NutrientInfo ni = NutrientInfo.get(id);
            if (id == 0 || ni == null) continue;
            Double value = amounts != null ? amounts.get(id) : null;
            double amount = value != null ? value : 0;
            Target t = Target.getTarget(id);
            double percent = t != null && t.getMin() != null && t.getMin() > 0 ? 100 * amount / t.getMin() : -1;
            NutrientTarget view = new NutrientTarget(c, size);
            view.setData(percent, t == null ? 0 : amount, shortNames ? ni.getShortName() : ni.getName(), t);
            views.add(view);
        }
        for (int i = 0; i < views.size(); i++) {
            (i < 4 ? row1 : row2).addView(views.get(i), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    // ============================ diary group spinners ============================

    /** Zero-based ids of the groups switched on; spinner positions index this list. */
    private static List<Integer> enabledGroups(int count) {
        List<Integer> groups = new ArrayList<>();
        for (int g = 0; g < count; g++) {
            if (FenrovoQuery.isDiaryGroupOn(g + 1)) groups.add(g);
        }
        return groups;
    }

    private static void fillGroupSpinner(Spinner s, Context c, DiaryGroup[] groups, int selected) {
        List<Integer> on = enabledGroups(groups.length);
        List<String> names = new ArrayList<>();
        for (int g : on) names.add(groups[g].getDescription());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(c, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        // Group -1 (no group) is listed under group 0.
        int pos = on.indexOf(Math.max(selected, 0));
        if (pos >= 0) s.setSelection(pos);
    }

    public static void initDiaryGroupSpinner(Spinner s, Context c, boolean isAdd, DiaryEntry entry) {
        initDiaryGroupSpinner(s, c, isAdd, entry, FenrovoApplication.getDiary());
    }

    /** Selects the diary's active group when adding, the entry's group when editing. */
    public static void initDiaryGroupSpinner(Spinner s, Context c, boolean isAdd, DiaryEntry entry, Diary diary) {
        fillGroupSpinner(s, c, diary.getDiaryGroups(), isAdd ? diary.getActiveGroupId() : DiaryGroup.getGroup(entry));
    }

    public static void initDiaryGroupSpinnerForDeviceImport(Spinner s, Context c) {
        fillGroupSpinner(s, c, FenrovoApplication.getDiary().getDiaryGroups(), FenrovoQuery.getIntPref("DIDEVIMP", 0));
    }

    public static int getDiaryEntryDiaryGroupSelection(Spinner s) {
        return getDiaryEntryDiaryGroupSelection(s, FenrovoApplication.getDiary());
    }

    /** Group id of the selected item, or -1. */
    public static int getDiaryEntryDiaryGroupSelection(Spinner s, Diary diary) {
        List<Integer> on = enabledGroups(diary.getDiaryGroups().length);
        int pos = s.getSelectedItemPosition();
        return pos >= 0 && pos < on.size() ? on.get(pos) : -1;
    }

    // ============================ barcode ============================

    /** Starts the scanner (result 1000), asking for the camera first (request 50). */
    public static void onClickBarcode(Activity a) {
        if (checkPermissions(a, new String[]{Manifest.permission.CAMERA}, Crondroid.PERMISSION_REQUEST_CAMERA))
            a.startActivityForResult(new Intent(a, ScannerActivity.class), ServingsActivity.BARCODE_SCAN_RESULT);
    }

    public static void processBarCodeScanResult(Intent data, Activity a, LabelUploader uploader,
                                                SearchFoodByBarcodeTask.LoadFoodFoundCallback cb) {
        new SearchFoodByBarcodeTask(data.getStringExtra(ScannerActivity.EXTRA_BARCODE), a, uploader, cb).execute();
    }

    /**
     * Reopens a label upload dialog saved under "uploadInfoContainer"; null when none. The saved
     * container is returned with the new dialog, so its photo uris stay readable (request 73).
     */
    public static UploadLabelDialog.UploadLabelInfoContainer handleLabelUploadRestoreState(Bundle state, Activity a) {
        if (state == null || state.getSerializable("uploadInfoContainer") == null) return null;
        UploadLabelDialog.UploadLabelInfoContainer saved =
                (UploadLabelDialog.UploadLabelInfoContainer) state.getSerializable("uploadInfoContainer");
        UploadLabelDialog dialog = new UploadLabelDialog(a, saved);
        dialog.show();
        saved.dialog = dialog;
        return saved;
    }

    // ============================ photos ============================

    /** New MediaStore image row for the camera to write into (EXTRA_OUTPUT); returns its uri. */
    public static String buildSaveUri(Intent intent, ContentResolver resolver) {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return uri.toString();
    }

    /** Decodes the image, subsampled by powers of two until its longer side is below 2 * maxSide. */
    private static Bitmap decode(ContentResolver resolver, String uri, int maxSide) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(Uri.parse(uri))) {
            BitmapFactory.decodeStream(in, null, o);
        }
        o.inSampleSize = 1;
        while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= maxSide) o.inSampleSize *= 2;
        o.inJustDecodeBounds = false;
        try (InputStream in = resolver.openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in, null, o);
        }
    }

    /** The image as upright JPEG bytes, at most MAX_PHOTO_SIDE px. Worker thread. */
    public static byte[] getPhotoByteArray(String uri, ContentResolver resolver) throws IOException {
        Bitmap bitmap = decode(resolver, uri, MAX_PHOTO_SIDE);
        if (bitmap == null) throw new IOException("Cannot decode image " + uri);
        bitmap = imageOreintationValidator(resolver, resize(bitmap), uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Scales down so the longer side is at most MAX_PHOTO_SIDE px. */
    public static Bitmap resize(Bitmap bitmap) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= MAX_PHOTO_SIDE) return bitmap;
        float scale = (float) MAX_PHOTO_SIDE / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /** Rotates the bitmap upright by the EXIF orientation of the image at uri. */
    public static Bitmap imageOreintationValidator(ContentResolver resolver, Bitmap bitmap, String uri) {
        try (InputStream in = resolver.openInputStream(Uri.parse(uri))) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) return bitmap;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            return bitmap;
        }
    }

    /** Shows a thumbnail of the image at uri; false when it cannot be read. */
    public static boolean processPhotoAddThumbnailToImageView(Activity a, String uri, ImageView view) {
        try {
            Bitmap bitmap = decode(a.getContentResolver(), uri, THUMBNAIL_SIDE);
            if (bitmap == null) return false;
            view.setImageBitmap(imageOreintationValidator(a.getContentResolver(), bitmap, uri));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
