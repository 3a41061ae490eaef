// Stand-in for the CombatLog plug-in's API, for TPHandler's tests and the stand-in server.
package pt.henrique.combatlog.api;

import java.util.UUID;

import org.bukkit.entity.Player;

/** The two calls CombatLogHook makes by reflection. */
public interface CombatLogApi {

    boolean isInCombat(Player player);

    /** Seconds of combat left, rounded up; 0 when the player is not in combat. */
    int getRemainingSeconds(UUID uuid);
}
