// Stand-in for the Bukkit API: suggests the last argument of a command being typed.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /** Null lets the server fall back to online player names. */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
