// Stand-in for the Paper server and its API: a slime mob.
package org.bukkit.entity;

public class Slime extends Mob {
}
