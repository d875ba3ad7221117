package com.ixtalor.core.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through only input that keeps the text a number with at most decimalDigits decimals; 0
 * allows integers only.
 */
public class NumberDigitFilter implements InputFilter {
    private final String pattern;

    public NumberDigitFilter(int decimalDigits) {
        // With 2 decimals, "12.", "12.3" and ".5" match but "12.345" does not. The empty text
        // always matches, so clearing the field is allowed.
        this.pattern = decimalDigits > 0 ? "\\d*(\\.\\d{0," + decimalDigits + "})?" : "\\d*";
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This is the text as it would be after the edit. Returning "" drops the whole edit, and
        // returning null keeps it.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        return result.matches(pattern) ? null : "";
    }
}
