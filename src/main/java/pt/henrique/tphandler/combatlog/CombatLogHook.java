/*
 * Optional reflective bridge to an external combat-tag service. The constructor looks up the API
 * class, loads its registered provider, caches two Method handles and sets available. isInCombat
 * and getRemainingSeconds then invoke those handles; a missing class, a missing provider, any
 * exception or an unexpected result falls back to false or 0, so callers never get an exception
 * from this class.
 */
package pt.henrique.tphandler.combatlog;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pt.henrique.tphandler.TPHandler;

public class CombatLogHook {

    private final TPHandler plugin;
    private Object combatLogApi;
    private Method isInCombatMethod;
    private Method getRemainingSecondsMethod;
    private boolean available;

    public CombatLogHook(TPHandler plugin) {
        this.plugin = plugin;
        hook();
    }

    private void hook() {
        try {
            // Class.forName throws ClassNotFoundException when the combat plugin is not loaded;
            // the handler below treats that as plain absence rather than an error.
            Class<?> apiClass = Class.forName("pt.henrique.combatlog.api.CombatLogApi");
            
            // load returns null when no provider registered under this class, which is handled as
            // "API not found".
            combatLogApi = Bukkit.getServicesManager().load(apiClass);
            
            if (combatLogApi != null) {
                isInCombatMethod = apiClass.getMethod("isInCombat", Player.class);
                getRemainingSecondsMethod = apiClass.getMethod("getRemainingSeconds", UUID.class);
                available = true;
                plugin.getLogger().info("Hooked into CombatLog API.");
            } else {
                plugin.getLogger().info("CombatLog API not found in ServicesManager. Combat checks disabled.");
                available = false;
            }
        } catch (ClassNotFoundException e) {
            plugin.getLogger().info("CombatLog plugin not present. Combat checks disabled.");
            available = false;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to hook into CombatLog API: " + e.getMessage());
            available = false;
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isInCombat(Player player) {
        if (!available || combatLogApi == null) return false;
        try {
            // A null or non-Boolean return fails in the cast or unboxing inside the try and yields
            // false.
            return (Boolean) isInCombatMethod.invoke(combatLogApi, player);
        } catch (Exception e) {
            return false;
        }
    }

    public int getRemainingSeconds(UUID uuid) {
        if (!available || combatLogApi == null) return 0;
        try {
            Object result = getRemainingSecondsMethod.invoke(combatLogApi, uuid);
            // The pattern match rejects null and non-numeric results; a Long such as 90L is
            // narrowed to 90 by intValue.
            if (!(result instanceof Number num)) {
                return 0;
            }
            return num.intValue();
        } catch (Exception e) {
            return 0;
        }
    }
}
