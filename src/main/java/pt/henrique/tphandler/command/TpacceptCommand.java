/*
 * Handles /tpaccept for the player holding an incoming request. It checks that the requester is
 * still online and runs the combat checks on both players. It takes payment now unless the money
 * was taken at request time, then removes the request and passes the charged amount into
 * TpaManager's accepted flow.
 */
package pt.henrique.tphandler.command;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import pt.henrique.tphandler.TPHandler;
import pt.henrique.tphandler.tpa.TpaRequest;

public class TpacceptCommand implements CommandExecutor {

    private final TPHandler plugin;

    public TpacceptCommand(TPHandler plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLangManager().send(sender, "player-only");
            return true;
        }

        // Requests are keyed by target, so the accepting player's UUID finds their single pending
        // request.
        TpaRequest request = plugin.getTpaManager().getRequestForTarget(player.getUniqueId());
        if (request == null) {
            plugin.getLangManager().send(player, "tpa-no-pending");
            return true;
        }

        // When the requester has left, the stale request is removed so a new one can reach this
        // player.
        Player requester = Bukkit.getPlayer(request.getSenderUuid());
        if (requester == null || !requester.isOnline()) {
            plugin.getLangManager().send(player, "player-not-found", Map.of("player", "Unknown"));
            plugin.getTpaManager().removeRequest(player.getUniqueId());
            return true;
        }

        // The accepting player's combat state uses its own flag and message; the requester's check
        // below uses the general combat flag and only tells the accepting player.
        if (plugin.getConfig().getBoolean("combatlog.deny-tpaccept-if-target-in-combat", true)
                && !plugin.hasBypass(player, "tphandler.bypass.combat")
                && plugin.getCombatLogHook().isInCombat(player)) {
            int remaining = plugin.getCombatLogHook().getRemainingSeconds(player.getUniqueId());
            if (remaining > 0) {
                plugin.getLangManager().send(player, "combat-target-blocked", Map.of("seconds", String.valueOf(remaining)));
            } else {
                plugin.getLangManager().send(player, "combat-blocked-no-time");
            }
            return true;
        }

        if (plugin.getConfig().getBoolean("combatlog.deny-if-in-combat", true)
                && !plugin.hasBypass(requester, "tphandler.bypass.combat")
                && plugin.getCombatLogHook().isInCombat(requester)) {
            plugin.getLangManager().send(player, "tpa-target-cannot-accept");
            return true;
        }

        double cost = plugin.getConfig().getDouble("tpa.cost", 400.0);
        boolean chargeOnRequest = plugin.getConfig().getBoolean("tpa.charge-on-request", false);
        double chargedAmount = 0.0;

        // Deferred charging: with charge-on-request off, the requester pays here. A failed has or
        // withdraw messages both players, removes the request and stops; success records the
        // amount and tells the requester.
        if (!chargeOnRequest && cost > 0 && !plugin.hasBypass(requester, "tphandler.bypass.cost")) {
            if (!plugin.getEconomyManager().has(requester, cost)) {
                plugin.getLangManager().send(player, "tpa-target-cannot-accept");
                plugin.getLangManager().send(requester, "tpa-cannot-afford", Map.of(
                        "cost", plugin.getEconomyManager().format(cost)
                ));
                plugin.getTpaManager().removeRequest(player.getUniqueId());
                return true;
            }
            boolean withdrawn = plugin.getEconomyManager().withdraw(requester, cost);
            if (!withdrawn) {
                plugin.getLangManager().send(player, "tpa-target-cannot-accept");
                plugin.getLangManager().send(requester, "tpa-cannot-afford", Map.of(
                        "cost", plugin.getEconomyManager().format(cost)
                ));
                plugin.getTpaManager().removeRequest(player.getUniqueId());
                return true;
            }
            chargedAmount = cost;
            plugin.getLangManager().send(requester, "tpa-cost-charged", Map.of(
                    "cost", plugin.getEconomyManager().format(cost)
            ));
        }

        // When the money was taken at request time, the request's flag confirms it. Example: cost
        // 400 and the flag set gives chargedAmount 400; a requester who had the cost bypass then
        // has no flag and stays at 0.0.
        if (chargeOnRequest && request.isChargedOnRequest() && cost > 0) {
            chargedAmount = cost;
        }

        // The request is removed before the flow starts, so the same request cannot be accepted
        // twice and the player can receive a new one.
        plugin.getTpaManager().removeRequest(player.getUniqueId());

        plugin.getLangManager().send(player, "tpa-accepted", Map.of("player", requester.getName()));
        // chargedAmount is 0.0 whenever nothing was taken, whether the teleport was free, bypassed
        // or not flagged.
        plugin.getTpaManager().startAcceptedFlow(requester.getUniqueId(), player.getUniqueId(), chargedAmount);

        return true;
    }
}
