// Stand-in for the Paper server and its API: a thrown snowball carrying the item it was thrown as.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class Snowball extends Projectile {

    private ItemStack item;

    public ItemStack getItem() {
        return item == null ? null : item.clone();
    }

    public void setItem(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }
}
