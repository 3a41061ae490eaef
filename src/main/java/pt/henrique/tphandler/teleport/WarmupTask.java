/*
 * Counts down a teleport warm-up tick by tick and then either completes it or cancels it. The
 * constructor snapshots config settings and the start location, and start() shows an optional boss
 * bar and schedules run() every tick. Each run() checks player presence, movement, combat and,
 * with a target, the target's presence and combat. It then advances the count, sends per-second
 * feedback and calls onComplete after warmupSeconds*20 ticks. cancelWarmup stops the task once and
 * calls onCancel; TeleportManager supplies both callbacks and performs the teleport.
 */
package pt.henrique.tphandler.teleport;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import pt.henrique.tphandler.TPHandler;

public class WarmupTask extends BukkitRunnable {

    private final TPHandler plugin;
    private final UUID playerUuid;
    private final UUID targetPlayerUuid; // nullable
    private final Location destination;
    private final TeleportType type;
    private final int warmupSeconds;
    private final Location startLocation;
    private final Consumer<WarmupTask> onComplete;
    private final Consumer<WarmupTask> onCancel;

    private int ticksElapsed = 0;
    private int lastAnnouncedSecond = -1;
    private boolean cancelled = false;
    private String cancelReason = null;
    private BossBar bossBar = null;

    private final boolean cancelOnMove;
    private final boolean cancelOnCombat;
    private final boolean cancelOnTargetCombat;
    private final String movementStrict;
    private final String feedbackMode;

    public WarmupTask(TPHandler plugin, UUID playerUuid, UUID targetPlayerUuid, Location destination, TeleportType type, Consumer<WarmupTask> onComplete, Consumer<WarmupTask> onCancel) {
        this.plugin = plugin;
        this.playerUuid = playerUuid;
        this.targetPlayerUuid = targetPlayerUuid;
        this.destination = destination;
        this.type = type;
        this.onComplete = onComplete;
        this.onCancel = onCancel;
        // Negative settings clamp to 0; the first run() then completes at once, since ticksElapsed
        // 1 >= 0, and no countdown is sent because remainingSeconds is 0.
        this.warmupSeconds = Math.max(0, plugin.getConfig().getInt("teleport.warmup-seconds", 5));
        this.cancelOnMove = plugin.getConfig().getBoolean("teleport.cancel-on-move", true);
        this.cancelOnCombat = plugin.getConfig().getBoolean("combatlog.cancel-if-enters-combat-during-warmup", true);
        this.cancelOnTargetCombat = plugin.getConfig().getBoolean("combatlog.cancel-if-target-enters-combat-during-warmup", true);
        this.movementStrict = plugin.getConfig().getString("teleport.movement-strict", "BLOCK");
        this.feedbackMode = plugin.getConfig().getString("teleport.feedback.mode", "ACTIONBAR");

        // The start point is taken here, not in start(); if the player is offline now it stays
        // null and the movement check is skipped for the whole warm-up.
        Player player = Bukkit.getPlayer(playerUuid);
        if (player != null) {
            this.startLocation = player.getLocation().clone();
        } else {
            this.startLocation = null;
        }
    }

    public void start() {
        Player player = Bukkit.getPlayer(playerUuid);
        if ("BOSSBAR".equalsIgnoreCase(feedbackMode) && player != null) {
            bossBar = createBossBar(player, warmupSeconds);
            player.showBossBar(bossBar);
        }
        // Period 1 tick, so run() is called once per server tick and 20 calls make one second.
        runTaskTimer(plugin, 0L, 1L);
    }

