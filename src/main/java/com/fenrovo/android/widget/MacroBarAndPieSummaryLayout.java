/*
 * Fills a macro panel with four text bars (energy, carbs, fat, protein) and a SummaryPieChart,
 * using either a day summary's consumed totals or a list of servings. Callers run
 * setBackgroundColors, then setMacros. setMacros sums energies and gram amounts, hands the grams
 * to updateBars and energies plus grams to the pie chart, then sets the panel's visibility from
 * the targets.macros preference. forceShow can override that visibility afterwards. Each bar's
 * label and fill come from setMacroText, which divides the amount by a goal from getTargetMin;
 * that goal is read from the summary stored by setMacros whenever the macroIndex preference is
 * nonzero.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Measure;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.michael.easydialog.EasyDialog;

/**
 * summary of the nutrition data.
 */

public class MacroBarAndPieSummaryLayout extends LinearLayout {

    /**
     * Panel whose visibility setMacros and forceShow switch between VISIBLE and GONE.
     */
    private LinearLayout lrtMacros;
    private SummaryPieChart pieChart;

    /**
     * Name labels; each matching *Percent view below is the bar whose layout weight setMacroText
     * sets from the amount-to-target fraction.
     */
    private TextView tvMacroEnergy;
    private TextView tvMacroProtein;
    private TextView tvMacroCarbs;
    private TextView tvMacroFat;

    private TextView tvMacroEnergyPercent;
    private TextView tvMacroProteinPercent;
    private TextView tvMacroCarbsPercent;
    private TextView tvMacroFatPercent;

    /**
     * Last summary passed to setMacros; getTargetMin reads macro targets from it when the
     * macroIndex preference is nonzero, so in that mode it must be set before any bar update.
     */
    private Summary summary;

    public MacroBarAndPieSummaryLayout(Context context) {
        this(context, null);
    }

    public MacroBarAndPieSummaryLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MacroBarAndPieSummaryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the child lookups below search this view.
        View view = inflater.inflate(R.layout.summary_macros, this, true);
        lrtMacros = (LinearLayout) view.findViewById(R.id.lrtMacros);
        pieChart = (SummaryPieChart) view.findViewById(R.id.summaryPieChart);
        // macro bars
        tvMacroEnergy = (TextView) view.findViewById(R.id.tvMacroEnergy);
        tvMacroProtein = (TextView) view.findViewById(R.id.tvMacroProtein);
        tvMacroCarbs = (TextView) view.findViewById(R.id.tvMacroCarbs);
        tvMacroFat = (TextView) view.findViewById(R.id.tvMacroFat);

        tvMacroEnergyPercent = (TextView) view.findViewById(R.id.tvMacroEnergyPercent);
        tvMacroProteinPercent = (TextView) view.findViewById(R.id.tvMacroProteinPercent);
        tvMacroCarbsPercent = (TextView) view.findViewById(R.id.tvMacroCarbPercent);
        tvMacroFatPercent = (TextView) view.findViewById(R.id.tvMacroFatPercent);

