// Stand-in for the Paper server and its API: a projectile and who shot it.
package org.bukkit.entity;

public class Projectile extends Entity {

    private Entity shooter;

    public Entity getShooter() {
        return shooter;
    }

    public void setShooter(Entity shooter) {
        this.shooter = shooter;
    }
}
