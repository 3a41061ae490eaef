/*
 * Tracks teleport requests from a sender to a target and, once one is accepted, runs a session
 * through a countdown shown to the target, then a warmup shown to both players, then teleports the
 * requester to the target. Pending requests are held in two maps kept in step: target to request,
 * and sender to target. A cooldown map is stamped on each new request. Sessions are indexed by
 * both requester and target. Delayed tasks move a session forward while a 2-tick timer redraws
 * boss bars and checks combat; every task re-checks the session state first. Move, damage and quit
 * events cancel sessions and refund any charge, and a once-a-second sweep settles expired
 * requests.
 */
package pt.henrique.tphandler.tpa;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import pt.henrique.tphandler.TPHandler;

public class TpaManager implements Listener {

    private final TPHandler plugin;
    /**
     * Keyed by target, so a target holds at most one pending request; createRequest cancels and
     * replaces any earlier one.
     */
    private final Map<UUID, TpaRequest> pendingRequests;
    /**
     * Sender to the target of their pending request: the reverse of pendingRequests, so a sender
     * can find and cancel what they sent.
     */
    private final Map<UUID, UUID> outgoingRequests;
    /**
     * Sender to the time in milliseconds of their last request, compared against
     * tpa.cooldown-seconds.
     */
    private final Map<UUID, Long> cooldowns;

    /**
     * One session object sits under both players' ids, so events about either player reach it;
     * removeSession drops both entries together.
     */
    private final Map<UUID, TpaSession> sessionsByRequester = new ConcurrentHashMap<>();
    private final Map<UUID, TpaSession> sessionsByTarget = new ConcurrentHashMap<>();

    /**
     * Registers itself for the move, damage and quit events and starts the expiry sweep, so
     * building the manager is enough to make it live.
     */
    public TpaManager(TPHandler plugin) {
        this.plugin = plugin;
        this.pendingRequests = new ConcurrentHashMap<>();
        this.outgoingRequests = new ConcurrentHashMap<>();
        this.cooldowns = new ConcurrentHashMap<>();

        Bukkit.getPluginManager().registerEvents(this, plugin);

        startExpiryTask();
    }

    /* ------------------------------------------------------------------
       Requests
       ------------------------------------------------------------------ */

    public void createRequest(UUID senderUuid, UUID targetUuid) {
        // The seconds value is multiplied by a long literal, so the product is computed as a long;
        // 60 seconds gives 60000 ms.
        long timeoutMs = plugin.getConfig().getInt("tpa.request-timeout-seconds", 60) * 1000L;
        // The new request starts uncharged, so expiry or cancellation refunds nothing unless its
        // charged flag is set afterwards.
        TpaRequest request = new TpaRequest(senderUuid, targetUuid, timeoutMs);

        // An earlier request to this target is cancelled first, so its sender is refunded and no
        // longer points here, where their cancel would drop this request instead.
        TpaRequest earlier = pendingRequests.get(targetUuid);
        if (earlier != null) {
            cancelOutgoingRequest(earlier.getSenderUuid());
        }
        pendingRequests.put(targetUuid, request);
        outgoingRequests.put(senderUuid, targetUuid);
        // The cooldown runs from when the request was made, not from when it is accepted.
        cooldowns.put(senderUuid, System.currentTimeMillis());
    }

    /**
     * Returns the live request for a target, or null when there is none or it has expired.
     */
    public TpaRequest getRequestForTarget(UUID targetUuid) {
        TpaRequest request = pendingRequests.get(targetUuid);
        // Expired requests are dropped here on read, so callers never see one even before the
        // expiry timer has run. The timer will not find it then, so it is settled here as the
        // timer would: the refund if charged on request, and both timeout messages.
        if (request != null && request.isExpired()) {
            // Also clears the sender's back-pointer, so hasOutgoingRequest turns false for them.
            removeRequest(targetUuid);
            // Bukkit.getPlayer gives null for a player who is not online, hence the "Unknown" name
            // fallbacks below.
            Player sender = Bukkit.getPlayer(request.getSenderUuid());
            Player target = Bukkit.getPlayer(targetUuid);
            if (sender != null && sender.isOnline()) {
                // The refund amount is read from tpa.cost now, with a default of 400.0, rather
                // than stored on the request; an offline sender gets no deposit.
                if (request.isChargedOnRequest()) {
                    double cost = plugin.getConfig().getDouble("tpa.cost", 400.0);
                    plugin.getEconomyManager().deposit(sender, cost);
                    plugin.getLangManager().send(sender, "tpa-refunded",
                            Map.of("amount", plugin.getEconomyManager().format(cost)));
                }
                plugin.getLangManager().send(sender, "tpa-timeout",
                        Map.of("player", target != null ? target.getName() : "Unknown"));
            }
            if (target != null && target.isOnline()) {
                plugin.getLangManager().send(target, "tpa-timeout-target",
                        Map.of("player", sender != null ? sender.getName() : "Unknown"));
            }
            return null;
        }
        return request;
    }

