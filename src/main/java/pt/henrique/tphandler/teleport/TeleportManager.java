package pt.henrique.tphandler.teleport;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

import pt.henrique.tphandler.TPHandler;

/**
 * Tracks at most one warmup per player. The constructor registers this as a listener, so it should
 * be constructed only once.
 */
public class TeleportManager implements Listener {

    private final TPHandler plugin;
    // Map of player UUID -> active warmup task
    private final Map<UUID, WarmupTask> activeWarmups = new ConcurrentHashMap<>();

    public TeleportManager(TPHandler plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public boolean hasActiveWarmup(UUID uuid) {
        return activeWarmups.containsKey(uuid);
    }

    public void cancelWarmup(UUID uuid, String reason) {
        // Removed before cancelling, so the onCancel callback's own remove is a no-op and the map
        // never holds a finished task.
        WarmupTask task = activeWarmups.remove(uuid);
        if (task != null && !task.isCancelled()) {
            task.cancelWarmup(reason);
        }
    }

    /**
     * Starts a warm-up countdown for a player. The {@code destination} location is teleported to
     * when the warm-up completes unless the player violates a cancellation rule — cancelled if
     * they move (when cancel-on-move is on), take damage (when cancel-on-damage is on), or enter
     * combat mid-countdown (when combatlog.cancel-if-enters-combat-during-warmup is on).
     */
    public void startWarmup(Player player, Location destination, TeleportType type) {
        startWarmup(player, null, destination, type, null);
    }

    /**
     * Starts a warm-up countdown for a player with an optional target player (for TPA).
     */
    public void startWarmup(Player player, UUID targetPlayerUuid, Location destination, TeleportType type) {
        startWarmup(player, targetPlayerUuid, destination, type, null);
    }

    /**
     * Starts a warm-up countdown with an outcome callback. {@code outcome.accept(true)} fires
     * when the player was actually teleported; {@code outcome.accept(false)} fires when the
     * warm-up was cancelled or the player/target went offline.
     */
    public void startWarmup(Player player, UUID targetPlayerUuid, Location destination,
                            TeleportType type, Consumer<Boolean> outcome) {
        UUID uuid = player.getUniqueId();

        // If an existing warmup exists, cancel it first
        if (hasActiveWarmup(uuid)) {
            // The replaced warmup ends with no cancel message, since the player did not move, and
            // its outcome callback receives false before the new countdown starts.
            cancelWarmup(uuid, null);
        }

        // Not clamped here, unlike WarmupTask, which treats negatives as 0, so a negative setting
        // is announced as-is.
        int warmupSeconds = plugin.getConfig().getInt("teleport.warmup-seconds", 5);

        plugin.getLangManager().send(player, "warmup-start",
                Map.of("time", String.valueOf(warmupSeconds)));

        WarmupTask task = new WarmupTask(plugin, uuid, targetPlayerUuid, destination, type,
                // onComplete: 1. clear the player from the map 2. teleport.
                warmup -> {
                    activeWarmups.remove(uuid);
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null && p.isOnline()) {
                        Location dest = warmup.getDestination();
                        // TPA: if the target went offline during warmup, cancel.
                        if (warmup.getTargetPlayerUuid() != null && warmup.getType() == TeleportType.TPA) {
                            Player target = Bukkit.getPlayer(warmup.getTargetPlayerUuid());
                            if (target == null || !target.isOnline()) {
                                plugin.getLangManager().send(p, "warmup-cancelled-target-offline");
                                report(outcome, false);
                                return;
                            }
                            dest = target.getLocation(); // Target's current location
                        }
                        // teleport can return false, for example when another plugin cancels the
                        // teleport event. The outcome reports that result.
                        boolean teleported = p.teleport(dest);
                        plugin.getLangManager().send(p, teleported ? "warmup-teleported" : "teleport-failed");
                        report(outcome, teleported);
                    } else {
                        report(outcome, false);
                    }
                },
                // onCancel: 1. clear the player from the map 2. feedback courtesy of the warm-up
                // task.
                warmup -> {
                    activeWarmups.remove(uuid);
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null && p.isOnline() && warmup.getCancelReason() != null) {
                        warmup.sendCancelFeedback(p, warmup.getCancelReason());
                    }
                    // The outcome is reported even when the player is offline and no feedback is
                    // sent.
                    report(outcome, false);
                });

        // Registered before scheduling, so the task's first tick finds and removes its own entry.
        activeWarmups.put(uuid, task);
        task.start();
    }

    private static void report(Consumer<Boolean> outcome, boolean success) {
        if (outcome != null) outcome.accept(success);
    }

    /**
     * MONITOR with ignoreCancelled: this reacts only to damage that survived other plugins'
     * handling and never alters the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent event) {
        // Read on every event, so a config reload toggles this without a restart.
        if (!plugin.getConfig().getBoolean("teleport.cancel-on-damage", true)) return;
        if (!(event.getEntity() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();

        // Cancel the active warmup when the player takes damage
        if (activeWarmups.containsKey(uuid)) {
            cancelWarmup(uuid, "warmup-cancelled-damage");
        }
    }
}
