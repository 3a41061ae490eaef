// Stand-in for the Paper server: worlds, players, commands and the console lines; the console and the tests drive it.
package standin;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.plugins.CombatLogStandIn;
import standin.plugins.DeathChestStandIn;
import standin.plugins.EconomyStandIn;
import standin.plugins.PlayerSettingsStandIn;

/**
 * One server per folder. Everything runs on the thread that calls execute, tick and the other
 * methods (the "server thread"); only the scheduler's queue takes tasks from other threads.
 */
public final class StandInServer implements Server {

    private static final SimpleFormatter FORMATTER = new SimpleFormatter();

    private final File folder;
    private final PrintStream out;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    /** Every player seen, by lower-case name; the same object comes back on a later join. */
    private final Map<String, StandInPlayer> known = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager services = new StandInServicesManager();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final ConsoleSender console = new ConsoleSender(this);
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<Throwable> failures = new CopyOnWriteArrayList<>();
    private long tick;
    private boolean stopped;

    /** A server in {@code folder} (plug-in data under plugins/&lt;name&gt;/) printing to {@code out}.
     * It becomes the one behind Bukkit's statics and has the world "world" loaded. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        folder.mkdirs();
        Bukkit.setServer(this);
        world("world");
    }

    /* ── Server ── */

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    /** The whole name, in any case, as Bukkit matches it. */
    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = known.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : known.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new StandInPlayer(this, id, null);
    }

    @Override public World getWorld(String name) { return worlds.get(name.toLowerCase()); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }

    /* ── Plug-ins ── */

    public File getFolder() { return folder; }

    /** Enables stand-in plug-ins by name (CombatLog, PlayerSettings, MultiBank, Vault, DeathChest). */
    public void enableStandIns(String... names) {
        for (String name : names) {
            try {
                pluginManager.enableStandIn(name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No stand-in plug-in " + name, e);
            }
        }
    }

    /** Enables the plug-in whose plugin.yml the context class loader finds (the tests' class path). */
    public JavaPlugin enableFromClassPath() {
        try {
            return pluginManager.enableFromClassPath();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the plug-in from the class path", e);
        }
    }

    /** Enables every jar in plugins/, in name order. */
    public void enableJars() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                pluginManager.enableJar(jar);
            } catch (Exception e) {
                error("Could not load " + jar, e);
            }
        }
    }

    /** An enabled plug-in by name, or null. */
    public JavaPlugin plugin(String name) { return (JavaPlugin) pluginManager.getPlugin(name); }

    /** Registers the commands of a plugin.yml. The first plug-in to declare a name or alias owns
     * it; every one also gets "plugin:name". */
    void declare(JavaPlugin plugin, Map<?, ?> description) {
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((name, value) -> {
                Map<?, ?> info = value instanceof Map<?, ?> m ? m : Map.of();
                List<String> aliases = new ArrayList<>();
                if (info.get("aliases") instanceof List<?> list) {
                    list.forEach(alias -> aliases.add(String.valueOf(alias)));
                } else if (info.get("aliases") != null) {
                    aliases.add(String.valueOf(info.get("aliases")));
                }
                Object usage = info.get("usage");
                addCommand(plugin, String.valueOf(name), usage == null ? "" : usage.toString(), aliases);
            });
        }
    }

    /** A command as if from the owner's plugin.yml (tests: another plug-in owning a name). */
    public PluginCommand addCommand(JavaPlugin owner, String name, String usage, List<String> aliases) {
        PluginCommand command = new PluginCommand(name, owner, usage);
        List<String> labels = new ArrayList<>(aliases);
        labels.add(0, name);
        for (String label : labels) {
            commands.putIfAbsent(label.toLowerCase(), command);
            commands.put(owner.getName().toLowerCase() + ":" + label.toLowerCase(), command);
        }
        return command;
    }

    /* ── Worlds and players ── */

    /** The world of that name, made on first use. */
    public StandInWorld world(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(), key -> new StandInWorld(name));
    }

    public void unloadWorld(String name) {
        if (worlds.remove(name.toLowerCase()) != null) {
            print("[Server] Unloaded world " + name);
        }
    }

    /** The UUID a player of that name always gets, so homes survive a restart. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public StandInPlayer join(String name) { return join(name, "world", 0, 64, 0); }

    public StandInPlayer join(String name, String world, double x, double y, double z) {
        StandInPlayer player = known.computeIfAbsent(name.toLowerCase(), key -> new StandInPlayer(this, uuidOf(name), name));
        if (player.isOnline()) {
            throw new IllegalArgumentException(player.getName() + " is already online");
        }
        player.setLocation(new Location(world(world), x, y, z));
        online.put(player.getUniqueId(), player);
        player.setOnline(true);
        print("[Server] " + player.getName() + " joined at " + player.getLocation());
        return player;
    }

    /** Handlers of PlayerQuitEvent still see the player online; afterwards it is gone. */
    public void quit(String name) {
        StandInPlayer player = online(name);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.setOnline(false);
        print("[Server] " + player.getName() + " left");
    }

    /** A player seen on this server (online or not), or null. */
    public StandInPlayer player(String name) { return known.get(name.toLowerCase()); }

    /** The lines a player received ("chat: ...", "actionbar: ...", ...), to read or clear. */
    public List<String> lines(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " never joined");
        }
        return player.lines();
    }

    public ConsoleSender console() { return console; }
    public List<String> consoleLines() { return console.lines(); }

    /** Every log line, e.g. "[TPHandler] INFO TPHandler has been enabled!". */
    public List<String> logs() { return logs; }

    /** Exceptions thrown by commands, tasks, event handlers or onEnable; tests expect none. */
    public List<Throwable> failures() { return failures; }

    private StandInPlayer online(String name) {
        StandInPlayer player = player(name);
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Fires PlayerMoveEvent; the player moves unless a handler cancelled it. */
    public boolean move(String name, double x, double y, double z) {
        StandInPlayer player = online(name);
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            player.setLocation(event.getTo());
        }
        return !event.isCancelled();
    }

    public void damage(String name) { pluginManager.callEvent(new EntityDamageEvent(online(name))); }

    /* ── Commands ── */

    /** Runs "label args" (no slash) as that sender typed it. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: /" + parts[0]);
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            error("Unhandled exception executing /" + commandLine, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command.");
        }
    }

    /** The completions for "label args" (no slash); a trailing space makes an empty last argument. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (parts.length < 2 || command == null) {
            return List.of();
        }
        try {
            return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            error("Unhandled exception tab-completing /" + commandLine, e);
            return List.of();
        }
    }

    /* ── Time ── */

    /** Runs n ticks at once, without sleeping. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.heartbeat(++tick);
        }
    }

    /** Ticks in real time, 20 a second, for that long (other threads get to finish their work). */
    public void waitReal(double seconds) { tickUntil(() -> false, seconds); }

    /** Ticks in real time until the condition holds or the time is up; says whether it holds. */
    public boolean tickUntil(BooleanSupplier condition, double maxSeconds) {
        long start = System.nanoTime();
        long ticks = Math.round(maxSeconds * 20);
        for (long i = 1; !condition.getAsBoolean(); i++) {
            if (i > ticks) {
                return false;
            }
            long sleepMillis = (start + i * 50_000_000L - System.nanoTime()) / 1_000_000L;
            if (sleepMillis > 0) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return condition.getAsBoolean();
                }
            }
            tick(1);
        }
        return true;
    }

    /** Disables the plug-ins, last enabled first. */
    public void stop() {
        if (!stopped) {
            stopped = true;
            pluginManager.disableAll();
            print("[Server] Stopped");
        }
    }

    public boolean isStopped() { return stopped; }

    /* ── The console ── */

    /** Runs one console line: join, quit, NAME /command, /command, tab, move, damage, perm, unload,
     * wait, stop, combat, lang, money, balance, die. A bad line is reported, never thrown. */
    public void execute(String line) {
        String trimmed = line.stripLeading().replace("\r", "");
        // Kept raw for "tab", where a trailing space is an empty last argument.
        String[] words = trimmed.strip().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        try {
            switch (words[0]) {
                case "join" -> {
                    if (words.length >= 6) {
                        join(words[1], words[2], num(words[3]), num(words[4]), num(words[5]));
                    } else {
                        join(words[1]);
                    }
                }
                case "quit" -> quit(words[1]);
                case "move" -> move(words[1], num(words[2]), num(words[3]), num(words[4]));
                case "damage" -> damage(words[1]);
                case "perm" -> online(words[1]).grant(words[2]);
                case "unload" -> unloadWorld(words[1]);
                case "wait" -> waitReal(num(words[1]));
                case "stop" -> stop();
                case "tab" -> {
                    String rest = trimmed.substring(3).stripLeading();
                    String command = rest.substring(words[1].length()).stripLeading();
                    List<String> completions = tabComplete(online(words[1]),
                            command.startsWith("/") ? command.substring(1) : command);
                    print("[" + words[1] + "] tab: " + completions);
                }
                case "combat" -> standIn(CombatLogStandIn.class, "CombatLog")
                        .putInCombat(uuid(words[1]), Integer.parseInt(words[2]));
                case "lang" -> standIn(PlayerSettingsStandIn.class, "PlayerSettings").setLanguage(uuid(words[1]), words[2]);
                case "money" -> {
                    for (EconomyStandIn economy : economies()) {
                        economy.setBalance(uuid(words[1]), num(words[2]));
                    }
                }
                case "balance" -> {
                    for (EconomyStandIn economy : economies()) {
                        print("[" + ((JavaPlugin) economy).getName() + "] balance " + words[1] + ": "
                                + String.format(Locale.ROOT, "%.2f", economy.getBalance(uuid(words[1]))));
                    }
                }
                case "die" -> standIn(DeathChestStandIn.class, "DeathChest").die(online(words[1]));
                default -> {
                    if (words[0].startsWith("/")) {
                        dispatch(console, trimmed.strip().substring(1));
                    } else if (words.length >= 2 && words[1].startsWith("/")) {
                        dispatch(online(words[0]), trimmed.strip().substring(words[0].length()).strip().substring(1));
                    } else {
                        print("[Server] Unknown console line: " + trimmed);
                    }
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print("[Server] Bad console line '" + trimmed.strip() + "': " + e.getMessage());
        }
    }

    /** The UUID of a player seen here under that name in any case, or the one it will get. */
    private UUID uuid(String name) {
        StandInPlayer player = player(name);
        return player != null ? player.getUniqueId() : uuidOf(name);
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    private <T> T standIn(Class<T> type, String name) {
        if (!type.isInstance(pluginManager.getPlugin(name))) {
            throw new IllegalArgumentException(name + " is not enabled (start with --with " + name + ")");
        }
        return type.cast(pluginManager.getPlugin(name));
    }

    private List<EconomyStandIn> economies() {
        List<EconomyStandIn> economies = new ArrayList<>();
        for (JavaPlugin plugin : pluginManager.plugins()) {
            if (plugin instanceof EconomyStandIn economy) {
                economies.add(economy);
            }
        }
        if (economies.isEmpty()) {
            throw new IllegalArgumentException("no economy stand-in is enabled (--with MultiBank or Vault)");
        }
        return economies;
    }

    /* ── Output ── */

    void print(String line) {
        out.println(line);
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    StandInServicesManager services() {
        return services;
    }

    /** A plug-in's logger: "[TPHandler] INFO message". */
    Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log(name, record.getLevel().getName(), FORMATTER.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void log(String source, String level, String message, Throwable thrown) {
        String line = "[" + source + "] " + level + " " + message;
        logs.add(line);
        print(line);
        if (thrown != null) {
            thrown.printStackTrace(out);
        }
    }

    /** An exception the server caught: logged, printed, and kept for the tests. */
    void error(String message, Throwable thrown) {
        failures.add(thrown);
        log("Server", "SEVERE", message + ": " + thrown, thrown);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A String message with § colour codes, as plain text. */
    static String plainLegacy(String message) {
        return plain(LegacyComponentSerializer.legacySection().deserialize(message));
    }
}
