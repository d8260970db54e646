// Stand-in for the Paper server and its API: the base of every event.
package org.bukkit.event;

public abstract class Event {
}
