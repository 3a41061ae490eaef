/*
 * Adapts the MultiBank plugin to the cent-based provider contract through reflection. The
 * constructor's hook() looks up the API class by name, fetches its registered service from
 * Bukkit's ServicesManager and caches every Method the operations need, setting the available flag
 * only once all lookups succeed. Each money operation first resolves the player's primary account
 * through the API's future, then reads its balance or invokes withdraw or deposit on its account
 * ID. parseTransactionResult turns the transaction object into an EconomyResult. Failures at any
 * stage are logged and mapped to false, zero or a failed result instead of surfacing as
 * exceptions.
 */
package pt.henrique.tphandler.economy;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Economy provider backed by the MultiBank API via reflection.
 * Avoids compile-time dependency on MultiBankApi / Account / TransactionResult.
 */
public class MultiBankProvider implements EconomyProvider {

    /** Actor passed to MultiBank when TPHandler initiates a server-side money move. */
    private static final UUID SERVER_ACTOR = new UUID(0L, 0L);

    private final Logger logger;
    /**
     * API service instance taken from the ServicesManager; stays null when no registration exists,
     * and isAvailable() then reports false.
     */
    private Object api;
    /**
     * Set to true only as the last step of hook(), so a partly resolved set of Method handles
     * never counts as usable.
     */
    private boolean available;

    // Cached reflection methods
    private Method getPrimaryAccountMethod;
    private Method withdrawMethod;
    private Method depositMethod;
    private Method getBalanceCentsMethod;
    private Method getAccountIdMethod;
    private Method isSuccessMethod;
    private Method statusMethod;

    public MultiBankProvider(Logger logger) {
        this.logger = logger;
        this.available = false;
        // Hooking happens eagerly, so availability is fixed once construction returns;
        // EconomyManager checks isAvailable() right after creating the provider.
        hook();
    }

