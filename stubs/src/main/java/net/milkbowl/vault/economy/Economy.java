// Stand-in for Vault's economy interface, for TPHandler's tests and the stand-in server.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** The calls VaultProvider makes by reflection. Amounts are in currency units, not cents. */
public interface Economy {

    String getName();

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);

    String format(double amount);
}
