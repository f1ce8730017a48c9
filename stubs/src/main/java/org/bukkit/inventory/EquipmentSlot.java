// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot: the hand the plug-in damages.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }
