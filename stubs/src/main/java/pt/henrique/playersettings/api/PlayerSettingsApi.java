// Stand-in for the PlayerSettings plug-in's API, for TPHandler's tests and the stand-in server.
package pt.henrique.playersettings.api;

import java.util.UUID;

/** The one call PlayerSettingsHook makes by reflection. */
public interface PlayerSettingsApi {

    /** The player's language code (e.g. "pt_PT"), or null when the player never chose one. */
    String getLanguage(UUID uuid);
}
