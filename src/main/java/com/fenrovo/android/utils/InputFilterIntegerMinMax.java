/*
 * Rejects any text edit that would leave a non-integer or out-of-range number in the field.
 */
package com.fenrovo.android.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the field stays empty or holds an int within [min, max].
 */
public class InputFilterIntegerMinMax implements InputFilter {

    private final int min;
    private final int max;

    public InputFilterIntegerMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would read after the edit: the kept start, the inserted text, then
        // the kept end.
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty())
            return null;
        try {
            // A lone "-" or a value outside the int range throws and is refused; with min 10, the
            // first digit "1" is refused.
            int value = Integer.parseInt(result);
            if (value >= min && value <= max)
                return null;
        } catch (NumberFormatException e) {
        }
        // An empty string drops the inserted text; null accepts it as typed.
        return "";
    }
}
