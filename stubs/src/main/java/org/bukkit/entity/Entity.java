// Stand-in for the Bukkit API: something with a place in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

    UUID getUniqueId();

    /** A copy: changing it does not move the entity. */
    Location getLocation();

    /** True when the entity was moved there. */
    boolean teleport(Location location);
}
