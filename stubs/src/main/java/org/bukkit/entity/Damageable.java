// Stand-in for the Paper server and its API: an entity with health; at 0 it is dead and gone from the world.
package org.bukkit.entity;

public class Damageable extends Entity {

    private double health = 20;

    public double getHealth() {
        return health;
    }

    public void damage(double amount) {
        damage(amount, null);
    }

    public void damage(double amount, Entity source) {
        if (isInvulnerable() || isDead()) return;
        health = Math.max(0, health - amount);
        if (health == 0) remove();
    }
}
