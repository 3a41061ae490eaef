// Stand-in for the Bukkit API: plug-ins by name and event dispatch (standin.StandInPluginManager).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** The enabled plug-in of that exact name, or null. */
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
