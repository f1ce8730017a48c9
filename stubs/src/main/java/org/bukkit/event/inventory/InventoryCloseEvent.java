// Stand-in for Paper's org.bukkit.event.inventory.InventoryCloseEvent: a view closed, with the reason.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    /**
     * Paper's Reason has more values; this stub models three.
     */
    public enum Reason { PLAYER, OPEN_NEW, DISCONNECT }

    private final Reason reason;

    public InventoryCloseEvent(InventoryView view, Reason reason) {
        super(view);
        this.reason = reason;
    }

    public HumanEntity getPlayer() { return view.getPlayer(); }
    public Reason getReason() { return reason; }
}
