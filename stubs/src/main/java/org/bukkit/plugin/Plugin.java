// Stand-in for the Bukkit API: a loaded plug-in (org.bukkit.plugin.java.JavaPlugin).
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
