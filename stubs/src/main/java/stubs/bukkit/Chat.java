/* Stand-in host (Bukkit): renders what the stand-in server sends (legacy text, chat components) as plain lines for
 * the runner's output; a clickable part is followed by its target in brackets, e.g. "Next [/rtp setup 2]". */
package stubs.bukkit;

import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;

public final class Chat {
    private Chat() {}

    public static String plain(String legacy) {
        return legacy == null ? "" : ChatColor.stripColor(legacy);
    }

    public static String render(BaseComponent... components) {
        StringBuilder sb = new StringBuilder();
        ClickEvent[] last = {null};
        for (BaseComponent c : components) walk(c, sb, last);
        flush(sb, last[0]);
        return ChatColor.stripColor(sb.toString());
    }

    private static void walk(BaseComponent c, StringBuilder sb, ClickEvent[] last) {
        ClickEvent click = c.getClickEvent();
        if (click != last[0] && (click == null || last[0] == null || !same(click, last[0]))) {
            flush(sb, last[0]);
            last[0] = click;
        }
        if (c instanceof TextComponent t) sb.append(t.getText());
        else {
            sb.append(c.toPlainText());
            return;
        }
        List<BaseComponent> extra = c.getExtra();
        if (extra != null) for (BaseComponent e : extra) walk(e, sb, last);
    }

    private static boolean same(ClickEvent a, ClickEvent b) {
        return a.getAction() == b.getAction() && a.getValue().equals(b.getValue());
    }

    private static void flush(StringBuilder sb, ClickEvent click) {
        if (click != null && click.getAction() != ClickEvent.Action.CHANGE_PAGE) sb.append(" [").append(click.getValue()).append(']');
    }
}
