/*
 * Handles /sethome in two asynchronous phases. planSetHome decides whether this set is free or
 * charged, and the main thread withdraws money if needed. commitSetHome then stores the location
 * captured when the command ran. A final main-thread step picks one of three messages.
 */
package pt.henrique.tphandler.command;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import pt.henrique.tphandler.TPHandler;

public class SetHomeCommand implements CommandExecutor {

    private final TPHandler plugin;

    public SetHomeCommand(TPHandler plugin) {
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

        // Cloned now, so the home is the spot where the command was typed and not wherever the
        // player stands when the async plan completes.
        Location location = player.getLocation().clone();
        plugin.getHomeManager().planSetHome(player.getUniqueId()).thenAccept(plan ->
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;

                // Short-circuit order matters: withdraw runs only for a charged plan when the
                // player lacks the cost bypass. A failed withdraw stops here before anything is
                // stored, and the message shows the free-set limit and the price.
                if (plan.isCharged()
                        && !plugin.hasBypass(player, "tphandler.bypass.cost")
                        && !plugin.getEconomyManager().withdraw(player, plan.cost())) {
                    plugin.getLangManager().send(player, "sethome-not-enough-money",
                            Map.of("max", String.valueOf(plan.freeSets()),
                                    "cost", plugin.getEconomyManager().format(plan.cost())));
                    return;
                }

                // True only when money was actually taken above. Example: charged plan, no bypass,
                // withdraw succeeded gives charged = true and "sethome-charged"; charged plan with
                // bypass gives false and "sethome-success"; a free plan gives "sethome-free" with
                // its counters.
                boolean charged = plan.isCharged() && !plugin.hasBypass(player, "tphandler.bypass.cost");

                plugin.getHomeManager().commitSetHome(player.getUniqueId(), location).thenRun(() ->
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (!player.isOnline()) return;

                        if (charged) {
                            // Copied into a HashMap so the cost key can be added without touching
                            // plan.counters().
                            Map<String, String> placeholders = new HashMap<>(plan.counters());
                            placeholders.put("cost", plugin.getEconomyManager().format(plan.cost()));
                            plugin.getLangManager().send(player, "sethome-charged", placeholders);
                        } else if (plan.isCharged()) {
                            plugin.getLangManager().send(player, "sethome-success");
                        } else {
                            plugin.getLangManager().send(player, "sethome-free", plan.counters());
                        }
                    })
                );
            })
        );

        return true;
    }
}
