/*
 * Adapts a Vault economy to the cent-based provider contract by reflection: hook() fetches the
 * registered Economy service, resolves the Economy and EconomyResponse members it needs and reads
 * the economy's name before marking itself available. Each money operation converts cents to a
 * double amount, resolves the player with Bukkit.getOfflinePlayer, calls Vault directly and wraps
 * the answer in an already completed future. Reflection failures are logged and returned as false,
 * zero or a failed EconomyResult.
 */
package pt.henrique.tphandler.economy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Economy provider backed by Vault's Economy interface.
 * Vault is synchronous, so all methods wrap their work in CompletableFuture.completedFuture().
 * All calls must be made on the main thread.
 *
 * <p>Uses reflection to avoid compile-time dependency on Vault.</p>
 */
public class VaultProvider implements EconomyProvider {

    private final Logger logger;
    private Object economy;
    /**
     * Name reported by the backing economy plugin; stays null unless hook() reaches the getName
     * call, and name() then omits the suffix.
     */
    private String economyName;
    /**
     * Set only after every lookup and the getName call have succeeded.
     */
    private boolean available;

    // Reflection method handles — resolved once in hook()
    private Method hasMethod;
    private Method withdrawMethod;
    private Method depositMethod;
    private Method getBalanceMethod;
    private Method formatMethod;
    private Method getNameMethod;
    private Method transactionSuccessMethod;
    /**
     * EconomyResponse exposes its error text as a public field, hence a Field rather than a
     * Method.
     */
    private Field errorMessageField;

    public VaultProvider(Logger logger) {
        this.logger = logger;
        this.available = false;
        hook();
    }

