/*
 * Static gateway between the app and its JSON server API. apiV2 attaches an auth block built from
 * the current user and posts to BASE_URL plus api/v2/<action>. It turns FAIL replies into
 * QueryExceptions, and on an authentication error it logs in again once with stored credentials
 * and repeats the call. The public methods build a request object, call apiV2 and map the reply
 * onto model objects, filling the activity, food, metrics and nutrient caches so later lookups
 * skip the network. handleLogin stores the session, prefs, pro branding and sharing requests on
 * the application's user object, which the pref getters and setters then read and write.
 */
package com.fenrovo.android.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.activities.LoginActivity;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.exceptions.VersionException;
import com.fenrovo.android.fragments.FoodSearchFragment;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.CaloriesConsumed;
import com.fenrovo.android.model.ChartData;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.ExActivity;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.model.FavouriteFood;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.FoodContributor;
import com.fenrovo.android.model.Metric;
import com.fenrovo.android.model.MyFood;
import com.fenrovo.android.model.Note;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.NutrientReport;
import com.fenrovo.android.model.OracleResult;
import com.fenrovo.android.model.SearchHit;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.SharingRequest;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.model.caches.ActivityCache;
import com.fenrovo.android.model.caches.FoodCache;
import com.fenrovo.android.model.caches.MetricsCache;
import com.fenrovo.android.model.caches.NutrientsCache;
import com.fenrovo.android.model.interfaces.ReportIssueCallbacks;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All server communication
 */
public class FenrovoQuery {

	public static final int MINOR_VERSION = 2;

    private static final String TAG = "FenrovoQuery";

	/**
	 * Public and not final; handleLogin compares each login reply's version field to this value
	 * and throws a VersionException on any difference.
	 */
	public static int PROTOCOL_VERSION = 1;

	private static final String PRODUCTION = "https://mobile.nutrition-app.example/";
    /**
     * Server root for every API and upload call in this class. A JVM system property named
     * fenrovo.server overrides the production address. Paths are appended to it directly, so the
     * value has to end with a slash.
     */
    public static final String BASE_URL = System.getProperty("fenrovo.server", PRODUCTION);
    private static final String DEVTESTING = "https://beta.nutrition-app.example/";
    private static final String LOCALHOST = "http://192.168.0.15:8888/";
    static final String STATUS = "https://status.nutrition-app.example/";
    public static final String QA = "https://dev.nutrition-app.example/";
    public static final String DEEP_LINK_FORGOT_PASSWORD_ACTION = "2";
	public static final String NEW_CLIENT_SET_PASSWORD_ACTION = "3";

    public static final String SHOW_BALANCE_CALCIUM_MAGNESIUM_PREF = "balance.calciummagnesium";
	public static final String SHOW_BALANCE_POTASSIUM_SODIUM_PREF = "balance.potassiumsodium";
	public static final String SHOW_BALANCE_ZINC_COPPER_PREF = "balance.zinccopper";
	public static final String SHOW_BALANCE_OMEGA_PREF = "balance.omega";
	public static final String SHOW_BALANCE_PRAL_PREF = "balance.pral";
	public static final String MACROS_NETCARB_PREF = "targets.macros.netcarbs";
    public static final String MACROS_KETO_LEVEL_PREF = "macro.keto.level";
    public static final String MACROS_KETO_CARB_PREF = "macro.keto.carb";
    public static final String MACROS_KETO_PROTEIN_PREF = "macro.keto.protein";
    public static final String MACROS_KETO_ATHLETIC_BONUS_PREF = "macro.keto.bonus";
    public static final String MACROS_SUGARALCOHOL_PREF = "targets.macros.sugaralcohol";
    public static final String MACROS_KETO_LEVEL_TYPE_CUSTOM = "Custom";
    public static final String MACROS_KETO_LEVEL_TYPE_MODERATE = "Moderate";
    public static final String MACROS_KETO_LEVEL_TYPE_RELAXED = "Relaxed";
    public static final String MACROS_KETO_LEVEL_TYPE_RIGOROUS = "Rigorous";
    /**
     * Carb amounts per keto level: rigorous is the lowest and relaxed the highest. The protein
     * values below follow the same order.
     */
    public static final double MACROS_KETO_LEVEL_TYPE_MODERATE_CARBS = 40;
    public static final double MACROS_KETO_LEVEL_TYPE_RELAXED_CARBS = 50;
    public static final double MACROS_KETO_LEVEL_TYPE_RIGOROUS_CARBS = 20;
    public static final double MACROS_KETO_LEVEL_TYPE_MODERATE_PROTEIN = 1.0;
    public static final double MACROS_KETO_LEVEL_TYPE_RELAXED_PROTEIN = 1.5;
    public static final double MACROS_KETO_LEVEL_TYPE_RIGOROUS_PROTEIN = 0.8;
    public static final String USER_PREF_24_HR = "time.24hr";
    public static final String USER_PREF_EMAIL_VALIDATED = "email.validated";
	public static final String IGNORE_ACTIVITY_IF_DEVICE_PREF = "calories.activity.device.ignore";
	public static final String USER_PREF_LICENSE_KEY = "l2";
	public static final String FEATURE_TIME = "feature.time";
	public static final String USER_PREF_LAST_TIME_ZONE_KEY = "tz";
    public static final String USER_PREF_MANUAL_TZ = "manual.tz";
	public static final String USER_PREF_WEIGHT_IN_KG_KEY = "weightInKG";
	public static final String USER_PREF_WEIGHT_UNIT_KEY = "weightUnit";
	public static final String USER_PREF_HEIGHT_UNIT_KEY = "heightUnit";
	public static final String USER_PREF_HEIGHT_IN_CM_KEY = "heightInCM";
	public static final String USER_PREF_BMR_KEY = "bmr";
	public static final String PREFS = "CRONDROID";


	/**
	 * Replaced from the sharing section of each login reply by handleLogin and returned as is by
	 * getSharingRequests; it stays null until a login reply has been handled.
	 */
	private static List<SharingRequest> sharingRequests = null;

