// Stand-in for the Bukkit API: whoever types a command; as in Paper, an Adventure Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    /** Legacy text; § colour codes are stripped on the way out. */
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
