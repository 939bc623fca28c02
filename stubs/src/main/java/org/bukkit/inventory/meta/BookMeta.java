/* Stand-in for Bukkit's org.bukkit.inventory.meta.BookMeta (host API for building and running the plug-in without a server). */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/** A written book: title, author and pages (chat components; legacy text through getPages/setPages). */
public class BookMeta extends ItemMeta {
    private String title, author;
    private List<BaseComponent[]> pages = new ArrayList<>();

    public boolean hasTitle() { return title != null; }
    public String getTitle() { return title; }
    public boolean setTitle(String title) {
        if (title != null && title.length() > 32) return false;
        this.title = title;
        return true;
    }
    public boolean hasAuthor() { return author != null; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public boolean hasPages() { return !pages.isEmpty(); }
    public int getPageCount() { return pages.size(); }

    public List<String> getPages() {
        List<String> out = new ArrayList<>();
        for (BaseComponent[] p : pages) out.add(BaseComponent.toLegacyText(p));
        return out;
    }

    public String getPage(int page) { return getPages().get(page - 1); }

    public void setPages(List<String> pages) {
        this.pages = new ArrayList<>();
        for (String p : pages) this.pages.add(TextComponent.fromLegacyText(p));
    }

    public void addPage(String... pages) {
        for (String p : pages) this.pages.add(TextComponent.fromLegacyText(p));
    }

    private final Spigot spigot = new Spigot();

    public Spigot spigot() { return spigot; }

    public class Spigot {
        public List<BaseComponent[]> getPages() { return new ArrayList<>(pages); }
        public void setPages(List<BaseComponent[]> newPages) { pages = new ArrayList<>(newPages); }
        public void addPage(BaseComponent[]... newPages) { pages.addAll(List.of(newPages)); }
        public BaseComponent[] getPage(int page) { return pages.get(page - 1); }
    }

    @Override public BookMeta clone() {
        BookMeta c = (BookMeta) super.clone();
        c.pages = new ArrayList<>(pages);
        return c;
    }
}
