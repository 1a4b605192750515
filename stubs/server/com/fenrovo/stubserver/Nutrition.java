package com.fenrovo.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Everything the backend stand-in computes from the stored diary: day totals and summaries,
 * targets, trends, reports, food suggestions and the nutrient oracle.
 */
final class Nutrition {
    private final BackendServer srv;
    private final Catalogue cat;

    Nutrition(BackendServer srv) {
        this.srv = srv;
        this.cat = srv.catalogue;
    }

    // ---------------------------------------------------------------- day totals

    static void add(Map<Integer, Double> into, Map<Integer, Double> part, double scale) {
        for (Map.Entry<Integer, Double> e : part.entrySet())
            into.put(e.getKey(), Catalogue.val(into, e.getKey()) + e.getValue() * scale);
    }

    /** Nutrient sums of a day's servings; byFood (optional) gets each food's share. */
    Map<Integer, Double> consumed(Account a, String day, boolean supplements, Map<Integer, Map<Integer, Double>> byFood) {
        Map<Integer, Double> t = new HashMap<Integer, Double>();
        for (JSONObject e : a.entries) {
            if (!"Serving".equals(e.optString("type")) || !day.equals(e.optString("day")))
                continue;
            JSONObject food = cat.foods.get(e.optInt("foodId"));
            if (food == null || !supplements && food.optInt("category") == Catalogue.SUPPLEMENT_CATEGORY)
                continue;
            Map<Integer, Double> p = cat.portion(e.optInt("foodId"), e.optInt("measureId"), e.optDouble("grams", 0), a);
            add(t, p, 1);
            if (byFood != null) {
                if (!byFood.containsKey(e.optInt("foodId")))
                    byFood.put(e.optInt("foodId"), new HashMap<Integer, Double>());
                add(byFood.get(e.optInt("foodId")), p, 1);
            }
        }
        return t;
    }

    double exerciseKcal(Account a, String day) {
        double kcal = 0;
        for (JSONObject e : a.entries)
            if ("Exercise".equals(e.optString("type")) && day.equals(e.optString("day")))
                kcal -= e.optDouble("calories", 0);
        return kcal;
    }

