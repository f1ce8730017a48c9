// Stand-in for Paper's io.papermc.paper.scoreboard.numbers.NumberFormat: how a sidebar shows scores.
package io.papermc.paper.scoreboard.numbers;

public final class NumberFormat {
    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {}

    /** Scores are not shown at all. */
    public static NumberFormat blank() { return BLANK; }
}
