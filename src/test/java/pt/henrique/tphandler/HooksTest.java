/*
 * Checks four features across plugin restarts: the language chosen for each message, which economy
 * plugin charges and formats the TPA cost, combat blocking and the bypass permissions. Each test
 * starts a server with the named plugins loaded. again() keeps the same folder, so edited files
 * survive the restart. payAndRefund runs a paid TPA and its refund for one economy setup, and
 * count and assertGot read a player's received lines.
 */
package pt.henrique.tphandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 12 to 15: language, economy choice, combat and bypass, through the stand-in plug-ins. */
class HooksTest extends PluginTestBase {

    /**
     * Both halves of the bypass test grant the same three permissions, so only bypass.enabled
     * differs between them.
     */
    private static final String[] BYPASS = {"perm Ana tphandler.bypass.combat",
            "perm Ana tphandler.bypass.cost", "perm Ana tphandler.bypass.cooldown"};

    /** Stops this server (which must have thrown nothing) and starts another in the same folder. */
    private void again(Map<String, Object> config, String... standIns) {
        server.stop();
        // Checking for failures before the restart keeps an error in the first half from being
        // lost.
        assertEquals(List.of(), server.failures());
        start(config, standIns);
    }

    private long count(String player, String text) {
        return lines(player).stream().filter(line -> line.contains(text)).count();
    }

    private void assertGot(String player, String text) {
        assertTrue(received(player, text), player + " never got \"" + text + "\": " + lines(player));
    }

    @Test
    void messagesFollowThePlayerLanguageThenTheConfigLocale() throws IOException {
        start(Map.of("locale", "pt_PT"), "PlayerSettings");
        run("join Ana", "join Bia", "join Cal", "lang Ana fr_FR", "lang Bia de_DE",
                "Ana /tpa Zed", "Bia /tpa Zed", "Cal /tpa Zed");
        assertGot("Ana", "Joueur Zed introuvable.");
        // de_DE has no file, so Bia reads the config locale like Cal, who chose nothing.
        assertGot("Bia", "Jogador Zed não encontrado.");
        assertGot("Cal", "Jogador Zed não encontrado.");

        // A key the admin removed from fr_FR.yml comes from the bundled French file, not the config locale.
        Path fr = dir.toPath().resolve("plugins/TPHandler/lang/fr_FR.yml");
        // (?m) makes ^ and $ match each line, so only the player-not-found line is blanked.
        Files.writeString(fr, Files.readString(fr).replaceAll("(?m)^player-not-found:.*$", ""));
        // Switching to en_US separates the two fallbacks: Ana still reads French, while Cal gets
        // English.
        again(Map.of("locale", "en_US"), "PlayerSettings");
        run("join Ana", "join Cal", "lang Ana fr_FR", "Ana /tpa Zed", "Cal /tpa Zed");
        assertGot("Ana", "Joueur Zed introuvable.");
        assertGot("Cal", "Player Zed not found.");

        // No xx_XX file exists, so messages fall back to pt_PT, as the logged warning states.
        again(Map.of("locale", "xx_XX"));
        run("join Cal", "Cal /tpa Zed");
        assertGot("Cal", "Jogador Zed não encontrado.");
        assertTrue(server.logs().contains("[TPHandler] WARNING Language file xx_XX.yml not found, falling back to pt_PT."),
                server.logs().toString());
    }

    /**
     * Ana (1000 in every economy loaded) pays a TPA to Bia, cancels it in the countdown and gets it
     * back; Cal, with nothing, cannot send one.
     */
    private void payAndRefund(String chosen, String other, String amount) {
        run("join Ana", "join Bia", "join Cal");
        if (chosen != null) {
            run("money Ana 1000");
        }
        run("Ana /tpa Bia", "Bia /tpaccept");
        // The 400 cost is charged when Bia accepts, so the chosen economy drops from 1000 to 600
        // and the other stays at 1000.
        assertGot("Ana", "Charged " + amount + " for the teleport.");
        if (chosen != null) {
            assertEquals(600, balance(chosen, "Ana"));
        }
        if (other != null) {
            assertEquals(1000, balance(other, "Ana"));
        }
        run("Ana /tpa cancel");
        // One tick lets the cancellation and its refund message go through.
        server.tick(1);
        assertGot("Ana", "Refunded " + amount + ".");
        if (chosen != null) {
            assertEquals(1000, balance(chosen, "Ana"));
            // Cal was given no money, so he cannot pay 400.
            run("Cal /tpa Bia");
            assertGot("Cal", "You need " + amount + " for this teleport.");
        }
    }

    @Test
    void economyModeAndPriorityPickTheProviderThatChargesAndFormats() {
        // With the default config and both plugins loaded, MultiBank charges and formats the cost
        // as 400.00€.
        start(Map.of(), "MultiBank", "Vault");
        payAndRefund("MultiBank", "Vault", "400.00€");

        // economy.mode VAULT moves charging and formatting to Vault, which prints $400.00.
        again(Map.of("economy.mode", "VAULT"), "MultiBank", "Vault");
        payAndRefund("Vault", "MultiBank", "$400.00");

        again(Map.of(), "Vault");
        payAndRefund("Vault", null, "$400.00");

        // No economy: the TPA still goes through, free, and the amount prints as a plain number.
        again(Map.of());
        // The cost, 400.0, is printed as a plain double.
        payAndRefund(null, null, "400.0");
    }

