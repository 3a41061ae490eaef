/*
 * Covers the TPA request flow with the MultiBank plug-in as the economy: sending, cancelling,
 * accepting, denying and expiry. Each test calls begin, which writes the TPA settings and brings
 * alice, holding 100, and bob online. Game time moves with server.tick, while request deadlines
 * move with the "wait" line or Thread.sleep. Assertions read alice's balance and the chat and
 * boss-bar lines each player received, so a refund shows as her balance returning to 100.
 */
package pt.henrique.tphandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** /tpa, /tpa cancel, /tpcancel, /tpaccept, /tpdeny and request expiry, paid through MultiBank. */
class TpaTest extends PluginTestBase {

    /** alice (100 in the bank) and bob online; a TPA costs 100, one second of countdown and of warmup, no cooldown. */
    private void begin(Object... overrides) {
        // A cost of 100, alice's whole balance, makes any charge show as 0 and any refund as 100.
        Map<String, Object> config = new HashMap<>(Map.of("tpa.cost", 100.0, "tpa.cooldown-seconds", 0,
                "tpa.accept-countdown-seconds", 1, "tpa.warmup-seconds", 1));
        // Overrides come as key, value pairs that replace these defaults;
        // begin("tpa.charge-on-request", true) sets that single key. A copy is needed because
        // Map.of is immutable.
        for (int i = 0; i < overrides.length; i += 2) {
            config.put((String) overrides[i], overrides[i + 1]);
        }
        // MultiBank is the only economy plug-in enabled, so the plug-in must pay through it.
        start(config, "MultiBank");
        run("join alice", "join bob", "money alice 100");
    }

    private double alicesMoney() {
        return balance("MultiBank", "alice");
    }

    /**
     * Each text must appear as a substring of some received line, in any order; unlike await, no
     * ticks pass.
     */
    private void told(String player, String... texts) {
        for (String text : texts) {
            assertTrue(received(player, text), player + " never got \"" + text + "\": " + lines(player));
        }
    }

    @Test
    void tpaSendsARequestAndRefusesWhatItMust() {
        // A one-second cooldown sets up the "Wait 1s" refusal further down.
        begin("tpa.cooldown-seconds", 1);
        run("join carol", "join dave", "money carol 100");
        // Completion after "tpa " offers "cancel" first, then the other online players, never
        // alice herself.
        assertEquals(List.of("cancel", "bob", "carol", "dave"), server.tabComplete(server.player("alice"), "tpa "));

        // dave asks first, while bob is still free, so it is his money that refuses him.
        run("alice /tpa nobody", "alice /tpa alice", "dave /tpa bob", "alice /tpa bob", "carol /tpa bob", "alice /tpa carol");
        // alice is refused for an unknown name, for herself, and for carol while her request to
        // bob is still open.
        told("alice", "Player nobody not found.", "You cannot send a request to yourself.", "Request sent to bob.",
                "You already have a request or teleport in progress.");
        told("dave", "You need ");
        told("bob", "alice wants to teleport to you.");
        told("carol", "bob already has a pending request.");
        assertFalse(received("bob", "dave wants"));
        assertFalse(received("carol", "alice wants"));
        // charge-on-request is left at its default here, so nothing is taken until bob accepts.
        assertEquals(100, alicesMoney(), "pay-on-accept takes nothing at /tpa");

        // A cancelled request still starts the cooldown, so resending at once is refused.
        run("alice /tpa cancel", "alice /tpa carol");
        told("alice", "Wait 1s before sending another request.");
        assertFalse(received("carol", "alice wants"));
        // After "wait 1" the one-second cooldown is over and carol gets the request.
        run("wait 1", "alice /tpa carol");
        told("carol", "alice wants to teleport to you.");
    }

