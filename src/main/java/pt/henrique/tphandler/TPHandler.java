/*
 * Plugin entry point: onEnable builds every service object, binds command executors declared in
 * plugin.yml, and exposes the services through getters so commands reach each other through this
 * one plugin instance. Construction follows dependency order: the player-settings hook is
 * initialised before the language manager that takes it, and the death-chest hook is built before
 * the manager that wraps it. One TpaCommand object serves both /tpa and /tpcancel. onDisable shuts
 * down the death-chest manager and closes the database.
 */
package pt.henrique.tphandler;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import pt.henrique.tphandler.combatlog.CombatLogHook;
import pt.henrique.tphandler.command.DeathChestCommand;
import pt.henrique.tphandler.command.DelHomeCommand;
import pt.henrique.tphandler.command.HomeCommand;
import pt.henrique.tphandler.command.SetHomeCommand;
import pt.henrique.tphandler.command.TPHandlerCommand;
import pt.henrique.tphandler.command.TpaCommand;
import pt.henrique.tphandler.command.TpacceptCommand;
import pt.henrique.tphandler.command.TpdenyCommand;
import pt.henrique.tphandler.deathchest.DeathChestHook;
import pt.henrique.tphandler.deathchest.DeathChestManager;
import pt.henrique.tphandler.economy.EconomyManager;
import pt.henrique.tphandler.home.HomeManager;
import pt.henrique.tphandler.hook.PlayerSettingsHook;
import pt.henrique.tphandler.i18n.LangManager;
import pt.henrique.tphandler.storage.DatabaseManager;
import pt.henrique.tphandler.teleport.TeleportManager;
import pt.henrique.tphandler.tpa.TpaManager;

public final class TPHandler extends JavaPlugin {

    private LangManager langManager;
    private DatabaseManager databaseManager;
    private EconomyManager economyManager;
    private CombatLogHook combatLogHook;
    private PlayerSettingsHook playerSettingsHook;
    private DeathChestHook deathChestHook;
    private DeathChestManager deathChestManager;
    private HomeManager homeManager;
    private TpaManager tpaManager;
    private TeleportManager teleportManager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml to the data folder only when no file exists yet, so the
        // getConfig reads below always have a file to load.
        saveDefaultConfig();

        this.playerSettingsHook = new PlayerSettingsHook();
        // init receives the logger before the hook is handed to LangManager on the next line, so
        // the language manager gets an initialised hook.
        this.playerSettingsHook.init(getLogger());
        this.langManager = new LangManager(this, this.playerSettingsHook);
        this.databaseManager = new DatabaseManager(this);
        this.economyManager = new EconomyManager(this);
        this.combatLogHook = new CombatLogHook(this);

        // Built after the language, database, economy and combat fields are assigned, so any
        // getter these constructors call on the plugin already returns a value.
        this.homeManager = new HomeManager(this);
        this.tpaManager = new TpaManager(this);
        this.teleportManager = new TeleportManager(this);

        this.deathChestHook = new DeathChestHook(this);
        // The hook must exist first because the manager takes it directly, and
        // registerDeathChestCommand below also reads it.
        this.deathChestManager = new DeathChestManager(this, deathChestHook);

        TPHandlerCommand tphCommand = new TPHandlerCommand(this);
        // getCommand returns null when the name is absent from plugin.yml; the null check skips
        // binding instead of throwing during enable.
        PluginCommand tphCmd = getCommand("tphandler");
        if (tphCmd != null) {
            tphCmd.setExecutor(tphCommand);
            tphCmd.setTabCompleter(tphCommand);
        }

        registerCommand("home", new HomeCommand(this));
        registerCommand("sethome", new SetHomeCommand(this));
        registerCommand("delhome", new DelHomeCommand(this));

        TpaCommand tpaCommand = new TpaCommand(this);
        PluginCommand tpaCmd = getCommand("tpa");
        if (tpaCmd != null) {
            tpaCmd.setExecutor(tpaCommand);
            tpaCmd.setTabCompleter(tpaCommand);
        }
        // Same executor instance as /tpa; its onCommand tells the two apart by command name.
        PluginCommand tpCancelCmd = getCommand("tpcancel");
        if (tpCancelCmd != null) {
            tpCancelCmd.setExecutor(tpaCommand);
            tpCancelCmd.setTabCompleter(tpaCommand);
        }

        registerCommand("tpaccept", new TpacceptCommand(this));
        registerCommand("tpdeny", new TpdenyCommand(this));

        // Must run after deathChestHook is assigned, since it calls isAvailable on it.
        registerDeathChestCommand();

        getLogger().info("TPHandler has been enabled!");
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped before these fields were assigned.
        if (deathChestManager != null) {
            deathChestManager.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
        getLogger().info("TPHandler has been disabled!");
    }

    /**
     * Binds /deathchest only when the hook reports available, deathchestTeleport.enabled is on
     * (default true) and preferDeathchestTp is on (default true); otherwise it returns silently.
     */
    private void registerDeathChestCommand() {
        if (!deathChestHook.isAvailable() || !getConfig().getBoolean("deathchestTeleport.enabled", true)) {
            return;
        }

        boolean preferDeathchestTp = getConfig().getBoolean("deathchestTeleport.command.preferDeathchestTp", true);
        if (!preferDeathchestTp) {
            return;
        }

        // Bukkit.getPluginCommand searches the server-wide command map; when another plugin owns
        // the name, this one leaves it alone and logs that /tph dc is the route instead.
        PluginCommand existing = Bukkit.getPluginCommand("deathchest");
        if (existing != null && existing.getPlugin() != this) {
            getLogger().info("[DeathChest] /deathchest command already registered by " + existing.getPlugin().getName() + ". Using /tph dc instead.");
            return;
        }

        PluginCommand dcCmd = getCommand("deathchest");
        if (dcCmd != null) {
            DeathChestCommand dcCommand = new DeathChestCommand(this);
            dcCmd.setExecutor(dcCommand);
            dcCmd.setTabCompleter(dcCommand);
            getLogger().info("[DeathChest] Registered /deathchest tp command.");
        } else {
            getLogger().info("[DeathChest] /deathchest command not in plugin.yml. Using /tph dc.");
        }
    }

    /**
     * No tab completer is set here.
     */
    private void registerCommand(String name, CommandExecutor executor) {
        // A name missing from plugin.yml only logs a warning, so enable continues and the
        // remaining commands still get bound.
        PluginCommand cmd = getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(executor);
        } else {
            getLogger().warning("Command '" + name + "' not found in plugin.yml!");
        }
    }

    public LangManager getLangManager() {
        return langManager;
    }

    public PlayerSettingsHook getPlayerSettingsHook() {
        return playerSettingsHook;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public CombatLogHook getCombatLogHook() {
        return combatLogHook;
    }

    public DeathChestHook getDeathChestHook() {
        return deathChestHook;
    }

    public DeathChestManager getDeathChestManager() {
        return deathChestManager;
    }

    public HomeManager getHomeManager() {
        return homeManager;
    }

    public TpaManager getTpaManager() {
        return tpaManager;
    }

    public TeleportManager getTeleportManager() {
        return teleportManager;
    }

    /**
     * Returns true only when the global bypass.enabled switch (default true) is on and the sender
     * holds the given node; with the switch off, every bypass check fails whatever permissions the
     * sender has.
     */
    public boolean hasBypass(CommandSender sender, String permission) {
        if (!getConfig().getBoolean("bypass.enabled", true)) {
            return false;
        }
        return sender.hasPermission(permission);
    }
}
