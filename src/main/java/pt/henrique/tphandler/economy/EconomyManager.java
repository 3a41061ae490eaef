package pt.henrique.tphandler.economy;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pt.henrique.tphandler.TPHandler;

/**
 * Facade over the active {@link EconomyProvider}. Selects the best provider
 * based on config priority and transparently hides provider absence — when no
 * provider is available, all money operations are silently skipped.
 *
 * <p>Always call money methods on the main thread (Vault is sync API).
 * If you need async, use the future-based async methods.</p>
 */
public class EconomyManager {

    private final TPHandler plugin;
    private EconomyProvider activeProvider;

    public EconomyManager(TPHandler plugin) {
        this.plugin = plugin;
        setupEconomy();
    }

    private void setupEconomy() {
        // Mode is upper-cased so any case of "auto" matches. Any other value goes straight to
        // createProvider, so it must be one of that method's names.
        String mode = plugin.getConfig().getString("economy.mode", "AUTO")
                .toUpperCase();
        List<String> priority = plugin.getConfig()
                .getStringList("economy.priority");
        // An absent or empty priority list falls back to trying MultiBank first, then Vault.
        if (priority.isEmpty()) {
            priority = List.of("MULTIBANK", "VAULT");
        }

        plugin.getLogger().info("[Economy] Mode: " + mode + " | Priority: "
                + priority);

        if (mode.equals("AUTO")) {
            // The first entry whose plugin is installed and whose hook succeeded wins. Later
            // entries are never constructed. Names are upper-cased before lookup, so their case in
            // config does not matter.
            for (String providerName : priority) {
                EconomyProvider provider = createProvider(
                        providerName.toUpperCase());
                if (provider != null && provider.isAvailable()) {
                    activeProvider = provider;
                    plugin.getLogger().info(
                            "[Economy] Selected provider: "
                                    + provider.name());
                    logSkippedProviders(priority, providerName);
                    return;
                }
                plugin.getLogger().info("[Economy] Provider " + providerName
                        + " not available, trying next...");
            }
        } else {
            // Explicit mode set in config
            EconomyProvider provider = createProvider(mode);
            if (provider != null && provider.isAvailable()) {
                activeProvider = provider;
                plugin.getLogger().info(
                        "[Economy] Selected provider (direct): "
                                + provider.name());
                return;
            }
        }

        // Reached when nothing qualified. activeProvider stays null, and every money helper then
        // behaves as if economy were disabled.
        if (activeProvider == null) {
            plugin.getLogger().warning(
                    "[Economy] No economy provider found! Economy features"
                            + " are disabled. Install MultiBank or"
                            + " Vault + an economy plugin to enable them.");
        }
    }

    private EconomyProvider createProvider(String name) {
        // Returns null both for a missing plugin and for an unknown name. Callers treat either as
        // "not available".
        return switch (name) {
            case "MULTIBANK" -> {
                if (Bukkit.getPluginManager().getPlugin("MultiBank")
                        == null) {
                    plugin.getLogger().info("[Economy] MultiBank plugin"
                            + " not installed on server.");
                    yield null;
                }
                yield new MultiBankProvider(plugin.getLogger());
            }
            case "VAULT" -> {
                if (Bukkit.getPluginManager().getPlugin("Vault")
                        == null) {
                    plugin.getLogger().info("[Economy] Vault plugin"
                            + " not installed on server.");
                    yield null;
                }
                yield new VaultProvider(plugin.getLogger());
            }
            default -> {
                plugin.getLogger().warning("[Economy] Unknown provider in"
                        + " priority list: " + name);
                yield null;
            }
        };
    }

    /**
     * Compares ignoring case because the selected name is the raw config entry, not the
     * upper-cased one.
     */
    private void logSkippedProviders(List<String> priority,
            String selected) {
        for (String name : priority) {
            if (!name.equalsIgnoreCase(selected)) {
                plugin.getLogger().info("[Economy] Skipped provider: "
                        + name + " (higher-priority provider " + selected
                        + " was available)");
            }
        }
    }

    public boolean isEnabled() {
        // Provider availability is checked again on every call, not only at startup.
        return activeProvider != null && activeProvider.isAvailable();
    }

    public String getProviderName() {
        return activeProvider != null ? activeProvider.name() : "None";
    }

