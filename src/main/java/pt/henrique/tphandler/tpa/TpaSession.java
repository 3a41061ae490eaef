/*
 * Holds the mutable data of one teleport request between two players, keyed by their UUIDs: its
 * current stage, a boss bar per player, three scheduled task handles, a start location, a charge
 * record and two start times. It does no scheduling or checking itself; callers set each field as
 * the request moves along and read it back later.
 */
package pt.henrique.tphandler.tpa;

import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Location;
import org.bukkit.scheduler.BukkitTask;

public class TpaSession {

    private final UUID requester;
    private final UUID target;
    /**
     * Starts as PENDING; setState accepts any value, so the order of stages is up to callers.
     */
    private TpaState state;

    private BossBar requesterBossBar;
    private BossBar targetBossBar;

    /**
     * Task handles stay null until set, and this class never cancels them.
     */
    private BukkitTask countdownTask;
    private BukkitTask warmupTask;
    private BukkitTask bossBarTask;

    private Location startLocation;
    /**
     * False with an amount of 0.0 until markCharged is called.
     */
    private boolean charged;
    private double chargedAmount;

    /**
     * Both times are 0 until set; their unit is whatever callers store.
     */
    private long countdownStartTime;
    private long warmupStartTime;

    public TpaSession(UUID requester, UUID target) {
        this.requester = requester;
        this.target = target;
        this.state = TpaState.PENDING;
    }

    public UUID getRequester() { return requester; }
    public UUID getTarget() { return target; }

    public TpaState getState() { return state; }
    public void setState(TpaState state) { this.state = state; }

    public BossBar getRequesterBossBar() { return requesterBossBar; }
    public void setRequesterBossBar(BossBar bar) { this.requesterBossBar = bar; }

    public BossBar getTargetBossBar() { return targetBossBar; }
    public void setTargetBossBar(BossBar bar) { this.targetBossBar = bar; }

    public BukkitTask getCountdownTask() { return countdownTask; }
    public void setCountdownTask(BukkitTask task) { this.countdownTask = task; }

    public BukkitTask getWarmupTask() { return warmupTask; }
    public void setWarmupTask(BukkitTask task) { this.warmupTask = task; }

    public BukkitTask getBossBarTask() { return bossBarTask; }
    public void setBossBarTask(BukkitTask task) { this.bossBarTask = task; }

    public Location getStartLocation() { return startLocation; }
    public void setStartLocation(Location loc) { this.startLocation = loc; }

    /**
     * Sets the flag and the amount together, so wasCharged being true means the amount was
     * recorded; a second call overwrites the amount.
     */
    public void markCharged(double amount) {
        this.charged = true;
        this.chargedAmount = amount;
    }

    public boolean wasCharged() { return charged; }
    public double getChargedAmount() { return chargedAmount; }

    public long getCountdownStartTime() { return countdownStartTime; }
    public void setCountdownStartTime(long time) { this.countdownStartTime = time; }

    public long getWarmupStartTime() { return warmupStartTime; }
    public void setWarmupStartTime(long time) { this.warmupStartTime = time; }
}
