package pt.henrique.tphandler.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

import pt.henrique.tphandler.TPHandler;

/**
 * SQLite storage for homes and /sethome counts. Every call runs on one background thread, so the
 * main thread never waits on disk and the single connection is never shared between threads.
 */
public class DatabaseManager {

    private final TPHandler plugin;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TPHandler-Database");
        // A daemon thread cannot keep the server process alive if close() is never reached.
        thread.setDaemon(true);
        return thread;
    });
    private Connection connection;

    public DatabaseManager(TPHandler plugin) {
        this.plugin = plugin;
        // Opened on the database thread like every other call; join() keeps onEnable from going on
        // before the tables exist.
        run(() -> {
            File folder = plugin.getDataFolder();
            folder.mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "data.db").getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS homes (uuid TEXT PRIMARY KEY, world TEXT NOT NULL,"
                        + " x REAL NOT NULL, y REAL NOT NULL, z REAL NOT NULL, yaw REAL NOT NULL, pitch REAL NOT NULL)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS home_sets (uuid TEXT PRIMARY KEY, count INTEGER NOT NULL)");
            }
            return null;
        }).join();
    }

    public CompletableFuture<HomeRecord> getHome(UUID uuid) {
        return run(() -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT world, x, y, z, yaw, pitch FROM homes WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return null;
                    return new HomeRecord(rs.getString(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4),
                            rs.getFloat(5), rs.getFloat(6));
                }
            }
        });
    }

    public CompletableFuture<Boolean> hasHome(UUID uuid) {
        return getHome(uuid).thenApply(record -> record != null);
    }

    /** Number of /sethome uses recorded for the player, 0 for a player never seen. */
    public CompletableFuture<Integer> getHomeSetCount(UUID uuid) {
        return run(() -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT count FROM home_sets WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        });
    }

    /** Saves the home, replacing any earlier one: a player has one home. */
    public CompletableFuture<Void> setHome(UUID uuid, Location location) {
        return run(() -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT OR REPLACE INTO homes (uuid, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, location.getWorld().getName());
                ps.setDouble(3, location.getX());
                ps.setDouble(4, location.getY());
                ps.setDouble(5, location.getZ());
                ps.setFloat(6, location.getYaw());
                ps.setFloat(7, location.getPitch());
                ps.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<Void> incrementHomeSetCount(UUID uuid) {
        return run(() -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO home_sets (uuid, count) VALUES (?, 1)"
                            + " ON CONFLICT(uuid) DO UPDATE SET count = count + 1")) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** Removes the home only; the /sethome count stays, since free sets count uses, not homes. */
    public CompletableFuture<Void> deleteHome(UUID uuid) {
        return run(() -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM homes WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** Lets queued work finish, then closes the connection. */
    public void close() {
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("[Database] Failed to close: " + e.getMessage());
        }
    }

    /**
     * Runs one unit of work on the database thread. A failure is logged and completes the future
     * exceptionally, so the callers' thenAccept steps are skipped.
     */
    private <T> CompletableFuture<T> run(SqlWork<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.run();
            } catch (SQLException e) {
                plugin.getLogger().warning("[Database] " + e.getMessage());
                throw new CompletionException(e);
            }
        }, executor);
    }

    @FunctionalInterface
    private interface SqlWork<T> {
        T run() throws SQLException;
    }

    /** A saved home: the world's name and the spot in it. */
    public record HomeRecord(String world, double x, double y, double z, float yaw, float pitch) {

        /** The spot in the loaded world of that name, or null when no such world is loaded. */
        public Location toLocation() {
            World loaded = Bukkit.getWorld(world);
            return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
        }
    }
}
