package pt.henrique.tphandler.home;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;

import pt.henrique.tphandler.TPHandler;
import pt.henrique.tphandler.storage.DatabaseManager;

public class HomeManager {

    private final TPHandler plugin;
    private final DatabaseManager db;

    public HomeManager(TPHandler plugin) {
        this.plugin = plugin;
        this.db = plugin.getDatabaseManager();
    }

    /* ── Home CRUD ── */

    public CompletableFuture<DatabaseManager.HomeRecord> getHome(UUID uuid) {
        return db.getHome(uuid);
    }

    public CompletableFuture<Boolean> hasHome(UUID uuid) {
        return db.hasHome(uuid);
    }

    /**
     * Plans a sethome operation — determines whether the player would be charged WITHOUT
     * mutating state. Call {@link #commitSetHome} only after the caller has successfully
     * covered the cost (or confirmed there is none).
     */
    public CompletableFuture<SetHomePlan> planSetHome(UUID uuid) {
        int freeSets = plugin.getConfig().getInt("home.sethome.free-sets", 5);
        double costAfterFree = plugin.getConfig().getDouble("home.sethome.cost-after-free", 250);
        return db.getHomeSetCount(uuid).thenApply(usedSets -> {
            // Charging starts once the free sets are used up: with 5 free sets, a player with 4
            // recorded sets sets for free, and one with 5 pays cost-after-free.
            boolean charged = usedSets >= freeSets;
            double cost = charged ? costAfterFree : 0;
            return new SetHomePlan(usedSets, freeSets, cost);
        });
    }

    /** Saves the location and bumps the set counter. Call after payment is satisfied. */
    public CompletableFuture<Void> commitSetHome(UUID uuid, Location location) {
        // The counter is bumped only after the save completes; if setHome fails, the returned
        // future fails and the count stays unchanged.
        return db.setHome(uuid, location)
                .thenCompose(v -> db.incrementHomeSetCount(uuid));
    }

    public CompletableFuture<Void> deleteHome(UUID uuid) {
        return db.deleteHome(uuid);
    }

    /** Used-sets view of the upcoming sethome operation. */
    public record SetHomePlan(int usedSets, int freeSets, double cost) {
        /**
         * Based on the cost, not the counter, so a configured cost-after-free of 0 is never
         * charged.
         */
        public boolean isCharged() { return cost > 0; }

        /** Placeholder map with the "used" and "max" counters for sethome messages. */
        public Map<String, String> counters() {
            // "used" counts the set about to happen: 2 recorded sets of 5 show as "3" of "5". Past
            // the free sets it exceeds max, for example "7" of "5".
            return Map.of(
                    "used", String.valueOf(usedSets + 1),
                    "max", String.valueOf(freeSets)
            );
        }
    }
}