    static int age(Account a) {
        String b = a.prefs.get("birthdate");
        if (b == null)
            return (int) a.doublePref("age", 30);
        try {
            LocalDate birth = BackendServer.parseDay(b);
            return java.time.Period.between(birth, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 30;
        }
    }

    /** pref bmr, else Mifflin-St Jeor as FenrovoQuery.getBMRStJeor. */
    static double bmr(Account a) {
        double set = a.doublePref("bmr", 0);
        if (set > 0)
            return set;
        double base = 10 * a.doublePref("weightInKG", 60) + 6.25 * a.doublePref("heightInCM", 160) - 5 * age(a);
        if ("Male".equals(a.pref("gender", "")))
            return base + 5;
        return base - 161 + ("Normal".equals(a.pref("status", "Normal")) ? 0 : 300);
    }

    /** Activity on top of BMR: pref calories.activity (share of BMR), -1 = calories.activity.custom. */
    static double activity(Account a, double bmr) {
        double f = a.doublePref("calories.activity", 0.2);
        if (f == -1)
            f = a.doublePref("calories.activity.custom", 0);
        return bmr * f;
    }

    /** Nutrient totals of a day plus -208 (burned) and -1208 (net). */
    Map<Integer, Double> dayTotals(Account a, String day) {
        Map<Integer, Double> t = consumed(a, day, true, null);
        double bmr = bmr(a);
        double burned = bmr + activity(a, bmr) + exerciseKcal(a, day);
        t.put(-208, burned);
        t.put(-1208, Catalogue.val(t, 208) - burned);
        return t;
    }

    JSONObject daySummary(Account a, String day) throws JSONException {
        return summary(a, consumed(a, day, true, null), exerciseKcal(a, day));
    }

    private static double pct(double part, double whole) {
        return whole > 0 ? part / whole * 100 : 0;
    }

    JSONObject summary(Account a, Map<Integer, Double> t, double exercise) throws JSONException {
        double bmr = bmr(a), activity = activity(a, bmr);
        double burned = bmr + activity + exercise;
        double eaten = Catalogue.val(t, 208);
        double whole = Math.max(eaten, burned);
        double protein = Catalogue.val(t, -203), carbs = Catalogue.val(t, -205), fat = Catalogue.val(t, -204),
                alcohol = Catalogue.val(t, -221);
        JSONObject c = new JSONObject().put("total", eaten)
                .put("protein_kcal", protein).put("carbs_kcal", carbs).put("fat_kcal", fat).put("alcohol_kcal", alcohol)
                .put("protein_percent", pct(protein, whole)).put("carbs_percent", pct(carbs, whole))
                .put("fat_percent", pct(fat, whole)).put("alcohol_percent", pct(alcohol, whole))
                .put("deficit_kcal", burned - eaten).put("deficit_percent", pct(Math.max(0, burned - eaten), whole))
                .put("protein_g", Catalogue.val(t, 203)).put("fat_g", Catalogue.val(t, 204)).put("alcohol_g", Catalogue.val(t, 221))
                .put("carbs_g", Catalogue.val(t, "true".equals(a.pref("targets.macros.netcarbs", "false")) ? -1205 : 205));
        JSONObject b = new JSONObject().put("total", burned)
                .put("bmr_kcal", bmr).put("activity_kcal", activity).put("exercise_kcal", exercise)
                .put("bmr_percent", pct(bmr, whole)).put("activity_percent", pct(activity, whole))
                .put("exercise_percent", pct(exercise, whole))
                .put("surplus_kcal", eaten - burned).put("surplus_percent", pct(Math.max(0, eaten - burned), whole));
        Map<Integer, Double> withBurned = new HashMap<Integer, Double>(t);
        withBurned.put(-208, burned);
        withBurned.put(-1208, eaten - burned);
        JSONObject target = a.targets.get(208);
        double energy = target != null && target.has("min") ? target.getDouble("min") : burned;
        // weight_goal: the daily surplus (+) or deficit (-) for the weekly goal in lbs, 3500 kcal a lb
        return new JSONObject().put("burned", b).put("consumed", c).put("macros", macros(a, energy))
                .put("targets_percent", Math.round(100 * targetsFraction(a, withBurned)))
                .put("weight_goal", a.doublePref("weightGoal", 0) * 500);
    }

    /** Mean over visible targets with min > 0 of min(1, total/min), as MainActivity.computeOverallTargetPercent. */
    static double targetsFraction(Account a, Map<Integer, Double> t) {
        double achieved = 0, count = 0;
        for (JSONObject target : a.targets.values()) {
            double min = target.optDouble("min", 0);
            if (!target.optBoolean("vis") || !(min > 0))
                continue;
            achieved += Math.min(1, Catalogue.val(t, target.optInt("id")) / min);
            count++;
        }
        return count == 0 ? 0 : achieved / count;
    }

    /** Daily macro targets {energy, protein, carbs, fat} from the macro prefs. */
    static JSONObject macros(Account a, double energy) throws JSONException {
        double protein, carbs, fat;
        if ((int) a.doublePref("macroIndex", 0) == 5) {
            String level = a.pref("macro.keto.level", "Moderate");
            double perKg;
            if ("Custom".equals(level)) {
                carbs = a.doublePref("macro.keto.carb", 40);
                perKg = a.doublePref("macro.keto.protein", 1.0);
            } else if ("Relaxed".equals(level)) {
                carbs = 50;
                perKg = 1.5;
            } else if ("Rigorous".equals(level)) {
                carbs = 20;
                perKg = 0.8;
            } else {
                carbs = 40;
                perKg = 1.0;
            }
            protein = perKg * a.doublePref("weightInKG", 60);
            fat = Math.max(0, (energy - 4 * carbs - 4 * protein) / 9);
        } else {
            // ratio parts (a preset's "3:4:3") or percentages: each macro's share is its part over the sum
            double p = a.doublePref("macroProtein", 20), c = a.doublePref("macroCarbs", 50), f = a.doublePref("macroLipids", 30);
            double parts = p + c + f > 0 ? p + c + f : 1;
            protein = energy * p / parts / 4;
            carbs = energy * c / parts / 4;
            fat = energy * f / parts / 9;
        }
        return new JSONObject().put("energy", energy).put("protein", protein).put("carbs", carbs).put("fat", fat);
    }

    // ---------------------------------------------------------------- targets

    /** Suggested target for one nutrient, or null when there is none. */
    JSONObject suggestion(Account a, int id) throws JSONException {
        double bmr = bmr(a);
        double energy = Math.max(1000, bmr + activity(a, bmr) + a.doublePref("weightGoal", 0) * 500);
        JSONObject t = new JSONObject().put("id", id).put("custom", false);
        JSONObject info = cat.nutrientInfo(id);
        if (id == 208)
            return t.put("vis", true).put("min", Math.round(energy));
        if (id == 203 || id == 204 || id == 205 || id == -1205) {
            JSONObject m = macros(a, energy);
            double g = m.getDouble(id == 203 ? "protein" : id == 204 ? "fat" : "carbs");
            return t.put("vis", true).put("min", Math.round(g));
        }
        if (info == null || !info.has("rdi"))
            return null;
        t.put("vis", info.optBoolean("track", false));
        return info.optBoolean("limit") ? t.put("max", info.getDouble("rdi")) : t.put("min", info.getDouble("rdi"));
    }

    /** suggest_targets without id: recompute every non-custom target, store, return all. */
    JSONArray suggestAll(Account a) throws JSONException {
        for (int i = 0; i < cat.nutrients.length(); i++) {
            int id = cat.nutrients.getJSONObject(i).getInt("id");
            JSONObject old = a.targets.get(id);
            if (old != null && old.optBoolean("custom"))
                continue;
            JSONObject s = suggestion(a, id);
            if (s != null)
                a.targets.put(id, s);
        }
        return targets(a);
    }

    static JSONArray targets(Account a) {
        JSONArray r = new JSONArray();
        for (JSONObject t : a.targets.values())
            r.put(t);
        return r;
    }

    // ---------------------------------------------------------------- trends and reports

    /** The days of [start,end] selected by type All / NonEmpty / Complete, ascending. */
    List<String> days(Account a, String start, String end, String type) {
        LocalDate s = BackendServer.parseDay(start), e = BackendServer.parseDay(end);
        TreeSet<LocalDate> set = new TreeSet<LocalDate>();
        if ("Complete".equals(type)) {
            for (Map.Entry<String, Boolean> c : a.complete.entrySet())
                if (c.getValue())
                    set.add(BackendServer.parseDay(c.getKey()));
        } else {
            LocalDate first = LocalDate.now();
            for (JSONObject x : a.entries) {
                LocalDate d = BackendServer.parseDay(x.optString("day"));
                set.add(d);
                if (d.isBefore(first))
                    first = d;
            }
            if (!"NonEmpty".equals(type)) {
                // All: every day of the range; an open start (e.g. 1900-01-01) begins at the account's first data
                LocalDate created = java.time.Instant.ofEpochMilli(a.created).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
                LocalDate lowest = created.isBefore(first) ? created : first;
                LocalDate from = s.isBefore(lowest.minusDays(366)) ? lowest : s;
                for (LocalDate d = from; !d.isAfter(e); d = d.plusDays(1))
                    set.add(d);
            }
        }
        List<String> r = new ArrayList<String>();
        for (LocalDate d : set)
            if (!d.isBefore(s) && !d.isAfter(e))
                r.add(BackendServer.dayText(d));
        return r;
    }

    JSONObject nutrientTrend(Account a, int nutrientId, String start, String end, String type) throws JSONException {
        JSONArray data = new JSONArray();
        for (String d : days(a, start, end, type))
            data.put(new JSONObject().put("day", d).put("value", Catalogue.val(dayTotals(a, d), nutrientId)));
        return new JSONObject().put("data", data);
    }

    JSONObject macroTrend(Account a, String start, String end, String type) throws JSONException {
        JSONArray data = new JSONArray();
        for (String d : days(a, start, end, type)) {
            Map<Integer, Double> t = consumed(a, d, true, null);
            data.put(new JSONObject().put("day", d).put("values", new JSONArray().put(Catalogue.val(t, -203))
                    .put(Catalogue.val(t, -205)).put(Catalogue.val(t, -204)).put(Catalogue.val(t, -221))));
        }
        return new JSONObject().put("data", data);
    }

    /** get_biometrics: each measurement of the metric in the range, converted to unitId. */
    JSONObject biometricTrend(Account a, int metricId, int unitId, String start, String end) throws JSONException {
        LocalDate s = BackendServer.parseDay(start), e = BackendServer.parseDay(end);
        double to = cat.unitConversion(metricId, unitId);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject x : a.entries) {
            if (!"Biometric".equals(x.optString("type")) || x.optInt("metricId") != metricId)
                continue;
            LocalDate d = BackendServer.parseDay(x.optString("day"));
            double from = cat.unitConversion(metricId, x.optInt("unitId"));
            if (d.isBefore(s) || d.isAfter(e) || Double.isNaN(from) || Double.isNaN(to))
                continue;
            list.add(new JSONObject().put("day", x.getString("day")).put("value", x.getDouble("amount") * from / to)
                    .put("k", d.toEpochDay()).put("o", x.optInt("order")));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject p, JSONObject q) {
                int c = Long.compare(p.optLong("k"), q.optLong("k"));
                return c != 0 ? c : Integer.compare(p.optInt("o"), q.optInt("o"));
            }
        });
        JSONArray data = new JSONArray();
        for (JSONObject p : list) {
            p.remove("k");
            p.remove("o");
            data.put(p);
        }
        return new JSONObject().put("data", data);
    }

    /** get_report: average daily amounts, top contributing foods and the averaged summary. */
    JSONObject report(Account a, String start, String end, String type, boolean supplements) throws JSONException {
        List<String> days = days(a, start, end, type);
        Map<Integer, Double> totals = new HashMap<Integer, Double>();
        Map<Integer, Map<Integer, Double>> byFood = new LinkedHashMap<Integer, Map<Integer, Double>>();
        double exercise = 0;
        for (String d : days) {
            add(totals, consumed(a, d, supplements, byFood), 1);
            exercise += exerciseKcal(a, d);
        }
        JSONObject r = new JSONObject();
        if (days.isEmpty())
            return r.put("items", new JSONArray());
        final double n = days.size();
        JSONArray items = new JSONArray();
        for (final Map.Entry<Integer, Double> e : totals.entrySet()) {
            List<Integer> foods = new ArrayList<Integer>();
            for (Map.Entry<Integer, Map<Integer, Double>> f : byFood.entrySet())
                if (Catalogue.val(f.getValue(), e.getKey()) > 0)
                    foods.add(f.getKey());
            final Map<Integer, Map<Integer, Double>> bf = byFood;
            Collections.sort(foods, new Comparator<Integer>() {
                @Override
                public int compare(Integer x, Integer y) {
                    return Double.compare(Catalogue.val(bf.get(y), e.getKey()), Catalogue.val(bf.get(x), e.getKey()));
                }
            });
            JSONArray contributions = new JSONArray();
            for (int i = 0; i < foods.size() && i < 10; i++)
                contributions.put(new JSONObject().put("foodId", foods.get(i))
                        .put("grams", Catalogue.val(byFood.get(foods.get(i)), e.getKey()) / n));
            items.put(new JSONObject().put("nid", e.getKey()).put("amount", e.getValue() / n).put("contributions", contributions));
        }
        Map<Integer, Double> avg = new HashMap<Integer, Double>();
        add(avg, totals, 1 / n);
        return r.put("items", items).put("summary", summary(a, avg, exercise / n));
    }

    // ---------------------------------------------------------------- suggestions and oracle

    JSONObject suggestFoods(Account a, String foodType, String day, JSONObject exclusions) throws JSONException {
        Map<Integer, Double> totals = dayTotals(a, day);
        double now = targetsFraction(a, totals);
        JSONArray tags = exclusions == null ? null : exclusions.optJSONArray("tags");
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject food : cat.foods.values()) {
            if (!Catalogue.visibleTo(food, a) || Boolean.FALSE.equals(a.feedback.get(food.optInt("id"))))
                continue;
            if (exclusions != null && exclusions.optBoolean("recipes") && Catalogue.isRecipe(food))
                continue;
            boolean excluded = false;
            for (int i = 0; tags != null && i < tags.length(); i++)
                excluded |= Catalogue.hasTag(food, tags.getString(i));
            String diet = food.optString("diet", "");
            if (excluded || "VEGAN".equals(foodType) && !"vegan".equals(diet)
                    || "VEGETARIAN".equals(foodType) && !"vegan".equals(diet) && !"vegetarian".equals(diet))
                continue;
            JSONObject m = Catalogue.measure(food, food.optInt("defaultMeasureId"));
            double grams = "Recipe".equals(m.optString("type")) ? 1 : m.optDouble("value", 1);
            Map<Integer, Double> add = cat.portion(food.getInt("id"), m.optInt("id"), grams, a);
            Map<Integer, Double> after = new HashMap<Integer, Double>(totals);
            add(after, add, 1);
            double gain = targetsFraction(a, after) - now;
            if (!(gain > 0))
                continue;
            List<JSONObject> incs = new ArrayList<JSONObject>();
            for (JSONObject t : a.targets.values()) {
                double min = t.optDouble("min", 0);
                if (!t.optBoolean("vis") || !(min > 0))
                    continue;
                int id = t.getInt("id");
                double before = Math.min(1, Catalogue.val(totals, id) / min);
                long inc = Math.round(100 * (Math.min(1, Catalogue.val(after, id) / min) - before));
                if (inc > 0)
                    incs.add(new JSONObject().put("id", id).put("amount", inc));
            }
            Collections.sort(incs, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject x, JSONObject y) {
                    return y.optInt("amount") - x.optInt("amount");
                }
            });
            JSONArray ni = new JSONArray();
            for (int i = 0; i < incs.size() && i < 5; i++)
                ni.put(incs.get(i));
            Map<Integer, Double> per = cat.nutrientMap(food, a);
            hits.add(new JSONObject().put("id", food.getInt("id")).put("name", food.getString("name"))
                    .put("source", food.optString("source")).put("percent_increase", Math.max(1, Math.round(100 * gain)))
                    .put("measure_name", m.optString("name")).put("measure_id", m.optInt("id")).put("measure_amount", 1)
                    .put("nutrient_increases", ni).put("gain", gain)
                    .put("food_macro_values", new JSONObject().put("protein", Catalogue.val(per, -203))
                            .put("carbs", Catalogue.val(per, -205)).put("fat", Catalogue.val(per, -204))
                            .put("alcohol", Catalogue.val(per, -221))));
        }
        Collections.sort(hits, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Double.compare(y.optDouble("gain"), x.optDouble("gain"));
            }
        });
        JSONArray r = new JSONArray();
        for (int i = 0; i < hits.size() && i < 10; i++) {
            hits.get(i).remove("gain");
            r.put(hits.get(i));
        }
        return new JSONObject().put("hits", r);
    }

    /** oracle_query: foods richest in a nutrient, per 100 g and per 100 kcal. */
    JSONObject oracle(Account a, int nutrientId, int rankBy, int limit, JSONArray categories) throws JSONException {
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject food : cat.foods.values()) {
            if (!Catalogue.visibleTo(food, a) || Catalogue.isRecipe(food))
                continue;
            boolean inCategory = categories == null || categories.length() == 0;
            for (int i = 0; !inCategory && i < categories.length(); i++)
                inCategory = categories.getInt(i) == food.optInt("category");
            Map<Integer, Double> m = cat.nutrientMap(food, a);
            double per100 = Catalogue.val(m, nutrientId), kcal = Catalogue.val(m, 208);
            if (!inCategory || !(per100 > 0))
                continue;
            hits.add(new JSONObject().put("name", food.getString("name")).put("perHundredGram", per100)
                    .put("perCalorie", kcal > 0 ? per100 / kcal * 100 : 0));
        }
        final String key = rankBy == 2 ? "perCalorie" : "perHundredGram";
        Collections.sort(hits, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Double.compare(y.optDouble(key), x.optDouble(key));
            }
        });
        JSONArray r = new JSONArray();
        for (int i = 0; i < hits.size() && i < (limit > 0 ? limit : 20); i++)
            r.put(hits.get(i));
        return new JSONObject().put("hits", r);
    }
}
