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
 * /tphandler (alias /tph): reload re-reads config.yml and the lang files; dc is the death-chest
 * teleport for servers where /deathchest belongs to another plugin.
 */
public class TPHandlerCommand implements CommandExecutor, TabCompleter {

    private final TPHandler plugin;

    public TPHandlerCommand(TPHandler plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        String sub = args.length >= 1 ? args[0].toLowerCase() : "";
        switch (sub) {
            case "reload" -> {
                // The console holds every permission, so it can always reload.
                if (!sender.hasPermission("tphandler.admin")) {
                    plugin.getLangManager().send(sender, "no-permission");
                    return true;
                }
                // The config is re-read first, so load() picks up a changed locale.
                plugin.reloadConfig();
                plugin.getLangManager().load();
                plugin.getLangManager().send(sender, "reload-success");
            }
            case "dc" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getLangManager().send(sender, "player-only");
                    return true;
                }
                plugin.getDeathChestManager().teleportToLastChest(player);
            }
            default -> plugin.getLangManager().send(sender, "tphandler-usage");
        }
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            return List.of("reload", "dc").stream().filter(s -> s.startsWith(prefix)).toList();
        }
        return List.of();
    }
}