    @Override
    public void run() {
        Player player = Bukkit.getPlayer(playerUuid);
        if (player == null || !player.isOnline()) {
            // An offline player also gets the target-offline key, but TeleportManager's cancel
            // callback sends feedback only to online players, so only the outcome is reported.
            cancelWarmup("warmup-cancelled-target-offline");
            return;
        }

        // 1. Check movement cancel (before waiting or teleporting)
        if (cancelOnMove && startLocation != null) {
            Location currentLoc = player.getLocation();
            boolean moved;
            // Both modes compare only x, y and z, so turning the head never cancels; in BLOCK mode
            // a step from x 10.2 to 10.9 is ignored, while 10.9 to 11.0 changes the floored block
            // coordinate and cancels.
            if ("EXACT".equalsIgnoreCase(movementStrict)) {
                // EXACT: cancel on any movement, even within the current block.
                moved = currentLoc.getX() != startLocation.getX()
                        || currentLoc.getY() != startLocation.getY()
                        || currentLoc.getZ() != startLocation.getZ();
            } else {
                // BLOCK (default): only cancel if the player crosses a block boundary.
                moved = currentLoc.getBlockX() != startLocation.getBlockX()
                        || currentLoc.getBlockY() != startLocation.getBlockY()
                        || currentLoc.getBlockZ() != startLocation.getBlockZ();
            }
            if (moved) {
                cancelWarmup("warmup-cancelled-moved");
                return;
            }
        }

        // 2. Check combat cancel
        if (cancelOnCombat && plugin.getCombatLogHook().isInCombat(player)) {
            // The checks run in this order, so a player who both moves and enters combat on the
            // same tick is cancelled with the moved reason.
            cancelWarmup("warmup-cancelled-combat");
            return;
        }

        // 3. Check target player offline or combat (if TPA)
        if (targetPlayerUuid != null) {
            // These checks run on every tick for any type whenever a target UUID was given, not
            // only for TPA.
            Player target = Bukkit.getPlayer(targetPlayerUuid);
            if (target == null || !target.isOnline()) {
                cancelWarmup("warmup-cancelled-target-offline");
                return;
            }
            if (cancelOnTargetCombat && plugin.getCombatLogHook().isInCombat(target)) {
                cancelWarmup("warmup-cancelled-target-combat");
                return;
            }
        }

        // 4. Time progression
        ticksElapsed++;
        // ticksElapsed is incremented first, so ticks 1 to 20 give second 0; with warmupSeconds 5,
        // ticks 1, 21, 41, 61 and 81 announce 5, 4, 3, 2 and 1, and tick 100 completes.
        int secondsElapsed = (ticksElapsed - 1) / 20;
        int remainingSeconds = warmupSeconds - secondsElapsed;

        // Send countdown messages on feedback
        if (secondsElapsed != lastAnnouncedSecond && remainingSeconds > 0) {
            // lastAnnouncedSecond starts at -1, so the first tick always announces; each second is
            // announced once and a remaining value of 0 is never shown.
            lastAnnouncedSecond = secondsElapsed;
            sendProgressFeedback(player, remainingSeconds);
        }

        // Verify completion
        if (ticksElapsed >= warmupSeconds * 20) {
            // The bar is hidden and the timer stopped before onComplete, so no further tick runs
            // during the teleport; the cancelled flag stays false on this path.
            removeBossBar(player);
            try {
                cancel();  // stop the BukkitRunnable
            } catch (IllegalStateException ignored) {}
            onComplete.accept(this);
        }
    }

