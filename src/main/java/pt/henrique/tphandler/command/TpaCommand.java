/*
 * Handles /tpa <player>, /tpa cancel and /tpcancel. A new request passes its checks in a fixed
 * order: target online and not self, target free of another request, sender not in combat, sender
 * not busy, cooldown, funds. Only then does TpaManager record the request and both players get a
 * message. Cancelling looks for a session where the player is the requester, then the target, and
 * falls back to a plain outgoing request. Tab completion offers "cancel" and online names by
 * prefix.
 */
package pt.henrique.tphandler.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pt.henrique.tphandler.TPHandler;
import pt.henrique.tphandler.tpa.CancelReason;
import pt.henrique.tphandler.tpa.TpaRequest;
import pt.henrique.tphandler.tpa.TpaSession;
import pt.henrique.tphandler.tpa.TpaState;

public class TpaCommand implements CommandExecutor, TabCompleter {

    private final TPHandler plugin;

    public TpaCommand(TPHandler plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLangManager().send(sender, "player-only");
            return true;
        }

        if (!plugin.getConfig().getBoolean("tpa.enabled", true)) {
            return true;
        }

        // Both /tpa and /tpcancel reach this executor, so the registered command name, not the
        // typed label (which may be an alias), selects the branch.
        String cmdName = command.getName().toLowerCase();

        if (cmdName.equals("tpcancel")) {
            return handleCancel(player);
        }

        // Checked before any name lookup, so "cancel" in any letter case always means cancel and
        // is never treated as a player name.
        if (args.length >= 1 && args[0].equalsIgnoreCase("cancel")) {
            return handleCancel(player);
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /tpa <player|cancel>");
            return true;
        }

