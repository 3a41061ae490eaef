// Stand-in for the MultiBank plug-in's API, for TPHandler's tests and the stand-in server.
package pt.henrique.multibank.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import pt.henrique.multibank.economy.TransactionResult;
import pt.henrique.multibank.model.Account;

/** The calls MultiBankProvider makes by reflection. Amounts are in cents. */
public interface MultiBankApi {

    /** The player's primary account, made with a zero balance on first use. */
    CompletableFuture<Account> getPrimaryAccount(UUID player);

    CompletableFuture<TransactionResult> withdraw(String accountId, long cents, String reason, UUID actor);

    CompletableFuture<TransactionResult> deposit(String accountId, long cents, String reason, UUID actor);
}
