// Stand-in for the Bukkit API: an online player (standin.StandInPlayer).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, OfflinePlayer, CommandSender {
}