        // getPlayerExact needs the full name; a partial name returns null and gets the not-found
        // message.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            plugin.getLangManager().send(player, "player-not-found", Map.of("player", args[0]));
            return true;
        }

        if (target.equals(player)) {
            plugin.getLangManager().send(player, "self-target");
            return true;
        }

        // Requests are looked up by target UUID, so a target holds at most one incoming request
        // and a second sender gets the busy message.
        if (plugin.getTpaManager().getRequestForTarget(target.getUniqueId()) != null) {
            plugin.getLangManager().send(player, "tpa-target-busy", Map.of("player", target.getName()));
            return true;
        }

        if (plugin.getConfig().getBoolean("combatlog.deny-if-in-combat", true)
                && !plugin.hasBypass(player, "tphandler.bypass.combat")
                && plugin.getCombatLogHook().isInCombat(player)) {
            int remaining = plugin.getCombatLogHook().getRemainingSeconds(player.getUniqueId());
            if (remaining > 0) {
                plugin.getLangManager().send(player, "combat-blocked", Map.of("seconds", String.valueOf(remaining)));
            } else {
                plugin.getLangManager().send(player, "combat-blocked-no-time");
            }
            return true;
        }

        // A sender may have only one outgoing request, TPA session or teleport warmup at a time.
        if (plugin.getTpaManager().hasOutgoingRequest(player.getUniqueId())
                || plugin.getTpaManager().hasActiveSession(player.getUniqueId())
                || plugin.getTeleportManager().hasActiveWarmup(player.getUniqueId())) {
            plugin.getLangManager().send(player, "tpa-already-pending");
            return true;
        }

        if (!plugin.hasBypass(player, "tphandler.bypass.cooldown")
                && plugin.getTpaManager().isOnCooldown(player.getUniqueId())) {
            int remaining = plugin.getTpaManager().getRemainingCooldown(player.getUniqueId());
            plugin.getLangManager().send(player, "tpa-cooldown", Map.of("seconds", String.valueOf(remaining)));
            return true;
        }

        // The cost defaults to 400 when unset; charge-on-request (default false) decides whether
        // the money is taken now or at /tpaccept.
        double cost = plugin.getConfig().getDouble("tpa.cost", 400.0);
        boolean chargeOnRequest = plugin.getConfig().getBoolean("tpa.charge-on-request", false);

        // Funds are checked even when charging is deferred, so a sender who cannot pay is stopped
        // before the target is asked. When charging now, a failed withdraw also aborts before the
        // request is created.
        if (cost > 0 && !plugin.hasBypass(player, "tphandler.bypass.cost")) {
            if (!plugin.getEconomyManager().has(player, cost)) {
                plugin.getLangManager().send(player, "tpa-cannot-afford", Map.of(
                        "cost", plugin.getEconomyManager().format(cost)
                ));
                return true;
            }
            if (chargeOnRequest) {
                boolean withdrawn = plugin.getEconomyManager().withdraw(player, cost);
                if (!withdrawn) {
                    plugin.getLangManager().send(player, "tpa-cannot-afford", Map.of(
                            "cost", plugin.getEconomyManager().format(cost)
                    ));
                    return true;
                }
            }
        }

        plugin.getTpaManager().createRequest(player.getUniqueId(), target.getUniqueId());

        // The flag is set on the request just created, found again by target UUID. Example: cost
        // 400, charge-on-request on, no bypass: 400 is withdrawn above and the flag is set, so
        // /tpaccept counts 400 as already charged.
        if (chargeOnRequest && cost > 0 && !plugin.hasBypass(player, "tphandler.bypass.cost")) {
            TpaRequest request = plugin.getTpaManager().getRequestForTarget(target.getUniqueId());
            if (request != null) {
                request.setChargedOnRequest(true);
            }
        }

        // The timeout (default 60 seconds) is read here only to fill the target's message.
        int timeout = plugin.getConfig().getInt("tpa.request-timeout-seconds", 60);
        plugin.getLangManager().send(player, "tpa-request-sent", Map.of("player", target.getName()));
        plugin.getLangManager().send(target, "tpa-received", Map.of(
                "player", player.getName(),
                "timeout", String.valueOf(timeout)
        ));

        return true;
    }

    private boolean handleCancel(Player player) {
        // The requester side is checked first; only when the player is not a requester in any
        // session is the target side tried.
        TpaSession session = plugin.getTpaManager().getSessionByRequester(player.getUniqueId());
        if (session == null) {
            session = plugin.getTpaManager().getSessionByTarget(player.getUniqueId());
        }

        if (session != null) {
            TpaState state = session.getState();
            // Only these two states can be cancelled. The reason depends on who cancels: the
            // requester gives REQUESTER_CANCELLED and the target gives TARGET_DENIED.
            if (state == TpaState.ACCEPT_COUNTDOWN || state == TpaState.WARMUP) {
                boolean isRequester = player.getUniqueId().equals(session.getRequester());
                plugin.getTpaManager().cancelSession(session, isRequester ? CancelReason.REQUESTER_CANCELLED : CancelReason.TARGET_DENIED);
            } else {
                plugin.getLangManager().send(player, "tpa-cannot-cancel-now");
            }
        } else if (plugin.getTpaManager().hasOutgoingRequest(player.getUniqueId())) {
            plugin.getTpaManager().cancelOutgoingRequest(player.getUniqueId());
            plugin.getLangManager().send(player, "tpa-cancelled-by-you");
        } else {
            plugin.getLangManager().send(player, "tpa-no-active-request");
        }
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // /tpcancel takes no arguments, so nothing is suggested.
        if (command.getName().equalsIgnoreCase("tpcancel")) {
            return List.of();
        }

        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            String prefix = args[0].toLowerCase();

            if ("cancel".startsWith(prefix)) {
                completions.add("cancel");
            }

            for (Player p : Bukkit.getOnlinePlayers()) {
                // Matching is a case-insensitive prefix test that leaves out the sender; for
                // example, prefix "st" matches "Steve" and "STAN".
                if (p.getName().toLowerCase().startsWith(prefix) && !p.equals(sender)) {
                    completions.add(p.getName());
                }
            }
            return completions;
        }
        return List.of();
    }
}
