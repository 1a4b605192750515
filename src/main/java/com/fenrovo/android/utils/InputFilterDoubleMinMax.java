package com.fenrovo.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the field stays empty or holds a number within [min, max]; a trailing
 * "." is allowed while typing.
 */
public class InputFilterDoubleMinMax implements InputFilter {

    private final double min;
    private final double max;

    public InputFilterDoubleMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty())
            return null;
        try {
            double value = Double.parseDouble(result.endsWith(".") ? result + "0" : result);
            if (value >= min && value <= max)
                return null;
        } catch (NumberFormatException e) {
        }
        return "";
    }
}
