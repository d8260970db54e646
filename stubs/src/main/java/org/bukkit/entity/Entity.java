// Stand-in for the Paper server and its API: an entity; nothing moves it but the plug-in, the console or a test.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Until teleport sets a location, getLocation and getWorld throw a NullPointerException. Fire
 * ticks never count down and teleport always answers true, unlike Paper, where fire burns off each
 * tick and a failed teleport answers false.
 */
public class Entity {

    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private int fireTicks;
    private Component customName;
    private boolean customNameVisible;
    private boolean gravity = true;
    private boolean silent;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean dead;

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component customName) {
        this.customName = customName;
    }

    /**
     * The text is kept as given, section-sign colour codes included.
     */
    public void setCustomName(String name) {
        customName = name == null ? null : Component.text(name);
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Without physics nothing falls, so nothing lands by itself.
     */
    public boolean isOnGround() {
        return false;
    }

    public boolean isValid() {
        return !dead;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
    }
}
