// Stand-in for the Bukkit API: a command with its plugin.yml usage.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {

    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Bukkit's fallback: online player names that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        if (args.length == 0) {
            return names;
        }
        String last = args[args.length - 1].toLowerCase();
        // Unlike Bukkit, which skips players the sending player cannot see, this lists every
        // online player.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(last)) {
                names.add(player.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
