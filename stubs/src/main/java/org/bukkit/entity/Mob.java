// Stand-in for the Paper server and its API: a mob with a target; without mob AI it targets only what it is told to.
package org.bukkit.entity;

public class Mob extends LivingEntity {

    private LivingEntity target;

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
