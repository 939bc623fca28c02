// Stand-in for Minecraft's LevelResource under its intermediary name: a place inside the world folder.
package net.minecraft;

public final class class_5218 {
    /** ROOT: the world folder itself */
    public static final class_5218 field_24188 = new class_5218(".");
    private final String id;

    private class_5218(String id) { this.id = id; }

    public String id() { return id; }
}
