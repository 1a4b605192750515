/*
 * Pairs each Measure of a Food with that Food so list widgets can show measures through toString,
 * which delegates to Measure.toStringWithGrams(food). makeAdapterList builds one wrapper per
 * measure, in getMeasures order.
 */
package com.fenrovo.android.ui.adapters;

import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Measure;

import java.util.ArrayList;
import java.util.List;

public class MeasureFoodAdapter {

    private Measure m;
    private Food food;

    public MeasureFoodAdapter(Measure m, Food food){
        this.m = m;
        this.food = food;
    }

    public Measure getMeasure() {
        return m;
    }

    public Food getFood() {
        return food;
    }

    @Override
    public String toString(){
        return m.toStringWithGrams(food);

    }

    public static List<MeasureFoodAdapter> makeAdapterList(Food food) {
        List<MeasureFoodAdapter> ret = new ArrayList<>();
        for (Measure m : food.getMeasures()) {
            ret.add(new MeasureFoodAdapter(m, food));
        }
        return ret;
    }
}
