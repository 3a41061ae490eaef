package pt.henrique.tphandler.deathchest;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;

import pt.henrique.tphandler.TPHandler;

/**
 * Optional link to the DeathChest API through reflection, with no compile-time dependency. Every
 * failure reads as "not available" or "no chest".
 */
public class DeathChestHook {

    private final TPHandler plugin;
    private Object deathChestApi;
    private Method getLastChestLocationMethod;
    private boolean available;

    public DeathChestHook(TPHandler plugin) {
        this.plugin = plugin;
        hook();
    }

    private void hook() {
        try {
            Class<?> apiClass = Class.forName("pt.henrique.deathchest.api.DeathChestApi");

            // Null when the class exists but no provider is registered, for example when the
            // plugin failed to enable.
            deathChestApi = Bukkit.getServicesManager().load(apiClass);

            if (deathChestApi != null) {
                getLastChestLocationMethod = apiClass.getMethod("getLastChestLocation", UUID.class);
                available = true;
                plugin.getLogger().info("Hooked into DeathChest API.");
            } else {
                plugin.getLogger().info("DeathChest API not found in ServicesManager. Death-chest teleport disabled.");
                available = false;
            }
        } catch (ClassNotFoundException e) {
            plugin.getLogger().info("DeathChest plugin not present. Death-chest teleport disabled.");
            available = false;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to hook into DeathChest API: " + e.getMessage());
            available = false;
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /** Where the player's latest death chest stands, or null when there is none. */
    public Location getLastChestLocation(UUID uuid) {
        if (!available || deathChestApi == null) return null;
        try {
            // A result of another type is treated as no chest rather than failing the command.
            Object result = getLastChestLocationMethod.invoke(deathChestApi, uuid);
            return result instanceof Location location ? location : null;
        } catch (Exception e) {
            return null;
        }
    }
}
