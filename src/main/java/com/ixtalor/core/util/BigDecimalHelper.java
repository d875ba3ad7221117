package com.ixtalor.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic without binary floating-point error, e.g. add(0.1, 0.2) is 0.3.
 */
public class BigDecimalHelper {

    public static double add(double a, double b) {
        // valueOf goes through Double.toString, so 0.1 enters as exactly 0.1.
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double subtract(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double multiply(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    public static Number multiplyOperation(Number a, Number b) {
        // Returned unrounded, at the combined scale of both factors.
        return new BigDecimal(a.toString()).multiply(new BigDecimal(b.toString()));
    }

    /**
     * The number in the text; null, empty or non-numeric text gives 0.
     */
    public static BigDecimal format(String text) {
        try {
            // Null text throws a NullPointerException here, which is caught and also gives 0.
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * The amount with exactly scale decimals, e.g. (35, 2, DOWN) gives "35.00".
     */
    public static String formatAmount(Number amount, int scale, RoundingMode mode) {
        // toPlainString avoids exponent notation, e.g. 1E+3 at scale 0 gives "1000".
        return new BigDecimal(amount.toString()).setScale(scale, mode).toPlainString();
    }

    public static String getCurrencySymbol() {
        return "￥";
    }
}
