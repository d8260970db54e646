// Stand-in for the Paper server and its API: an arrow's damage, critical flag, pickup rule and pierce level.
package org.bukkit.entity;

public class AbstractArrow extends Projectile {

    public enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    private double damage = 2.0;
    private boolean critical;
    private PickupStatus pickupStatus = PickupStatus.ALLOWED;
    private int pierceLevel;

    public void setDamage(double damage) {
        this.damage = damage;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public void setPickupStatus(PickupStatus pickupStatus) {
        this.pickupStatus = pickupStatus;
    }

    public void setPierceLevel(int pierceLevel) {
        this.pierceLevel = pierceLevel;
    }
}
