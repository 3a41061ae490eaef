package pt.henrique.tphandler.i18n;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import pt.henrique.tphandler.TPHandler;
import pt.henrique.tphandler.hook.PlayerSettingsHook;

/**
 * Holds one YAML file per locale, keyed by file name without ".yml". Every lookup falls back to
 * the config.yml locale.
 */
public class LangManager {

    private final TPHandler plugin;
    private final PlayerSettingsHook settingsHook;
    private final Map<String, FileConfiguration> languages = new HashMap<>();
    private String defaultLocale;
    private String defaultPrefix;

    public LangManager(TPHandler plugin, PlayerSettingsHook settingsHook) {
        this.plugin = plugin;
        this.settingsHook = settingsHook;
        load();
    }

    /**
     * Loads or reloads all language files. Extracts missing files from the jar (per locale) and
     * keeps the jar version as defaults so new keys still resolve when the server admin's
     * file is older than the plugin. Admin-modified lang files are NEVER overwritten.
     */
    public void load() {
        // Cleared first, so files deleted from disk are no longer served after a reload.
        languages.clear();
        defaultLocale = plugin.getConfig().getString("locale", "pt_PT");

        // Ensure lang resources are extracted — only if the file does not exist in the
        // plugin data folder yet. This avoids overwriting admin customizations on reload.
        saveLangFileIfAbsent("lang/en_US.yml");
        // Only these three are extracted. Any other locale must be placed in lang/ by hand.
        saveLangFileIfAbsent("lang/pt_PT.yml");
        saveLangFileIfAbsent("lang/fr_FR.yml");

        // Load all .yml files from the lang/ directory in the data folder.
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (langDir.isDirectory()) {
            File[] files = langDir.listFiles((dir, name) -> name.endsWith(".yml"));
            if (files != null) {
                for (File file : files) {
                    // The locale is the file name minus ".yml": "en_US.yml" becomes "en_US".
                    String locale = file.getName().replace(".yml", "");
                    FileConfiguration config = YamlConfiguration.loadConfiguration(file);
                    // The jar copy is matched by file name. Admin-added locales have no jar
                    // counterpart and get no defaults.
                    InputStream jarStream = plugin.getResource("lang/" + file.getName());
                    if (jarStream != null) {
                        config.setDefaults(YamlConfiguration.loadConfiguration(
                                new InputStreamReader(jarStream, StandardCharsets.UTF_8)));
                    }
                    languages.put(locale, config);
                }
            }
        }

        // Make sure the default locale was loaded — fall back to pt_PT if not, keeping the
        // pt_PT file loaded from the lang folder, with its admin edits, over the jar copy.
        if (!languages.containsKey(defaultLocale)) {
            plugin.getLogger().warning("Language file " + defaultLocale + ".yml not found, falling back to pt_PT.");
            InputStream fallback = plugin.getResource("lang/pt_PT.yml");
            if (fallback != null) {
                FileConfiguration cfg = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(fallback, StandardCharsets.UTF_8));
                languages.putIfAbsent("pt_PT", cfg);
                defaultLocale = "pt_PT";
            }
        }

        // Pre-compute the default prefix for the configured locale.
        defaultPrefix = getMessages(defaultLocale).getString("prefix", "&8[&bTPHandler&8] &r");

