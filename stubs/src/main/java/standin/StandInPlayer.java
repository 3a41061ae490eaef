// Stand-in for the Paper server: a player; what it receives is kept as plain-text lines and printed.
package standin;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID uuid;
    private final String name;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /** Shown bars with the listener that reports their renames to this player. */
    private final Map<BossBar, BossBar.Listener> bars = new IdentityHashMap<>();
    private volatile Location location;
    private volatile boolean online;

    StandInPlayer(StandInServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    /** What the player received, e.g. "chat: ...", "actionbar: ...", "bossbar: shown ...",
     * "teleported to world 1.5 64.0 2.5"; tests may clear it. */
    public List<String> lines() { return lines; }

    public void grant(String permission) { permissions.add(permission.toLowerCase()); }

    /** Moves the player without an event (join, a PlayerMoveEvent that went through). */
    public void setLocation(Location location) { this.location = location.clone(); }

    void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            // The client forgets its bars when it leaves.
            bars.forEach(BossBar::removeListener);
            bars.clear();
        }
    }

    private void receive(String line) {
        // Nothing reaches a player who is not connected.
        if (online) {
            lines.add(line);
            server.print("[" + name + "] " + line);
        }
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public Location getLocation() { return location == null ? null : location.clone(); }

    @Override
    public boolean teleport(Location destination) {
        if (!online || destination == null || destination.getWorld() == null) {
            return false;
        }
        setLocation(destination);
        receive("teleported to " + destination);
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only what "perm" granted: players here are never operators.
        return permissions.contains(permission.toLowerCase());
    }

    @Override
    public void sendMessage(String message) {
        receive("chat: " + StandInServer.plainLegacy(message));
    }

    @Override public void sendMessage(Component message) { receive("chat: " + StandInServer.plain(message)); }

    @Override
    public void sendActionBar(Component message) {
        receive("actionbar: " + StandInServer.plain(message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bars.containsKey(bar)) {
            return;
        }
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar changed, Component oldName, Component newName) {
                // Bars are renamed every few ticks with the same text; only a new text is a line.
                String text = StandInServer.plain(newName);
                if (!text.equals(StandInServer.plain(oldName))) {
                    receive("bossbar: renamed " + text);
                }
            }
        };
        bar.addListener(listener);
        bars.put(bar, listener);
        receive("bossbar: shown " + StandInServer.plain(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bars.remove(bar);
        if (listener != null) {
            bar.removeListener(listener);
            receive("bossbar: hidden " + StandInServer.plain(bar.name()));
        }
    }

    @Override public String toString() { return name; }
}
