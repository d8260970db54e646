// Stand-in for the Paper server and its API: what a living entity wears and holds.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

public class EntityEquipment {

    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public void setHelmet(ItemStack item) {
        items.put(EquipmentSlot.HEAD, item);
    }

    public void setChestplate(ItemStack item) {
        items.put(EquipmentSlot.CHEST, item);
    }

    public void setLeggings(ItemStack item) {
        items.put(EquipmentSlot.LEGS, item);
    }

    public void setItemInMainHand(ItemStack item) {
        items.put(EquipmentSlot.HAND, item);
    }
}