    private void hook() {
        try {
            // Class.forName throws ClassNotFoundException when the MultiBank API is not on the
            // classpath; that is caught below and leaves the provider unavailable.
            Class<?> apiClass = Class.forName(
                    "pt.henrique.multibank.api.MultiBankApi");
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager()
                    .getRegistration(apiClass);
            if (reg == null || reg.getProvider() == null) {
                logger.info("[Economy] MultiBank API not found"
                        + " in ServicesManager.");
                return;
            }
            // The api field is set before the method lookups, so if a later lookup throws, api
            // stays non-null while available remains false.
            this.api = reg.getProvider();

            // Cache all needed methods
            getPrimaryAccountMethod = apiClass.getMethod(
                    "getPrimaryAccount", UUID.class);
            // Expected signature is account ID string, amount in cents, reason text and an acting
            // UUID, matching the arguments passed in withdraw() and deposit().
            withdrawMethod = apiClass.getMethod(
                    "withdraw", String.class, long.class,
                    String.class, UUID.class);
            depositMethod = apiClass.getMethod(
                    "deposit", String.class, long.class,
                    String.class, UUID.class);

            // Account and TransactionResult methods are resolved on their own classes because the
            // API's futures hand back instances of those types.
            Class<?> accountClass = Class.forName(
                    "pt.henrique.multibank.model.Account");
            getBalanceCentsMethod = accountClass.getMethod(
                    "getBalanceCents");
            getAccountIdMethod = accountClass.getMethod("getAccountId");

            Class<?> resultClass = Class.forName(
                    "pt.henrique.multibank.economy."
                            + "TransactionResult");
            isSuccessMethod = resultClass.getMethod("isSuccess");
            statusMethod = resultClass.getMethod("status");

            available = true;
            logger.info("[Economy] MultiBank provider loaded"
                    + " successfully (reflection).");
        } catch (ClassNotFoundException e) {
            logger.info("[Economy] MultiBank classes not found"
                    + " on classpath: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            // A missing method means the installed MultiBank exposes a different API shape; this
            // is logged as a warning, while a missing class is only logged as info.
            logger.warning("[Economy] MultiBank API method not"
                    + " found (incompatible version?): "
                    + e.getMessage());
        } catch (Exception e) {
            logger.warning("[Economy] Failed to hook into"
                    + " MultiBank API: " + e.getMessage());
        }
    }

    @Override
    public String name() {
        return "MultiBank";
    }

    @Override
    public boolean isAvailable() {
        // Both checks are needed because api can be set while a later method lookup failed.
        return available && api != null;
    }

    // ------------------------------------------------------------------
    // All operations use the player's primary account
    // ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    @Override
    public CompletableFuture<Boolean> has(UUID player, long cents) {
        // Short-circuits on the flag so the cached Method fields, which are null before a
        // successful hook, are never invoked.
        if (!available) return CompletableFuture.completedFuture(false);
        try {
            // getPrimaryAccount is expected to return a CompletableFuture; the unchecked cast lets
            // the account be handled as a plain Object, and a cast or invoke failure lands in the
            // outer catch.
            CompletableFuture<Object> accountFuture =
                    (CompletableFuture<Object>) getPrimaryAccountMethod
                            .invoke(api, player);
            return accountFuture.thenApply(
                    (Object account) -> {
                // A player with no primary account cannot afford anything, so the check yields
                // false rather than throwing.
                if (account == null) return false;
                try {
                    long balance = (long) getBalanceCentsMethod
                            .invoke(account);
                    // Inclusive comparison: a balance of 500 cents passes a check for 500 cents
                    // and fails one for 501.
                    return balance >= cents;
                } catch (Exception e) {
                    logger.warning("[Economy] MultiBank"
                            + " getBalanceCents() failed: "
                            + e.getMessage());
                    return false;
                }
            }).exceptionally((Throwable e) -> {
                // Reached when the account lookup future completes exceptionally; the failure
                // becomes false so callers joining the future see no exception.
                logger.warning("[Economy] MultiBank has()"
                        + " failed: " + e.getMessage());
                return false;
            });
        } catch (Exception e) {
            logger.warning("[Economy] MultiBank has() invoke failed: "
                    + e.getMessage());
            return CompletableFuture.completedFuture(false);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public CompletableFuture<EconomyResult> withdraw(UUID player,
            long cents, String reason) {
        if (!available) return CompletableFuture.completedFuture(
                EconomyResult.fail("MultiBank not available"));
        try {
            CompletableFuture<Object> accountFuture =
                    (CompletableFuture<Object>) getPrimaryAccountMethod
                            .invoke(api, player);
            // thenCompose is used because the transaction call returns its own future, which would
            // otherwise end up nested inside the account future.
            return accountFuture.thenCompose((Object account) -> {
                if (account == null) {
                    return CompletableFuture.completedFuture(
                            EconomyResult.fail("No primary account"));
                }
                try {
                    // Transactions target the account ID rather than the player UUID, which is why
                    // the primary account must be resolved first.
                    String accountId = (String) getAccountIdMethod
                            .invoke(account);
                    // The amount is passed through in cents with no conversion, alongside the
                    // caller's reason and the fixed actor constant.
                    CompletableFuture<Object> resultFuture =
                            (CompletableFuture<Object>) withdrawMethod
                                    .invoke(api, accountId, cents,
                                            reason, SERVER_ACTOR);
                    return resultFuture.thenApply(
                            this::parseTransactionResult);
                } catch (Exception e) {
                    logger.warning("[Economy] MultiBank"
                            + " withdraw invoke failed: "
                            + e.getMessage());
                    return CompletableFuture.completedFuture(
                            EconomyResult.fail(e.getMessage()));
                }
            }).exceptionally((Throwable e) -> {
                // Catches failures of both the account lookup and the composed transaction future,
                // turning the exception message into a failed result.
                logger.warning("[Economy] MultiBank withdraw()"
                        + " failed: " + e.getMessage());
                return EconomyResult.fail(e.getMessage());
            });
        } catch (Exception e) {
            logger.warning("[Economy] MultiBank withdraw()"
                    + " invoke failed: " + e.getMessage());
            return CompletableFuture.completedFuture(
                    EconomyResult.fail(e.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public CompletableFuture<EconomyResult> deposit(UUID player,
            long cents, String reason) {
        if (!available) return CompletableFuture.completedFuture(
                EconomyResult.fail("MultiBank not available"));
        try {
            CompletableFuture<Object> accountFuture =
                    (CompletableFuture<Object>) getPrimaryAccountMethod
                            .invoke(api, player);
            // Follows the same account resolution and result parsing as withdraw(), differing only
            // in the cached API method that is invoked.
            return accountFuture.thenCompose((Object account) -> {
                if (account == null) {
                    return CompletableFuture.completedFuture(
                            EconomyResult.fail("No primary account"));
                }
                try {
                    String accountId = (String) getAccountIdMethod
                            .invoke(account);
                    CompletableFuture<Object> resultFuture =
                            (CompletableFuture<Object>) depositMethod
                                    .invoke(api, accountId, cents,
                                            reason, SERVER_ACTOR);
                    return resultFuture.thenApply(
                            this::parseTransactionResult);
                } catch (Exception e) {
                    logger.warning("[Economy] MultiBank"
                            + " deposit invoke failed: "
                            + e.getMessage());
                    return CompletableFuture.completedFuture(
                            EconomyResult.fail(e.getMessage()));
                }
            }).exceptionally((Throwable e) -> {
                logger.warning("[Economy] MultiBank deposit()"
                        + " failed: " + e.getMessage());
                return EconomyResult.fail(e.getMessage());
            });
        } catch (Exception e) {
            logger.warning("[Economy] MultiBank deposit()"
                    + " invoke failed: " + e.getMessage());
            return CompletableFuture.completedFuture(
                    EconomyResult.fail(e.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public CompletableFuture<Long> balance(UUID player) {
        if (!available) return CompletableFuture.completedFuture(0L);
        try {
            CompletableFuture<Object> accountFuture =
                    (CompletableFuture<Object>) getPrimaryAccountMethod
                            .invoke(api, player);
            return accountFuture.thenApply(
                    (Object account) -> {
                // A missing primary account is reported as a zero balance, matching the
                // interface's contract for accounts that do not exist.
                if (account == null) return 0L;
                try {
                    return (long) getBalanceCentsMethod
                            .invoke(account);
                } catch (Exception e) {
                    logger.warning("[Economy] MultiBank"
                            + " getBalanceCents() failed: "
                            + e.getMessage());
                    return 0L;
                }
            }).exceptionally((Throwable e) -> {
                logger.warning("[Economy] MultiBank balance()"
                        + " failed: " + e.getMessage());
                return 0L;
            });
        } catch (Exception e) {
            logger.warning("[Economy] MultiBank balance()"
                    + " invoke failed: " + e.getMessage());
            return CompletableFuture.completedFuture(0L);
        }
    }

    @Override
    public String formatCents(long cents) {
        double amount = EconomyProvider.fromCents(cents);
        // Formats with two decimals and a trailing euro sign in the default locale, so 1234 cents
        // becomes 12.34€, or 12,34€ where the locale uses a comma.
        return String.format("%.2f\u20ac", amount);
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    private EconomyResult parseTransactionResult(Object result) {
        try {
            // isSuccess decides the outcome; the status object is read only on failure and its
            // text is appended after "Transaction failed: ".
            boolean success = (boolean) isSuccessMethod.invoke(result);
            if (success) return EconomyResult.ok();
            Object status = statusMethod.invoke(result);
            return EconomyResult.fail("Transaction failed: " + status);
        } catch (Exception e) {
            logger.warning("[Economy] MultiBank"
                    + " parseTransactionResult failed: "
                    + e.getMessage());
            // Reflection errors while reading the result are treated as a failed transaction.
            return EconomyResult.fail(e.getMessage());
        }
    }
}
