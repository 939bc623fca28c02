/*
 * Vault's economy and permissions, and the core's economy hook over Vault. setupEconomy and
 * setupPermissions take the providers Vault registered with the server (nothing when Vault or a
 * provider is missing); an instance answers balances and withdrawals through the economy by the
 * player's id.
 */
package io.github.garmerio.rtp.bukkit.tools.softdepends;

import io.github.garmerio.rtp.api.economy.RTPEconomy;
import io.github.garmerio.rtp.common.RTP;

import java.util.UUID;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Vault bridge. */
public final class VaultChecker implements RTPEconomy {
    private static volatile Economy economy;
    private static volatile Permission permissions;

    public static void setupEconomy() {
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        economy = rsp == null ? null : rsp.getProvider();
        RTP.log(Level.INFO, "[RTP] Vault economy " + (economy == null ? "not provided -- skipped" : "hooked: " + economy.getName()));
    }

    public static void setupPermissions() {
        RegisteredServiceProvider<Permission> rsp = Bukkit.getServicesManager().getRegistration(Permission.class);
        permissions = rsp == null ? null : rsp.getProvider();
        RTP.log(Level.FINE, "[RTP] Vault permissions " + (permissions == null ? "not provided" : "hooked: " + permissions.getName()));
    }

    public static Economy getEconomy() {
        return economy;
    }

    @Override
    public double getBalance(UUID playerId) {
        Economy e = economy;
        return e == null ? 0.0 : e.getBalance(Bukkit.getOfflinePlayer(playerId));
    }

    @Override
    public boolean withdraw(UUID playerId, double amount) {
        Economy e = economy;
        return e != null && e.withdrawPlayer(Bukkit.getOfflinePlayer(playerId), amount).transactionSuccess();
    }
}
