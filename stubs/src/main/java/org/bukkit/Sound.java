/* Stand-in for Bukkit's org.bukkit.Sound (host API for building and running the plug-in without a server). */
package org.bukkit;

/** The common sounds, by their game keys; other sounds can be played by key string. */
public enum Sound implements Keyed {
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"), ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"), ENTITY_FIREWORK_ROCKET_LAUNCH("entity.firework_rocket.launch"),
    ENTITY_GENERIC_EXPLODE("entity.generic.explode"), BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"), BLOCK_PORTAL_TRAVEL("block.portal.travel"),
    BLOCK_ANVIL_LAND("block.anvil.land"), UI_BUTTON_CLICK("ui.button.click"), ITEM_TOTEM_USE("item.totem.use");

    private final NamespacedKey key;

    Sound(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override public NamespacedKey getKey() { return key; }
}