    private void sendProgressFeedback(Player player, int remainingSeconds) {
        Map<String, String> replacements = Map.of("time", String.valueOf(remainingSeconds));

        // CHAT messages include the prefix; ACTIONBAR and BOSSBAR messages omit it.
        switch (feedbackMode.toUpperCase()) {
            // Mode names match case-insensitively; any other value sends no countdown.
            case "ACTIONBAR" -> player.sendActionBar(
                    plugin.getLangManager().getNoPrefix(player, "warmup-countdown", replacements));
            case "CHAT" -> player.sendMessage(
                    plugin.getLangManager().get(player, "warmup-countdown", replacements));
            case "BOSSBAR" -> {
                if (bossBar != null) {
                    // With warmupSeconds 5 the bar shows 1.0, 0.8, 0.6, 0.4 and 0.2; this branch
                    // runs only when remainingSeconds > 0, so warmupSeconds is at least 1 and
                    // never divides by zero.
                    float progress = (float) remainingSeconds / warmupSeconds;
                    bossBar.progress(Math.max(0, Math.min(1, progress)));
                    bossBar.name(plugin.getLangManager()
                            .getNoPrefix(player, "warmup-countdown", replacements));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Called from TeleportManager's cancel callback: the raw, unprefixed text of messageKey fills
     * {reason} in the warmup-cancel-feedback template for the action bar or boss bar, while CHAT
     * mode gets no template line.
     */
    public void sendCancelFeedback(Player player, String messageKey) {
        // Mode-specific feedback first; the reason is then always sent to chat as well.
        Component cancelMsg = plugin.getLangManager().getNoPrefix(player, "warmup-cancel-feedback",
                Map.of("reason", plugin.getLangManager().getRaw(player, messageKey)));
        switch (feedbackMode.toUpperCase()) {
            case "ACTIONBAR" -> player.sendActionBar(cancelMsg);
            case "BOSSBAR" -> {
                if (bossBar != null) {
                    bossBar.color(BossBar.Color.RED);
                    bossBar.progress(1.0f);
                    bossBar.name(cancelMsg);
                    // Let the red bar appear for two seconds before it disappears.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        removeBossBar(player);
                    }, 40L);
                } else {
                    // Fallback to ACTIONBAR if there is no bossbar
                    player.sendActionBar(cancelMsg);
                }
            }
            default -> {
            }
        }
        // Sent with the chat prefix in every feedback mode, including unknown ones.
        plugin.getLangManager().send(player, messageKey);
    }

    public void cancelWarmup(String reason) {
        // The flag turns repeat calls into no-ops, so onCancel fires at most once per task,
        // whichever of run() or TeleportManager cancels first.
        if (cancelled) return;
        cancelled = true;
        cancelReason = reason;

        removeBossBar(Bukkit.getPlayer(playerUuid));
        try {
            cancel();
        } catch (IllegalStateException ignored) {}

        // The reason is stored before this call so the callback can read it through
        // getCancelReason; a null reason makes TeleportManager skip the feedback.
        onCancel.accept(this);
    }

    /**
     * remainingSeconds is the full warm-up here, so the bar starts full; color and style names are
     * matched case-insensitively, and a name that is not a BossBar constant falls back to BLUE or
     * PROGRESS.
     */
    private BossBar createBossBar(Player player, int remainingSeconds) {
        String colorStr = plugin.getConfig().getString("teleport.feedback.bossbar.color", "BLUE");
        String styleStr = plugin.getConfig().getString("teleport.feedback.bossbar.style", "SOLID");

        BossBar.Color color;
        try {
            color = BossBar.Color.valueOf(colorStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            color = BossBar.Color.BLUE;
        }

        BossBar.Overlay overlay;
        try {
            overlay = BossBar.Overlay.valueOf(styleStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            overlay = BossBar.Overlay.PROGRESS;
        }

        Component name = plugin.getLangManager().getNoPrefix(player, "warmup-countdown",
                Map.of("time", String.valueOf(remainingSeconds)));
        return BossBar.bossBar(name, 1.0f, color, overlay);
    }

    private void removeBossBar(Player player) {
        if (bossBar != null && player != null) {
            player.hideBossBar(bossBar);
            bossBar = null;
        }
    }

    public UUID getPlayerUuid() { return playerUuid; }
    public UUID getTargetPlayerUuid() { return targetPlayerUuid; }
    public Location getDestination() { return destination; }
    public TeleportType getType() { return type; }
    public String getCancelReason() { return cancelReason; }
    public boolean isCancelled() { return cancelled; }
    public String getFeedbackMode() { return feedbackMode; }
}
