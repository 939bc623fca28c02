/* Stand-in for Bukkit's org.bukkit.inventory.meta.BookMeta (host API for building and running the plug-in without a server). */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;

/** A written book: title, author and pages (chat components; legacy text through getPages/setPages). */
public class BookMeta extends ItemMeta {
    private String title, author;
    private List<BaseComponent[]> pages = new ArrayList<>();

    public String getTitle() { return title; }
    public boolean setTitle(String title) {
        if (title != null && title.length() > 32) return false;
        this.title = title;
        return true;
    }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }

    private final Spigot spigot = new Spigot();

    public Spigot spigot() { return spigot; }

    public class Spigot {
        public List<BaseComponent[]> getPages() { return new ArrayList<>(pages); }
        public void setPages(List<BaseComponent[]> newPages) { pages = new ArrayList<>(newPages); }
    }

    @Override public BookMeta clone() {
        BookMeta c = (BookMeta) super.clone();
        c.pages = new ArrayList<>(pages);
        return c;
    }
}
