// Stand-in for the DeathChest plug-in's API, for TPHandler's tests and the stand-in server.
package pt.henrique.deathchest.api;

import java.util.UUID;

import org.bukkit.Location;

/** The one call DeathChestHook makes by reflection. */
public interface DeathChestApi {

    /** Where the player's latest death chest stands, or null when the player has none. */
    Location getLastChestLocation(UUID uuid);
}
