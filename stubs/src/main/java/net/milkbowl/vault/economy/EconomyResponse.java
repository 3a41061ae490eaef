// Stand-in for Vault's economy response, for TPHandler's tests and the stand-in server.
package net.milkbowl.vault.economy;

/** The outcome of a withdrawal or deposit; VaultProvider reads errorMessage as a field. */
public class EconomyResponse {

    /** Why the transaction failed; null when it succeeded. */
    public final String errorMessage;
    private final boolean success;

    public EconomyResponse(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return success;
    }
}
