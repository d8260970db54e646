// Stand-in for the Paper server and its API: a monster mob.
package org.bukkit.entity;

public class Monster extends Mob {
}
