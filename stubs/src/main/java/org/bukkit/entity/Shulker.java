// Stand-in for the Paper server and its API: a shulker mob.
package org.bukkit.entity;

public class Shulker extends Mob {
}
