/*
 * Handles /home. After the player, feature, combat and busy checks it loads the stored home
 * asynchronously, moves back onto the main server thread, and starts a HOME warmup toward the
 * saved location.
 */
package pt.henrique.tphandler.command;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import pt.henrique.tphandler.TPHandler;
import pt.henrique.tphandler.teleport.TeleportType;

public class HomeCommand implements CommandExecutor {

    private final TPHandler plugin;

    public HomeCommand(TPHandler plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLangManager().send(sender, "player-only");
            return true;
        }

        if (!plugin.getConfig().getBoolean("home.enabled", true)) {
            return true;
        }

        // The combat gate applies only when the config flag is on (default true) and the player
        // lacks the combat bypass. A remaining time of 0 or less picks the message without
        // seconds.
        if (plugin.getConfig().getBoolean("combatlog.deny-if-in-combat", true)
                && !plugin.hasBypass(player, "tphandler.bypass.combat")) {
            if (plugin.getCombatLogHook().isInCombat(player)) {
                int remaining = plugin.getCombatLogHook().getRemainingSeconds(player.getUniqueId());
                if (remaining > 0) {
                    plugin.getLangManager().send(player, "combat-blocked", Map.of("seconds", String.valueOf(remaining)));
                } else {
                    plugin.getLangManager().send(player, "combat-blocked-no-time");
                }
                return true;
            }
        }

        // Returns with no message when a warmup or TPA session is already running, so a second
        // teleport cannot start on top of it.
        if (plugin.getTeleportManager().hasActiveWarmup(player.getUniqueId()) ||
                plugin.getTpaManager().hasActiveSession(player.getUniqueId())) {
            return true;
        }

        // The future's callback may run on whichever thread completes it, so the work is
        // rescheduled with runTask onto the main server thread, where Bukkit player and teleport
        // calls belong.
        plugin.getHomeManager().getHome(player.getUniqueId()).thenAccept(record ->
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The player may have logged out while the lookup ran.
                if (!player.isOnline()) return;

                if (record == null) {
                    plugin.getLangManager().send(player, "no-home-set");
                    return;
                }

                Location location = record.toLocation();
                // A null from toLocation is reported as the home's world not being found.
                if (location == null) {
                    plugin.getLangManager().send(player, "home-world-not-found");
                    return;
                }

                plugin.getTeleportManager().startWarmup(player, location, TeleportType.HOME);
            })
        );

        return true;
    }
}
