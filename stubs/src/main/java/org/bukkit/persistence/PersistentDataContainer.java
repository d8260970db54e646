// Stand-in for the Paper server and its API: typed values stored on an item under namespaced keys.
package org.bukkit.persistence;

import java.util.HashMap;

import org.bukkit.NamespacedKey;

/**
 * get answers null when the stored value is of another type, where Paper throws
 * IllegalArgumentException, and set ignores its type argument.
 */
public class PersistentDataContainer implements Cloneable {

    private HashMap<NamespacedKey, Object> values = new HashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key, value);
    }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PersistentDataContainer clone() {
        try {
            PersistentDataContainer copy = (PersistentDataContainer) super.clone();
            copy.values = (HashMap<NamespacedKey, Object>) values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
