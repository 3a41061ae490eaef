// Stand-in for the Bukkit API: the server behind the Bukkit statics (standin.StandInServer).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only these nine lookups, unlike Bukkit's Server, which declares many more methods.
 */
public interface Server {

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();

    OfflinePlayer getOfflinePlayer(UUID id);

    World getWorld(String name);

    PluginCommand getPluginCommand(String name);

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();
}