    /**
     * Also prunes a stale sender entry when the request is gone or expired. It leaves an expired
     * request in pendingRequests, so a later read or the sweep still refunds it and sends the
     * timeout messages.
     */
    public boolean hasOutgoingRequest(UUID senderUuid) {
        UUID targetUuid = outgoingRequests.get(senderUuid);
        if (targetUuid == null) {
            return false;
        }

        TpaRequest request = pendingRequests.get(targetUuid);
        if (request == null || request.isExpired()) {
            outgoingRequests.remove(senderUuid);
            return false;
        }

        return true;
    }

    /**
     * Drops a target's request and its sender's back-pointer with no refund or message; callers
     * that need those must send them.
     */
    public void removeRequest(UUID targetUuid) {
        TpaRequest request = pendingRequests.remove(targetUuid);
        if (request != null) {
            outgoingRequests.remove(request.getSenderUuid());
        }
    }

    /**
     * Both map entries are removed before anything else, so a repeated call finds nothing and does
     * nothing. The refund needs the request to be charged on request and the sender to be online.
     * The target is told whenever the sender had an entry, even if the request itself was already
     * gone.
     */
    public void cancelOutgoingRequest(UUID senderUuid) {
        UUID targetUuid = outgoingRequests.remove(senderUuid);
        if (targetUuid != null) {
            TpaRequest request = pendingRequests.remove(targetUuid);
            if (request != null && request.isChargedOnRequest()) {
                double cost = plugin.getConfig().getDouble("tpa.cost", 400.0);
                Player sender = Bukkit.getPlayer(senderUuid);
                if (sender != null && sender.isOnline()) {
                    plugin.getEconomyManager().deposit(sender, cost);
                    plugin.getLangManager().send(sender, "tpa-refunded",
                            Map.of("amount", plugin.getEconomyManager().format(cost)));
                }
            }

            // Notify target
            Player target = Bukkit.getPlayer(targetUuid);
            Player sender = Bukkit.getPlayer(senderUuid);
            String senderName = sender != null ? sender.getName() : "Unknown";

            if (target != null && target.isOnline()) {
                plugin.getLangManager().send(target, "tpa-cancelled-by-requester",
                        Map.of("player", senderName));
            }
        }
    }

    /**
     * True while less than the configured time has passed since the last request; with 10 seconds,
     * 9500 ms elapsed is true and 10000 ms is false.
     */
    public boolean isOnCooldown(UUID senderUuid) {
        Long lastRequest = cooldowns.get(senderUuid);
        if (lastRequest == null) {
            return false;
        }

        long cooldownMs = plugin.getConfig().getInt("tpa.cooldown-seconds", 10) * 1000L;
        return (System.currentTimeMillis() - lastRequest) < cooldownMs;
    }

    /**
     * Rounds up to whole seconds, so 2300 ms left shows as 3 and a lapsed cooldown shows as 0; a
     * sender who never requested gets 0.
     */
    public int getRemainingCooldown(UUID senderUuid) {
        Long lastRequest = cooldowns.get(senderUuid);
        if (lastRequest == null) {
            return 0;
        }

        long cooldownMs = plugin.getConfig().getInt("tpa.cooldown-seconds", 10) * 1000L;
        long elapsed = System.currentTimeMillis() - lastRequest;
        long remaining = cooldownMs - elapsed;

        return remaining > 0 ? (int) Math.ceil(remaining / 1000.0) : 0;
    }

    /* ------------------------------------------------------------------
       Sessions (Accept -> Countdown -> Warmup -> Teleport)
       ------------------------------------------------------------------ */

