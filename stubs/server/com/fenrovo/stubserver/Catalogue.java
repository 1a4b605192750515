/*
 * Parses one JSON object into shared catalogue state: nutrient and metric arrays, activity
 * records, and foods kept by id in insertion order, each loaded food marked public with owner 0.
 * Each later call reads or changes that state. find and byBarcode pick foods by owner, retired
 * flag, tab and barcode, and find ranks its hits by usage, name prefix and ownership. nutrientMap,
 * measure and factor together scale a food's stored amounts to one portion. save replaces a food
 * with a record rebuilt from the request, taking new food and measure ids from counters that only
 * increase.
 */
package com.fenrovo.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The food, activity, nutrient and metric catalogue of the backend stand-in (loaded from
 * catalogue.json), plus the users' own foods and the nutrient arithmetic the client uses.
 */
final class Catalogue {
    static final String[] SOURCES = {"All", "USDA", "CNF", "CRDB", "IFCDB", "Custom", "UKCoF", "NUTTAB",
            "NCCDB", "ESHA", "Nutritionix", "UPC", "Unknown"};
    static final int SUPPLEMENT_CATEGORY = 24;

    final JSONArray nutrients;
    final JSONArray metrics;
    final List<JSONObject> activities = new ArrayList<JSONObject>();
    /** Stored foods: client keys plus nutrients as {id: per-100g amount}, owner (0 = public), retired, tags, diet. */
    final Map<Integer, JSONObject> foods = new LinkedHashMap<Integer, JSONObject>();
    private int nextFoodId = 100001;
    private int nextMeasureId = 5000001;

