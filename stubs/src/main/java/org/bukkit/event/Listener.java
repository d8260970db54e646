// Stand-in for the Paper server and its API: a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
