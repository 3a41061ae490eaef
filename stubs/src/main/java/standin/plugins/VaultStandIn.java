// Stand-in for the Vault plug-in with an economy registered, for TPHandler's tests and the stand-in server.
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps each player's balance in currency units; players start with nothing. */
public class VaultStandIn extends JavaPlugin implements EconomyStandIn {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public VaultStandIn() {
    }

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(Economy.class, new Api(), this, ServicePriority.Normal);
    }

    @Override
    public void setBalance(UUID uuid, double amount) {
        balances.put(uuid, amount);
    }

    @Override
    public double getBalance(UUID uuid) {
        return balances.getOrDefault(uuid, 0.0);
    }

    private final class Api implements Economy {

        @Override
        public String getName() {
            return "StandInEconomy";
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return VaultStandIn.this.getBalance(player.getUniqueId()) >= amount;
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(false, "Cannot withdraw a negative amount");
            boolean[] done = {false};
            // One atomic step, so two withdrawals cannot both spend the same money.
            balances.compute(player.getUniqueId(), (id, balance) -> {
                double current = balance == null ? 0.0 : balance;
                if (current < amount) return balance;
                done[0] = true;
                return current - amount;
            });
            return done[0] ? new EconomyResponse(true, null) : new EconomyResponse(false, "Insufficient funds");
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(false, "Cannot deposit a negative amount");
            balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(true, null);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return VaultStandIn.this.getBalance(player.getUniqueId());
        }

        @Override
        public String format(double amount) {
            // Locale.ROOT keeps the dot as decimal separator whatever the machine's locale.
            return String.format(Locale.ROOT, "$%.2f", amount);
        }
    }
}
