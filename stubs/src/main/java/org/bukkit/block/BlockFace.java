// Stand-in for Paper's org.bukkit.block.BlockFace: the six faces of a block.
package org.bukkit.block;

public enum BlockFace { NORTH, EAST, SOUTH, WEST, UP, DOWN }
