// Stand-in for the Paper server and its API: a living entity, 1.8 blocks tall.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Damageable {

    private final EntityEquipment equipment = new EntityEquipment();
    private boolean collidable = true;

    /**
     * The same for every kind, unlike Paper, where height varies by entity.
     */
    public double getHeight() {
        return 1.8;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }
}
