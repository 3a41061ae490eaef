// Stand-in for the Bukkit API: the base of every event the server dispatches.
package org.bukkit.event;

public abstract class Event {
}
