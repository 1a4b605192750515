/*
 * Holds the signed-in user's session and profile state, persisting most fields through SharePref
 * so a new User restores them. Scalar fields are read back by field initializers and the
 * constructor, and each persisting setter writes its key at once. Favourite foods, preferences and
 * targets are loaded in the constructor; favourites are saved through FavouriteFood.save on every
 * change, and preferences live in a map whose JSON-array copy under "pref_map" is rewritten on
 * background threads while holding the map's lock.
 */
package com.fenrovo.android.model;

import android.graphics.Bitmap;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.model.caches.TargetsCache;
import com.fenrovo.android.utils.SharePref;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public List<MyFood> myFoods;
	public List<MyFood> myRecipes;
	private Map<Integer, FavouriteFood> favFoods;
	private TargetsCache targetsCache;
	private Map<String,String> prefs;
	private int userId;
	private String sessionKey;
	private String logoURL;
	private Bitmap proLogo;
	private long accountCreated;

	private int age;
	private String gender;
	/**
	 * Field initializers run before the constructor body, so these values are already restored
	 * when it starts.
	 */
	private boolean mercolaUser = SharePref.getBoolean(FenrovoApplication.get(), "mercola", false);
	private boolean showAds = SharePref.getBoolean(FenrovoApplication.get(), "ads", false);
	private boolean borrowingSubscription = SharePref.getBoolean(FenrovoApplication.get(), "borrowing_sub", false);
	private boolean nutrientInformationHidden = SharePref.getBoolean(FenrovoApplication.get(), "nutrient_hidden", false);
	private String proName = SharePref.getString(FenrovoApplication.get(), "pro_name", null);
	private boolean connectedToGoogleFit = false;

	/**
	 * intitPrefMap must create prefs before anything locks on it, because addPrefs synchronizes on
	 * this.prefs.
	 */
	public User(){
		proLogo = null;
		logoURL = null;
		userId = SharePref.getInt(FenrovoApplication.get(), "uid", 0);
		sessionKey = SharePref.getString(FenrovoApplication.get(), "authtoken", null);
		age = SharePref.getInt(FenrovoApplication.get(), "age", 0);
		gender = SharePref.getString(FenrovoApplication.get(), "gender", null);
		logoURL = SharePref.getString(FenrovoApplication.get(), "pro_url", null);
		connectedToGoogleFit = SharePref.getBoolean(FenrovoApplication.get(), "google_fit_connect", false);
		accountCreated = SharePref.getLong(FenrovoApplication.get(), "created", 0L);

		initFavouriteFoods();
		intitPrefMap();
		initTargets();
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
		SharePref.putString(FenrovoApplication.get(), "authtoken", sessionKey);
	}
	
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
		SharePref.putInt(FenrovoApplication.get(), "uid", userId);
	}

	public long getAccountCreated() {
		return accountCreated;
	}

	public void setAccountCreated(long accountCreated) {
		this.accountCreated = accountCreated;
		SharePref.putLong(FenrovoApplication.get(), "created", accountCreated);
	}

	/**
	 * Needs both a token and a nonzero id; logout clears both.
	 */
	public boolean isLoggedIn(){
		return sessionKey != null && userId != 0;
	}

	/**
	 * Replaces the whole map rather than merging, then saves it; a null list saves an empty map.
	 */
	public void addFavouriteFoods(List<FavouriteFood> favouriteFoods) throws JSONException {
		if(favFoods == null){
			favFoods = new HashMap<Integer, FavouriteFood>();
		}
		favFoods.clear();
		if(favouriteFoods != null){
			for (FavouriteFood food : favouriteFoods) {
				favFoods.put(food.getFoodId(), food);
			}
		}

		FavouriteFood.save(favFoods);
	}
	
	/**
	 * Relies on favFoods being non-null, which the constructor ensures; a food with an existing id
	 * replaces the old entry.
	 */
	public void addFavouriteFood(FavouriteFood food) {
		favFoods.put(food.getFoodId(), food);

		FavouriteFood.save(favFoods);
	}
	public void removeFavouriteFood(int foodId) {
		favFoods.remove(Integer.valueOf(foodId));

		FavouriteFood.save(favFoods);
	}
	
	public Map<Integer, FavouriteFood> getFavFoods() {
		return favFoods;
	}

	/**
	 * addFavouriteFoods writes the loaded list straight back through FavouriteFood.save.
	 */
	private void initFavouriteFoods() {
		favFoods = new HashMap<Integer, FavouriteFood>();
		try {
			addFavouriteFoods(FavouriteFood.load());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void intitPrefMap() {
		prefs = new HashMap<>();
		String json = SharePref.getString(FenrovoApplication.get(), "pref_map", null);
		if(json != null){
			try {
				addPrefs(new JSONArray(json), false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private void initTargets() {
		targetsCache = new TargetsCache();
		targetsCache.loadTargets();
	}
	
	/**
	 * Only the session is cleared; age, gender, prefs, favourites and the other stored values
	 * remain.
	 */
	public void logout() {
		this.sessionKey = null;
		this.userId = 0;
		SharePref.putInt(FenrovoApplication.get(), "uid", 0);
		SharePref.remove(FenrovoApplication.get(), "authtoken");
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
		SharePref.putInt(FenrovoApplication.get(), "age", age);
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
		SharePref.putString(FenrovoApplication.get(), "gender", gender);
	}

	public boolean isMercolaUser() {
		return mercolaUser;
	}

	public void setMercolaUser(boolean mercolaUser) {
		this.mercolaUser = mercolaUser;
		SharePref.putBoolean(FenrovoApplication.get(), "mercola", mercolaUser);

	}

	public boolean isShowAds() {
		return showAds;
	}

	public void setShowAds(boolean showAds) {
		this.showAds = showAds;
		SharePref.putBoolean(FenrovoApplication.get(), "ads", showAds);
	}

	public boolean isBorrowingSubscription() {
		return borrowingSubscription;
	}

	public void setBorrowingSubscription(boolean borrowingSubscription) {
		this.borrowingSubscription = borrowingSubscription;
		SharePref.putBoolean(FenrovoApplication.get(), "borrowing_sub", borrowingSubscription);
	}

	public boolean isNutrientInformationHidden() {
		return nutrientInformationHidden;
	}

	public void setNutrientInformationHidden(boolean nutrientInformationHidden) {
		this.nutrientInformationHidden = nutrientInformationHidden;
		SharePref.putBoolean(FenrovoApplication.get(), "nutrient_hidden", nutrientInformationHidden);
	}

	public String getProName() {
		return proName;
	}

	public void setProName(String proName) {
		this.proName = proName;
		SharePref.putString(FenrovoApplication.get(), "pro_name", proName);

	}

	public String getLogoURL() {
		return logoURL;
	}

	public void setLogoURL(String logoURL) {
		this.logoURL = logoURL;
		SharePref.putString(FenrovoApplication.get(), "pro_url", logoURL );
	}

	public Bitmap getProLogo() {
		return proLogo;
	}

	/**
	 * Kept only in memory; the constructor starts it as null.
	 */
	public void setProLogo(Bitmap proLogo) {
		this.proLogo = proLogo;
	}

	/**
	 * The lock covers only the return; callers receive the live map, not a copy.
	 */
	public Map<String,String> getPrefs(){
		synchronized (this.prefs) {
			return prefs;
		}
	}
	/**
	 * Copies every key of every array element, with later occurrences of a key overwriting earlier
	 * ones. With save true the stored JSON is replaced by this array alone, not by the whole map.
	 */
	public void addPrefs(JSONArray prefs, boolean save) throws JSONException{
		synchronized (this.prefs) {
			if(prefs != null){
				for (int i=0;i<prefs.length();i++) {
					JSONObject pref = prefs.getJSONObject(i);
					Iterator<?> iter = pref.keys();
					while (iter.hasNext()) {
						String key = iter.next().toString();
						this.prefs.put(key, pref.getString(key));
					}
				}
				if(save){
					SharePref.putString(FenrovoApplication.get(), "pref_map", prefs.toString());
				}
			}
		}
	}
	/**
	 * The map changes at once; the thread then appends one {key: value} object to the stored
	 * array, so a key set twice is stored twice and the later entry wins when addPrefs reloads in
	 * order.
	 */
	public void addPref(final String key, final String value){
		synchronized (prefs) {
			prefs.put(key, value);
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (prefs) {
					String jsPrefs = SharePref.getString(FenrovoApplication.get(), "pref_map", null);
					try {
						JSONArray arr = jsPrefs != null ? new JSONArray(jsPrefs) : new JSONArray();
						// Skips the append if the key was removed before this thread got the lock.
						if (prefs.containsKey(key)) {
							arr.put(new JSONObject().put(key, prefs.get(key)));
						}
						SharePref.putString(FenrovoApplication.get(), "pref_map", arr.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		})).start();
	}
	public void removePref(final String key){
		synchronized (this.prefs) {
			this.prefs.remove(key);
		}
		// savePrefs rebuilds the stored array from the whole map, so the key leaves storage even
		// if addPref stored it several times.
		savePrefs();
	}
	
	public void savePrefs(){
		(new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (prefs) {
					JSONArray arr = new JSONArray();
					Set<String> tmp = new HashSet<>(prefs.keySet());
					for (String s : tmp) {
						try {
							arr.put(new JSONObject().put(s, prefs.get(s)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					SharePref.putString(FenrovoApplication.get(), "pref_map", arr.toString());
				}
			}
		})).start();
	}

	public void setMyFoods(List<MyFood> myFoods) {
		this.myFoods = myFoods;
	}

	public void setMyRecipes(List<MyFood> myRecipes) {
		this.myRecipes = myRecipes;
	}

	public List<MyFood> getMyFoods() {
		return myFoods;
	}

	public List<MyFood> getMyRecipes() {
		return myRecipes;
	}

	public TargetsCache getTargetsCache() {
		return targetsCache;
	}

	public boolean isConnectedToGoogleFit() {
		return connectedToGoogleFit;
	}

	/**
	 * Changes only the in-memory value; nothing is written to SharePref here.
	 */
	public void setConnectedToGoogleFit(boolean connectedToGoogleFit) {
		this.connectedToGoogleFit = connectedToGoogleFit;
	}
}
