// Stand-in for Paper's org.bukkit.Sound: only the sounds the plug-in plays (playing them does nothing).
package org.bukkit;

public enum Sound {
    ITEM_BOOK_PUT, ITEM_BOOK_PAGE_TURN, ENTITY_VILLAGER_YES, ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_ITEM_BREAK, ENTITY_PLAYER_LEVELUP, BLOCK_WOOD_BREAK, BLOCK_AMETHYST_BLOCK_BREAK
}
