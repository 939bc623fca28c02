/* Stand-in for Bukkit's org.bukkit.Sound (host API for building and running the plug-in without a server). */
package org.bukkit;

/** The common sounds, by their game keys; other sounds can be played by key string. */
public enum Sound implements Keyed {
    /**
     * Only these sounds have constants here; Bukkit's Sound has one for every sound in the game.
     */
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"), ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"), ENTITY_FIREWORK_ROCKET_LAUNCH("entity.firework_rocket.launch"),
    ENTITY_GENERIC_EXPLODE("entity.generic.explode"), BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"), BLOCK_NOTE_BLOCK_BASEDRUM("block.note_block.basedrum"),
    BLOCK_NOTE_BLOCK_SNARE("block.note_block.snare"), BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"), BLOCK_NOTE_BLOCK_FLUTE("block.note_block.flute"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"), BLOCK_NOTE_BLOCK_GUITAR("block.note_block.guitar"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"), BLOCK_NOTE_BLOCK_XYLOPHONE("block.note_block.xylophone"),
    BLOCK_NOTE_BLOCK_IRON_XYLOPHONE("block.note_block.iron_xylophone"), BLOCK_NOTE_BLOCK_COW_BELL("block.note_block.cow_bell"),
    BLOCK_NOTE_BLOCK_DIDGERIDOO("block.note_block.didgeridoo"), BLOCK_NOTE_BLOCK_BIT("block.note_block.bit"),
    BLOCK_NOTE_BLOCK_BANJO("block.note_block.banjo"), BLOCK_PORTAL_TRAVEL("block.portal.travel"),
    BLOCK_ANVIL_LAND("block.anvil.land"), UI_BUTTON_CLICK("ui.button.click"), ITEM_TOTEM_USE("item.totem.use");

    private final NamespacedKey key;

    Sound(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override public NamespacedKey getKey() { return key; }
}
