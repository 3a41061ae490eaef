// Stand-in for the MultiBank plug-in, for TPHandler's tests and the stand-in server.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import pt.henrique.multibank.api.MultiBankApi;
import pt.henrique.multibank.economy.TransactionResult;
import pt.henrique.multibank.economy.TransactionResult.Status;
import pt.henrique.multibank.model.Account;

/**
 * Keeps one primary account per player, in cents. The account id is the player's UUID as text;
 * an account exists from its first use, with a zero balance.
 */
public class MultiBankStandIn extends JavaPlugin implements EconomyStandIn {

    private final Map<String, Long> balances = new ConcurrentHashMap<>();

    public MultiBankStandIn() {
    }

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(MultiBankApi.class, new Api(), this, ServicePriority.Normal);
    }

    @Override
    public void setBalance(UUID uuid, double amount) {
        balances.put(uuid.toString(), Math.round(amount * 100));
    }

    @Override
    public double getBalance(UUID uuid) {
        return balances.getOrDefault(uuid.toString(), 0L) / 100.0;
    }

    /**
     * Adds delta cents to the account in one atomic step, refusing to go below zero. Unknown ids
     * are refused, since only getPrimaryAccount makes accounts.
     */
    private TransactionResult move(String accountId, long cents, long delta) {
        if (cents < 0) return new TransactionResult(Status.INVALID_AMOUNT);
        Status[] outcome = {Status.UNKNOWN_ACCOUNT};
        balances.computeIfPresent(accountId, (id, balance) -> {
            if (balance + delta < 0) {
                outcome[0] = Status.INSUFFICIENT_FUNDS;
                return balance;
            }
            outcome[0] = Status.SUCCESS;
            return balance + delta;
        });
        return new TransactionResult(outcome[0]);
    }

    private final class Api implements MultiBankApi {

        @Override
        public CompletableFuture<Account> getPrimaryAccount(UUID player) {
            String id = player.toString();
            long balance = balances.computeIfAbsent(id, key -> 0L);
            return CompletableFuture.completedFuture(new Account(id, balance));
        }

        @Override
        public CompletableFuture<TransactionResult> withdraw(String accountId, long cents, String reason, UUID actor) {
            return CompletableFuture.completedFuture(move(accountId, cents, -cents));
        }

        @Override
        public CompletableFuture<TransactionResult> deposit(String accountId, long cents, String reason, UUID actor) {
            return CompletableFuture.completedFuture(move(accountId, cents, cents));
        }
    }
}
