/* Stand-in host (Bukkit): other server plug-ins the runner can present (--with NAME), so the plug-in finds them
 * present: "Vault" registers an in-memory economy and a permission service backed by the server's permissions;
 * "PlaceholderAPI" lets expansions register; any other name is a plugin that does nothing. */
package stubs.bukkit;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class HostPlugins {
    private HostPlugins() {}

    /** A plugin with that name and no code of its own beyond what is said above. */
    public static JavaPlugin create(String name, File pluginsDir) {
        PluginDescriptionFile d = new PluginDescriptionFile(name, "1.0", HostPlugin.class.getName());
        return new HostPlugin(d, new File(pluginsDir, name));
    }

    static final class HostPlugin extends JavaPlugin {
        HostPlugin(PluginDescriptionFile d, File dataFolder) { super(d, dataFolder, dataFolder); }

        @Override public void onEnable() {
            if (getName().equals("Vault")) {
                // Vault itself registers no economy; this Vault plugin registers one so that an
                // Economy service is present.
                Bukkit.getServicesManager().register(Economy.class, new StandInEconomy(), this, ServicePriority.Normal);
                Bukkit.getServicesManager().register(net.milkbowl.vault.permission.Permission.class, new ServerPermissions(this),
                        this, ServicePriority.Normal);
            }
        }
    }

    /** Balances by player id, two decimals, starting at 0. */
    public static final class StandInEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override public boolean isEnabled() { return true; }
        @Override public String getName() { return "StandInEconomy"; }
        @Override public int fractionalDigits() { return 2; }
        @Override public String format(double amount) { return String.format(Locale.ROOT, "$%.2f", amount); }
        @Override public String currencyNamePlural() { return "dollars"; }
        @Override public String currencyNameSingular() { return "dollar"; }
        @Override public boolean hasAccount(OfflinePlayer p) { return balances.containsKey(p.getUniqueId()); }
        @Override public boolean createPlayerAccount(OfflinePlayer p) { return balances.putIfAbsent(p.getUniqueId(), 0.0) == null; }
        @Override public double getBalance(OfflinePlayer p) { return balances.getOrDefault(p.getUniqueId(), 0.0); }
        @Override public boolean has(OfflinePlayer p, double amount) { return getBalance(p) >= amount; }

        @Override public synchronized EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(p), EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (!has(p, amount)) return new EconomyResponse(0, getBalance(p), EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            balances.put(p.getUniqueId(), getBalance(p) - amount);
            return new EconomyResponse(amount, getBalance(p), EconomyResponse.ResponseType.SUCCESS, null);
        }

        @Override public synchronized EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(p), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(p.getUniqueId(), getBalance(p) + amount);
            return new EconomyResponse(amount, getBalance(p), EconomyResponse.ResponseType.SUCCESS, null);
        }

        /** Stand-in: sets a balance (the runner's !money line). */
        public void setBalance(OfflinePlayer p, double amount) { balances.put(p.getUniqueId(), amount); }
    }

    /** Vault permissions over the server's own: checks ask the online player, grants go to an attachment. */
    static final class ServerPermissions extends net.milkbowl.vault.permission.Permission {
        private final JavaPlugin owner;
        private final Map<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();

        ServerPermissions(JavaPlugin owner) { this.owner = owner; }

        @Override public String getName() { return "SuperPerms"; }
        @Override public boolean isEnabled() { return owner.isEnabled(); }

        @Override public boolean playerHas(String world, OfflinePlayer player, String permission) {
            Player p = player.getPlayer();
            return p != null && p.hasPermission(permission);
        }

        @Override public boolean playerAdd(String world, OfflinePlayer player, String permission) { return set(player, permission, true); }

        @Override public boolean playerRemove(String world, OfflinePlayer player, String permission) {
            PermissionAttachment a = attachments.get(player.getUniqueId());
            if (a == null) return false;
            a.unsetPermission(permission);
            return true;
        }

        private boolean set(OfflinePlayer player, String permission, boolean value) {
            Player p = player.getPlayer();
            if (p == null) return false;
            attachments.computeIfAbsent(p.getUniqueId(), k -> p.addAttachment(owner)).setPermission(permission, value);
            return true;
        }
    }
}
