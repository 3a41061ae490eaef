// Stand-in for the MultiBank plug-in's account model, for TPHandler's tests and the stand-in server.
package pt.henrique.multibank.model;

/** A snapshot of an account: its id and its balance in cents when it was read. */
public final class Account {

    private final String accountId;
    private final long balanceCents;

    public Account(String accountId, long balanceCents) {
        this.accountId = accountId;
        this.balanceCents = balanceCents;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getBalanceCents() {
        return balanceCents;
    }
}
