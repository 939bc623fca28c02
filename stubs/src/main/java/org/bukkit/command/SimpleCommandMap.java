/* Stand-in for Bukkit's org.bukkit.command.SimpleCommandMap (host API for building and running the plug-in without
 * a server): labels to commands, "prefix:label" always kept, a plain label given only to the first command that
 * claims it as its name (aliases yield to names). */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    @Override public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command c : commands) register(fallbackPrefix, c);
    }

    @Override public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    @Override public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, prefix);
        command.getAliases().removeIf(alias -> !register(alias, command, true, prefix));
        if (!registered) command.setLabel(prefix + ":" + label);
        command.register(this);
        return registered;
    }

    private synchronized boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        label = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(fallbackPrefix + ":" + label, command);
        if (isAlias && knownCommands.containsKey(label)) return false;
        Command conflict = knownCommands.get(label);
        if (conflict != null && conflict.getLabel().equals(label)) return false;
        if (!isAlias) command.setLabel(label);
        knownCommands.put(label, command);
        return true;
    }

    @Override public boolean dispatch(CommandSender sender, String cmdLine) throws CommandException {
        // The -1 limit keeps trailing empty words, so "give " yields one empty argument; Bukkit
        // splits without a limit and drops them.
        String[] parts = cmdLine.split(" ", -1);
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            target.execute(sender, label, args);
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + cmdLine + "' in " + target, ex);
        }
        return true;
    }

    @Override public Command getCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ROOT)); }

    public Map<String, Command> getKnownCommands() { return knownCommands; }

    @Override public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space < 0) {
            String prefix = cmdLine.toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            knownCommands.forEach((k, c) -> {
                if (k.startsWith(prefix) && c.testPermissionSilent(sender)) out.add("/" + k);
            });
            out.sort(String.CASE_INSENSITIVE_ORDER);
            return out;
        }
        Command target = getCommand(cmdLine.substring(0, space));
        // Bukkit returns null here when the sender lacks the command's permission; this stub
        // completes the arguments for any sender.
        if (target == null) return null;
        String[] args = cmdLine.substring(space + 1).split(" ", -1);
        return target.tabComplete(sender, cmdLine.substring(0, space), args);
    }
}
