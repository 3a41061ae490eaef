/*
 * Covers start-up, restart, the reload command and the death-chest teleport, each test booting a
 * fresh server through the base class and driving it with console and player lines. The temp
 * folder outlives a restart, so what one run writes, such as Ann's home, must be read back by the
 * next. The helpers read and edit files under plugins/TPHandler between steps. Assertions read the
 * log, the console and each player's received lines.
 */
package pt.henrique.tphandler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** Jobs 1, 10 and 11: start and stop, /tphandler reload, the death-chest teleport. */
class ServerTest extends PluginTestBase {

    /**
     * Resolves a name inside the plug-in folder of this test's temp dir, the folder writeConfig
     * fills and a restart reuses.
     */
    private Path file(String name) {
        return new File(dir, "plugins/TPHandler/" + name).toPath();
    }

    /**
     * Checks that the old text is there first, so a changed resource fails here by name rather
     * than as a later await timing out; String.replace then swaps every occurrence.
     */
    private void replace(String name, String from, String to) throws IOException {
        String text = Files.readString(file(name));
        assertTrue(text.contains(from), name + " has no " + from);
        Files.writeString(file(name), text.replace(from, to));
    }

    @Test
    @SuppressWarnings("unchecked")
    void startWritesFilesBindsEveryCommandAndRestartKeepsHomes() throws IOException {
        // A one-second warmup lets the later /home finish within server.tick(20).
        start(Map.of("teleport.warmup-seconds", 1), "Vault", "DeathChest");
        for (String locale : List.of("pt_PT", "en_US", "fr_FR")) {
            assertTrue(Files.isRegularFile(file("lang/" + locale + ".yml")), locale);
        }
        assertTrue(server.logs().contains("[TPHandler] INFO [Economy] Selected provider: Vault (StandInEconomy)"),
                server.logs().toString());

        // Every name and alias of plugin.yml answers the console with a TPHandler message; an
        // unbound one would only echo its usage line.
        List<String> labels = new ArrayList<>();
        // Reads the command names and aliases from the same plugin.yml on the test classpath;
        // getOrDefault covers a command declared without aliases.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) new Yaml().<Map<String, Object>>load(in).get("commands");
            commands.forEach((name, info) -> {
                labels.add(name);
                labels.addAll((List<String>) info.getOrDefault("aliases", List.of()));
            });
        }
        for (String label : labels) {
            // Cleared per label, so the size-one check sees only this command's reply.
            server.consoleLines().clear();
            run("/" + label);
            assertTrue(server.consoleLines().size() == 1 && server.consoleLines().get(0).startsWith("chat: [TPHandler] "),
                    "/" + label + " answered " + server.consoleLines());
        }

        // Explicit coordinates let the teleport line after the restart be matched exactly.
        run("join Ann world 10.5 64 3.5", "Ann /sethome");
        await("Ann", "free use 1/5");
        // Same folder and same plug-ins, so the home set above must survive the restart.
        restart("Vault", "DeathChest");
        run("join Ann", "Ann /home");
        await("Ann", "Don't move");
        // Twenty ticks outlast the one-second warmup; the expected text prints y as 64.0 because
        // Location holds doubles.
        server.tick(20);
        assertTrue(received("Ann", "teleported to world 10.5 64.0 3.5"), lines("Ann").toString());
        // The use counter also survived the restart: this is the second free use out of 5.
        run("Ann /sethome");
        await("Ann", "free use 2/5");

        // Without a config.yml the plug-in writes the bundled one.
        server.stop();
        // With the file gone, the next boot must write the classpath config.yml byte for byte,
        // without the locale that writeConfig adds.
        Files.delete(file("config.yml"));
        restart();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file("config.yml")));
        }
    }

    @Test
    void reloadRereadsConfigAndLangForAdminsOnly() throws IOException {
        // No overrides and no other plug-ins; only Bob is given tphandler.admin.
        start(Map.of());
        run("join Ann", "join Bob", "perm Bob tphandler.admin");
        // Both edits go to disk after the plug-in has loaded, so nothing changes until a reload
        // succeeds.
        replace("lang/en_US.yml", "You have no home set.", "Nothing here.");
        replace("config.yml", "free-sets: 5", "free-sets: 7");

        // Ann lacks the admin permission, so her reload is refused and /home still answers with
        // the old text.
        run("Ann /tph reload", "Ann /home");
        await("Ann", "You have no home set.");
        assertTrue(received("Ann", "You do not have permission to do that."), lines("Ann").toString());

        // The console may reload; it has received nothing earlier in this test, so its list holds
        // exactly this reply.
        run("/tphandler reload", "Ann /home", "Ann /sethome");
        assertEquals(List.of("chat: [TPHandler] Configuration and languages reloaded."), server.consoleLines());
        await("Ann", "Nothing here.");
        await("Ann", "free use 1/7");

        // A second edit shows that an admin player's reload rereads the language file as well.
        replace("lang/en_US.yml", "Nothing here.", "Still nothing.");
        run("Bob /tph reload", "Bob /home");
        await("Bob", "Still nothing.");
        assertTrue(received("Bob", "Configuration and languages reloaded."), lines("Bob").toString());
    }

    @Test
    void deathChestTeleportWithThePluginOnly() {
        // Only the DeathChest plug-in is enabled; no economy is needed here.
        start(Map.of("teleport.warmup-seconds", 1), "DeathChest");
        // Before any death there is no chest to go to.
        run("join Ann world 5 64 5", "Ann /tph dc");
        assertEquals(List.of("chat: [TPHandler] You have no death chest to go to."), lines("Ann"));

        // Ann dies at 5 64 5 and walks off; /deathchest tp and /tph dc must each bring her back,
        // making two matching teleport lines.
        run("die Ann", "move Ann 50 64 50", "Ann /deathchest tp");
        server.tick(20);
        run("move Ann 60 64 60", "Ann /tph dc");
        server.tick(20);
        assertEquals(2, lines("Ann").stream().filter(l -> l.equals("teleported to world 5.0 64.0 5.0")).count(),
                lines("Ann").toString());

        // Restarting without DeathChest leaves /tph dc reporting that the teleport is unavailable.
        restart();
        run("join Ann", "Ann /tph dc");
        assertEquals(List.of("chat: [TPHandler] The death-chest teleport is not available."), lines("Ann"));
        // Cleared so the check below sees only what /deathchest tp produced: no TPHandler reply
        // and no teleport.
        lines("Ann").clear();
        run("Ann /deathchest tp");
        server.tick(20);
        assertFalse(lines("Ann").stream().anyMatch(l -> l.contains("TPHandler") || l.startsWith("teleported")),
                lines("Ann").toString());
    }
}
