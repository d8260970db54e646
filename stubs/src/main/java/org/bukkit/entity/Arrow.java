// Stand-in for the Paper server and its API: an arrow.
package org.bukkit.entity;

public class Arrow extends AbstractArrow {
}
