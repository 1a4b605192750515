package com.fenrovo.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Diary actions of the backend stand-in: entries of the four types stored per account in the
 * shape get_diary sends (meta always an object, ids assigned here, day text unpadded).
 */
final class DiaryBook {
    private final BackendServer srv;

    DiaryBook(BackendServer srv) {
        this.srv = srv;
    }

    static String idKey(String type) {
        if ("Serving".equals(type))
            return "servingId";
        if ("Exercise".equals(type))
            return "exerciseId";
        if ("Biometric".equals(type))
            return "biometricId";
        if ("Note".equals(type))
            return "noteId";
        throw new BackendServer.Fail("Unknown diary entry type " + type);
    }

    static String typeOfAction(String suffix) {
        return Character.toUpperCase(suffix.charAt(0)) + suffix.substring(1);
    }

    /** A JSON meta sent as text or as an object, as an object (null if absent or unreadable). */
    static JSONObject meta(Object m) {
        if (m instanceof JSONObject)
            return (JSONObject) m;
        if (m instanceof String && ((String) m).trim().startsWith("{")) {
            try {
                return new JSONObject((String) m);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /** The stored form of a client entry of the given type, under the given id. */
    JSONObject normalize(JSONObject in, String type, Account a, long id) throws JSONException {
        JSONObject e = new JSONObject();
        e.put("type", type);
        e.put(idKey(type), id);
        e.put("day", BackendServer.dayText(BackendServer.parseDay(in.getString("day"))));
        e.put("order", in.optInt("order", 0));
        if (in.has("time")) {
            e.put("time", in.getString("time"));
            if (in.has("offset"))
                e.put("offset", in.getInt("offset"));
        }
        e.put("userId", a.id);
        if (in.has("source"))
            e.put("source", in.getString("source"));
        JSONObject meta = meta(in.opt("meta"));
        if ("Serving".equals(type)) {
            e.put("foodId", in.getInt("foodId"));
            e.put("measureId", in.getInt("measureId"));
            e.put("grams", in.getDouble("grams"));
            if (in.optInt("translationId", 0) != 0)
                e.put("translationId", in.getInt("translationId"));
        } else if ("Exercise".equals(type)) {
            e.put("activityId", in.getInt("activityId"));
            e.put("minutes", in.getDouble("minutes"));
            e.put("weight", in.optDouble("weight", 0));
            e.put("calories", in.getDouble("calories"));
            if (in.has("name"))
                e.put("name", in.getString("name"));
        } else if ("Biometric".equals(type)) {
            e.put("metricId", in.getInt("metricId"));
            e.put("unitId", in.getInt("unitId"));
            e.put("amount", in.getDouble("amount"));
        } else {
            e.put("text", in.optString("text", ""));
            if (meta == null)
                meta = new JSONObject();
        }
        if (meta != null)
            e.put("meta", meta);
        if (in.has("externalId"))
            e.put("externalId", in.getString("externalId"));
        return e;
    }

    JSONObject find(Account a, String type, long id) {
        for (JSONObject e : a.entries)
            if (type.equals(e.optString("type")) && e.optLong(idKey(type)) == id)
                return e;
        return null;
    }

    List<JSONObject> dayEntries(Account a, String day) {
        List<JSONObject> r = new ArrayList<JSONObject>();
        for (JSONObject e : a.entries)
            if (day.equals(e.optString("day")))
                r.add(e);
        Collections.sort(r, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                int c = Integer.compare(x.optInt("order"), y.optInt("order"));
                return c != 0 ? c : Long.compare(x.optLong(idKey(x.optString("type"))), y.optLong(idKey(y.optString("type"))));
            }
        });
        return r;
    }

    JSONObject getDiary(Account a, String day) throws JSONException {
        JSONArray diary = new JSONArray();
        for (JSONObject e : dayEntries(a, day))
            diary.put(new JSONObject(e.toString()));
        JSONObject info = new JSONObject().put("complete", Boolean.TRUE.equals(a.complete.get(day)));
        if (a.dayMeta.containsKey(day))
            info.put("meta", a.dayMeta.get(day));
        return new JSONObject().put("diary", diary).put("info", info)
                .put("summary", srv.nutrition.daySummary(a, day));
    }

    /** add_serving/add_exercise/add_biometric/add_note. */
    JSONObject add(Account a, String type, JSONObject in) throws JSONException {
        JSONObject e = normalize(in, type, a, srv.newId());
        a.entries.add(e);
        JSONObject r = new JSONObject().put("id", e.getLong(idKey(type)));
        bodyUpdate(a, e, r);
        return r;
    }

    JSONObject edit(Account a, String type, JSONObject in) throws JSONException {
        long id = in.getLong(idKey(type));
        JSONObject old = find(a, type, id);
        if (old == null)
            throw new BackendServer.Fail(type + " " + id + " not found");
        JSONObject e = normalize(in, type, a, id);
        a.entries.set(a.entries.indexOf(old), e);
        JSONObject r = new JSONObject().put("result", "SUCCESS");
        bodyUpdate(a, e, r);
        return r;
    }

    JSONObject delete(Account a, String type, JSONObject req) throws JSONException {
        long id = req.getLong(idKey(type));
        JSONObject old = find(a, type, id);
        if (old == null)
            throw new BackendServer.Fail(type + " " + id + " not found");
        a.entries.remove(old);
        JSONObject r = new JSONObject().put("result", "SUCCESS");
        bodyUpdate(a, old, r);
        return r;
    }

    /**
     * After a weight (metric 1) or height (metric 2) entry changed, the profile takes the latest
     * remaining measurement and the reply carries the new weightInKG / heightInCM.
     */
    void bodyUpdate(Account a, JSONObject changed, JSONObject reply) throws JSONException {
        if (!"Biometric".equals(changed.optString("type")))
            return;
        int metric = changed.optInt("metricId");
        if (metric != 1 && metric != 2)
            return;
        JSONObject latest = null;
        for (JSONObject e : a.entries)
            if ("Biometric".equals(e.optString("type")) && e.optInt("metricId") == metric
                    && !Double.isNaN(srv.catalogue.unitConversion(metric, e.optInt("unitId")))
                    && (latest == null || compareDay(e, latest) > 0
                        || compareDay(e, latest) == 0 && e.optLong("biometricId") > latest.optLong("biometricId")))
                latest = e;
        String key = metric == 1 ? "weightInKG" : "heightInCM";
        if (latest != null) {
            double v = latest.getDouble("amount") * srv.catalogue.unitConversion(metric, latest.getInt("unitId"));
            a.prefs.put(key, Double.toString(v));
            if (metric == 1)
                a.prefs.put("weightDate", latest.getString("day"));
        }
        if (a.prefs.containsKey(key))
            reply.put(key, a.doublePref(key, 0));
    }

    private static int compareDay(JSONObject x, JSONObject y) {
        return BackendServer.parseDay(x.optString("day")).compareTo(BackendServer.parseDay(y.optString("day")));
    }

    /** copy: the from day's own entries (not device imports) duplicated into the to day. */
    void copy(Account a, String from, String to) throws JSONException {
        for (JSONObject e : dayEntries(a, from)) {
            if (e.has("source"))
                continue;
            String type = e.getString("type");
            JSONObject c = new JSONObject(e.toString());
            c.put("day", to);
            c.put(idKey(type), srv.newId());
            c.remove("externalId");
            a.entries.add(c);
        }
    }

    void updateOrder(Account a, JSONArray list) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject in = list.getJSONObject(i);
            String type = in.getString("type");
            JSONObject e = find(a, type, in.getLong(idKey(type)));
            if (e != null)
                e.put("order", in.getInt("order"));
        }
    }

    /** add_diary_entries: replace by id, or by type/day/externalId, else insert. */
    JSONObject addOrReplace(Account a, JSONArray list) throws JSONException {
        JSONArray exercises = new JSONArray(), biometrics = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject in = list.getJSONObject(i);
            String type = in.getString("type");
            long id = in.optLong(idKey(type), 0);
            JSONObject old = id != 0 ? find(a, type, id) : sameExternal(a, type, in);
            long useId = old != null ? old.getLong(idKey(type)) : (id != 0 ? id : srv.newId());
            JSONObject e = normalize(in, type, a, useId);
            if (old != null)
                a.entries.set(a.entries.indexOf(old), e);
            else
                a.entries.add(e);
            bodyUpdate(a, e, new JSONObject());
            if (id == 0 && "Exercise".equals(type))
                exercises.put(useId);
            else if (id == 0 && "Biometric".equals(type))
                biometrics.put(useId);
        }
        return new JSONObject().put("result", "SUCCESS").put("exercisesUpdated", exercises).put("biometricsUpdated", biometrics);
    }

    private JSONObject sameExternal(Account a, String type, JSONObject in) throws JSONException {
        String ext = externalId(in);
        if (ext == null)
            return null;
        String day = BackendServer.dayText(BackendServer.parseDay(in.getString("day")));
        for (JSONObject e : a.entries)
            if (type.equals(e.optString("type")) && day.equals(e.optString("day")) && ext.equals(externalId(e)))
                return e;
        return null;
    }

    private static String externalId(JSONObject e) {
        JSONObject m = meta(e.opt("meta"));
        if (m != null && m.has("externalId"))
            return m.optString("externalId");
        return e.has("externalId") ? e.optString("externalId") : null;
    }

    int deleteSource(Account a, String day, String source) throws JSONException {
        List<JSONObject> removed = new ArrayList<JSONObject>();
        for (Iterator<JSONObject> it = a.entries.iterator(); it.hasNext(); ) {
            JSONObject e = it.next();
            if (day.equals(e.optString("day")) && source.equals(e.optString("source", null))) {
                it.remove();
                removed.add(e);
            }
        }
        for (JSONObject e : removed)
            bodyUpdate(a, e, new JSONObject());
        return removed.size();
    }
}
