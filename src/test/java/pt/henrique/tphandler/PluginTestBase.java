package pt.henrique.tphandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in enabled from its plugin.yml, as onEnable joins it,
 * and reads what each player received.
 */
abstract class PluginTestBase {

    @TempDir
    File dir;
    StandInServer server;
    TPHandler plugin;

    /**
     * Starts the server with these stand-in plug-ins and config.yml overrides (dotted keys,
     * "locale" defaults to en_US so the assertions read in English).
     */
    TPHandler start(Map<String, Object> config, String... standIns) {
        writeConfig(config);
        return boot(standIns);
    }

    /** Stops the server and starts a new one in the same folder, with the same stand-ins. */
    TPHandler restart(String... standIns) {
        server.stop();
        return boot(standIns);
    }

    private TPHandler boot(String... standIns) {
        server = new StandInServer(dir, new PrintStream(OutputStream.nullOutputStream()));
        server.enableStandIns(standIns);
        plugin = (TPHandler) server.enableFromClassPath();
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private void writeConfig(Map<String, Object> overrides) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Map<String, Object> root = new Yaml().load(in);
            Map<String, Object> all = new HashMap<>(Map.of("locale", "en_US"));
            all.putAll(overrides);
            all.forEach((path, value) -> {
                Map<String, Object> section = root;
                String[] parts = path.split("\\.");
                for (int i = 0; i < parts.length - 1; i++) {
                    section = (Map<String, Object>) section.computeIfAbsent(parts[i], k -> new HashMap<>());
                }
                section.put(parts[parts.length - 1], value);
            });
            File folder = new File(dir, "plugins/TPHandler");
            folder.mkdirs();
            Files.writeString(new File(folder, "config.yml").toPath(), new Yaml().dump(root));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void run(String... lines) {
        for (String line : lines) {
            server.execute(line);
        }
    }

    List<String> lines(String player) {
        return server.lines(player);
    }

    /** Ticks in real time (for the database thread and wall-clock timers) until the text arrives. */
    void await(String player, String text) {
        assertTrue(server.tickUntil(() -> received(player, text), 5), player + " never got \"" + text + "\": " + lines(player));
    }

    boolean received(String player, String text) {
        return lines(player).stream().anyMatch(line -> line.contains(text));
    }

    double balance(String standIn, String player) {
        return ((standin.plugins.EconomyStandIn) server.plugin(standIn)).getBalance(StandInServer.uuidOf(player));
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
            assertEquals(List.of(), server.failures());
        }
    }
}
