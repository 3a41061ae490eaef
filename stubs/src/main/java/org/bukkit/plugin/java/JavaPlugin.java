// Stand-in for the Bukkit API: the base class of a plug-in, with its folder, config, resources and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;
    private Function<String, URL> resources;
    private Logger logger;
    private FileConfiguration config;

    /**
     * Stand-in only: the server calls this before onEnable. {@code resources} finds a file inside
     * the plug-in's own jar (null when absent), so another jar's file of the same name never
     * answers for it.
     */
    public final void init(Server server, String name, File dataFolder, Function<String, URL> resources,
                           Logger logger) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    /** plugins/&lt;name&gt;/ in the server folder; created only when something is saved there. */
    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** The command of that name (or alias) from this plug-in's plugin.yml, even when another
     * plug-in owns the bare name; null when this plug-in did not declare it. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase();
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(getName().toLowerCase() + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Rereads config.yml from the data folder; the jar's config.yml answers for missing keys. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream bundled = getResource("config.yml");
        if (bundled != null) {
            try (InputStreamReader reader = new InputStreamReader(bundled, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                logger.warning("Could not read the bundled config.yml: " + e);
            }
        }
    }

    /** Writes the jar's config.yml to the data folder unless one is already there. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a file of the jar into the data folder; the jar must have it. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File out = new File(dataFolder, resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because it already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    /** A file inside the plug-in's jar, or null. */
    public InputStream getResource(String filename) {
        URL url = resources == null ? null : resources.apply(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            // Without this a cached JarFile would outlive the plug-in's class loader.
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
