/* Stand-in for Vault's net.milkbowl.vault.economy.Economy (another server plug-in's API, for building and running
 * the plug-in without it): the account calls by player. The runner's --with Vault registers an implementation. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    boolean isEnabled();

    String getName();

    int fractionalDigits();

    String format(double amount);

    String currencyNamePlural();

    String currencyNameSingular();

    boolean hasAccount(OfflinePlayer player);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    boolean createPlayerAccount(OfflinePlayer player);
}