        // Tapping the pie shows the popup built by MainActivity.createEasyPopup, anchored to the
        // chart; a null popup shows nothing.
        pieChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EasyDialog dlg = MainActivity.createEasyPopup(getContext(), pieChart);
                if (dlg != null) {
                    dlg.show();
                }
            }
        });

    }
    /**
     * Recolors the carbs, protein and fat labels and their bar backgrounds only when the
     * FenrovoQuery user-type check is true; otherwise the layout's colors stay, and the energy bar
     * is never changed. The bar backgrounds must be GradientDrawable or the casts throw
     * ClassCastException.
     */
    public void setBackgroundColors(){
        if (FenrovoQuery.isMercolaUser()) {
            tvMacroCarbs.setTextColor(Color.parseColor("#6B2122"));
            GradientDrawable drawable = (GradientDrawable) tvMacroCarbsPercent.getBackground();
            drawable.setColor(Color.parseColor("#EE393C"));
            drawable.setStroke(1, Color.parseColor("#EE393C"));

            tvMacroProtein.setTextColor(Color.parseColor("#12335C"));
            GradientDrawable drawable1 = (GradientDrawable) tvMacroProteinPercent.getBackground();
            drawable1.setColor(Color.parseColor("#319CE9"));
            drawable1.setStroke(1, Color.parseColor("#319CE9"));

            tvMacroFat.setTextColor(Color.parseColor("#1E4136"));
            GradientDrawable drawable2 = (GradientDrawable) tvMacroFatPercent.getBackground();
            drawable2.setColor(Color.parseColor("#29AF62"));
            drawable2.setStroke(1, Color.parseColor("#29AF62"));
        }
    }

    /**
     * Overload with no fallback food or measure, so in the servings path any serving without its
     * own food adds nothing.
     */
    public void setMacros(Summary summary, int summary_type, SparseArray<Double> amounts, Serving[] servings) {
        setMacros(summary, summary_type, amounts, servings, null, null);
    }

    /**
     * @param summary
     * @param summary_type     2 to use the consumed totals of the summary, otherwise the servings are summed
     * @param providedFood     nullable
     * @param providedMeasure  nullable
     */
    public void setMacros(Summary summary, int summary_type, final SparseArray<Double> amounts
            , Serving[] servings, Food providedFood, Measure providedMeasure) {
        this.summary = summary;
        // Energy totals (cals, p, c, f, a) and gram totals (pg, cg, fg, ag); t is the energy sum
        // that decides whether the pie gets real values.
        double cals = 0, p = 0, c = 0, f = 0, a = 0;
        double pg = 0, cg = 0, fg = 0, ag = 0;
        double t = 0;

        // With no summary a toast appears and the bars, pie and panel visibility all stay as they
        // were.
        if (summary == null) {
            UIHelper.showToast(getContext(), "No summary data ...");
        } else {
            // Net-carbs preference, default true, chooses id -1205 over 205 for carb grams;
            // updateBars re-reads it so the carb label uses the same id.
            boolean netcarbs = FenrovoQuery.getBooleanPref("targets.macros.netcarbs", true);

            // Type 2 takes energies from the summary's consumed totals and grams from amounts
            // keyed by nutrient id, treating a missing key as 0; amounts must be non-null on this
            // path.
            if (summary_type == 2) {
                p = summary.getConsumed().getProtein_kcal();
                c = summary.getConsumed().getCarbs_kcal();
                f = summary.getConsumed().getFat_kcal();
                a = summary.getConsumed().getAlcohol_kcal();
                cals = summary.getConsumed().getTotal();
                if (amounts.get(203) != null) {
                    pg = amounts.get(203);
                } else {
                    pg = 0;
                }
                if (amounts.get(netcarbs ? -1205 : 205) != null) {
                    cg = amounts.get(netcarbs ? -1205 : 205);
                } else {
                    cg = 0;
                }
                if (amounts.get(204) != null) {
                    fg = amounts.get(204);
                } else {
                    fg = 0;
                }
                if (amounts.get(221) != null) {
                    ag = amounts.get(221);
                } else {
                    ag = 0;
                }
                t = summary.getConsumed().getTotal();
            } else {
                // Any other type sums every serving using its own food, or providedFood when it
                // has none; null servings leave all totals at 0.
                if (servings != null) {
                    for (Serving serving : servings) {
                        Food food = serving.getFood();
                        if (food == null) {
                            food = providedFood;
                        }
                        if (food != null) {
                            // negated nutrient ids give the energy from that macro, plain ids its amount
                            if (providedMeasure != null) {
                                cals += serving.getNutrientAmount(208, food, providedMeasure);
                                p += serving.getNutrientAmount(-203, food, providedMeasure);
                                // Carb energy always uses -205, while the carb grams below follow
                                // the net-carbs choice.
                                c += serving.getNutrientAmount(-205, food, providedMeasure);
                                f += serving.getNutrientAmount(-204, food, providedMeasure);
                                a += serving.getNutrientAmount(-221, food, providedMeasure);
                                pg += serving.getNutrientAmount(203, food, providedMeasure);
                                cg += serving.getNutrientAmount(netcarbs ? -1205 : 205, food, providedMeasure);
                                fg += serving.getNutrientAmount(204, food, providedMeasure);
                                ag += serving.getNutrientAmount(221, food, providedMeasure);
                            } else {
                                cals += serving.getNutrientAmount(208, food);
                                p += serving.getNutrientAmount(-203, food);
                                c += serving.getNutrientAmount(-205, food);
                                f += serving.getNutrientAmount(-204, food);
                                a += serving.getNutrientAmount(-221, food);
                                pg += serving.getNutrientAmount(203, food);
                                cg += serving.getNutrientAmount(netcarbs ? -1205 : 205, food);
                                fg += serving.getNutrientAmount(204, food);
                                ag += serving.getNutrientAmount(221, food);
                            }
                        }
                    }
                }
                // t sums only the four macro energies, not id 208: p=400, c=800, f=900, a=0 gives
                // t=2100 whatever cals holds.
                t = p + c + f + a;
            }

            // Bars receive energy plus carb, fat and protein grams, in updateBars' argument order.
            updateBars(cals, cg, fg, pg);

            // A zero or negative t sends all zeros to the pie. Both branches make the panel
            // visible, and the preference check below then decides.
            if (t > 0) {
                lrtMacros.setVisibility(VISIBLE);
                pieChart.setValues(p, c, f, a, pg, cg, fg, ag);
            } else {
                lrtMacros.setVisibility(VISIBLE);
                pieChart.setValues(0, 0, 0, 0, 0, 0, 0, 0);
            }


            // from the global preferences:
            boolean showMacro = FenrovoQuery.getBooleanPref("targets.macros", true);
            // The targets.macros preference (default true) decides here, but a later forceShow
            // call overrides it.
            if (showMacro) { // show summary
                lrtMacros.setVisibility(VISIBLE);
            } else {
                lrtMacros.setVisibility(GONE);
            }
        }
    }

    /**
     * Sets panel visibility directly, ignoring the targets.macros preference.
     */
    public void forceShow(boolean showMacro){
        if (showMacro) { // show summary
            lrtMacros.setVisibility(VISIBLE);
        } else {
            lrtMacros.setVisibility(GONE);
        }
    }

    /**
     * Argument order is energy, carbs, fat, protein; each bar is given its nutrient id so
     * setMacroText can look up name, unit and target.
     */
    public void updateBars(double cals, double carbs, double fat, double protein) {
        setMacroText(tvMacroEnergy, tvMacroEnergyPercent, cals, 208);
        setMacroText(tvMacroCarbs, tvMacroCarbsPercent, carbs, FenrovoQuery.getBooleanPref("targets.macros.netcarbs", true) ? -1205 : 205);
        setMacroText(tvMacroFat, tvMacroFatPercent, fat, 204);
        setMacroText(tvMacroProtein, tvMacroProteinPercent, protein, 203);
    }

    /**
     * An id with no NutrientInfo leaves label and bar untouched. With a positive target the label
     * shows amount, target and rounded percent, and the bar weight is amount/target capped at 1:
     * 150 g of a 200 g target reads 75% with weight 0.75, while 300 g reads 150% with weight 1.
     * Without a positive target the weight is 100 if a Target with a min exists, else 0, and the
     * label shows only the amount.
     */
    private void setMacroText(TextView label, TextView labelPercent, double amount, int nId){
        NutrientInfo ni = NutrientInfo.get(nId);
        if (ni != null) {
           label.setText(ni.getName());
           double t = getTargetMin(nId);
           if (t > 0) {
              double percent = 100 * amount / t;
              label.setText(ni.getName() + ": " + Utils.formatAmountMacro(amount) + " " + ni.getUnit() + "  /  "
                      + Utils.formatAmountMacro(t) + " " + ni.getUnit()
                      + " (" + Math.round(percent) + "%)");
              UIHelper.setViewWeight(labelPercent,  Math.min(1, (float)(amount / t)));
           } else {
               Target target = Target.getTarget(nId);
              if (target != null && target.getMin() != null) {
                  UIHelper.setViewWeight(labelPercent, 100);
              } else {
                  UIHelper.setViewWeight(labelPercent, 0);
              }
              label.setText(ni.getName() + ": " + Utils.formatAmountMacro(amount) + " " + ni.getUnit());
           }
        }
    }

    /**
     * With macroIndex 0 this returns the Target's own min, or 0 if there is none. Any other value
     * takes the carbs, protein, fat or energy goal from the stored summary's macro targets and
     * also writes it into the Target's min, so later Target reads see that value. Other ids fall
     * back to the Target's min.
     */
    private double getTargetMin(int nId){
        Target t = Target.getTarget(nId);
        double result = 0;
        if (FenrovoQuery.getIntPref("macroIndex", 0) == 0){
            if (t != null && t.getMin() != null) {
                result = t.getMin();
            }

        } else {
            switch (nId) {
                case -1205:
                // Both carb ids share one carb goal, so the net-carbs choice does not change the
                // target.
                case 205:
                    if (t!= null) {
                        t.setMin(summary.getMacroTargets().getCarbs());
                    }
                    result = summary.getMacroTargets().getCarbs();
                    break;
                case 203:
                    if (t!= null) {
                        t.setMin(summary.getMacroTargets().getProtein());
                    }
                    result = summary.getMacroTargets().getProtein();
                    break;
                case 204:
                    if (t!= null) {
                        t.setMin(summary.getMacroTargets().getFat());
                    }
                    result = summary.getMacroTargets().getFat();
                    break;
                case 208:
                    if (t!= null) {
                        t.setMin(summary.getMacroTargets().getEnergy());
                    }
                    result = summary.getMacroTargets().getEnergy();
                    break;
                default:
                    if (t != null && t.getMin() != null) {
                        result = t.getMin();
                    } else {
                        result = 0;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Exposes the chart so a container such as MacroSummaryDisplay can configure it directly.
     */
    public SummaryPieChart getPieChart() {
        return pieChart;
    }
}