    @Test
    void cancelDropsThePendingRequestWithRefundAndStopsAcceptedSessions() {
        // Charging on request means /tpa takes the 100 at once.
        begin("tpa.charge-on-request", true);
        run("alice /tpcancel");
        told("alice", "You have no request to cancel.");

        run("alice /tpa bob");
        assertEquals(0, alicesMoney(), "charge-on-request takes the cost at once");
        run("alice /tpa cancel");
        // The refund is checked after one tick.
        server.tick(1);
        assertEquals(100, alicesMoney());
        told("alice", "You cancelled the teleport request.", "Refunded ");
        told("bob", "alice cancelled the teleport request.");
        // Once cancelled, bob has nothing left to accept.
        run("bob /tpaccept");
        told("bob", "You have no pending request.");

        // In the countdown (no ticks) and in the warmup (20 ticks): the session gives the request's money back.
        for (int ticks : new int[] {0, 20}) {
            lines("alice").clear();
            lines("bob").clear();
            run("alice /tpa bob", "bob /tpaccept");
            // Still 0, so accepting charged nothing beyond what /tpa already took.
            assertEquals(0, alicesMoney());
            server.tick(ticks);
            run(ticks == 0 ? "alice /tpcancel" : "alice /tpa cancel");
            // Sixty ticks outlast the countdown and warmup, so a teleport that was not stopped
            // would show up below.
            server.tick(60);
            assertEquals(100, alicesMoney(), ticks + " ticks");
            told("alice", "You cancelled the teleport request.", "Refunded ");
            told("bob", "alice cancelled the teleport request.", "bossbar: hidden");
            assertFalse(received("alice", "teleported"), lines("alice").toString());
        }
    }

    @Test
    void tpacceptChargesCountsDownWarmsUpAndTeleportsToWhereTheTargetStandsThen() {
        // Defaults: pay-on-accept, a one-second countdown, then a one-second warmup.
        begin();
        run("alice /tpa bob", "bob /tpaccept");
        assertEquals(0, alicesMoney(), "pay-on-accept charges at /tpaccept");
        told("alice", "Charged ", "bob accepted your request.");
        told("bob", "You accepted alice's request.", "bossbar: shown alice teleports to you in 1s");

        // Twenty ticks end bob's countdown bar and start alice's warmup bar.
        server.tick(20);
        told("alice", "bossbar: shown Teleporting in 1s");
        told("bob", "bossbar: hidden alice teleports to you", "bossbar: shown alice arrives in 1s");
        assertFalse(received("alice", "teleported"), "the warmup comes before the teleport");

        // The target may walk away, and the requester may shift inside the block (BLOCK movement).
        run("move bob 40 70 -8", "move alice 0.5 64 0.5");
        // The teleport goes to where bob stands when the warmup ends, 40 70 -8, not where he stood
        // at accept, and it happens exactly once.
        server.tick(20);
        assertEquals(List.of("teleported to world 40.0 70.0 -8.0"),
                lines("alice").stream().filter(line -> line.startsWith("teleported")).toList());
        told("alice", "Teleported!", "bossbar: hidden Teleporting");
        told("bob", "bossbar: hidden alice arrives");
        // Twenty more ticks check that nothing late gives the money back.
        server.tick(20);
        assertEquals(0, alicesMoney(), "a finished teleport keeps the charge");
    }

    @Test
    void everyCancelOfAnAcceptedTeleportRefundsExactlyOnce() {
        // Four triggers run in turn; twenty ticks lands in the warmup and ten in the countdown,
        // and a quit leaves that player offline for the next round.
        begin();
        cancelRefundsOnce(20, "move alice 3 64 0", "alice", "You moved! Teleport cancelled.");
        told("bob", "alice's teleport was cancelled.");
        cancelRefundsOnce(20, "damage alice", "alice", "You took damage! Teleport cancelled.");
        told("bob", "alice's teleport was cancelled.");
        cancelRefundsOnce(20, "quit alice", "bob", "The other player went offline.");
        cancelRefundsOnce(10, "quit bob", "alice", "The other player went offline.");
    }

