/*
 * Checks the home commands on a fresh test server: /sethome with its free sets and cost, /home
 * with its warmup, its countdown display and its cancellation by movement or damage, and /delhome.
 * startWithHome gives each case a saved home, and home() runs /home then advances the clock to
 * exactly the end of the warmup. assertCancelled builds on home() to check that a warmup stopped
 * with a given reason.
 */
package pt.henrique.tphandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 2, 3 and 4: /sethome, /home with its warmup, /delhome. */
class HomeTest extends PluginTestBase {

    /** A fresh server with a 2 s warmup and Ann online with her home at 0.5 64 0.5. */
    private void startWithHome(Map<String, Object> config) {
        // A test may call this several times, as the feedback-mode loop does, so a running server
        // is stopped first.
        if (server != null) {
            server.stop();
        }
        // The caller's map may come from Map.of and cannot be changed, so the warmup is put into a
        // copy.
        Map<String, Object> all = new HashMap<>(config);
        all.put("teleport.warmup-seconds", 2);
        start(all);
        run("join Ann world 0.5 64 0.5", "Ann /sethome");
        await("Ann", "Home set!");
    }

    /** Ann's /home up to its warmup start, then the given lines, then the warmup's 40 ticks. */
    private List<String> home(String... during) {
        lines("Ann").clear();
        run("Ann /home");
        // Waiting for the warmup message makes the given lines run during the warmup, not before
        // it.
        await("Ann", "Don't move!");
        run(during);
        server.tick(39);
        assertFalse(received("Ann", "teleported"), "teleported before the warmup ended: " + lines("Ann"));
        // With the check after 39 ticks, this shows the teleport lands on tick 40 and not earlier.
        server.tick(1);
        return lines("Ann");
    }

    private void assertCancelled(String reason, String during) {
        List<String> lines = home(during);
        assertTrue(lines.contains("chat: [TPHandler] " + reason + " Teleport cancelled."), lines.toString());
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("teleported")), lines.toString());
    }

    @Test
    void sethomeCountsFreeSetsThenChargesUnlessBypassed() {
        // Ann has 150. Sets 1 and 2 are free, set 3 costs 100 and leaves 50, and set 4 is refused
        // because 50 is less than 100.
        start(Map.of("home.sethome.free-sets", 2, "home.sethome.cost-after-free", 100), "Vault");
        run("join Ann", "money Ann 150");
        for (String reply : List.of("Home set! (free use 1/2)", "Home set! (free use 2/2)",
                "Home set for $100.00. (use 3, only 2 are free)", "You used your 2 free sets and cannot pay $100.00.")) {
            lines("Ann").clear();
            run("Ann /sethome");
            await("Ann", reply);
            assertEquals(List.of("chat: [TPHandler] " + reply), lines("Ann"));
        }
        assertEquals(50, balance("Vault", "Ann"));

        // The bypass makes a fifth set free, so the balance stays 50 and the reply shows no count.
        run("perm Ann tphandler.bypass.cost", "Ann /sethome");
        await("Ann", "Home set!");
        assertEquals(50, balance("Vault", "Ann"));
        assertEquals("chat: [TPHandler] Home set!", lines("Ann").get(lines("Ann").size() - 1));
    }

    @Test
    void homeTeleportsAfterWarmupUnlessItsWorldIsGone() {
        startWithHome(Map.of());
        run("move Ann 20 64 20");
        assertTrue(home().contains("teleported to world 0.5 64.0 0.5"), lines("Ann").toString());

        run("join Bob nether 1 64 1", "Bob /sethome");
        await("Bob", "Home set!");
        // The home was saved in the nether, so once that world is unloaded it cannot become a
        // Location.
        run("unload nether", "Bob /home");
        await("Bob", "Your home's world is not loaded.");
    }

    @Test
    void feedbackModesShowTheCountdownInTheirOwnPlace() {
        for (List<String> mode : List.of(
                List.of("ACTIONBAR", "actionbar: Teleporting in 1s..."),
                List.of("CHAT", "chat: [TPHandler] Teleporting in 1s..."),
                List.of("BOSSBAR", "bossbar: renamed Teleporting in 1s...", "bossbar: hidden Teleporting in 1s..."))) {
            startWithHome(Map.of("teleport.feedback.mode", mode.get(0)));
            List<String> countdown = home().stream().filter(l -> l.contains("in 1s...")).toList();
            // subList drops the mode name, leaving the countdown lines that mode should produce.
            assertEquals(mode.subList(1, mode.size()), countdown, mode.get(0));
        }
    }

    @Test
    void movingOrDamageCancelsTheWarmup() {
        // The home is at 0.5 64 0.5. Moving to 0.9 stays in the same block, while 1.5 enters the
        // next one.
        startWithHome(Map.of());
        // BLOCK: a step inside the block is allowed, leaving the block or damage cancels.
        assertTrue(home("move Ann 0.9 64 0.9").contains("teleported to world 0.5 64.0 0.5"), lines("Ann").toString());
        assertCancelled("You moved!", "move Ann 1.5 64 0.5");
        assertCancelled("You took damage!", "damage Ann");

        // In EXACT mode even the 0.1 step to 0.6 cancels the warmup.
        startWithHome(Map.of("teleport.movement-strict", "EXACT"));
        assertCancelled("You moved!", "move Ann 0.6 64 0.5");
    }

    @Test
    void delhomeDeletesTheHome() {
        start(Map.of());
        run("join Ann", "Ann /delhome");
        await("Ann", "You have no home set.");
        run("Ann /sethome");
        await("Ann", "Home set!");
        run("Ann /delhome");
        await("Ann", "Home deleted.");
        lines("Ann").clear();
        // After the delete, /home finds no saved home.
        run("Ann /home");
        await("Ann", "You have no home set.");
    }
}