    public TpaSession getSessionByRequester(UUID uuid) {
        return sessionsByRequester.get(uuid);
    }

    public TpaSession getSessionByTarget(UUID uuid) {
        return sessionsByTarget.get(uuid);
    }

    /**
     * True for a player in either role; sessions leave both maps once they complete or are
     * cancelled.
     */
    public boolean hasActiveSession(UUID uuid) {
        return sessionsByRequester.containsKey(uuid) || sessionsByTarget.containsKey(uuid);
    }

    /**
     * Starts the post-accept flow:
     * - Shows countdown bossbar to the target (if enabled)
     * - Then shows warmup bossbars and cancels on move/combat/damage
     */
    public void startAcceptedFlow(UUID requesterUuid, UUID targetUuid, double chargedAmount) {
        // Each session begins in the countdown state, and its start time is the base the boss bar
        // timer counts down from.
        TpaSession session = new TpaSession(requesterUuid, targetUuid);
        session.setState(TpaState.ACCEPT_COUNTDOWN);
        session.setCountdownStartTime(System.currentTimeMillis());

        // A zero or negative amount leaves the session uncharged, so no cancel path refunds it.
        if (chargedAmount > 0) {
            session.markCharged(chargedAmount);
        }

        // Indexed under both ids before any task exists, so a quit or move event arriving in
        // between still finds the session.
        sessionsByRequester.put(requesterUuid, session);
        sessionsByTarget.put(targetUuid, session);

        // Cancel any existing teleport warmup for requester; with no reason it ends without a
        // cancel message, since the requester did not move.
        if (plugin.getTeleportManager().hasActiveWarmup(requesterUuid)) {
            plugin.getTeleportManager().cancelWarmup(requesterUuid, null);
        }

        Player requester = Bukkit.getPlayer(requesterUuid);
        Player target = Bukkit.getPlayer(targetUuid);

        // Negative values are clamped to 0; 3 seconds becomes a 60-tick delay, and 0 runs the
        // warmup on the next tick.
        int countdownSeconds = Math.max(0, plugin.getConfig().getInt("tpa.accept-countdown-seconds", 3));

        // Message requester
        if (requester != null) {
            plugin.getLangManager().send(requester, "tpa-accept-countdown-requester",
                    Map.of("player", target != null ? target.getName() : "Unknown"));
        }

        // Bossbar 1 (target) while countdown
        boolean showBossbar = plugin.getConfig().getBoolean("tpa.show-bossbar-both", true);
        // Only the target gets a bar during the countdown; the requester gets just the chat line
        // above.
        if (showBossbar && target != null) {
            BossBar targetBar = createBossBar();
            String requesterName = (requester != null ? requester.getName() : "Unknown");
            targetBar.name(plugin.getLangManager().getNoPrefix(target, "tpa-accept-countdown-bar",
                    Map.of("player", requesterName, "time", String.valueOf(countdownSeconds))));
            target.showBossBar(targetBar);
            session.setTargetBossBar(targetBar);
        }

        // Task to update bossbars every 2 ticks
        BukkitTask bossBarTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> updateSessionBossBars(session), 2L, 2L);
        session.setBossBarTask(bossBarTask);

