/* Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta (host API for building and running the plug-in without a server). */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private PersistentDataContainer pdc = new PersistentDataContainer();

    public void setDisplayName(String name) { displayName = name; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.pdc = pdc.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        // Compares only the container's keys, not their values, and no subclass fields, while
        // Bukkit's meta equality also checks stored values and subclass data.
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && Objects.equals(m.customModelData, customModelData)
                && m.pdc.getKeys().equals(pdc.getKeys());
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, customModelData); }

    @Override public String toString() { return "ItemMeta{name=" + displayName + ", lore=" + lore + "}"; }
}
