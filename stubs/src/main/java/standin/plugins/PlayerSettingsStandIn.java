// Stand-in for the PlayerSettings plug-in, for TPHandler's tests and the stand-in server.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import pt.henrique.playersettings.api.PlayerSettingsApi;

/** Keeps each player's chosen language; players who never chose one have none (null). */
public class PlayerSettingsStandIn extends JavaPlugin {

    private final Map<UUID, String> languages = new ConcurrentHashMap<>();

    public PlayerSettingsStandIn() {
    }

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(PlayerSettingsApi.class, new Provider(), this, ServicePriority.Normal);
    }

    public void setLanguage(UUID uuid, String locale) {
        languages.put(uuid, locale);
    }

    /**
     * Public because PlayerSettingsHook looks getLanguage up on the provider's own class and
     * invokes it; a non-public class would make that call fail.
     */
    public final class Provider implements PlayerSettingsApi {

        @Override
        public String getLanguage(UUID uuid) {
            return languages.get(uuid);
        }
    }
}
