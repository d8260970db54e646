// Stand-in for the Paper server and its API: an armour stand with its equipment locks.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.EquipmentSlot;

/**
 * The flags and equipment locks are only stored and nothing here reads them back, unlike Paper,
 * where getters such as isMarker and hasEquipmentLock report them.
 */
public class ArmorStand extends LivingEntity {

    public enum LockType { ADDING_OR_CHANGING, REMOVING_OR_CHANGING, ADDING }

    private final Map<EquipmentSlot, Set<LockType>> locks = new EnumMap<>(EquipmentSlot.class);
    private boolean invisible;
    private boolean marker;
    private boolean small;
    private boolean arms;
    private boolean basePlate = true;

    public void addEquipmentLock(EquipmentSlot slot, LockType lockType) {
        locks.computeIfAbsent(slot, s -> EnumSet.noneOf(LockType.class)).add(lockType);
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public void setArms(boolean arms) {
        this.arms = arms;
    }

    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }
}
