// Stand-in for the CombatLog plug-in, for TPHandler's tests and the stand-in server.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import pt.henrique.combatlog.api.CombatLogApi;

/** Keeps, per player, when combat ends; combat ends by itself once that time has passed. */
public class CombatLogStandIn extends JavaPlugin {

    // System.nanoTime() deadlines: monotonic, so a clock change cannot end or prolong combat.
    private final Map<UUID, Long> combatEnds = new ConcurrentHashMap<>();

    public CombatLogStandIn() {
    }

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(CombatLogApi.class, new Api(), this, ServicePriority.Normal);
    }

    /** Puts the player in combat for the given seconds from now, replacing any running combat. */
    public void putInCombat(UUID uuid, int seconds) {
        combatEnds.put(uuid, System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds));
    }

    private long remainingNanos(UUID uuid) {
        Long end = combatEnds.get(uuid);
        if (end == null) return 0;
        long left = end - System.nanoTime();
        if (left > 0) return left;
        // Two-argument remove, so a combat started meanwhile is not dropped.
        combatEnds.remove(uuid, end);
        return 0;
    }

    private final class Api implements CombatLogApi {

        @Override
        public boolean isInCombat(Player player) {
            return remainingNanos(player.getUniqueId()) > 0;
        }

        @Override
        public int getRemainingSeconds(UUID uuid) {
            long nanosPerSecond = TimeUnit.SECONDS.toNanos(1);
            // Rounded up, so a player still in combat never reads 0 seconds.
            return (int) ((remainingNanos(uuid) + nanosPerSecond - 1) / nanosPerSecond);
        }
    }
}
