package pt.henrique.tphandler.economy;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Internal economy abstraction used by TPHandler.
 *
 * <p>All methods operate in <strong>cents</strong> (long) internally.
 * Coordinate this with {@link EconomyManager} which is the public-facing
 * facade that accepts EUR-denomination (double) and delegates to the active
 * provider.</p>
 *
 * <p>All money operations return {@link CompletableFuture}. When the
 * underlying provider is synchronous (e.g. Vault), the future is completed
 * immediately. Always call money methods exclusively from the main thread.</p>
 */
public interface EconomyProvider {

    /** Human-readable provider name (e.g. "MultiBank", "Vault (Essentials)"). */
    String name();

    /** True if this provider is ready to accept calls. */
    boolean isAvailable();

    // ------------------------------------------------------------------
    // Core money operations (cents)
    // ------------------------------------------------------------------

    /**
     * Checks if the player's primary account has at least {@code cents} cents.
     * @return true if the account exists and balance >= cents
     */
    CompletableFuture<Boolean> has(UUID player, long cents);

    /**
     * Withdraws {@code cents} cents from the player's primary account.
     * @param reason human-readable description for audit logs
     * @return result with success flag and optional error message
     */
    CompletableFuture<EconomyResult> withdraw(UUID player, long cents,
            String reason);

    /**
     * Deposits {@code cents} cents into the player's primary account.
     * @param reason human-readable description for audit logs
     * @return result with success flag and optional error message
     */
    CompletableFuture<EconomyResult> deposit(UUID player, long cents,
            String reason);

    /**
     * Gets the player's current balance in cents.
     * @return balance in cents (0 if account does not exist)
     */
    CompletableFuture<Long> balance(UUID player);

    /**
     * Formats a cent amount for display (e.g. "$5.00" or "5.00€").
     */
    String formatCents(long cents);

    // ------------------------------------------------------------------
    // Static helpers
    // ------------------------------------------------------------------

    /** Converts a double euro amount to long cents. */
    static long toCents(double euros) {
        // Rounds half up to the nearest cent, e.g. 0.1 * 100 is 10.000000000000002 and becomes 10.
        // Negative amounts stay negative. Results beyond long range clamp to Long.MIN_VALUE or
        // Long.MAX_VALUE.
        return Math.round(euros * 100);
    }

    /** Converts a long cent amount to double euros. */
    static double fromCents(long cents) {
        // Divides by 100.0 rather than 100 so cents are not lost to integer division, e.g. 199
        // becomes 1.99.
        return cents / 100.0;
    }
}
