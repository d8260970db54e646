// Stand-in for the Paper server and its API: a phantom mob.
package org.bukkit.entity;

public class Phantom extends Mob {
}
