/* Stand-in for Bukkit's org.bukkit.command.Command (host API for building and running the plug-in without a server). */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Unlike Bukkit, which leaves out players that a Player sender cannot see, this stub offers the
 * name of every online player.
 */
public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases = new ArrayList<>();
    private String description = "";
    private String usageMessage;
    private String permission;
    private String permissionMessage;
    private CommandMap registeredWith;

    protected Command(String name) { this(name, "", "/" + name, new ArrayList<>()); }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Default completion: names of the online players the sender can see that start with the last word. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0) return List.of();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public String getName() { return name; }
    public String getLabel() { return label; }
    /**
     * Bukkit refuses a new label and returns false once the command is registered; this stub
     * always sets the label and returns true.
     */
    public boolean setLabel(String label) { this.label = label; return true; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public Command setDescription(String d) { description = d == null ? "" : d; return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String u) { usageMessage = u == null ? "" : u; return this; }
    public void setPermission(String p) { permission = p; }
    public Command setPermissionMessage(String m) { permissionMessage = m; return this; }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        return false;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        target.sendMessage(permissionMessage != null && !permissionMessage.isEmpty()
                ? permissionMessage.replace("<permission>", permission)
                : "\u00a7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    /**
     * Bukkit accepts only the map it is already registered with, or any map when it has none; this
     * stub always accepts and returns true.
     */
    public boolean register(CommandMap map) { registeredWith = map; return true; }

    @Override public String toString() { return getClass().getName() + "(" + name + ")"; }
}