        // Countdown completes -> warmup
        BukkitTask countdownTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If the session was cancelled or moved on by the time this runs, the task does
            // nothing.
            if (session.getState() != TpaState.ACCEPT_COUNTDOWN) {
                return;
            }
            transitionToWarmup(session);
        }, countdownSeconds * 20L);

        // Stored so cancelSession can stop the countdown before it fires.
        session.setCountdownTask(countdownTask);
    }

    /**
     * Checks that both players are still online after the countdown, then starts the warmup clock,
     * shows the warmup bars and schedules the teleport.
     */
    private void transitionToWarmup(TpaSession session) {
        Player requester = Bukkit.getPlayer(session.getRequester());
        Player target = Bukkit.getPlayer(session.getTarget());

        // If someone went offline during countdown, cancel
        if (requester == null || !requester.isOnline()) {
            cancelSession(session, CancelReason.REQUESTER_OFFLINE);
            return;
        }
        if (target == null || !target.isOnline()) {
            cancelSession(session, CancelReason.TARGET_OFFLINE);
            return;
        }

        session.setState(TpaState.WARMUP);
        session.setWarmupStartTime(System.currentTimeMillis());
        session.setStartLocation(requester.getLocation().clone());

        // Negative values clamp to 0; 5 seconds becomes 100 ticks.
        int warmupSeconds = Math.max(0, plugin.getConfig().getInt("tpa.warmup-seconds", 5));
        boolean showBossbar = plugin.getConfig().getBoolean("tpa.show-bossbar-both", true);

        // Bossbar for requester (warmup)
        BossBar requesterBar = createBossBar();
        requesterBar.name(plugin.getLangManager().getNoPrefix(requester, "warmup-bar-requester",
                Map.of("time", String.valueOf(warmupSeconds))));
        requester.showBossBar(requesterBar);
        session.setRequesterBossBar(requesterBar);

        // Bossbar for target (warmup) - switch from countdown bossbar
        if (showBossbar) {
            // The session holds a single target bar reference, so the countdown bar must be hidden
            // before it is overwritten or it would stay on screen.
            if (session.getTargetBossBar() != null) {
                target.hideBossBar(session.getTargetBossBar());
            }
            BossBar targetBar = createBossBar();
            targetBar.name(plugin.getLangManager().getNoPrefix(target, "warmup-bar-target",
                    Map.of("player", requester.getName(), "time", String.valueOf(warmupSeconds))));
            target.showBossBar(targetBar);
            session.setTargetBossBar(targetBar);
        }

        // Warmup completes -> teleport
        BukkitTask warmupTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Same guard as the countdown: a cancelled session must not teleport when the delayed
            // task still runs.
            if (session.getState() != TpaState.WARMUP) {
                return;
            }
            executeTeleport(session);
        }, warmupSeconds * 20L);

        session.setWarmupTask(warmupTask);
    }

    /**
     * Runs when the warmup task fires. Every exit leaves the session COMPLETED or CANCELLED and
     * removed from both maps.
     */
    private void executeTeleport(TpaSession session) {
        // Setting TELEPORTING first makes the redraw task stop itself, and cleanupBossBars below
        // also cancels it.
        session.setState(TpaState.TELEPORTING);

        cleanupBossBars(session);

        Player requester = Bukkit.getPlayer(session.getRequester());
        Player target = Bukkit.getPlayer(session.getTarget());

        // A requester who has left gets a silent refund; refundIfCharged deposits by UUID and only
        // messages the requester when they are online.
        if (requester == null || !requester.isOnline()) {
            session.setState(TpaState.CANCELLED);
            refundIfCharged(session);
            removeSession(session);
            return;
        }
        if (target == null || !target.isOnline()) {
            plugin.getLangManager().send(requester, "warmup-cancelled-target-offline");
            session.setState(TpaState.CANCELLED);
            refundIfCharged(session);
            removeSession(session);
            return;
        }

        // Entity.teleport returns false when the teleport did not happen, for example when another
        // listener cancelled it; the charge is then refunded.
        boolean success = requester.teleport(target.getLocation());
        if (!success) {
            plugin.getLangManager().send(requester, "teleport-failed");
            session.setState(TpaState.CANCELLED);
            refundIfCharged(session);
            removeSession(session);
            return;
        }

        // The countdown and warmup tasks have already fired by now, so only the map entries need
        // removing.
        session.setState(TpaState.COMPLETED);
        plugin.getLangManager().send(requester, "warmup-teleported");
        removeSession(session);
    }

    /**
     * Ignores sessions that are already finished, so repeated calls from events and timers refund
     * and message once. The state is set to CANCELLED first, so any delayed task that still runs
     * sees it and does nothing.
     */
    public void cancelSession(TpaSession session, CancelReason reason) {
        if (session.getState() == TpaState.COMPLETED || session.getState() == TpaState.CANCELLED) {
            return;
        }

        session.setState(TpaState.CANCELLED);

        // Cancel tasks
        cancelTask(session.getCountdownTask());
        cancelTask(session.getWarmupTask());
        cancelTask(session.getBossBarTask());

        cleanupBossBars(session);

        // Refund if charged
        refundIfCharged(session);

        Player requester = Bukkit.getPlayer(session.getRequester());
        Player target = Bukkit.getPlayer(session.getTarget());

        String requesterName = requester != null ? requester.getName() : "Unknown";
        String targetName = target != null ? target.getName() : "Unknown";

        // Picks the message keys for each reason; a player who is not online gets nothing.
        switch (reason) {
            case REQUESTER_MOVED -> {
                if (requester != null) {
                    plugin.getLangManager().send(requester, "tpa-cancelled-moved");
                }
                if (target != null) {
                    plugin.getLangManager().send(target, "tpa-cancelled-other-moved",
                            Map.of("player", requesterName));
                }
            }
            case REQUESTER_CANCELLED -> {
                if (requester != null) {
                    plugin.getLangManager().send(requester, "tpa-cancelled-by-you");
                }
                if (target != null) {
                    plugin.getLangManager().send(target, "tpa-cancelled-by-requester",
                            Map.of("player", requesterName));
                }
            }
            case TARGET_DENIED -> {
                if (requester != null) {
                    plugin.getLangManager().send(requester, "tpa-denied-sender",
                            Map.of("player", targetName));
                }
                if (target != null) {
                    plugin.getLangManager().send(target, "tpa-denied",
                            Map.of("player", requesterName));
                }
            }
            case TIMEOUT -> {
                if (requester != null) {
                    plugin.getLangManager().send(requester, "tpa-timeout",
                            Map.of("player", targetName));
                }
                if (target != null) {
                    plugin.getLangManager().send(target, "tpa-timeout-target",
                            Map.of("player", requesterName));
                }
            }
            // The offline reasons check isOnline as well, because the player object can still be
            // found during the quit event.
            case REQUESTER_OFFLINE -> {
                if (target != null && target.isOnline()) {
                    plugin.getLangManager().send(target, "warmup-cancelled-target-offline");
                }
            }
            case TARGET_OFFLINE -> {
                if (requester != null && requester.isOnline()) {
                    plugin.getLangManager().send(requester, "warmup-cancelled-target-offline");
                }
            }
            // Combat and damage on the requester reuse the target's "other moved" key, so the
            // target sees the same text as for movement.
            case REQUESTER_COMBAT -> {
                if (requester != null) {
                    plugin.getLangManager().send(requester, "warmup-cancelled-combat");
                }
                if (target != null) {
                    plugin.getLangManager().send(target, "tpa-cancelled-other-moved",
                            Map.of("player", requesterName));
                }
            }
            case TARGET_COMBAT -> {
                if (requester != null) {
                    plugin.getLangManager().send(requester, "warmup-cancelled-target-combat");
                }
                if (target != null) {
                    plugin.getLangManager().send(target, "warmup-cancelled-combat");
                }
            }
            case REQUESTER_DAMAGE -> {
                if (requester != null) {
                    plugin.getLangManager().send(requester, "warmup-cancelled-damage");
                }
                if (target != null) {
                    plugin.getLangManager().send(target, "tpa-cancelled-other-moved",
                            Map.of("player", requesterName));
                }
            }
        }

        removeSession(session);
    }

    /**
     * Deposits by UUID through the async economy call. The refund message is scheduled back onto
     * the main thread once the future completes normally, whatever the result holds. The player is
     * looked up again there because they may have left meanwhile.
     */
    private void refundIfCharged(TpaSession session) {
        if (!session.wasCharged()) {
            return;
        }

        double amount = session.getChargedAmount();
        plugin.getEconomyManager().depositAsync(session.getRequester(), amount, "TPHandler: TPA refund")
                .thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
                    Player requester = Bukkit.getPlayer(session.getRequester());
                    if (requester != null && requester.isOnline()) {
                        String formatted = plugin.getEconomyManager().format(amount);
                        plugin.getLangManager().send(requester, "tpa-refunded",
                                Map.of("amount", formatted));
                    }
                }));
    }

    /* ------------------------------------------------------------------
       BossBars
       ------------------------------------------------------------------ */

    private void updateSessionBossBars(TpaSession session) {
        // Finished or teleporting sessions stop their own timer here, covering paths that change
        // state without cancelling it.
        if (session.getState() == TpaState.CANCELLED || session.getState() == TpaState.COMPLETED
                || session.getState() == TpaState.TELEPORTING) {
            cancelTask(session.getBossBarTask());
            return;
        }

        Player requester = Bukkit.getPlayer(session.getRequester());
        Player target = Bukkit.getPlayer(session.getTarget());

        if (session.getState() == TpaState.ACCEPT_COUNTDOWN) {
            // A floor of 1 avoids dividing by zero; with 3 seconds and 1500 ms elapsed, remaining
            // is 3 − 1 = 2 and progress is about 0.67. A configured 0 still shows 1.
            int totalSeconds = Math.max(1, plugin.getConfig().getInt("tpa.accept-countdown-seconds", 3));
            long elapsed = System.currentTimeMillis() - session.getCountdownStartTime();
            int remaining = Math.max(0, totalSeconds - (int) (elapsed / 1000L));
            float progress = Math.max(0f, Math.min(1f, remaining / (float) totalSeconds));

            BossBar targetBar = session.getTargetBossBar();
            if (targetBar != null && target != null) {
                String requesterName = requester != null ? requester.getName() : "Unknown";
                targetBar.progress(progress);
                targetBar.name(plugin.getLangManager().getNoPrefix(target, "tpa-accept-countdown-bar",
                        Map.of("player", requesterName, "time", String.valueOf(remaining))));
            }
            return;
        }

        if (session.getState() == TpaState.WARMUP) {
            // With 5 seconds and 4200 ms elapsed, remaining is 5 − 4 = 1 and progress 0.2; the bar
            // reaches 0 in the last second.
            int totalSeconds = Math.max(1, plugin.getConfig().getInt("tpa.warmup-seconds", 5));
            long elapsed = System.currentTimeMillis() - session.getWarmupStartTime();
            int remaining = Math.max(0, totalSeconds - (int) (elapsed / 1000L));
            float progress = Math.max(0f, Math.min(1f, remaining / (float) totalSeconds));

            BossBar requesterBar = session.getRequesterBossBar();
            if (requesterBar != null && requester != null) {
                requesterBar.progress(progress);
                requesterBar.name(plugin.getLangManager().getNoPrefix(requester, "warmup-bar-requester",
                        Map.of("time", String.valueOf(remaining))));
            }

            BossBar targetBar = session.getTargetBossBar();
            if (targetBar != null && target != null) {
                String requesterName = requester != null ? requester.getName() : "Unknown";
                targetBar.progress(progress);
                targetBar.name(plugin.getLangManager().getNoPrefix(target, "warmup-bar-target",
                        Map.of("player", requesterName, "time", String.valueOf(remaining))));
            }

            // Combat
            if (requester != null && plugin.getConfig().getBoolean("combatlog.cancel-if-enters-combat-during-warmup", true)
                    && plugin.getCombatLogHook().isInCombat(requester)) {
                // Returning keeps the requester's reason when both are in combat; cancelSession
                // would ignore a second call anyway.
                cancelSession(session, CancelReason.REQUESTER_COMBAT);
                return;
            }
            if (target != null && plugin.getConfig().getBoolean("combatlog.cancel-if-target-enters-combat-during-warmup", true)
                    && plugin.getCombatLogHook().isInCombat(target)) {
                cancelSession(session, CancelReason.TARGET_COMBAT);
            }
        }
    }

    /* ------------------------------------------------------------------
       Events
       ------------------------------------------------------------------ */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // The handler runs at MONITOR and skips cancelled events, so only movement that actually
        // took place is judged.
        if (!plugin.getConfig().getBoolean("teleport.cancel-on-move", true)) {
            return;
        }

        UUID uuid = event.getPlayer().getUniqueId();
        // Only the requester's movement counts, and only during the warmup; moving during the
        // countdown is allowed.
        TpaSession session = sessionsByRequester.get(uuid);
        if (session == null || session.getState() != TpaState.WARMUP) {
            return;
        }

        // Check movement tolerance
        Location from = event.getFrom();
        Location to = event.getTo();

        String strict = plugin.getConfig().getString("teleport.movement-strict", "BLOCK");
        boolean moved;

        // EXACT cancels on any change of position, however small; yaw and pitch are not compared,
        // so turning the head never cancels. Any other value uses block coordinates: x going from
        // 10.2 to 10.9 stays in block 10, while 10.9 to 11.1 crosses into block 11 and cancels.
        if ("EXACT".equalsIgnoreCase(strict)) {
            moved = (from.getX() != to.getX()) ||
                    (from.getY() != to.getY()) ||
                    (from.getZ() != to.getZ());
        } else {
            // BLOCK comparison (block coordinates)
            moved = (from.getBlockX() != to.getBlockX()) ||
                    (from.getBlockY() != to.getBlockY()) ||
                    (from.getBlockZ() != to.getBlockZ());
        }

        if (moved) {
            cancelSession(session, CancelReason.REQUESTER_MOVED);
        }
    }

    /**
     * Any damage event to a requester in the warmup cancels the session, whatever its cause or
     * amount; damage to the target is not checked here.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent event) {
        if (!plugin.getConfig().getBoolean("teleport.cancel-on-damage", true)) {
            return;
        }

        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        UUID uuid = player.getUniqueId();
        TpaSession session = sessionsByRequester.get(uuid);
        if (session != null && session.getState() == TpaState.WARMUP) {
            cancelSession(session, CancelReason.REQUESTER_DAMAGE);
        }
    }

    /**
     * A player can be the requester of one session and the target of another, so both lookups run.
     * Their outgoing pending request is then cancelled with its refund. A request addressed to
     * them is left for the expiry sweep.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();

        // Requester disconnects
        TpaSession reqSession = sessionsByRequester.get(uuid);
        if (reqSession != null && reqSession.getState() != TpaState.COMPLETED
                && reqSession.getState() != TpaState.CANCELLED) {
            cancelSession(reqSession, CancelReason.REQUESTER_OFFLINE);
        }

        // Target disconnects
        TpaSession tgtSession = sessionsByTarget.get(uuid);
        if (tgtSession != null && tgtSession.getState() != TpaState.COMPLETED
                && tgtSession.getState() != TpaState.CANCELLED) {
            cancelSession(tgtSession, CancelReason.TARGET_OFFLINE);
        }

        // Pending request cancel
        if (outgoingRequests.containsKey(uuid)) {
            cancelOutgoingRequest(uuid);
        }
    }

    /* ------------------------------------------------------------------
       Misc / Helpers
       ------------------------------------------------------------------ */

    private void startExpiryTask() {
        // Sweeps pending requests every 20 ticks, first after 20, so expiry can trail the deadline
        // by about a second. Reads through getRequestForTarget settle expired requests at once, the
        // same way.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Reading an expired request settles it: the refund if charged on request, and
                // both timeout messages. ConcurrentHashMap lets the sweep remove while it iterates.
                for (UUID targetUuid : pendingRequests.keySet()) {
                    // The return value is not used; the call is made for its side effect of
                    // removing and settling expired requests.
                    getRequestForTarget(targetUuid);
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * The configured colour name is upper-cased, and unknown names fall back to BLUE. The bar
     * starts full with an empty name, and callers set the text.
     */
    private BossBar createBossBar() {
        String colorStr = plugin.getConfig().getString("teleport.feedback.bossbar.color", "BLUE");
        BossBar.Color color;
        try {
            color = BossBar.Color.valueOf(colorStr.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            color = BossBar.Color.BLUE;
        }

        return BossBar.bossBar(Component.empty(), 1f, color, BossBar.Overlay.PROGRESS);
    }

    /**
     * Clears the session's bar references after hiding them, so a second call only re-cancels the
     * timer. A bar is hidden only when its player can still be found.
     */
    private void cleanupBossBars(TpaSession session) {
        Player requester = Bukkit.getPlayer(session.getRequester());
        Player target = Bukkit.getPlayer(session.getTarget());

        if (session.getRequesterBossBar() != null) {
            if (requester != null) {
                requester.hideBossBar(session.getRequesterBossBar());
            }
            session.setRequesterBossBar(null);
        }

        if (session.getTargetBossBar() != null) {
            if (target != null) {
                target.hideBossBar(session.getTargetBossBar());
            }
            session.setTargetBossBar(null);
        }

        cancelTask(session.getBossBarTask());
    }

    private void removeSession(TpaSession session) {
        sessionsByRequester.remove(session.getRequester());
        sessionsByTarget.remove(session.getTarget());
    }

    /**
     * Tolerates null because a session may be cancelled before its warmup task, or any other task,
     * has been created.
     */
    private void cancelTask(BukkitTask task) {
        if (task == null) {
            return;
        }
        try {
            task.cancel();
        } catch (IllegalStateException ignored) {
            // task no longer scheduled
        }
    }
}