    @Test
    void combatRefusesHomeTpaAndTpacceptOnlyWithCombatLog() {
        start(Map.of(), "CombatLog");
        run("join Ana", "join Bia", "join Cal", "Ana /sethome");
        await("Ana", "Home set");
        run("Bia /tpa Ana", "Cal /tpa Bia", "combat Ana 30", "combat Cal 30",
                "Ana /home", "Ana /tpa Cal", "Ana /tpaccept", "Bia /tpaccept");
        assertEquals(2, count("Ana", "You are in combat! Wait 30s."), lines("Ana").toString());
        assertGot("Ana", "You cannot accept while in combat. Wait 30s.");
        // Cal, the requester, is the one in combat here.
        assertGot("Bia", "The request cannot be accepted right now.");
        assertFalse(received("Ana", "Teleporting in"));
        assertFalse(received("Cal", "accepted"));

        restart();
        // After restart() the same /home and /tpaccept succeed, as the checks below show.
        run("join Ana", "join Bia", "Ana /home", "Bia /tpa Ana", "Ana /tpaccept");
        await("Ana", "Teleporting in");
        assertGot("Ana", "You accepted Bia's request.");
    }

    @Test
    void enteringCombatCancelsHomeAndTpaWarmups() {
        start(Map.of("teleport.warmup-seconds", 1, "tpa.warmup-seconds", 1, "tpa.accept-countdown-seconds", 1),
                "CombatLog", "Vault");
        run("join Ana", "join Bia", "join Cal", "money Bia 1000", "Ana /sethome");
        await("Ana", "Home set");
        run("Ana /home");
        await("Ana", "Teleporting in 1s");
        run("combat Ana 5");
        // One tick lets the combat start cancel Ana's home warmup.
        server.tick(1);
        assertGot("Ana", "You entered combat! Teleport cancelled.");

        run("Bia /tpa Cal", "Cal /tpaccept");
        // 21 ticks pass the 1 s accept countdown and enter the TPA warmup, where the boss bar
        // appears.
        server.tick(21);
        assertGot("Bia", "bossbar: shown Teleporting in 1s");
        run("combat Bia 5");
        server.tick(3);
        assertGot("Bia", "You entered combat! Teleport cancelled.");
        assertGot("Bia", "Refunded $400.00.");
        // The 400 charged on accept is refunded, so Bia is back at 1000.
        assertEquals(1000, balance("Vault", "Bia"));
        // Waiting 40 more ticks, well past both 1 s warmups, shows that neither cancelled teleport
        // happens later.
        server.tick(40);
        assertFalse(received("Ana", "teleported to"));
        assertFalse(received("Bia", "teleported to"));
    }

    @Test
    void bypassPermissionsSkipCombatCostAndCooldownUnlessDisabled() {
        // With no free sets and no money, Ana's /sethome works only through the cost bypass.
        start(Map.of("home.sethome.free-sets", 0, "teleport.warmup-seconds", 1), "CombatLog", "Vault");
        run("join Ana", "join Bia");
        run(BYPASS);
        run("combat Ana 30", "Ana /sethome");
        await("Ana", "Home set");
        assertTrue(lines("Ana").contains("chat: [TPHandler] Home set!"), lines("Ana").toString());
        run("Ana /home");
        await("Ana", "Teleporting in 1s");
        // This lets the 1 s home warmup end before the TPA commands.
        server.tick(21);
        run("Ana /tpa Bia", "Ana /tpa cancel", "Ana /tpa Bia", "Bia /tpaccept");
        // The cooldown bypass lets the second request go out right after the cancel. The cost
        // bypass leaves Ana's balance at 0 with no charge.
        assertEquals(2, count("Ana", "Request sent to Bia."), lines("Ana").toString());
        assertGot("Bia", "You accepted Ana's request.");
        assertFalse(received("Ana", "Charged"));
        assertEquals(0, balance("Vault", "Ana"));

        again(Map.of("bypass.enabled", false), "CombatLog", "Vault");
        run("join Ana", "join Bia");
        run(BYPASS);
        // With bypass disabled, the permissions change nothing. Combat blocks the first request, a
        // balance of 0 blocks the second, the third is sent, and after the cancel the cooldown
        // blocks the fourth.
        run("combat Ana 30", "Ana /tpa Bia", "combat Ana 0", "Ana /tpa Bia",
                "money Ana 1000", "Ana /tpa Bia", "Ana /tpa cancel", "Ana /tpa Bia");
        assertGot("Ana", "You are in combat! Wait 30s.");
        assertGot("Ana", "You need $400.00 for this teleport.");
        // Only the third /tpa was sent.
        assertEquals(1, count("Ana", "Request sent to Bia."));
        assertGot("Ana", "before sending another request.");
    }
}
