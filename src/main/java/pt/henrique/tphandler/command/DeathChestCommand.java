/*
 * Handles /deathchest, where the only subcommand is tp, matched ignoring case. A player who sends
 * it is passed to the death-chest manager, which makes its own checks before it starts the
 * teleport. Any other input gets the usage or player-only message. Tab completion offers tp for
 * the first argument only.
 */
package pt.henrique.tphandler.command;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pt.henrique.tphandler.TPHandler;

/**
 * /deathchest tp, bound only when TPHandler owns the name (see TPHandler.registerDeathChestCommand).
 */
public class DeathChestCommand implements CommandExecutor, TabCompleter {

    private final TPHandler plugin;

    public DeathChestCommand(TPHandler plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Usage is checked before the sender type, so a bare /deathchest from the console shows
        // usage. Any arguments after tp are ignored.
        if (args.length < 1 || !args[0].equalsIgnoreCase("tp")) {
            plugin.getLangManager().send(sender, "deathchest-usage");
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.getLangManager().send(sender, "player-only");
            return true;
        }
        // Availability, combat and running warmups are all checked inside teleportToLastChest, not
        // here.
        plugin.getDeathChestManager().teleportToLastChest(player);
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Lowercasing lets "T" complete: "tp".startsWith("t") is true, and an empty argument
        // matches too. An empty list, not null, keeps later arguments from getting suggestions.
        if (args.length == 1 && "tp".startsWith(args[0].toLowerCase())) {
            return List.of("tp");
        }
        return List.of();
    }
}
