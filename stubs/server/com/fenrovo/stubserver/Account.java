package com.fenrovo.stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One user of the backend stand-in: profile prefs, targets, diary and sharing state, in memory.
 */
final class Account {
    final int id;
    final long created;
    String email;
    String password;
    /** Everything sent back in the login/get_profile "prefs" array (string values). */
    final Map<String, String> prefs = new LinkedHashMap<String, String>();
    /** nutrient id -> {id, vis, custom, min?, max?} */
    final Map<Integer, JSONObject> targets = new TreeMap<Integer, JSONObject>();
    /** All diary entries, stored in the shape get_diary sends. */
    final List<JSONObject> entries = new ArrayList<JSONObject>();
    final Map<String, Boolean> complete = new HashMap<String, Boolean>();
    final Map<String, JSONObject> dayMeta = new HashMap<String, JSONObject>();
    /** {foodId, translationId} */
    final List<int[]> favourites = new ArrayList<int[]>();
    /** suggest_feedback: food id -> liked */
    final Map<Integer, Boolean> feedback = new HashMap<Integer, Boolean>();
    /** This user's side of each friend link: friend id -> "Accepted" */
    final Map<Integer, String> friendSide = new LinkedHashMap<Integer, String>();
    /** pro id -> {name, proId, clientVerified, logoURL?} */
    final Map<Integer, JSONObject> pros = new LinkedHashMap<Integer, JSONObject>();
    final Map<String, Boolean> enrolled = new LinkedHashMap<String, Boolean>();
    final Map<String, Object> enrollmentData = new HashMap<String, Object>();
    boolean purchaseVerified;
    /** A professional hides nutrition information from this client (login client_details). */
    boolean hideNutrition;
    String lastMail;

    Account(int id, long created) {
        this.id = id;
        this.created = created;
        enrolled.put("MERCOLA", false);
        enrolled.put("GRASSROOTS", false);
    }

    String pref(String key, String def) {
        String v = prefs.get(key);
        return v == null ? def : v;
    }

    double doublePref(String key, double def) {
        try {
            String v = prefs.get(key);
            return v == null ? def : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A login session; messages queued for check_messages are per session. */
    static final class Session {
        final String token;
        final int userId;
        /** Created by a password-reset link: chpwd may skip the old password once. */
        boolean reset;
        final Deque<JSONObject> messages = new ArrayDeque<JSONObject>();

        Session(String token, int userId) {
            this.token = token;
            this.userId = userId;
        }
    }
}
