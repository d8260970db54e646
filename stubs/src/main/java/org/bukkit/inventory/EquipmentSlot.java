// Stand-in for the Paper server and its API: the slots an entity wears or holds items in.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
