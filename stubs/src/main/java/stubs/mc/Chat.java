// Stand-in host plumbing (not the game's): renders a chat component as plain text for the printout,
// marking clickable parts as "[text](run /cmd)" or "[text](suggest /cmd)".
package stubs.mc;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public final class Chat {
    private Chat() { }

    public static String render(Component component) {
        StringBuilder sb = new StringBuilder();
        render(component, null, sb);
        return sb.toString();
    }

    private static void render(Component c, ClickEvent inherited, StringBuilder sb) {
        ClickEvent click = c.getStyle().getClickEvent() != null ? c.getStyle().getClickEvent() : inherited;
        String text = c.contents();
        if (!text.isEmpty()) {
            if (click instanceof ClickEvent.RunCommand run) sb.append('[').append(text).append("](run ").append(run.command()).append(')');
            else if (click instanceof ClickEvent.SuggestCommand s) sb.append('[').append(text).append("](suggest ").append(s.command()).append(')');
            else if (click instanceof ClickEvent.OpenUrl url) sb.append('[').append(text).append("](").append(url.uri()).append(')');
            else sb.append(text);
        }
        for (Component sibling : c.getSiblings()) render(sibling, click, sb);
    }
}
