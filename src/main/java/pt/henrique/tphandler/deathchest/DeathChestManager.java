package pt.henrique.tphandler.deathchest;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import pt.henrique.tphandler.TPHandler;
import pt.henrique.tphandler.teleport.TeleportType;

/**
 * Teleports a player to the latest death chest through a DEATHCHEST warmup. Used by both
 * /deathchest tp and /tph dc.
 */
public class DeathChestManager {

    private final TPHandler plugin;
    private final DeathChestHook hook;
    // Players whose death-chest warmup is running, kept until its outcome arrives.
    private final Set<UUID> pendingTeleports = ConcurrentHashMap.newKeySet();

    public DeathChestManager(TPHandler plugin, DeathChestHook hook) {
        this.plugin = plugin;
        this.hook = hook;
    }

    public void teleportToLastChest(Player player) {
        // Read on every call, so a config reload toggles the feature without a restart.
        if (!hook.isAvailable() || !plugin.getConfig().getBoolean("deathchestTeleport.enabled", true)) {
            plugin.getLangManager().send(player, "deathchest-unavailable");
            return;
        }

        if (plugin.getConfig().getBoolean("combatlog.deny-if-in-combat", true)
                && !plugin.hasBypass(player, "tphandler.bypass.combat")) {
            if (plugin.getCombatLogHook().isInCombat(player)) {
                int remaining = plugin.getCombatLogHook().getRemainingSeconds(player.getUniqueId());
                if (remaining > 0) {
                    plugin.getLangManager().send(player, "combat-blocked", Map.of("seconds", String.valueOf(remaining)));
                } else {
                    plugin.getLangManager().send(player, "combat-blocked-no-time");
                }
                return;
            }
        }

        // Silently ignored while a warmup or TPA session runs, as /home is, so teleports cannot stack.
        UUID uuid = player.getUniqueId();
        if (plugin.getTeleportManager().hasActiveWarmup(uuid) || plugin.getTpaManager().hasActiveSession(uuid)) {
            return;
        }

        Location chest = hook.getLastChestLocation(uuid);
        if (chest == null) {
            plugin.getLangManager().send(player, "deathchest-not-found");
            return;
        }

        pendingTeleports.add(uuid);
        plugin.getTeleportManager().startWarmup(player, null, chest, TeleportType.DEATHCHEST,
                teleported -> pendingTeleports.remove(uuid));
    }

    /** Cancels the death-chest warmups still running, so none completes after the plugin stops. */
    public void shutdown() {
        for (UUID uuid : Set.copyOf(pendingTeleports)) {
            plugin.getTeleportManager().cancelWarmup(uuid, "teleport-failed");
        }
        pendingTeleports.clear();
    }
}
