// Stand-in for Paper's org.bukkit.scoreboard.Objective: a named set of scores with a display slot.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private String displayName;
    private DisplaySlot slot;
    private NumberFormat numberFormat;
    private final Map<String, Integer> scores = new LinkedHashMap<>();

    Objective(Scoreboard scoreboard, String name, String criteria, String displayName) {
        // The criteria argument is dropped; Bukkit keeps it for getCriteria.
        this.scoreboard = scoreboard; this.name = name; this.displayName = displayName;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public DisplaySlot getDisplaySlot() { return slot; }
    public NumberFormat numberFormat() { return numberFormat; }
    public void numberFormat(NumberFormat format) { numberFormat = format; }

    /** One objective per slot, as in Bukkit. */
    public void setDisplaySlot(DisplaySlot slot) {
        Objective old = slot == null ? null : scoreboard.getObjective(slot);
        if (old != null) old.slot = null;
        this.slot = slot;
    }

    public Score getScore(String entry) { return new Score(this, entry); }

    /** Stand-in only: the set scores by entry. */
    public Map<String, Integer> scores() { return scores; }
}
