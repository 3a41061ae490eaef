// Stand-in for the Bukkit API: plug-ins publish and find APIs by class (standin.StandInServicesManager).
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority provider, or null when none is registered. */
    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