    /**
     * Access the underlying provider directly for advanced operations.
     */
    public EconomyProvider getProvider() {
        return activeProvider;
    }

    // ------------------------------------------------------------------
    // Synchronous money helpers (use only on the main thread)
    // ------------------------------------------------------------------

    /**
     * Checks if the player has at least {@code amount} euros.
     * Returns {@code true} if so (or if economy is disabled);
     * {@code false} if the player lacks funds or the check failed.
     */
    public boolean has(Player player, double amount) {
        // With economy disabled every check passes, so features stay usable without a provider.
        if (!isEnabled()) return true;
        // Rounds to whole cents, e.g. 0.1 becomes 10 and 5.0 becomes 500.
        long cents = EconomyProvider.toCents(amount);
        try {
            // join() blocks this thread until the provider's future completes. A future that
            // completes exceptionally throws here and is reported as lacking funds.
            return activeProvider.has(player.getUniqueId(), cents).join();
        } catch (Exception e) {
            plugin.getLogger().warning("[Economy] has() failed: "
                    + e.getMessage());
            return false;
        }
    }

    /**
     * Withdraws {@code amount} from the player. Returns {@code true} if the
     * full amount was charged (or if economy is disabled, or the player has
     * the bypass permission).
     */
    public boolean withdraw(Player player, double amount) {
        if (!isEnabled()) return true;
        // Bypass is honoured only here. has() does not consult it, so a bypassing player without
        // funds fails has() but passes withdraw().
        if (plugin.hasBypass(player, "tphandler.bypass.cost")) return true;
        long cents = EconomyProvider.toCents(amount);
        try {
            EconomyResult result = activeProvider.withdraw(
                    player.getUniqueId(), cents, "TPHandler charge").join();
            // Only the success flag is returned; the provider's error message is dropped.
            return result.success();
        } catch (Exception e) {
            plugin.getLogger().warning("[Economy] withdraw() failed: "
                    + e.getMessage());
            return false;
        }
    }

    /**
     * Deposits {@code amount} into the player's account (refund path).
     * Returns {@code true} if the refund succeeded or economy is disabled.
     */
    public boolean deposit(Player player, double amount) {
        if (!isEnabled()) return true;
        long cents = EconomyProvider.toCents(amount);
        try {
            EconomyResult result = activeProvider.deposit(
                    player.getUniqueId(), cents, "TPHandler refund").join();
            return result.success();
        } catch (Exception e) {
            plugin.getLogger().warning("[Economy] deposit() failed: "
                    + e.getMessage());
            return false;
        }
    }

    /**
     * Formats an amount for display (e.g. "5.00€" or "$5.00" depending on provider).
     */
    public String format(double amount) {
        // Disabled economy shows the raw double with no currency, e.g. 5 gives "5.0".
        if (!isEnabled()) return String.valueOf(amount);
        long cents = EconomyProvider.toCents(amount);
        return activeProvider.formatCents(cents);
    }

    // ------------------------------------------------------------------
    // Async helpers
    // ------------------------------------------------------------------

    public CompletableFuture<Boolean> hasAsync(UUID player, double amount) {
        // The async variants take a UUID and never consult the bypass permission.
        if (!isEnabled()) return CompletableFuture.completedFuture(true);
        return activeProvider.has(player, EconomyProvider.toCents(amount));
    }

    public CompletableFuture<EconomyResult> withdrawAsync(UUID player,
            double amount, String reason) {
        if (!isEnabled()) return CompletableFuture.completedFuture(EconomyResult.ok());
        return activeProvider.withdraw(player, EconomyProvider.toCents(amount),
                reason);
    }

    public CompletableFuture<EconomyResult> depositAsync(UUID player,
            double amount, String reason) {
        if (!isEnabled()) return CompletableFuture.completedFuture(EconomyResult.ok());
        return activeProvider.deposit(player, EconomyProvider.toCents(amount),
                reason);
    }

    public CompletableFuture<Double> balanceAsync(UUID player) {
        // Disabled economy reports a zero balance, whereas has() reports true for any amount.
        if (!isEnabled()) return CompletableFuture.completedFuture(0.0);
        return activeProvider.balance(player)
                .thenApply(EconomyProvider::fromCents);
    }
}