    private void hook() {
        try {
            Class<?> economyClass = Class.forName(
                    "net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> rsp = Bukkit.getServicesManager()
                    .getRegistration(economyClass);
            // No registered Economy service leaves available false and every method handle null.
            if (rsp == null) {
                logger.info("[Economy] Vault economy provider not"
                        + " found in ServicesManager.");
                return;
            }
            // The economy field is set before the lookups, so after a later lookup failure it may
            // be non-null while available stays false.
            this.economy = rsp.getProvider();

            // Resolve method handles
            getNameMethod = economyClass.getMethod("getName");
            hasMethod = economyClass.getMethod("has",
                    OfflinePlayer.class, double.class);
            withdrawMethod = economyClass.getMethod("withdrawPlayer",
                    OfflinePlayer.class, double.class);
            depositMethod = economyClass.getMethod("depositPlayer",
                    OfflinePlayer.class, double.class);
            getBalanceMethod = economyClass.getMethod("getBalance",
                    OfflinePlayer.class);
            formatMethod = economyClass.getMethod("format",
                    double.class);

            // EconomyResponse resolution
            Class<?> responseClass = Class.forName(
                    "net.milkbowl.vault.economy.EconomyResponse");
            transactionSuccessMethod = responseClass.getMethod(
                    "transactionSuccess");
            errorMessageField = responseClass.getField("errorMessage");

            // getName is invoked while hooking, so an economy plugin whose getName throws leaves
            // the provider unavailable.
            economyName = (String) getNameMethod.invoke(economy);
            this.available = true;
            logger.info("[Economy] Vault provider loaded: "
                    + economyName);
        } catch (ClassNotFoundException e) {
            // Only a missing Vault API class is logged as info; any other hooking failure,
            // including the getName call, is a warning.
            logger.info("[Economy] Vault classes not found"
                    + " on classpath.");
        } catch (Exception e) {
            logger.warning("[Economy] Failed to hook into Vault: "
                    + e.getMessage());
        }
    }

    @Override
    public String name() {
        // Yields "Vault (X)" when the backing economy reported the name X, or plain "Vault" when
        // no name was read.
        return "Vault" + (economyName != null
                ? " (" + economyName + ")" : "");
    }

    @Override
    public boolean isAvailable() {
        return available && economy != null;
    }

    @Override
    public CompletableFuture<Boolean> has(UUID player, long cents) {
        if (!available) return CompletableFuture.completedFuture(false);
        // Vault works in double amounts, so 1250 cents is passed as 12.5.
        double amount = EconomyProvider.fromCents(cents);
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(player);
        try {
            boolean result = (boolean) hasMethod.invoke(economy,
                    offlinePlayer, amount);
            return CompletableFuture.completedFuture(result);
        } catch (Exception e) {
            logger.warning("[Economy] Vault has() failed: "
                    + e.getMessage());
            return CompletableFuture.completedFuture(false);
        }
    }

    @Override
    public CompletableFuture<EconomyResult> withdraw(UUID player,
            long cents, String reason) {
        if (!available) {
            return CompletableFuture.completedFuture(
                    EconomyResult.fail("Vault not available"));
        }
        double amount = EconomyProvider.fromCents(cents);
        // Bukkit returns an OfflinePlayer for the UUID whether or not the player is online, which
        // is the type Vault's methods take.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(player);
        try {
            Object resp = withdrawMethod.invoke(economy,
                    offlinePlayer, amount);
            // A declined transaction is reported in the response rather than by an exception, so
            // transactionSuccess is checked and errorMessage becomes the failure text.
            boolean success = (boolean)
                    transactionSuccessMethod.invoke(resp);
            if (success) {
                return CompletableFuture.completedFuture(
                        EconomyResult.ok());
            } else {
                String errMsg = (String) errorMessageField.get(resp);
                return CompletableFuture.completedFuture(
                        EconomyResult.fail(errMsg));
            }
        } catch (Exception e) {
            logger.warning("[Economy] Vault withdraw() failed: "
                    + e.getMessage());
            return CompletableFuture.completedFuture(
                    EconomyResult.fail(e.getMessage()));
        }
    }

    @Override
    public CompletableFuture<EconomyResult> deposit(UUID player,
            long cents, String reason) {
        if (!available) {
            return CompletableFuture.completedFuture(
                    EconomyResult.fail("Vault not available"));
        }
        double amount = EconomyProvider.fromCents(cents);
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(player);
        try {
            Object resp = depositMethod.invoke(economy,
                    offlinePlayer, amount);
            // Same response handling as withdraw(): success gives ok, otherwise Vault's
            // errorMessage is carried into the failed result.
            boolean success = (boolean)
                    transactionSuccessMethod.invoke(resp);
            if (success) {
                return CompletableFuture.completedFuture(
                        EconomyResult.ok());
            } else {
                String errMsg = (String) errorMessageField.get(resp);
                return CompletableFuture.completedFuture(
                        EconomyResult.fail(errMsg));
            }
        } catch (Exception e) {
            logger.warning("[Economy] Vault deposit() failed: "
                    + e.getMessage());
            return CompletableFuture.completedFuture(
                    EconomyResult.fail(e.getMessage()));
        }
    }

    @Override
    public CompletableFuture<Long> balance(UUID player) {
        if (!available) return CompletableFuture.completedFuture(0L);
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(player);
        try {
            // The double balance is rounded to the nearest cent, so 7.25 becomes 725 cents.
            double bal = (double)
                    getBalanceMethod.invoke(economy, offlinePlayer);
            return CompletableFuture.completedFuture(
                    EconomyProvider.toCents(bal));
        } catch (Exception e) {
            logger.warning("[Economy] Vault balance() failed: "
                    + e.getMessage());
            return CompletableFuture.completedFuture(0L);
        }
    }

    @Override
    public String formatCents(long cents) {
        // Does not consult available: the format handle is used whenever it was resolved, even if
        // a later lookup failed.
        if (economy != null && formatMethod != null) {
            try {
                return (String) formatMethod.invoke(economy,
                        EconomyProvider.fromCents(cents));
            } catch (Exception e) {
                // fall through
            }
        }
        // The fallback has two decimals and no currency symbol, so 500 cents becomes 5.00 in a
        // locale that uses a dot separator.
        return String.format("%.2f",
                EconomyProvider.fromCents(cents));
    }
}
