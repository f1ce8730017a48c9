/*
 * Parses amounts typed with an optional k/m/b/t multiplier, counts their digits, and prints
 * amounts in short form with thousand-step suffixes.
 */
package com.bribetro.market.util;

public final class PriceFormatter {

    private static final String[] SUFFIXES = {"", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "O", "N"};

    public static final int MAX_DIGITS = 15;

    private PriceFormatter() {
    }

    /**
     * Counts every digit, including any after a decimal point, after dropping leading zeros but
     * keeping at least one digit: "0007" gives 1, "000" gives 1, "1,250.5" gives 5.
     */
    public static int integerDigitCount(String rawInput) {
        String digitsOnly = rawInput.replaceAll("[^0-9]", "");
        digitsOnly = digitsOnly.replaceFirst("^0+(?=.)", "");
        return digitsOnly.length();
    }

    /**
     * The suffix is case-insensitive: "2.5k" gives 2500.0, and "10" has no suffix so the whole
     * string is parsed. Empty input and text Double.parseDouble rejects throw
     * NumberFormatException.
     */
    public static double parseAmount(String rawInput) {
        String trimmed = rawInput.trim();
        if (trimmed.isEmpty()) {
            throw new NumberFormatException("empty input");
        }
        char last = Character.toLowerCase(trimmed.charAt(trimmed.length() - 1));
        long multiplier = switch (last) {
            case 'k' -> 1_000L;
            case 'm' -> 1_000_000L;
            case 'b' -> 1_000_000_000L;
            case 't' -> 1_000_000_000_000L;
            default -> 1L;
        };
        String numberPart = multiplier == 1L ? trimmed : trimmed.substring(0, trimmed.length() - 1);
        return Double.parseDouble(numberPart) * multiplier;
    }

    /**
     * Below 1000 the value is rounded to two decimals (12.345 gives "12.35"). Otherwise tier is
     * the number of thousand steps: 1,234,567 has log10 about 6.09, so tier 2, and 1.234567
     * floored to one decimal prints "1.2M". Tiers past the table use its last suffix.
     */
    public static String abbreviate(double amount) {
        double magnitude = Math.abs(amount);
        if (magnitude < 1000.0) {
            return trimTrailingZero(Math.round(amount * 100.0) / 100.0);
        }
        int tier = (int) (Math.log10(magnitude) / 3.0);
        if (tier >= SUFFIXES.length) {
            tier = SUFFIXES.length - 1;
        }
        double scaled = amount / Math.pow(1000.0, tier);
        return trimTrailingZero(Math.floor(scaled * 10.0) / 10.0) + SUFFIXES[tier];
    }

    /**
     * Whole values print without ".0", so 5.0 prints as "5".
     */
    private static String trimTrailingZero(double value) {
        if (value == Math.floor(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }
}
