// Stand-in for Paper's org.bukkit.enchantments.Enchantment: the one enchantment the plug-in adds.
package org.bukkit.enchantments;

public enum Enchantment { UNBREAKING }
