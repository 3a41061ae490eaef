package pt.henrique.tphandler.command;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import pt.henrique.tphandler.TPHandler;
import pt.henrique.tphandler.tpa.CancelReason;
import pt.henrique.tphandler.tpa.TpaRequest;
import pt.henrique.tphandler.tpa.TpaSession;
import pt.henrique.tphandler.tpa.TpaState;

/**
 * /tpdeny denies the pending request addressed to the sender or, with none, stops an accepted
 * session that is still in countdown or warmup.
 */
public class TpdenyCommand implements CommandExecutor {

    private final TPHandler plugin;

    public TpdenyCommand(TPHandler plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getLangManager().send(sender, "player-only");
            return true;
        }

        TpaRequest request = plugin.getTpaManager().getRequestForTarget(player.getUniqueId());
        if (request != null) {
            // Removed before refunding, so the expiry timer cannot find this request and refund it
            // a second time.
            plugin.getTpaManager().removeRequest(player.getUniqueId());
            Player requester = Bukkit.getPlayer(request.getSenderUuid());
            if (request.isChargedOnRequest() && requester != null && requester.isOnline()) {
                // Refunds the currently configured cost, as cancelOutgoingRequest does.
                double cost = plugin.getConfig().getDouble("tpa.cost", 400.0);
                plugin.getEconomyManager().deposit(requester, cost);
                plugin.getLangManager().send(requester, "tpa-refunded",
                        Map.of("amount", plugin.getEconomyManager().format(cost)));
            }
            plugin.getLangManager().send(player, "tpa-denied",
                    Map.of("player", requester != null ? requester.getName() : "Unknown"));
            if (requester != null && requester.isOnline()) {
                plugin.getLangManager().send(requester, "tpa-denied-sender", Map.of("player", player.getName()));
            }
            return true;
        }

        // cancelSession sends both players their messages and refunds a charged session.
        TpaSession session = plugin.getTpaManager().getSessionByTarget(player.getUniqueId());
        if (session != null && (session.getState() == TpaState.ACCEPT_COUNTDOWN || session.getState() == TpaState.WARMUP)) {
            plugin.getTpaManager().cancelSession(session, CancelReason.TARGET_DENIED);
            return true;
        }

        plugin.getLangManager().send(player, "tpa-no-pending");
        return true;
    }
}
