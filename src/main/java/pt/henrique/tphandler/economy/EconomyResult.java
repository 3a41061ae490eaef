package pt.henrique.tphandler.economy;

/**
 * Outcome of one money call on an {@link EconomyProvider}. The error message is null on success
 * and carries the provider's reason on failure.
 */
public record EconomyResult(boolean success, String errorMessage) {

    public static EconomyResult ok() {
        return new EconomyResult(true, null);
    }

    public static EconomyResult fail(String errorMessage) {
        return new EconomyResult(false, errorMessage);
    }
}
