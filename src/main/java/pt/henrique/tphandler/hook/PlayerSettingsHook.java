/*
 * Reads a player's saved language from an optional plugin by reflection, so this code compiles and
 * loads without that plugin. init must run before getLanguage: it checks that the plugin is
 * installed, fetches its API provider from the services manager and caches the provider's
 * getLanguage(UUID) method. It sets available only if every step succeeds and logs why otherwise.
 * Each later lookup invokes the cached method on the cached provider.
 */
package pt.henrique.tphandler.hook;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class PlayerSettingsHook {

    private Object settingsProvider;
    private Method getLanguageMethod;
    private boolean available;

    public void init(Logger logger) {
        try {
            if (Bukkit.getPluginManager().getPlugin("PlayerSettings") == null) {
                available = false;
                logger.info("[PlayerSettings] Plugin not found. Per-player language disabled.");
                return;
            }

            // Use reflection to avoid a hard dependency on PlayerSettings.
            Class<?> apiClass = Class.forName("pt.henrique.playersettings.api.PlayerSettingsApi");
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(apiClass);
            if (reg == null || reg.getProvider() == null) {
                available = false;
                logger.info("[PlayerSettings] API not found in ServicesManager.");
                return;
            }

            settingsProvider = reg.getProvider();
            // getMethod finds only public methods on the provider's runtime class; if none
            // matches, NoSuchMethodException lands in the generic catch below and the hook stays
            // off.
            getLanguageMethod = settingsProvider.getClass().getMethod("getLanguage", UUID.class);
            available = true;
            logger.info("[PlayerSettings] Hook enabled — per-player language active.");
        } catch (ClassNotFoundException e) {
            available = false;
            logger.info("[PlayerSettings] Classes not found on classpath.");
        } catch (Exception e) {
            available = false;
            logger.warning("[PlayerSettings] Hook failed: " + e.getMessage());
        }
    }

    /**
     * Returns the player's language code (e.g. "pt_PT"), or null if PlayerSettings is not
     * available. The caller should fall back to config.yml locale in that case.
     */
    public String getLanguage(Player player) {
        if (!available || settingsProvider == null) return null;
        try {
            // A non-String result raises ClassCastException, which is caught here, so callers only
            // ever see a String or null.
            return (String) getLanguageMethod.invoke(settingsProvider, player.getUniqueId());
        } catch (Exception e) {
            return null; // Fallback to config.yml locale
        }
    }

    public boolean isAvailable() {
        return available;
    }
}
