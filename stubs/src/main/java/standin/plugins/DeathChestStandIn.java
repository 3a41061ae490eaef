// Stand-in for the DeathChest plug-in, for TPHandler's tests and the stand-in server.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import pt.henrique.deathchest.api.DeathChestApi;

/** Keeps where each player's latest death chest stands; only the latest death counts. */
public class DeathChestStandIn extends JavaPlugin {

    private final Map<UUID, Location> chests = new ConcurrentHashMap<>();

    public DeathChestStandIn() {
    }

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(DeathChestApi.class, new Api(), this, ServicePriority.Normal);
    }

    /** The player dies here: the chest stands where the player stands, replacing any earlier one. */
    public void die(Player player) {
        // A clone, so the chest stays put when the player's location object changes afterwards.
        chests.put(player.getUniqueId(), player.getLocation().clone());
    }

    private final class Api implements DeathChestApi {

        @Override
        public Location getLastChestLocation(UUID uuid) {
            Location chest = chests.get(uuid);
            // A clone, so a caller that moves the returned location cannot move the chest.
            return chest == null ? null : chest.clone();
        }
    }
}
