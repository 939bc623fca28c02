/*
 * Sends configured texts to Bukkit senders. A text is filled for its player first ([player] and,
 * while PlaceholderAPI is enabled, its %placeholders%), then its colour shorthand is expanded and
 * the '&' codes translated; players get MiniMessage click and hover tags as chat components. An
 * empty text is not sent, so a message set to "" in the configuration is switched off.
 * formatNoColor fills the same placeholders and drops every colour code, for command lines.
 */
package io.github.garmerio.rtp.bukkitplatform.tools;

import io.github.garmerio.rtp.common.text.LegacyColorStrip;
import io.github.garmerio.server.api.MiniMessageColorExpander;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Message formatting and delivery for Bukkit senders. */
public final class SendMessage {
    private SendMessage() {
    }

    public static void sendMessage(CommandSender sender, String message) {
        if (sender == null || message == null || message.isEmpty()) return;
        String text = sender instanceof Player p ? format(p, message) : message;
        if (text.indexOf('<') >= 0 && sender instanceof Player p) {
            try {
                p.spigot().sendMessage(MiniMessageRenderer.render(text));
                return;
            } catch (RuntimeException | LinkageError ignored) {
                // rendering unavailable: legacy text below
            }
        }
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', MiniMessageColorExpander.expand(text)));
    }

    /** The text filled for the player, without colour codes. */
    public static String formatNoColor(OfflinePlayer player, String text) {
        return LegacyColorStrip.strip(ChatColor.stripColor(format(player, text)));
    }

    private static String format(OfflinePlayer player, String text) {
        if (text == null || player == null) return text;
        String name = player.getName();
        String out = name == null ? text : text.replace("[player]", name);
        if (out.indexOf('%') >= 0 && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            try {
                out = me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, out);
            } catch (LinkageError ignored) {
                // PlaceholderAPI present by name but without its API
            }
        }
        return out;
    }
}
