// Stand-in for the Paper server and its API: slots over one or more slot arrays, so a double chest writes through to both halves.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[][] parts;

    public Inventory(InventoryHolder holder, ItemStack[]... parts) {
        this.holder = holder;
        this.parts = parts;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return Arrays.stream(parts).mapToInt(part -> part.length).sum();
    }

    public ItemStack getItem(int slot) {
        for (ItemStack[] part : parts) {
            if (slot < part.length) return part[slot];
            slot -= part.length;
        }
        throw new ArrayIndexOutOfBoundsException(slot);
    }

    public void setItem(int slot, ItemStack item) {
        for (ItemStack[] part : parts) {
            if (slot < part.length) {
                part[slot] = item;
                return;
            }
            slot -= part.length;
        }
        throw new ArrayIndexOutOfBoundsException(slot);
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }

    public void clear() {
        for (ItemStack[] part : parts) {
            Arrays.fill(part, null);
        }
    }

    /**
     * Puts each item in the first empty slot; what does not fit is answered by its argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftOver = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // Never merges into a part-filled matching stack, unlike Paper, which fills those
            // first and splits oversized stacks.
            int slot = Arrays.asList(getContents()).indexOf(null);
            if (slot < 0) {
                leftOver.put(i, items[i]);
            } else {
                setItem(slot, items[i]);
            }
        }
        return leftOver;
    }
}