    /** Runs an accepted TPA for that many ticks, then the trigger, and checks the money came back once. */
    private void cancelRefundsOnce(int ticks, String trigger, String player, String text) {
        // Rejoins whoever an earlier quit left offline, and clears lines so each round is judged
        // alone.
        for (String name : List.of("alice", "bob")) {
            if (!server.player(name).isOnline()) {
                run("join " + name);
            }
            lines(name).clear();
        }
        // The balance is reset to 100 every round, so a double refund would show as 200.
        run("money alice 100", "alice /tpa bob", "bob /tpaccept");
        assertEquals(0, alicesMoney(), trigger);
        server.tick(ticks);
        // One tick: the cancel itself refunds, not the countdown or warmup finding a player gone.
        run(trigger);
        // One tick after the trigger already shows the refund; the wait of 60 ticks afterwards
        // shows it is not repeated.
        server.tick(1);
        assertEquals(100, alicesMoney(), trigger);
        told(player, text);
        server.tick(60);
        assertEquals(100, alicesMoney(), trigger);
        // Counts the refund messages alice saw: one while she is online, none when she herself
        // quit.
        assertEquals(server.player("alice").isOnline() ? 1 : 0,
                lines("alice").stream().filter(line -> line.contains("Refunded")).count(), trigger);
        assertFalse(received("alice", "teleported"), trigger);
    }

    @Test
    void tpdenyDeniesThePendingRequestWithRefundAndACountdown() {
        // With charging on request, bob first has nothing to deny.
        begin("tpa.charge-on-request", true);
        run("bob /tpdeny");
        told("bob", "You have no pending request.");

        // Denying a pending request refunds alice after one tick.
        run("alice /tpa bob", "bob /tpdeny");
        server.tick(1);
        assertEquals(100, alicesMoney());
        told("alice", "bob denied your request.", "Refunded ");
        told("bob", "You denied alice's request.");

        lines("alice").clear();
        // Denying during the accept countdown also hides bob's boss bar; the 60 ticks after it
        // show no teleport follows.
        run("alice /tpa bob", "bob /tpaccept", "bob /tpdeny");
        server.tick(60);
        assertEquals(100, alicesMoney());
        told("alice", "bob denied your request.", "Refunded ");
        told("bob", "bossbar: hidden alice teleports to you");
        assertFalse(received("alice", "teleported"));
    }

    @Test
    void requestExpiresWithBothMessagesAndRefund() throws InterruptedException {
        // A one-second request timeout, paid on request, so alice and carol each drop to 0.
        begin("tpa.charge-on-request", true, "tpa.request-timeout-seconds", 1);
        run("join carol", "join dave", "money carol 100");
        // carol's request is denied before it could expire: the expiry must not refund it again.
        run("alice /tpa bob", "carol /tpa dave", "dave /tpdeny");
        assertEquals(0, alicesMoney());
        // await keeps ticking until the timeout sweep has told alice her request expired.
        await("alice", "Your request to bob expired.");
        told("bob", "The request from alice expired.");
        server.tick(1);
        told("alice", "Refunded ");
        assertEquals(100, alicesMoney());
        // Once her deadline has passed, carol's balance is still 100, not 200, and she received no
        // expiry message.
        run("wait 1");
        assertEquals(100, balance("MultiBank", "carol"));
        assertFalse(received("carol", "expired"));
        run("bob /tpaccept");
        told("bob", "You have no pending request.");

        // Past its deadline but not yet swept (no ticks): the /tpaccept that finds it expired settles it.
        lines("alice").clear();
        lines("bob").clear();
        run("alice /tpa bob");
        // 1100 ms passes the one-second deadline with no ticks in between, so no sweep ran before
        // bob's /tpaccept.
        Thread.sleep(1100);
        run("bob /tpaccept");
        told("bob", "You have no pending request.", "The request from alice expired.");
        told("alice", "Your request to bob expired.", "Refunded ");
        assertEquals(100, alicesMoney());
    }
}