    Catalogue(JSONObject data) throws JSONException {
        nutrients = data.getJSONArray("nutrients");
        metrics = data.getJSONArray("metrics");
        JSONArray acts = data.getJSONArray("activities");
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.getJSONObject(i);
            // cals = gross MET x 0.45359237 (kcal per lb per hour), see ExActivity.getCaloriesBurned
            activities.add(new JSONObject().put("id", a.getInt("id")).put("name", a.getString("name"))
                    .put("category", a.getString("category")).put("cals", a.getDouble("met") * 0.45359237));
        }
        JSONArray fs = data.getJSONArray("foods");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            f.put("owner", 0);
            foods.put(f.getInt("id"), f);
        }
    }

    JSONObject activity(int id) {
        for (JSONObject a : activities)
            if (a.optInt("id") == id)
                return a;
        return null;
    }

    JSONObject nutrientInfo(int id) {
        for (int i = 0; i < nutrients.length(); i++)
            if (nutrients.optJSONObject(i).optInt("id") == id)
                return nutrients.optJSONObject(i);
        return null;
    }

    /** Conversion factor of a metric unit to its metric's base unit, or NaN. */
    double unitConversion(int metricId, int unitId) {
        for (int i = 0; i < metrics.length(); i++) {
            JSONObject m = metrics.optJSONObject(i);
            if (m.optInt("id") != metricId)
                continue;
            JSONArray units = m.optJSONArray("units");
            for (int u = 0; u < units.length(); u++)
                if (units.optJSONObject(u).optInt("id") == unitId)
                    return units.optJSONObject(u).optDouble("conversion");
        }
        return Double.NaN;
    }

    // ---------------------------------------------------------------- foods

    static boolean isRecipe(JSONObject food) {
        return food.has("ingredients");
    }

    static boolean visibleTo(JSONObject food, Account a) {
        return !food.optBoolean("retired") && (food.optInt("owner") == 0 || food.optInt("owner") == a.id);
    }

    static boolean hasTag(JSONObject food, String tag) {
        JSONArray tags = food.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++)
            if (tag.equalsIgnoreCase(tags.optString(i)))
                return true;
        return tag.equals("Supplement") && food.optInt("category") == SUPPLEMENT_CATEGORY;
    }

    /** SearchHit.Source ordinal for a Food.source text (same prefixes as SearchHit.Source.find). */
    static int sourceOrdinal(String source) {
        String[][] prefixes = {{"USDAsr2", "USDA"}, {"USDAWeb", "UPC"}, {"NCCDB", "NCCDB"}, {"ESHA", "ESHA"},
                {"Nutritionix", "Nutritionix"}, {"CRDB", "CRDB"}, {"CNF", "CNF"}, {"IFCDB", "IFCDB"},
                {"UKCoF", "UKCoF"}, {"NUTTAB", "NUTTAB"}, {"Custom", "Custom"}};
        for (String[] p : prefixes)
            if (source.startsWith(p[0]))
                for (int i = 0; i < SOURCES.length; i++)
                    if (SOURCES[i].equals(p[1]))
                        return i;
        return SOURCES.length - 1;
    }

    /** Per-100 g (or per-recipe) nutrient amounts, with the derived ids the client reads. */
    Map<Integer, Double> nutrientMap(JSONObject food, Account a) {
        Map<Integer, Double> m = new LinkedHashMap<Integer, Double>();
        JSONObject n = food.optJSONObject("nutrients");
        Iterator<String> it = n.keys();
        while (it.hasNext()) {
            String k = it.next();
            m.put(Integer.valueOf(k), n.optDouble(k, 0));
        }
        double carbs = val(m, 205), fiber = val(m, 291), sugarAlcohol = val(m, 10007);
        m.put(-203, val(m, 203) * 4);
        m.put(-204, val(m, 204) * 9);
        m.put(-205, carbs * 4);
        m.put(-221, val(m, 221) * 7);
        boolean includeSugarAlcohol = a == null || Boolean.parseBoolean(a.pref("targets.macros.sugaralcohol", "true"));
        m.put(-1205, Math.max(0, carbs - fiber - (includeSugarAlcohol ? 0 : sugarAlcohol)));
        return m;
    }

    static double val(Map<Integer, Double> m, int id) {
        Double d = m.get(id);
        return d == null ? 0 : d;
    }

    /** The Food object as the client reads it (get_food, get_foods). */
    JSONObject foodJson(JSONObject food, Account a) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : new String[]{"id", "name", "category", "defaultMeasureId", "source", "barcode", "comments", "owner"})
            if (food.has(k))
                r.put(k, food.get(k));
        r.put("measures", new JSONArray(food.getJSONArray("measures").toString()));
        JSONArray ns = new JSONArray();
        for (Map.Entry<Integer, Double> e : nutrientMap(food, a).entrySet())
            ns.put(new JSONObject().put("id", e.getKey()).put("amount", e.getValue()));
        r.put("nutrients", ns);
        if (food.has("ingredients"))
            r.put("ingredients", new JSONArray(food.getJSONArray("ingredients").toString()));
        int alternate = food.optInt("alternateId", 0);
        if (alternate != 0 && alternate != food.optInt("id"))
            r.put("alternateId", alternate);
        return r;
    }

    /** The measure a serving/ingredient uses: by id, else the food's last gram measure, else 1 g. */
    static JSONObject measure(JSONObject food, int measureId) {
        JSONArray ms = food.optJSONArray("measures");
        JSONObject grams = null;
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject m = ms.optJSONObject(i);
            if (measureId > 0 && m.optInt("id") == measureId)
                return m;
            if ("Weight".equals(m.optString("type")) && m.optDouble("amount") == 1 && m.optDouble("value") == 1
                    && "g".equals(m.optString("name")))
                grams = m;
        }
        if (grams != null)
            return grams;
        try {
            return new JSONObject().put("id", 0).put("name", "g").put("amount", 1).put("value", 1).put("type", "Weight");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Multiplier turning the food's stored amounts into the amounts of stored grams G of measure m. */
    static double factor(JSONObject measure, double grams) {
        if ("Recipe".equals(measure.optString("type"))) {
            double v = measure.optDouble("value", 0);
            return v == 0 ? 0 : grams / v;
        }
        return measure.optDouble("value", 0) == 0 ? 0 : grams / 100.0;
    }

    /** Nutrients of one serving (or ingredient) {foodId, measureId, grams}; null if the food is unknown. */
    Map<Integer, Double> portion(int foodId, int measureId, double grams, Account a) {
        JSONObject food = foods.get(foodId);
        if (food == null)
            return null;
        double f = factor(measure(food, measureId), grams);
        Map<Integer, Double> m = nutrientMap(food, a);
        for (Map.Entry<Integer, Double> e : m.entrySet())
            e.setValue(e.getValue() * f);
        return m;
    }

    JSONObject food(int id) {
        JSONObject f = foods.get(id);
        if (f == null)
            throw new BackendServer.Fail("Food " + id + " not found");
        return f;
    }

    JSONObject searchHit(JSONObject food, int score) throws JSONException {
        return new JSONObject().put("id", food.getInt("id")).put("name", food.getString("name"))
                .put("src", sourceOrdinal(food.optString("source"))).put("score", score);
    }

    /** find_food: words of the query all in the name; tab filters; ranked by own usage then name. */
    JSONArray find(String query, String tab, Account a, Map<Integer, Integer> usage) throws JSONException {
        String[] words = query.toLowerCase(Locale.US).trim().split("\\s+");
        List<JSONObject> hits = new ArrayList<JSONObject>();
        final Map<Integer, Integer> scores = new HashMap<Integer, Integer>();
        List<JSONObject> pool = new ArrayList<JSONObject>();
        if ("FAVOURITES".equals(tab)) {
            for (int[] fav : a.favourites)
                if (foods.containsKey(fav[0]) && !foods.get(fav[0]).optBoolean("retired"))
                    pool.add(foods.get(fav[0]));
        } else {
            for (JSONObject f : foods.values())
                if (visibleTo(f, a))
                    pool.add(f);
        }
        for (JSONObject f : pool) {
            if (!inTab(f, tab, a))
                continue;
            String name = f.optString("name").toLowerCase(Locale.US);
            boolean all = true;
            for (String w : words)
                all &= name.contains(w);
            if (!all)
                continue;
            Integer used = usage.get(f.optInt("id"));
            int score = (used == null ? 0 : used * 10) + (words[0].length() > 0 && name.startsWith(words[0]) ? 5 : 0)
                    + (f.optInt("owner") == a.id ? 2 : 0);
            scores.put(f.optInt("id"), score);
            hits.add(f);
        }
        Collections.sort(hits, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                int c = scores.get(y.optInt("id")) - scores.get(x.optInt("id"));
                return c != 0 ? c : x.optString("name").compareToIgnoreCase(y.optString("name"));
            }
        });
        JSONArray r = new JSONArray();
        for (int i = 0; i < hits.size() && i < 50; i++)
            r.put(searchHit(hits.get(i), scores.get(hits.get(i).optInt("id"))));
        return r;
    }

    private static boolean inTab(JSONObject f, String tab, Account a) {
        boolean product = f.has("barcode") && f.optString("barcode").length() > 0 || f.optString("source").startsWith("USDAWeb");
        boolean supplement = f.optInt("category") == SUPPLEMENT_CATEGORY;
        if ("COMMON_FOODS".equals(tab))
            return f.optInt("owner") == 0 && !product && !supplement && !hasTag(f, "Restaurant");
        if ("SUPPLEMENTS".equals(tab))
            return supplement;
        if ("PRODUCTS".equals(tab))
            return product;
        if ("CUSTOM".equals(tab))
            return f.optInt("owner") == a.id;
        if ("RESTAURANT".equals(tab))
            return hasTag(f, "Restaurant");
        return true;
    }

    JSONObject byBarcode(String code, Account a) {
        String c = code.trim().replaceFirst("^0+", "");
        for (JSONObject f : foods.values())
            if (visibleTo(f, a) && f.has("barcode") && c.length() > 0
                    && f.optString("barcode").trim().replaceFirst("^0+", "").equals(c))
                return f;
        return null;
    }

    /** add_food: create (id 0) or edit an own food; returns the id. */
    int save(JSONObject data, Account a) throws JSONException {
        int id = data.optInt("id", 0);
        JSONObject old = null;
        if (id != 0) {
            old = food(id);
            if (old.optInt("owner") != a.id)
                throw new BackendServer.Fail("Invalid Rights - only your own foods can be edited");
        } else {
            id = nextFoodId++;
        }
        JSONObject f = new JSONObject();
        f.put("id", id);
        f.put("name", data.optString("name", "").trim());
        f.put("category", data.optInt("category", 0));
        f.put("owner", a.id);
        String source = data.optString("source", "");
        f.put("source", source.length() == 0 ? "Custom" : source);
        if (data.optString("barcode", "").trim().length() > 0)
            f.put("barcode", data.optString("barcode").trim());
        if (data.optString("comments", "").trim().length() > 0)
            f.put("comments", data.optString("comments").trim());
        if (data.optInt("alternateId", 0) != 0)
            f.put("alternateId", data.optInt("alternateId"));
        JSONArray ms = data.optJSONArray("measures");
        JSONArray measures = new JSONArray();
        int defaultId = data.optInt("defaultMeasureId", 0);
        int firstNew = 0;
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject m = ms.getJSONObject(i);
            int mid = m.optInt("id", 0);
            if (mid == 0) {
                mid = nextMeasureId++;
                if (firstNew == 0)
                    firstNew = mid;
            }
            measures.put(new JSONObject().put("id", mid).put("name", m.optString("name", "g"))
                    .put("value", m.optDouble("value", 1)).put("amount", m.optDouble("amount", 1))
                    .put("type", m.has("type") ? m.optString("type") : (m.optBoolean("vol") ? "Atomic" : "Weight")));
        }
        f.put("measures", measures);
        boolean known = false;
        for (int i = 0; i < measures.length(); i++)
            known |= defaultId != 0 && measures.getJSONObject(i).getInt("id") == defaultId;
        if (!known)
            defaultId = firstNew != 0 ? firstNew : (measures.length() > 0 ? measures.getJSONObject(0).getInt("id") : 0);
        f.put("defaultMeasureId", defaultId);
        JSONObject nutr = new JSONObject();
        JSONArray ns = data.optJSONArray("nutrients");
        for (int i = 0; ns != null && i < ns.length(); i++) {
            JSONObject n = ns.getJSONObject(i);
            // derived (negative) ids are recomputed from the base amounts
            if (n.getInt("id") > 0)
                nutr.put(String.valueOf(n.getInt("id")), n.getDouble("amount"));
        }
        f.put("nutrients", nutr);
        JSONArray ings = data.optJSONArray("ingredients");
        if (ings != null) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < ings.length(); i++) {
                JSONObject g = ings.getJSONObject(i);
                out.put(new JSONObject().put("foodId", g.getInt("foodId")).put("measureId", g.optInt("measureId", 0))
                        .put("grams", g.has("grams") ? g.getDouble("grams") : g.optDouble("value", 0)));
            }
            f.put("ingredients", out);
        }
        if (old != null && old.has("tags"))
            f.put("tags", old.get("tags"));
        foods.put(id, f);
        return id;
    }
}
