/*
 * Turns a millisecond span into a short localized text of at most the two largest non-zero units,
 * each number followed directly by its unit text from QuietMarketMessages.
 */
package com.bribetro.market.util;

import com.bribetro.market.QuietMarketMessages;

import org.bukkit.command.CommandSender;

public final class DurationFormatter {

    private DurationFormatter() {
    }

    /**
     * Sub-second remainders are dropped. For example 3,661,000 ms is 1 h 1 min 1 s, and only "1"
     * plus the hour text and "1" plus the minute text are emitted. Units skipped as zero don't
     * count toward the two.
     */
    public static String format(long millis, CommandSender sender) {
        long seconds = millis / 1000;
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        long[] values = {days, hours, minutes, secs};
        String[] units = {
                "quietmarket.duration.day",
                "quietmarket.duration.hour",
                "quietmarket.duration.minute",
                "quietmarket.duration.second"
        };

        StringBuilder out = new StringBuilder();
        int emitted = 0;
        for (int i = 0; i < values.length && emitted < 2; i++) {
            if (values[i] == 0) {
                continue;
            }
            if (emitted > 0) {
                out.append(' ');
            }
            out.append(values[i]).append(QuietMarketMessages.text(sender, units[i], QuietMarketMessages.no()));
            emitted++;
        }
        // Spans under one second would otherwise give an empty string, so they show zero seconds
        // instead.
        if (emitted == 0) {
            return 0 + QuietMarketMessages.text(sender, units[3], QuietMarketMessages.no());
        }
        return out.toString();
    }
}
