// Stand-in for the MultiBank plug-in's transaction result, for TPHandler's tests and the stand-in server.
package pt.henrique.multibank.economy;

/** The outcome of a withdrawal or deposit; MultiBankProvider shows status() when it failed. */
public record TransactionResult(Status status) {

    public enum Status { SUCCESS, INSUFFICIENT_FUNDS, INVALID_AMOUNT, UNKNOWN_ACCOUNT }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }
}
