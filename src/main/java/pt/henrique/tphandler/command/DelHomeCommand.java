package pt.henrique.tphandler.command;

import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import pt.henrique.tphandler.TPHandler;

/**
 * /delhome: deletes the saved home. The /sethome count is left alone, so deleting and setting
 * again does not give back a free set.
 */
public class DelHomeCommand implements CommandExecutor {

    private final TPHandler plugin;

    public DelHomeCommand(TPHandler plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLangManager().send(sender, "player-only");
            return true;
        }

        // A disabled feature returns silently, as /home and /sethome do.
        if (!plugin.getConfig().getBoolean("home.enabled", true)) {
            return true;
        }

        // The delete runs only when a home exists; the reply comes back to the main thread.
        plugin.getHomeManager().hasHome(player.getUniqueId())
                .thenCompose(hasHome -> hasHome
                        ? plugin.getHomeManager().deleteHome(player.getUniqueId()).thenApply(v -> true)
                        : CompletableFuture.completedFuture(false))
                .thenAccept(deleted -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    plugin.getLangManager().send(player, deleted ? "home-deleted" : "no-home-set");
                }));

        return true;
    }
}