	/**
	 * URL-encodes with UTF-8 for query strings, and null becomes an empty string. Every Java
	 * platform must support UTF-8, so the wrapped exception is not expected in practice.
	 */
	public static String encode(String s) throws QueryException {
		try {
			return (s == null ? "" : URLEncoder.encode(s, "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			throw new QueryException(ex);
		}
	}

	/**
	 * A result of FAIL becomes a QueryException carrying the server's error text, or a generic
	 * message when none is given. Replies without a result key, or with any other result, pass
	 * through unchanged. Malformed JSON also becomes a QueryException.
	 */
	private static JSONObject parseResult(String json) throws QueryException {
		try {
			JSONObject jo = new JSONObject(json);
			if (jo.has("result") && jo.getString("result").equals("FAIL"))
				throw new QueryException(jo.optString("error",
						"Unknown Error - You may not have sufficient rights"));
			return jo;
		} catch (JSONException jx) {
			throw new QueryException(jx);
		}
	}

	/**
	 * Public entry point for the JSON API; starts as the first attempt, so one re-login retry is
	 * allowed.
	 */
	public static JSONObject apiV2(String action, JSONObject req)
			throws QueryException {
		return apiV2(action, req, true);
	}

	/**
	 * Adds the auth block, posts the request and parses the reply. Every failure is logged and
	 * rewrapped as a QueryException before the retry decision below.
	 */
	private static JSONObject apiV2(String action, JSONObject req, boolean firstTry)
			throws QueryException {
	    // Only the three login variants, signup and reset_password may be sent without a session;
	    // anything else fails before any network work.
	    boolean loginAttempt = action.equals("login") || action.equals("googlelogin") || action.equals("fblogin") || action.equals("signup");
		if (!FenrovoApplication.get().getUser_2().isLoggedIn() && !action.equals("reset_password") && !loginAttempt)
			throw new QueryException("Not Logged In");
		try {
			// put replaces any earlier auth block, so on the retry the same request object carries
			// the session key stored by the re-login.
			req.put("auth", getAuth());
			// putOpt with a null value adds nothing, so the device time zone ID is attached only
			// to login and signup requests. The next two lines put it again for the three login
			// actions, which leaves signup covered by this line alone.
			req.putOpt("timezone", (loginAttempt ? TimeZone.getDefault().getID() : null));

			if (action.equals("login") || action.equals("googlelogin") || action.equals("fblogin"))
				req.put("timezone", TimeZone.getDefault().getID());

			String resp = HttpCaller.callAPIv2(String.format(Locale.US,
					BASE_URL + "api/v2/%s", action), req).run();
			// A reply of three characters or fewer, such as an empty body, is treated as an error,
			// with its text in the message.
			if (resp.length() > 3) {
                JSONObject result = parseResult(resp);
                return result;
            }
			else
				throw new QueryException("Server returned - " + resp);
		} catch (Exception e) {
			Log.e("CRONODROID", e != null ? e.getMessage() : "error apiv2 action=" + action , e);
			QueryException qe = new QueryException(e);
			// The retried call passes false, so a second authentication error is thrown instead of
			// looping. When re-login is impossible, handleReauthentication throws the original
			// exception and that propagates from here.
			if (qe.isAuthenticationError() && firstTry) {
				handleReauthentication(qe);
				return apiV2(action, req, false);
			} else {
				throw qe;
			}
		}
	}

	/**
	 * Builds the auth block from the current user's id and session key.
	 */
	public static JSONObject getAuth() throws JSONException {
		return getAuth(FenrovoApplication.get().getUser_2().getUserId(), FenrovoApplication.get().getUser_2().getSessionKey());
	}

	/**
	 * The auth object sent with each apiV2 request: user id, session token, API level 2, the OS
	 * name and a fixed build number.
	 */
	public static JSONObject getAuth(int userId, String sessionKey) throws
			JSONException {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("token", sessionKey);
		jo.put("api", 2);
		jo.put("os", "Android");
		jo.put("build", 214);
		return jo;
	}

	/**
	 * Re-login path used by apiV2. It logs in with the stored password, after
	 * LoginActivity.decrypt, only when the stored username equals the email pref and the stored
	 * uid equals the current user id. Any failure during that attempt is swallowed. In every case
	 * other than a successful login the given exception is thrown back, so apiV2 gives up.
	 */
	private static void handleReauthentication(QueryException queryException) throws
			QueryException {
		if (queryException.isAuthenticationError()) {
			try {
				if (SharePref.getString(FenrovoApplication.get(), "username", "-1").equals(FenrovoQuery.getPref("email", "")) &&
						SharePref.getInt(FenrovoApplication.get(), "uid", -99) == FenrovoApplication.get().getUser_2().getUserId()) {
                    // login(email, password) runs handleLogin, which stores the new session key
                    // that the retried request then picks up.
                    FenrovoQuery.login(FenrovoQuery.getPref("email", ""), LoginActivity.decrypt(SharePref.getString(FenrovoApplication.get(), "pwd", "")));
					return;
				}
			} catch (Exception e) {
			}
		}
		throw queryException;
	}

	/**
	 * Returns the Base64 SHA-256 digest of the UTF-8 text followed by a fixed salt, without line
	 * breaks; the 32-byte digest encodes to 44 characters. Any error, including a null plaintext,
	 * is logged and null is returned, so callers must handle null. The method is synchronized.
	 */
	public static synchronized String hash(String plaintext) {
		// The hash algorithm to use
		String hashAlgorithm = "SHA-256";

		String full = null;
		try {
			MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
			md.update(plaintext.getBytes("UTF-8"));
			md.update("HASH_SALT_PLACEHOLDER".getBytes("UTF-8")); // Append the salt

			byte[] raw = md.digest();

			full = Base64.encodeToString(raw, Base64.NO_WRAP);
		} catch (Exception e) {
            Log.e("CRONODROID", e != null ? e.getMessage() : "error during hash", e);
		}

		return full;
	}

	/**
	 * Form-style credentials: user=<id>&auth=<url-encoded session key>. For example, user 42 with
	 * key abc+1 gives user=42&auth=abc%2B1.
	 */
	private static String getAuthParams() throws QueryException {
		try {
			return "user=" +
					FenrovoApplication.get().getUser_2().getUserId() +
					"&auth=" +
					URLEncoder.encode(FenrovoApplication.get().getUser_2().getSessionKey(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new QueryException(e);
		}
	}

	@Deprecated
	public static String getAuthKey(int userid, long key)
	{
		// Hashes the id, an underscore and the key in lowercase hex; for example, user 7 with key
		// 255 hashes the text 7_ff.
		return hash(userid + "_" + Long.toHexString(key));
	}

	/**
	 * Only sets the in-memory credentials and sends nothing. login(int, String) relies on this
	 * happening before its apiV2 call.
	 */
	public static void setAuthentication(int userdID, String sessionKey) {
		FenrovoApplication.get().getUser_2().setUserId(userdID);
		FenrovoApplication.get().getUser_2().setSessionKey(sessionKey);
	}

	/**
	 * Fetches the server's top activities and returns them in server order. Each one is put into
	 * ActivityCache so later getActivity calls skip the network. Category is optional, and the
	 * group stays unset when it is absent.
	 */
	public static ExActivity[] getTopActivities() throws QueryException {
		List<ExActivity> list = new LinkedList<ExActivity>();
		JSONObject jo = apiV2("get_topactivities", new JSONObject());
		try {
			JSONArray jarray = jo.getJSONArray("activities");
			for (int i = 0; i < jarray.length(); i++) {
				// jo is reused for each array element; the reply object is no longer needed once
				// the array has been taken from it.
				jo = jarray.getJSONObject(i);
				ExActivity hit = new ExActivity();
				hit.setId(jo.getInt("id"));
				hit.setName(jo.getString("name"));
				if(jo.has("category")) {
					hit.setGroup(jo.getString("category"));
				}
				hit.setCalories(jo.getDouble("cals"));
				list.add(hit);
				ActivityCache.put(hit);
			}
			return list.toArray(new ExActivity[0]);
		} catch (JSONException ex) {
			throw new QueryException(ex);
		}
	}

	/**
	 * Parses the reply the same way as getTopActivities, but the hits are not added to
	 * ActivityCache.
	 */
	public static ExActivity[] searchActivities(String query) throws QueryException {
		List<ExActivity> list = new LinkedList<ExActivity>();
		JSONObject jo;
		try {
			jo = apiV2("find_activity", new JSONObject().put("query", query));
			JSONArray jarray = jo.getJSONArray("activities");
			for (int i = 0; i < jarray.length(); i++) {
				jo = jarray.getJSONObject(i);
				ExActivity hit = new ExActivity();
				hit.setId(jo.getInt("id"));
				hit.setName(jo.getString("name"));
				if(jo.has("category")) {
					hit.setGroup(jo.getString("category"));
				}
				hit.setCalories(jo.getDouble("cals"));
				list.add(hit);
			}
			return list.toArray(new ExActivity[0]);
		} catch (JSONException ex) {
			throw new QueryException(ex);
		}
	}

	/**
	 * Cache first: only a miss costs a get_activity request, and the result is then cached. Unlike
	 * the list calls, no category is read here.
	 */
	public static ExActivity getActivity(int activityId) throws QueryException {
		ExActivity act = ActivityCache.get(activityId);
		if (act == null)
			try {
				JSONObject jo = apiV2("get_activity",
						new JSONObject().put("id", activityId));
				act = new ExActivity();
				act.setId(jo.getInt("id"));
				act.setName(jo.getString("name"));
				act.setCalories(jo.getDouble("cals"));
				ActivityCache.put(act);
			} catch (JSONException ex) {
				throw new QueryException(ex);
			}
		return act;
	}

	/**
	 * Asks the server to copy one day's diary to another, sending both days as their toString
	 * text. A FAIL reply throws through apiV2, so true is returned for any reply that arrives.
	 */
	public static boolean copyFrom(Day from, Day to)
			throws QueryException {
		try {
			JSONObject jo = apiV2(
					"copy",
					new JSONObject().put("from",
							String.format(Locale.US, from.toString())).put("to",
							String.format(Locale.US, to.toString())));
			if (jo != null)
				return true;
		} catch (JSONException e) {
			throw new QueryException(e);
		}
		return false;
	}

	/**
	 * Loads one day's entries with its summary, completion flag and meta. It also preloads what
	 * the entries refer to: each exercise's activity goes through getActivity, and the food ids of
	 * all servings are gathered for a single getFoods batch.
	 */
	public static Diary loadDiary(Day day) throws QueryException {
		ArrayList<DiaryEntry> list = new ArrayList<DiaryEntry>();
		Log.e("FenrovoQuery", "get_diary for " + day.toString());

		try {
			JSONObject result = apiV2("get_diary",
					new JSONObject().put("day", day.toString()));

			JSONArray jarray = result.getJSONArray("diary");
			// A set, so a food served several times in the day is requested once.
			Set<Integer> foodsToRetreive = new HashSet<Integer>();

			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jo = jarray.getJSONObject(i);
				DiaryEntry de = null;
				// The type field picks the model class. For a type other than these four, de stays
				// null and null is added to the list.
				switch (jo.getString("type")) {
					case "Serving":
						de = new Serving(jo);
						foodsToRetreive.add(((Serving) de).getFoodId());
						break;
					case "Exercise":
						de = new Exercise(jo);
						// Called for its caching effect; the returned activity is not kept here.
						getActivity(((Exercise) de).getActivityId());
						break;
					case "Biometric":
						de = new Biometric(jo);
						break;
					case "Note":
						de = new Note(jo);
						break;
				}

				list.add(de);
			}
			if (!foodsToRetreive.isEmpty()) {
				getFoods(foodsToRetreive);
			}

			Diary diary = new Diary();
			diary.setDiaryEntries(list);
			// updateSummary gives an empty Summary when the reply has no summary section.
			diary.setSummary(updateSummary(result));
			JSONObject info = result.getJSONObject("info");
			diary.setCompleted(info.getBoolean("complete"));
			// The meta object is kept as JSON text, or null when absent;
			// suppressDeleteGoogleFitEntries later reads and rewrites it.
			if(info.optJSONObject("meta") != null) {
				diary.setDayInfoMeta(info.getJSONObject("meta").toString());
			} else {
				diary.setDayInfoMeta(null);
			}
			return diary;
		} catch (JSONException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Sets the day's completed flag on the server, sent as the text true or false. A null
	 * markCompleted fails in toString and reaches the caller as a QueryException.
	 */
	public static boolean markDayCompleted(Day day, Boolean markCompleted)
			throws QueryException {
		try {
			JSONObject req = new JSONObject().put("day", day).put("complete", markCompleted.toString());
			JSONObject jo = apiV2("set_complete",
					req);
			if (jo != null)
				return true;
		} catch (Exception e) {
			throw new QueryException(e);
		}
		return false;
	}

	/**
	 * Hands the server's metrics array to MetricsCache.loadMetrics.
	 */
	public static void loadMetrics() throws QueryException {
		JSONObject jo = apiV2("get_metrics", new JSONObject());
		try {
			MetricsCache.loadMetrics(jo.getJSONArray("metrics"));
		} catch (JSONException ex) {
			throw new QueryException(ex);
		}
	}

	/**
	 * Requests metrics only when the application's metrics cache is empty, so normally the first
	 * call does the network work and later calls read the cache.
	 */
	public static List<Metric> getMetrics() throws QueryException {
		if (FenrovoApplication.get().getMetricsCache().getAll().size() <= 0)
			loadMetrics();
		return FenrovoApplication.get().getMetricsCache().getAll();
	}

	/**
	 * Hands the whole reply to the user's targets cache. A QueryException from that step is
	 * rethrown as is, and anything else is wrapped.
	 */
	public static void loadTargets() throws QueryException {
		JSONObject jo = apiV2("get_targets", new JSONObject());
		try {
			FenrovoApplication.get().getUser_2().getTargetsCache().initTargets(jo);
		} catch (Exception e) {
			if (e instanceof QueryException) {
				throw (QueryException) e;
			} else {
				throw new QueryException(e);
			}
		}
	}

	/**
	 * Lazy load of the nutrient list. The emptiness check and the load both run while holding the
	 * NutrientInfo class lock, so two threads that find the cache empty do not both request it.
	 * The read after the block happens outside the lock.
	 */
	public static Collection<NutrientInfo> getNutrients() throws QueryException {
		try {
			synchronized (NutrientInfo.class) {
				if (FenrovoApplication.get().getNutrientsCache().getAll().size() <= 0) {
					JSONObject jo = apiV2("get_nutrients", new JSONObject());
					NutrientsCache.loadNutrients(jo.getJSONArray("nutrients"));

				}
			}
			return FenrovoApplication.get().getNutrientsCache().getAll();
		} catch (JSONException ex) {
			throw new QueryException(ex);
		}
	}

	public static Summary getSummary(Day day) throws QueryException {
		// Day fallback order: the argument, then the application's current day, then today.
		Day currentDay = (day != null ? day : FenrovoApplication.getCurDay());
		try {
			if (currentDay == null)
				currentDay = Day.today();
			JSONObject jo = apiV2("get_summary",
					new JSONObject().put("day", currentDay.toString()));
			return updateSummary(jo);
		} catch (JSONException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Time series of one nutrient between start and end at the given resolution. A reply without
	 * data yields an empty list rather than an error.
	 */
	public static List<ChartData> getNutrients(Day start, Day end,
											   int nutrientId, String resolution)
			throws QueryException {
		try {
			JSONObject jo = apiV2(
					"get_nutrient",
					new JSONObject().put("nutrientId", nutrientId).put("start",
							start.toString()).put("end", end.toString())
							.put("type", resolution));
			List<ChartData> ret = new ArrayList<ChartData>();
			if (jo.has("data")) {
				JSONArray jarray = jo.getJSONArray("data");
				for (int i = 0; i < jarray.length(); i++) {
					jo = jarray.getJSONObject(i);
					ChartData cc = new ChartData();
					cc.setDay(new Day(jo.getString("day")));
					Double value = jo.getDouble("value");
					cc.setValue(value);
					ret.add(cc);
				}
			}
			return ret;
		} catch (JSONException ex) {
			throw new QueryException(ex);
		}
	}

	/**
	 * Same shape as the nutrient series, for one metric in the given unit; no resolution is sent.
	 */
	public static List<ChartData> getBiometrics(Day start, Day end, int metricId,
											int unitId) throws QueryException
	{
		List<ChartData> ret = new ArrayList<ChartData>();
		try {
			JSONObject jo = apiV2("get_biometrics",
					new JSONObject()
							.put("metricId", metricId)
							.put("unitId", unitId)
							.put("start", start.toString())
							.put("end", end.toString())
			);
			if (jo.has("data")) {
				JSONArray jarray = jo.getJSONArray("data");
				for (int i = 0; i < jarray.length(); i++) {
					jo = jarray.getJSONObject(i);
					ChartData cc = new ChartData();
					cc.setDay(new Day(jo.getString("day")));
					Double value = jo.getDouble("value");
					cc.setValue(value);
					ret.add(cc);
				}
			}
		} catch (JSONException ex) {
			throw new QueryException(ex);
		}
		return ret;
	}

	/**
	 * Per-day macro totals for a range; the server sends each day's values as a positional array.
	 */
	public static List<CaloriesConsumed> getMacros(Day start, Day end,
												   String resolution)
			throws QueryException {
		try {
			JSONObject jo = apiV2(
					"get_macros",
					new JSONObject().put("start", start.toString())
							.put("end", end.toString()).put("type", resolution));

			List<CaloriesConsumed> ret = new ArrayList<CaloriesConsumed>();

			if (jo.has("data")) {
				JSONArray jarray = jo.getJSONArray("data");
				for (int i = 0; i < jarray.length(); i++) {
					jo = jarray.getJSONObject(i);
					CaloriesConsumed cc = new CaloriesConsumed();
					cc.setDay(new Day(jo.getString("day")));
					JSONArray jnuts = jo.getJSONArray("values");
					// Order is fixed: 0 protein, 1 carbs, 2 fat, 3 alcohol. So [50, 200, 70, 0]
					// gives 50 protein, 200 carbs, 70 fat and no alcohol. An array shorter than
					// four throws, and the whole call fails.
					cc.setProtein(jnuts.getDouble(0));
					cc.setCarbs(jnuts.getDouble(1));
					cc.setFat(jnuts.getDouble(2));
					cc.setAlcohol(jnuts.getDouble(3));
					ret.add(cc);
				}
			}
			return ret;
		} catch (JSONException ex) {
			throw new QueryException(ex);
		}
	}

	/**
	 * Refreshes the user's prefs from the server profile and saves them. Returns false unless the
	 * reply's result is SUCCESS. A missing required key throws a JSONException, which is reported
	 * as a QueryException.
	 */
	public static boolean getProfile() throws QueryException {

		try {
			JSONObject jo = apiV2("get_profile", new JSONObject());

			if (jo.has("result") && jo.get("result").equals("SUCCESS")) {

				// Prefs are rebuilt from scratch, so keys the profile no longer carries disappear.
				FenrovoApplication.get().getUser_2().getPrefs().clear();

				FenrovoApplication.get().getUser_2().setAccountCreated(jo.optLong("created", 0));
				FenrovoApplication.get().getUser_2().getPrefs().put("gender", jo.getString("gender"));
				FenrovoApplication.get().getUser_2().getPrefs().put("weight", jo.getString("weight"));
				FenrovoApplication.get().getUser_2().getPrefs().put("id", jo.getString("id"));
				FenrovoApplication.get().getUser_2().getPrefs().put("pref.weight.unit", jo.getString("pref.weight.unit"));
				FenrovoApplication.get().getUser_2().getPrefs().put("version", jo.getString("version"));
				FenrovoApplication.get().getUser_2().getPrefs().put("email", jo.getString("email"));
				FenrovoApplication.get().getUser_2().getPrefs().put("age", jo.getString("age"));
				FenrovoApplication.get().getUser_2().getPrefs().put("birthdate", jo.optString("birthdate", "1980-01-01"));
				// Because the prefs were cleared above, getWeightInKg finds no stored weight here,
				// and the fallback is its 60 kg default.
				FenrovoApplication.get().getUser_2().getPrefs().put("weightInKG", jo.optString("weightInKG", String.valueOf(getWeightInKg())));
				FenrovoApplication.get().getUser_2().getPrefs().put("weightDate", jo.optString("weightDate", null));

				FenrovoApplication.get().getUser_2().addPrefs(jo.getJSONArray("prefs"), false);
				// Written after addPrefs so the profile's status field wins over any status entry
				// in the prefs array.
				FenrovoApplication.get().getUser_2().getPrefs().put("status", jo.getString("status"));

				// Runs before savePrefs, so a gold pref it adds is already in the map when the
				// prefs are saved.
				checkAndSetGold();

				FenrovoApplication.get().getUser_2().savePrefs();

				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Builds a nutrient report for a range. It holds per-nutrient totals and the foods
	 * contributing to each, both keyed by nutrient id, plus the summary when the reply has one.
	 */
	public static NutrientReport getReports(Day start, Day end, String resolution,
									boolean incSupplements) throws QueryException {
		try {
			JSONObject result = apiV2(
					"get_report",
					new JSONObject().put("start", start.toString())
							.put("end", end.toString())
							.put("type", resolution)
							.put("supplements", incSupplements));

			NutrientReport ret = new NutrientReport();
			if (result.has("items")) {
				SparseArray<Double> amounts = new SparseArray<Double>();
				SparseArray<List<FoodContributor>> contributions = new SparseArray<List<FoodContributor>>();

				JSONArray ja = result.getJSONArray("items");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					// SparseArray keyed by nid; a repeated nid overwrites the earlier amount and
					// contributor list.
					amounts.put(jo.getInt("nid"), jo.getDouble("amount"));

					JSONArray contributionArray = jo.getJSONArray("contributions");
					List<FoodContributor> contributors = new ArrayList<FoodContributor>();
					for (int x = 0; x < contributionArray.length(); x++) {
						JSONObject contributorJSON = contributionArray.getJSONObject(x);
						FoodContributor contributor = new FoodContributor(
								contributorJSON.getInt("foodId"),
								contributorJSON.getDouble("grams"));
						contributors.add(contributor);
					}
					contributions.put(jo.getInt("nid"), contributors);
				}
				ret.setAmounts(amounts);
				ret.setContributors(contributions);
			}
			if(result.has("summary")) {
				Summary summary = updateSummary(result);
				ret.setSummary(summary);
			}
			return ret;
		} catch (JSONException ex) {
			throw new QueryException(ex);
		}
	}

	/**
	 * Returns a blank Summary when the reply lacks a summary section, so callers always get an
	 * object.
	 */
	private static Summary updateSummary(JSONObject jo)
			throws JSONException {
		return (!jo.has("summary")) ? new Summary()
				: new Summary(jo.getJSONObject("summary"));
	}

	/**
	 * Sends the serving and copies the server-assigned id back onto it. Any failure, including a
	 * reply without an id, surfaces as a QueryException.
	 */
	public static void addServing(Serving serving) throws QueryException {
		try {
			JSONObject jo = apiV2("add_serving",
					new JSONObject().put("serving", serving.toJSON()));
            int id = jo.getInt("id");
            serving.setId(id);
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Like addServing, then records the user's current weight in pounds on the exercise.
	 */
	public static void addExercise(Exercise exercise)
			throws QueryException {
		try {
			JSONObject jo = apiV2("add_exercise",
					new JSONObject().put("exercise", exercise.toJSON()));
            int id = jo.getInt("id");
			exercise.setId(id);
			// The weight is set after the request, so it is not part of the JSON that was sent.
			exercise.setWeight(getWeightInPounds());
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public static void editExercise(Exercise exercise)
			throws QueryException {
		try {
			apiV2("edit_exercise",
					new JSONObject().put("exercise", exercise.toJSON()));
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public static void addNote(Note note)
			throws QueryException {
		try {
			JSONObject jo = apiV2("add_note",
					new JSONObject().put("note", note.toJSON()));
            int id = jo.getInt("id");
			note.setId(id);
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Saves the biometric and stores its new id. The reply may also carry updated weight or
	 * height, which updateWeightAndHeight copies into the prefs.
	 */
	public static void addBiometric(Biometric m) throws QueryException {
		try {
			JSONObject jo = apiV2(
					"add_biometric",
					new JSONObject().put("biometric",
							m.toJSON()));
			m.setId(jo.getInt("id"));
			updateWeightAndHeight(jo);
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public static void editServing(Serving serving)
			throws QueryException {
		try {
			apiV2("edit_serving",
					new JSONObject().put("serving", serving.toJSON()));
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	/**
	 * No id comes back; only weight and height from the reply are applied to the prefs.
	 */
	public static void editBiometric(Biometric biometric)
			throws QueryException {
		try {
			JSONObject jo = apiV2("edit_biometric",
					new JSONObject().put("biometric", biometric.toJSON()));

			updateWeightAndHeight(jo);
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public static void editNote(Note note)
			throws QueryException {
		try {
			apiV2("edit_note",
					new JSONObject().put("note", note.toJSON()));
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

    /**
     * Deletes any of the four entry types. The action is del_ plus the lower-case simple class
     * name: a Serving gives del_serving, keyed by servingId.
     */
    public static void deleteEntry(DiaryEntry entry)
            throws QueryException {
        try {
            String idName = null;
            if (entry instanceof Serving)
                idName = "servingId";
            else if (entry instanceof Exercise)
                idName = "exerciseId";
            else if (entry instanceof Biometric)
                idName = "biometricId";
            else if (entry instanceof Note)
                idName = "noteId";

            // Runs before the server delete while the entry's meta is still at hand; its errors
            // are caught inside, so they never stop the delete.
            suppressDeleteGoogleFitEntries(entry);

            JSONObject jo = apiV2("del_" + entry.getClass().getSimpleName().toLowerCase(Locale.US),
                    new JSONObject().put(idName, entry.getId()));

            // Deleting a biometric can change the weight or height the server reports, so the
            // prefs are refreshed from the reply.
            updateWeightAndHeight(jo);
        } catch (Exception e) {
            throw new QueryException(e);
        }
    }

	/**
	 * For Google Fit exercises and biometrics, the entry's externalId is added to the
	 * "supressedEntries" array of the current day's meta. The meta is stored locally and then sent
	 * to the server. The key is spelled "supressedEntries" and must match what is read back. The
	 * day written is FenrovoApplication's current day, not the entry's own. Errors are only
	 * printed, so the deletion still goes ahead.
	 */
	private static void suppressDeleteGoogleFitEntries(DiaryEntry entry) {
		try {
			String source = null;
			String meta = null;

			if (entry instanceof Exercise) {
				source = ((Exercise) entry).getSource();
				meta = ((Exercise) entry).getMeta();
			} else if (entry instanceof Biometric) {
				source = ((Biometric) entry).getSource();
				meta = ((Biometric) entry).getMeta();
			} else {
				return;
			}
			if (meta != null && source != null) {
				JSONObject metaJSON = new JSONObject(meta);
				String externalId= metaJSON.optString("externalId", null);
				if (source != null && source.equals("Google Fit") && externalId != null) {
					String metaJSONStr = FenrovoApplication.getDiary().getDayInfoMeta();
					JSONObject dayMetaJSON;
					JSONArray supressedEntriesArray;
					if( metaJSONStr != null) {
						dayMetaJSON = new JSONObject(metaJSONStr);
						if(dayMetaJSON.optJSONArray("supressedEntries") == null) {
							supressedEntriesArray  = new JSONArray();
						} else {
							supressedEntriesArray = dayMetaJSON.optJSONArray("supressedEntries");
						}

						// The check is a substring test on the array's JSON text, so an id counts
						// as present whenever its characters appear anywhere in that text.
						if (supressedEntriesArray.toString().contains(externalId)) {
							// don't write to server if array already contains
							return;
						}
					} else {
						dayMetaJSON = new JSONObject();
						supressedEntriesArray = new JSONArray();
					}

					supressedEntriesArray.put(externalId);
					dayMetaJSON.put("supressedEntries", supressedEntriesArray);

					FenrovoApplication.getDiary().setDayInfoMeta(dayMetaJSON.toString());
					apiV2("set_dayinfo_meta", new JSONObject().put("day", FenrovoApplication.getCurDay().toString()).put("meta", dayMetaJSON));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server to compute all targets and loads the whole reply into the targets cache.
	 */
	public static void suggestTargets() throws QueryException {
		try {
			JSONObject jo = apiV2("suggest_targets", new JSONObject());
			
			FenrovoApplication.get().getUser_2().getTargetsCache().initTargets(jo);
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public static void editTarget(Target target) throws QueryException {
		try {
			// putOpt leaves out min or max when it is null, so an unset bound is simply omitted
			// from the request.
			apiV2("edit_target", new JSONObject().put("id", target.getNutrientId()).putOpt("min", target.getMin()).putOpt("max", target.getMax()).put("cus", target.isCustomTarget()).put("vis", target.isVisible()));
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Asks for one nutrient's suggestion. The first returned target is used, or a blank target for
	 * that nutrient when the list is empty.
	 */
	public static Target suggestTarget(int nutrientId) throws QueryException {
		try {
			JSONObject jo = apiV2("suggest_targets", new JSONObject().put("id",
					nutrientId));
			JSONArray ja = jo.getJSONArray("targets");
			return (ja.length() > 0 ? new Target(ja.getJSONObject(0))
					: new Target(nutrientId));
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Resumes a saved session; the credentials are set first because apiV2 builds its auth block
	 * from them. An authentication error clears the local session and rethrows, and a subscription
	 * error rethrows. Any other QueryException is swallowed, so the call returns normally with the
	 * credentials left as set.
	 */
	public static void login(int userId, String sessionKey) throws Exception {
		setAuthentication(userId, sessionKey);

		try {
			handleLogin(apiV2("login", new JSONObject().put("mobile_login", "v2")));
		} catch (QueryException e) {
			if (e.isAuthenticationError()) {
				logoutSilent();
				throw e;
			} else if (e.isSubscriptionError()) {
				throw e;
			}
		}
	}

	/**
	 * Logs in with whatever session the user object already holds; errors propagate unchanged.
	 */
	public static void login() throws Exception {
	    handleLogin(apiV2("login", new JSONObject().put("mobile_login", "v2")));
	}

	/**
	 * Password login; the reply goes to handleLogin, and failures other than QueryException are
	 * wrapped.
	 */
	public static void login(String email, String password)
			throws QueryException {
		try {
			JSONObject jo = apiV2("login",
					new JSONObject()
							.put("email", email)
							.put("password", password).put("mobile_login", "v2"));
			
			handleLogin(jo);
			
		} catch (Exception e) {
			if (e instanceof QueryException)
				throw (QueryException) e;
			throw new QueryException(e);
		}
	}
	
	/**
	 * Applies a login or signup reply to the application's user, checking the protocol version
	 * before anything is stored. Prefs are cleared and refilled before checkAndSetGold, which
	 * reads the gold pref, and before the goldType check below. The sharing section is required:
	 * without it a JSONException is thrown after the other fields are already stored.
	 */
	public static void handleLogin(JSONObject jo) throws QueryException, JSONException
	{
		if (jo.getInt("version") != PROTOCOL_VERSION)
			throw new VersionException();
		
		FenrovoApplication.get().getUser_2().setUserId(jo.getInt("id"));
        FenrovoApplication.get().getUser_2().setAccountCreated(jo.optLong("created", 0));
		FenrovoApplication.get().getUser_2().setSessionKey(jo.getString("sessionKey"));

		FenrovoApplication.get().getUser_2().setAge(jo.getInt("age"));
		FenrovoApplication.get().getUser_2().setGender(jo.getString("gender"));
		FenrovoApplication.get().getUser_2().setMercolaUser(jo.optBoolean("mercola", false));
		FenrovoApplication.get().getUser_2().getPrefs().clear();
		FenrovoApplication.get().getUser_2().addPrefs(jo.getJSONArray("prefs"), true);

		checkAndSetGold();

		// Users whose goldType is client or pro get a pro name and logo. These come from the pro
		// section when present, otherwise from the first verified pro in sharing. Everyone else
		// has that branding cleared.
		if (FenrovoApplication.get().getUser_2().getPrefs().get("goldType") != null && (FenrovoApplication.get().getUser_2().getPrefs().get("goldType").equals("client") || FenrovoApplication.get().getUser_2().getPrefs().get("goldType").equals("pro"))) {
			if (jo.has("pro")) {
				JSONObject jsonPro = jo.getJSONObject("pro");
				FenrovoApplication.get().getUser_2().setProName(jsonPro.optString("name", null));
				assignLogoURL(jsonPro.optString("logoURL", null));
			} else {
                assingProInfoForClientSplash(jo.getJSONObject("sharing"));
			}
		} else {
			FenrovoApplication.get().getUser_2().setProName(null);
			FenrovoApplication.get().getUser_2().setProLogo(null);
            FenrovoApplication.get().getUser_2().setLogoURL(null);
		}

		if(jo.has("client_details")) {
			FenrovoApplication.get().getUser_2().setNutrientInformationHidden(jo.getJSONObject("client_details").optBoolean("hideNutrition", false));
		} else {
			FenrovoApplication.get().getUser_2().setNutrientInformationHidden(false);
		}

		if(jo.has("favouritesV2")) {
			FenrovoApplication.get().getUser_2()
					.addFavouriteFoods(FavouriteFood.parse(jo.getJSONArray("favouritesV2")));
		}

		if (jo.has("privacy_notice"))
			FenrovoApplication.get().getUser_2().addPref("privacy_notice",
					jo.getString("privacy_notice"));

		// Replaces the static list that getSharingRequests returns.
		FenrovoQuery.sharingRequests = SharingRequest.buildSharingRequests(jo.getJSONObject("sharing"));

		Log.i("CRONODROID", "Logged in as user "
				+ FenrovoApplication.get().getUser_2().getUserId());
	}

    /**
     * Takes the first pro marked clientVerified and uses its name and logo; with none marked,
     * nothing changes. Errors are only printed.
     */
    private static void assingProInfoForClientSplash(JSONObject jsonSharing) {
        try {
            if (jsonSharing != null && jsonSharing.getJSONArray("pros") != null) {
                JSONArray jsonArray = jsonSharing.getJSONArray("pros");
                for (int x = 0; x < jsonArray.length(); x++) {
                    if (jsonArray.getJSONObject(x).optBoolean("clientVerified", false)) {
                        FenrovoApplication.get().getUser_2().setProName(jsonArray.getJSONObject(x).optString("name", null));
                        assignLogoURL(jsonArray.getJSONObject(x).optString("logoURL", null));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the logo only when none is held, no URL is held, or the held URL differs. The URL
     * kept is the part before the first match of .jpg, so photo.jpg?v=2 is stored as photo. split
     * takes a regular expression, so the dot matches any character. A null URL clears both logo
     * and URL.
     */
    private static void assignLogoURL(String logoURL) {
        if (logoURL != null) {
            if (FenrovoApplication.get().getUser_2().getProLogo() == null ||
                    FenrovoApplication.get().getUser_2().getLogoURL() == null ||
                    !FenrovoApplication.get().getUser_2().getLogoURL().equals(logoURL.split(".jpg")[0])) {
                try {
                    FenrovoApplication.get().getUser_2().setProLogo(Utils.getBitmapFromURL(logoURL));
                    FenrovoApplication.get().getUser_2().setLogoURL(logoURL.split(".jpg")[0]);
                } catch (Exception e) {
                    Log.e("LOGIN", e.getMessage() != null ? e.getMessage() : "error assigning logo url");
                }
            }
        } else {
            FenrovoApplication.get().getUser_2().setProLogo(null);
            FenrovoApplication.get().getUser_2().setLogoURL(null);
        }
    }

    /**
     * Marks the user gold locally, and flags the subscription as borrowed, when Utils reports an
     * active subscription for the package. Users already gold skip the check, as do runs without a
     * known package name.
     */
    private static void checkAndSetGold() {
		if (!isGold() && Crondroid.PACKAGE_NAME != null) {
            Object activeGooglePurchase = Utils.getActiveSubscription(Crondroid.PACKAGE_NAME);
            if (activeGooglePurchase != null) {
                FenrovoApplication.get().getUser_2().addPref("gold", "true");
                FenrovoApplication.get().getUser_2().setBorrowingSubscription(true);
            }
        }
	}

	/**
	 * Clears the local session only; no server call is made.
	 */
	public static void logoutSilent() {
		Log.i("CRONODROID", "logoutSilent");
        FenrovoApplication.get().getUser_2().logout();
	}

	/**
	 * Local state is cleared first. The server logout runs on a background thread so the caller
	 * does not wait for the network, and its errors are ignored. It names the session read before
	 * the clearing, since apiV2 refuses to send without a logged-in user.
	 */
	public static void logout() {
		Log.i("CRONODROID", "logout");
		final int userId = FenrovoApplication.get().getUser_2().getUserId();
		final String sessionKey = FenrovoApplication.get().getUser_2().getSessionKey();

        FenrovoApplication.get().getUser_2().logout();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpCaller.callAPIv2(BASE_URL + "api/v2/logout", new JSONObject().put("auth", getAuth(userId, sessionKey))).run();
				} catch (Exception e) {
					// Unimportant
				}

			}
		});
		t.start();
	}

	/**
	 * Can run without a session because apiV2 exempts reset_password.
	 */
	public static void resetPassword(String email) throws QueryException {
		try {
			apiV2("reset_password", new JSONObject().put("email", email));
		} catch (Exception e) {
			if (e instanceof QueryException)
				throw (QueryException) e;
			throw new QueryException(e);
		}
	}
	
	/**
	 * Returns true only for a SUCCESS result; a FAIL reply throws instead.
	 */
	public static boolean changePassword(String newPassword, String oldPassword)
			throws QueryException {
		try {
			JSONObject jo = apiV2(
					"chpwd",
					new JSONObject().put("new", newPassword).put("old",
							oldPassword));
			return (jo.has("result") && jo.getString("result").equals("SUCCESS"));
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Sends the profile and the birth date split into year, month and day strings. The reply goes
	 * through handleLogin, so a successful signup leaves the user logged in.
	 */
	public static void createAccount(String email, String hashedPassword,
			String gender, String status, Day toDay, String weightInKG,
			String heightInCM, String goal, String prefWeightUnit,
			String prefHeightUnit) throws QueryException {
		try {
			JSONObject jo = apiV2(
					"signup",
					new JSONObject().put("email", email)
							.put("password", hashedPassword)
							.put("gender", gender).put("reproduction", status)
							.put("year", String.valueOf(toDay.getYear()))
							.put("month", toDay.getStringMonth())
							.put("day", String.valueOf(toDay.getDay()))
							.put("weight", weightInKG).put("weight-unit", prefWeightUnit)
							.put("height-unit", prefHeightUnit).put("height-cm", heightInCM)
							.put("weightGoal", goal)
			);
			handleLogin(jo);
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Falls back to the default only when the key is absent; a key stored with a null value
	 * returns null.
	 */
	public static String getPref(String key, String value) {
		return FenrovoApplication.get().getUser_2().getPrefs().containsKey(key) ? FenrovoApplication
				.get().getUser_2().getPrefs().get(key) : value;
	}

	/**
	 * An absent key or text that is not an integer returns the default; for example, 12 parses and
	 * 12.5 does not.
	 */
	public static int getIntPref(String key, int value) {
		if (FenrovoApplication.get().getUser_2().getPrefs().containsKey(key)) {
		    try {
                value = Integer.parseInt(
                        FenrovoApplication.get().getUser_2().getPrefs()
                                .get(key));
            } catch (NumberFormatException e) {}
        }
		return value;
	}
	
	public static long getLongPref(String key, long value) {
		if (FenrovoApplication.get().getUser_2().getPrefs().containsKey(key)) {
		    try {
                value = Long.parseLong(
                        FenrovoApplication.get().getUser_2().getPrefs()
                                .get(key));
            } catch (NumberFormatException e) {}
        }
		return value;
	}
	
	/**
	 * Boolean.parseBoolean gives true only for the text true in any letter case. Any other stored
	 * text, including null, gives false rather than the default.
	 */
	public static boolean getBooleanPref(String key, boolean value) {
		return FenrovoApplication.get().getUser_2().getPrefs().containsKey(key) ? Boolean
				.parseBoolean(FenrovoApplication.get().getUser_2()
						.getPrefs().get(key)) : value;
	}

	/**
	 * The default is used when the key is absent, the value is null or it does not parse as a
	 * double.
	 */
	public static double getDoublePref(String key, double defVal) {
		if (FenrovoApplication.get().getUser_2().getPrefs().containsKey(key)) {
			if (FenrovoApplication.get().getUser_2().getPrefs().get(key) != null) {
				try {
					double val = Double.parseDouble(FenrovoApplication.get().getUser_2().getPrefs().get(key));
					return val;
				} catch (Exception e) {
					return defVal;
				}
			}
		}
		return defVal;
	}

	public static boolean isGold() {
		// Gold status is just the gold pref, which checkAndSetGold may also set during login or
		// profile refresh.
		return getBooleanPref("gold", false);
	}

	public static void setPref(String key, int newValue) throws QueryException {
		setPref(key, Integer.toString(newValue));
	}

	/**
	 * Stored as Double.toString text, so 2.5 stays 2.5 and 70 becomes 70.0.
	 */
	public static void setPref(String key, double newValue) throws QueryException {
		setPref(key, Double.toString(newValue));
	}

	/**
	 * When the value is unchanged, nothing is sent. Otherwise the local pref is updated first and
	 * then sent, so a failed request leaves the local value changed and throws a QueryException.
	 * When either value is null the call always goes out, and putOpt omits val for a null new
	 * value.
	 */
	public static void setPref(String key, String newValue) throws QueryException {
		String oldValue = FenrovoApplication.get().getUser_2().getPrefs().get(key);
		if (oldValue == null || newValue == null || !oldValue.equals(newValue)) {

            FenrovoApplication.get().getUser_2().addPref(key, newValue);

			try {
				apiV2("set_pref",
						new JSONObject().put("key", key).putOpt("val", newValue));
			} catch (Exception e) {
				throw new QueryException(e);
			}
		}
	}

	/**
	 * Copies weight and height from a reply into the prefs when present. A weight that is present
	 * but not numeric falls back to the current weight, while a non-numeric height throws.
	 */
	private static void updateWeightAndHeight(JSONObject jo)
			throws QueryException {
		try {
			if (jo.has("weightInKG"))
				FenrovoApplication.get().getUser_2().addPref("weightInKG",
								Double.toString(jo.optDouble("weightInKG", getWeightInKg())));
			if (jo.has("heightInCM"))
				FenrovoApplication.get().getUser_2().addPref("heightInCM",
								Double.toString(jo.getDouble("heightInCM")));
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public static boolean needsToSetTargets() {
		// True while no weightInKG pref exists.
		return !FenrovoApplication.get().getUser_2().getPrefs().containsKey("weightInKG");
	}

	public static PrefferedWeightUnit getPreferredWeightUnit() {
		// Only the exact text Pounds selects pounds; anything else, including a missing pref,
		// gives kilograms.
		String preferedUnit = getPref(USER_PREF_WEIGHT_UNIT_KEY, "Kilograms");
		return preferedUnit.equals("Pounds") ? PrefferedWeightUnit.Pounds : PrefferedWeightUnit.Kilograms;
	}

    public static enum PrefferedWeightUnit {
		Kilograms,
		Pounds
	}

	public static int getPreferredHeightUnit() {
		String preferedUnit = getPref(USER_PREF_HEIGHT_UNIT_KEY, PrefferedHeightUnit.Inches.name());
		// Returns 4 when the height unit pref is Inches or missing, and 3 for any other value.
		return preferedUnit.equals(PrefferedHeightUnit.Inches.name()) ? 4 : 3;
	}

    public static enum PrefferedHeightUnit {
		Centimeters,
		Inches
	}

	public static double getWeightInPounds() {
		// Kilograms divided by 0.45359237038 kg per pound; the 60 kg default gives about 132.28
		// lb.
		return getWeightInKg() / 0.45359237038;
	}

	public static double poundsToKg(double pound) {
		// For example, 150 lb gives about 68.04 kg.
		return 0.45359237038 * pound;
	}

	public static double getWeightInKg() {
		// 60 kg when no weight is stored or the stored text does not parse.
		return getDoublePref(USER_PREF_WEIGHT_IN_KG_KEY, 60);
	}

	public static double getHeightInCM() {
		// 160 cm when no height is stored or the stored text does not parse.
		return getDoublePref(USER_PREF_HEIGHT_IN_CM_KEY, 160);
	}

	/**
	 * Uses separate male and female coefficients on weight in kg, height in cm and age. Example: a
	 * 30-year-old male at 80 kg and 180 cm gives 88.362 + 1071.76 + 863.82 - 170.31, about 1853.6.
	 */
	@Deprecated
	public static double getBMR() {
		double cm = getHeightInCM();
		double kg = getWeightInKg();
		return isMale() ? 88.362 + (13.397 * kg) + (4.799 * cm) - (5.677 * FenrovoApplication.get().getUser_2().getAge()) :
				447.593 + (9.247 * kg) + (3.098 * cm) - (4.330 * FenrovoApplication.get().getUser_2().getAge());
	}

	/**
	 * 10 × kg + 6.25 × cm - 5 × age, plus 5 for males, otherwise minus 161 and plus 300 when the
	 * status pref is not Normal. Example: an 80 kg, 180 cm, 30-year-old male gives 800 + 1125 -
	 * 150 + 5 = 1780. A 60 kg, 160 cm, 30-year-old non-male with a non-Normal status gives 600 +
	 * 1000 - 150 - 161 + 300 = 1589.
	 */
	public static double getBMRStJeor() {
		double cm = getHeightInCM();
		double kg = getWeightInKg();
		return isMale() ? ((10 * kg) + (6.25 * cm) - (5 * FenrovoApplication.get().getUser_2().getAge()) + 5) :
				((10 * kg) + (6.25 * cm) - (5 * FenrovoApplication.get().getUser_2().getAge()) - 161 + ((getPref("status", "Normal").equals("Normal") ? 0 : 300)));
	}

	public static boolean isMale() {
	    // Copies the gender pref onto the user before comparing, so the answer follows the latest
	    // pref. With no pref the gender is empty, and both isMale and isFemale return false.
	    FenrovoApplication.get().getUser_2().setGender(FenrovoQuery.getPref("gender", ""));
		return FenrovoApplication.get().getUser_2().getGender().equals("Male");
	}

	public static boolean isFemale() {
        FenrovoApplication.get().getUser_2().setGender(FenrovoQuery.getPref("gender", ""));
		return FenrovoApplication.get().getUser_2().getGender().equals("Female");
	}
	
	public static void setGender(String newGender) {
		// Updates both the pref map and the user field so the next isMale or isFemale call sees
		// the same value.
		FenrovoApplication.get().getUser_2().addPref("gender", newGender);
		FenrovoApplication.get().getUser_2().setGender(newGender);
	}

	public static boolean isMercolaUser() {
		return FenrovoApplication.get().getUser_2().isMercolaUser();
	}

	/**
	 * Creates a food and returns its new id, or 0 when the reply has no id. The cache entry for
	 * that id is dropped so the next getFood fetches fresh data.
	 */
	public static int addFood(Food food) throws QueryException {
		int ret = 0;
		try {
			JSONObject jo = apiV2("add_food",
					new JSONObject().put("data", food.toJSON()));
			if (jo.has("id")) {
				ret = jo.getInt("id");
				food.setFoodId(ret);
				FoodCache.remove(food.getFoodId());
			}
			return ret;
		} catch (Exception e) {
			if (e instanceof QueryException)
				throw (QueryException) e;
			throw new QueryException(e);
		}
	}

	public static boolean delFoodById(int id) throws QueryException {
		try {
			JSONObject jo = apiV2("del_food", new JSONObject().put("id", id));
			// The food is evicted from FoodCache only on SUCCESS; any other result returns false
			// and leaves the cache as is.
			if (jo.has("result") && jo.getString("result").equals("SUCCESS")) {
				FoodCache.remove(id);
				return true;
			}
			return false;
		} catch (Exception e) {
			if (e instanceof QueryException)
				throw (QueryException) e;
			throw new QueryException(e);
		}
	}

	/**
	 * Retires a food through the same del_food action. An alternativeFoodId of 0 means no
	 * replacement, so new_food is sent only for another id. Unlike delFoodById, the cache is left
	 * untouched.
	 */
	public static boolean retireFood(int id, int alternativeFoodId) throws QueryException {
		try {
			JSONObject request = new JSONObject().put("id", id).put("retire", true);
			if (alternativeFoodId != 0) {
				request.put("new_food", alternativeFoodId);
			}

			JSONObject jo = apiV2("del_food", request);
			if (jo.has("result") && jo.getString("result").equals("SUCCESS")) {

				return true;
			}
			return false;
		} catch (Exception e) {
			if (e instanceof QueryException)
				throw (QueryException) e;
			throw new QueryException(e);
		}
	}

	/**
	 * Returns the raw reply for the caller to read.
	 */
	public static JSONObject foodStats(int foodid) throws QueryException {
		try {
			JSONObject jo = apiV2("food_stats", new JSONObject()
					.put("id", foodid));
			return jo;
		} catch (Exception ex) {
			throw new QueryException(ex);
		}
	}

	public static SearchHit[] getTopFoods() throws QueryException {
		List<SearchHit> list = new LinkedList<SearchHit>();
		try {
			JSONObject jo = apiV2("get_topfoods", new JSONObject());
			JSONArray jarray = jo.getJSONArray("foods");
			for (int i = 0; i < jarray.length(); i++) {
				jo = jarray.getJSONObject(i);
				SearchHit hit = new SearchHit(jo);
				list.add(hit);
			}
			return list.toArray(new SearchHit[0]);
		} catch (Exception ex) {
			if (ex instanceof QueryException)
				throw (QueryException) ex;
			throw new QueryException(ex);
		}
	}

	public static SearchHit[] searchFoods(String query, FoodSearchFragment.FoodSearchTabSelection index) throws QueryException {
		List<SearchHit> list = new LinkedList<SearchHit>();
		try {
			JSONObject jo = apiV2("find_food",
					new JSONObject().put("query", query).put("tab", index.name()));
			JSONArray jarray = jo.getJSONArray("foods");
			for (int i = 0; i < jarray.length(); i++) {
				jo = jarray.getJSONObject(i);
				SearchHit hit = new SearchHit(jo);
				list.add(hit);
			}
			return list.toArray(new SearchHit[0]);
		} catch (Exception ex) {
			if (ex instanceof QueryException)
				throw (QueryException) ex;
			throw new QueryException(ex);
		}
	}

	/**
	 * Returns the found food id as text, an empty string when the server reports SUCCESS without
	 * an id, and failed for any other outcome. Callers tell the three cases apart by value.
	 */
	public static String searchFoodByBarcode(String barcode) throws QueryException {
		try {
			JSONObject jo = apiV2("barcode",
					new JSONObject().put("query", barcode));
            String result = null;
			if (jo.has("foodId")) {
                int foodId = jo.getInt("foodId");
                result = String.valueOf(foodId);
            } else if (jo.has("result")) {
                String answer = jo.getString("result");
                if(answer.equals("SUCCESS")) {
                    result = "";
                } else {
                    result = "failed";
                }
            } else {
                result = "failed";
            }
			return result;
		} catch (Exception ex) {
			if (ex instanceof QueryException)
				throw (QueryException) ex;
			throw new QueryException(ex);
		}
	}

	public static void getMyCustomFoods() throws QueryException {

		try {
			JSONObject jo = apiV2("get_myfoods", new JSONObject());
            // The reply is handed to MyFood.copyFromJson, and nothing is returned.
            MyFood.copyFromJson(jo);
		} catch (Exception ex) {
			if (ex instanceof QueryException)
				throw (QueryException) ex;
			throw new QueryException(ex);
		}
	}

	/**
	 * Resolves ids cache first and fetches only the misses in one get_foods request, so when every
	 * id is cached no request is made. The list holds cached foods first, then fetched ones in
	 * reply order, so it does not follow the set's order. A null set gives an empty list.
	 */
	public static List<Food> getFoods(Set<Integer> foodIds)
			throws QueryException {
		try {
			List<Food> ret = new ArrayList<Food>();
			JSONArray jaIds = new JSONArray();
			if (foodIds != null)
				for (int foodId : foodIds) {
					Food food = FoodCache.get(foodId);
					if (food == null)
						jaIds.put(foodId);
					else
						ret.add(food);
				}
			if (jaIds.length() > 0) {
				JSONObject jo = apiV2("get_foods",
						new JSONObject().put("ids", jaIds));
				if (jo.has("foods")) {
					JSONArray ja = jo.getJSONArray("foods");
					for (int i = 0; i < ja.length(); i++)
						ret.add(new Food(ja.getJSONObject(i)));
				}
			}
			return ret;
		} catch (Exception ex) {
			if (ex instanceof QueryException)
				throw (QueryException) ex;
			throw new QueryException(ex);
		}
	}

	public static Food getFood(int foodId) throws QueryException {
		try {
			// Cache first; a miss builds the Food from the get_food reply.
			Food food = FoodCache.get(foodId);
			if (food == null) {
				JSONObject jo = apiV2("get_food",
						new JSONObject().put("id", foodId));
				food = new Food(jo);
			}
			return food;
		} catch (Exception ex) {
			if (ex instanceof QueryException)
				throw (QueryException) ex;
			throw new QueryException(ex);
		}
	}

	/**
	 * A failed edit reaches the caller as a QueryException.
	 */
	public static void editDiaryEntry(DiaryEntry de) throws QueryException {
		try {
			// Dispatches on the entry's runtime type; a type other than the four listed does
			// nothing.
			if (de instanceof Serving)
				FenrovoQuery.editServing((Serving) de);
			else if (de instanceof Exercise)
				FenrovoQuery.editExercise((Exercise) de);
			else if (de instanceof Biometric)
				FenrovoQuery.editBiometric((Biometric) de);
			else if (de instanceof Note)
				FenrovoQuery.editNote((Note) de);
		} catch (Exception e) {
            e.printStackTrace();
			if (e instanceof QueryException)
				throw (QueryException) e;
			throw new QueryException(e);
		}
	}

	/**
	 * Asks the server to delete the day's entries from the given source. Returns the reply, or
	 * null on any error, which is only printed.
	 */
	public static JSONObject deleteSourceDiaryEntriesForDay(String day, String source) {
		JSONObject jo = null;

		try {
			JSONObject req = new JSONObject();

			req.put("day", day);
			req.put("source", source);

			jo = apiV2("delete_source_diary_entries", req);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * Sends all entries in one add_diary_entries request; a null return means the call failed.
	 */
	public static JSONObject addOrReplaceDiaryEntries(List<DiaryEntry> diaryEntries) {
		JSONObject jo = null;

		try {
			JSONObject req = new JSONObject();

			JSONArray jo_diary_entries = diaryEntriesToJSONArray(diaryEntries);

			req.put("diaryEntries", jo_diary_entries);

			jo = apiV2("add_diary_entries", req);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	public static JSONArray diaryEntriesToJSONArray(List<DiaryEntry> diaryEntries) throws JSONException {
		JSONArray ret = new JSONArray();

		for (DiaryEntry de : diaryEntries) {
			// DiaryGroup entries are skipped, so only concrete entries reach the server.
			if (de instanceof DiaryGroup)
				continue;
			ret.put(de.toJSON());
		}

		return ret;
	}

	public static boolean showAds() {
		return FenrovoApplication.get().getUser_2().isShowAds();
	}

	public static void setShowAds(boolean showAds) {
		FenrovoApplication.get().getUser_2().setShowAds(showAds);
	}

	/**
	 * Asks the billing service for owned in-app items (API version 3), where response code 0 means
	 * success, and looks for the ad_free item. Any exception, including an unavailable service or
	 * a null item list, yields false.
	 */
	public static boolean checkIfAdFreePurchased() {
		boolean result = false;
		try {
			// GOOGLE
			Bundle ownedItems = FenrovoApplication.get().getBillingService().getPurchases(3, Crondroid.packageName, "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				for (String sk : ownedSkus) {
					if (sk.equals("ad_free")) {
						result = true;
						break;
					}
				}
			}
		} catch (Exception e) {
            Log.e("Query", e != null ? e.getMessage() : "error checking ad free");
        }
		return result;
	}

	/**
	 * Passes the purchase data and its signature to the server; true only for a SUCCESS result.
	 */
	public static boolean verifyAdFreePurchase(String signature, String signedData) throws QueryException {
		try {
			JSONObject jo = apiV2("verify_android_inapp_purchase",
					new JSONObject()
							.put("purchaseData", signedData)
							.put("dataSignature", signature));

			return (jo.has("result") && jo.get("result").equals("SUCCESS"));
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

    public static void uploadLabel(byte[] label, byte[] facts, int foodId, String barcode, boolean super_scan)
            throws QueryException {
        try {
            // Uploads bypass apiV2 and authenticate with the session key alone. The barcode is
            // URL-encoded, or the literal text null when absent, and the email parameter carries
            // the super_scan flag as true or false.
            HttpCaller.uploadLabelAndFactsV2(label, facts,
                    BASE_URL + "photoupload?foodId="
                            + foodId + "&barcode=" + (barcode != null ? encode(barcode) : null) + "&source=android&email="
                            + String.valueOf(super_scan), FenrovoApplication.get().getUser_2().getSessionKey())
                    .run();
        } catch (Exception e) {
            throw new QueryException(e);
        }
    }

    public static String uploadNote(byte[] note, Note n, boolean deleteExistingPhoto)
            throws QueryException {
        try {
             // Returns the upload's reply text; deleteExistingPhoto is passed straight through to
             // HttpCaller.uploadNote.
             return HttpCaller.uploadNote(note, BASE_URL + "photoupload",
                    FenrovoApplication.get().getUser_2().getSessionKey(), n,
                    deleteExistingPhoto).run();
        } catch (Exception e) {
            throw new QueryException(e);
        }
    }

    public static void reportIssue(byte[] label, byte[] facts, String comment, int foodId,
                                   ReportIssueCallbacks listener, String barcode)
            throws QueryException {
        try {
            // The reply reaches the listener synchronously on the calling thread. Failures are
            // thrown to the caller instead of being reported to the listener.
            listener.onReportResponse(
                    HttpCaller
                            .reportIssue(
                                    label,
                                    facts,
                                    BASE_URL + "photoupload",
                                    FenrovoApplication.get().getUser_2().getSessionKey(),
                                    foodId, comment, barcode).run());
        } catch (Exception e) {
            throw new QueryException(e);
        }
    }

	/**
	 * Ranks foods for one nutrient, optionally limited to categories. rankBy 1 sorts by perGram
	 * and 2 by perCalorie, both highest first, so perGram 5, 12, 8 becomes 12, 8, 5. Other
	 * positive values compare as equal, and the stable sort keeps server order; 0 or less skips
	 * sorting.
	 */
	public static List<OracleResult> queryOracle(int nutrient,
												 Integer[] foodCategories, int rankBy, int amount)
			throws QueryException {
		try {
			JSONObject req = new JSONObject().put("nutrientId", nutrient)
					.put("rankBy", rankBy).put("limit", amount);
			// A null or empty category array sends no categoryIds key at all.
			if (foodCategories != null && foodCategories.length > 0) {
				JSONArray ja = new JSONArray();
				for (int categoryId : foodCategories)
					ja.put(categoryId);
				req.put("categoryIds", ja);
			}
			JSONObject jo = apiV2("oracle_query", req);
			JSONArray jhits = jo.getJSONArray("hits");
			List<OracleResult> results = new ArrayList<OracleResult>(
					jhits.length());
			for (int i = 0; i < jhits.length(); i++) {
				jo = jhits.getJSONObject(i);
				results.add(new OracleResult(jo.getString("name"), jo
						.getDouble("perHundredGram"), jo
						.getDouble("perCalorie")));
			}
			if (rankBy > 0)
				Collections.sort(results, new Comparator<OracleResult>() {
					@Override
					public int compare(OracleResult lhs, OracleResult rhs) {
						if (rankBy == 1)
							return Double.valueOf(rhs.perGram).compareTo(
									lhs.perGram);
						else if (rankBy == 2)
							return Double.valueOf(rhs.perCalorie)
									.compareTo(lhs.perCalorie);
						return 0;
					}
				});
			return results;
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	public static boolean isDiaryGroupOn(int groupNo) {
		// The key is DG0 followed by the number and ON, so group 3 reads DG03ON and group 12 reads
		// DG012ON. Groups below 6 default to on, 6 and above to off.
		String key = "DG0" + groupNo + "ON";
		return getBooleanPref(key, groupNo < 6);
	}

	public static boolean includeSugarAlcoholInNetCarbs() {
		// Same key as MACROS_SUGARALCOHOL_PREF; when the pref is absent, sugar alcohol is
		// included.
		String key = "targets.macros.sugaralcohol";
		return getBooleanPref(key, true);
	}

	public static Date getGoldExpiry() {
		// Stored as epoch milliseconds; 0, a missing key or unparsable text gives null.
		Long ret = getLongPref("goldExpiry", 0);
		return (ret > 0 ? new Date(ret) : null);
	}

	/**
	 * Builds the privacy-policy prompt from a pending notice. Reading the notice removes it, so
	 * each notice produces the prompt at most once. The notice value and ppv become the save value
	 * and save key.
	 */
	public static UserMessageContainer getParsedUserMessage() {
		String[] userMessage = pendingUserMessage();

		if (userMessage != null && isPrivacyMessage(userMessage)) {
			UserMessageContainer userMessageContainer = new UserMessageContainer("Our Privacy Policy has been recently updated to improve clarity about how we protect your personal information",
					"Privacy Policy", "https://nutrition-app.example/privacy/", userMessage[0], userMessage[1]);

			return userMessageContainer;
		}

		return null;
	}

	/**
	 * Returns the notice value paired with the tag ppv and removes the pref, or null when no
	 * notice is pending.
	 */
	private static String[] pendingUserMessage() {
		String[] ret = null;
		if (FenrovoApplication.get().getUser_2().getPrefs() != null) {
			if (FenrovoApplication.get().getUser_2().getPrefs().containsKey("privacy_notice")) {
				ret = new String[]{FenrovoApplication.get().getUser_2().getPrefs().get("privacy_notice"), "ppv"};
				FenrovoApplication.get().getUser_2().removePref("privacy_notice");
			}
		}
		return ret;
	}

	public static boolean isPrivacyMessage(String[] message) {
		// True when the second element is ppv; a null array gives false.
		return (message != null && message[1].equals("ppv"));
	}

	/**
	 * Holder for a prompt's message, button text and link, plus the value and key to save for it.
	 */
	public static class UserMessageContainer {
		public String saveValue;
		public String saveKey;
		public String message;
		public String posText;
		public String url;

		public UserMessageContainer(String message, String posText, String url, String saveValue, String saveKey) {
			this.message = message;
			this.posText = posText;
			this.url = url;
			this.saveValue = saveValue;
			this.saveKey = saveKey;
		}
	}

	public static boolean isBorrowingSubscription() {
		return FenrovoApplication.get().getUser_2().isBorrowingSubscription();
	}

	public static Bitmap getProLogo() {
		return FenrovoApplication.get().getUser_2().getProLogo();
	}

	public static String getProName() {
		return FenrovoApplication.get().getUser_2().getProName();
	}

	public static boolean isNutrientInformationHidden() {
		return FenrovoApplication.get().getUser_2().isNutrientInformationHidden();
	}

	public static List<SharingRequest> getSharingRequests() {
		// Null until handleLogin has run; the list object itself is returned.
		return sharingRequests;
	}
}