        plugin.getLogger().info("[Lang] Loaded " + languages.size() + " language(s): " + languages.keySet());
    }

    /**
     * Resolves the locale for a player. Prefers the PlayerSettings-saved language when the
     * hook is available; otherwise falls back to config.yml's {@code locale} (default pt_PT).
     */
    public String getPlayerLocale(Player player) {
        if (settingsHook != null && settingsHook.isAvailable()) {
            String lang = settingsHook.getLanguage(player);
            // A language code without a loaded file is ignored rather than producing
            // missing-message text.
            if (lang != null && languages.containsKey(lang)) {
                return lang;
            }
        }
        return defaultLocale;
    }

    /** Player-locale variant of {@link #getRaw(String, Map)}. Prefix NOT included. */
    public String getRaw(Player player, String key, Map<String, String> replacements) {
        return getRawForLocale(getPlayerLocale(player), key, replacements);
    }

    public String getRaw(Player player, String key) {
        return getRaw(player, key, null);
    }

    /** Returns the message for a player's locale with prefix and {placeholders} replaced. */
    public Component get(Player player, String key, Map<String, String> replacements) {
        String locale = getPlayerLocale(player);
        // The prefix comes from the player's locale, so each language can style its own prefix.
        String raw = getPrefix(locale) + getRawForLocale(locale, key, replacements);
        return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
    }

    public Component get(Player player, String key) {
        return get(player, key, null);
    }

    /** Variant without the prefix, for actionbar/bossbar messages that already include styling. */
    public Component getNoPrefix(Player player, String key, Map<String, String> replacements) {
        String locale = getPlayerLocale(player);
        String raw = getRawForLocale(locale, key, replacements);
        return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
    }

    public Component getNoPrefix(Player player, String key) {
        return getNoPrefix(player, key, null);
    }

    /** Convenience: get and send a message to a player in their preferred language. */
    public void send(Player player, String key, Map<String, String> replacements) {
        player.sendMessage(get(player, key, replacements));
    }

    public void send(Player player, String key) {
        send(player, key, null);
    }

    public void send(CommandSender sender, String key, Map<String, String> replacements) {
        if (sender instanceof Player player) {
            send(player, key, replacements);
            return;
        }
        // Console always uses the default locale.
        sender.sendMessage(get(key, replacements));
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, null);
    }

    /* ── config.yml-locale variants ── */

    public String getRaw(String key, Map<String, String> replacements) {
        return getRawForLocale(defaultLocale, key, replacements);
    }

    public String getRaw(String key) {
        return getRaw(key, null);
    }

    public Component get(String key, Map<String, String> replacements) {
        String raw = getPrefix(defaultLocale) + getRawForLocale(defaultLocale, key, replacements);
        return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
    }

    public Component get(String key) {
        return get(key, null);
    }

    public Component getNoPrefix(String key, Map<String, String> replacements) {
        String raw = getRawForLocale(defaultLocale, key, replacements);
        return LegacyComponentSerializer.legacyAmpersand().deserialize(raw);
    }

    public Component getNoPrefix(String key) {
        return getNoPrefix(key, null);
    }

    /* ── internals ── */

    /** Returns the YAML configuration for a given locale, falling back to defaults. */
    private FileConfiguration getMessages(String locale) {
        // Fallback chain: requested locale, then default locale, then an empty config, so callers
        // never get null.
        FileConfiguration config = languages.get(locale);
        if (config != null) return config;
        config = languages.get(defaultLocale);
        return config != null ? config : new YamlConfiguration();
    }

    /** Resolves the prefix for a locale, falling back to the default prefix. */
    private String getPrefix(String locale) {
        return getMessages(locale).getString("prefix", defaultPrefix);
    }

    /** Core lookup: resolves a message key for a locale and applies {placeholder} replacements. */
    private String getRawForLocale(String locale, String key, Map<String, String> replacements) {
        // Keys missing from a disk file but present in its jar defaults resolve here, before the
        // default-locale fallback.
        String msg = getMessages(locale).getString(key);
        if (msg == null) {
            // Fall back to the default locale for keys missing from the player's language file.
            msg = getMessages(defaultLocale).getString(key, "&cMissing message: " + key);
        }
        if (replacements != null) {
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                // Values must be non-null. Entries are applied in map iteration order, so a value
                // containing another "{name}" may be replaced again by a later entry.
                msg = msg.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return msg;
    }

    /**
     * Extracts a lang file from the jar to the data folder only if it does not already exist,
     * so admin-modified files are not overwritten.
     */
    private void saveLangFileIfAbsent(String resourcePath) {
        File target = new File(plugin.getDataFolder(), resourcePath);
        // Existing files are never overwritten, which keeps admin edits across reloads.
        if (!target.exists()) {
            plugin.saveResource(resourcePath, false);
        }
    }
}
