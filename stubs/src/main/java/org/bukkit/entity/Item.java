// Stand-in for the Paper server and its API: a dropped item stack.
package org.bukkit.entity;

public class Item extends Entity {
}
