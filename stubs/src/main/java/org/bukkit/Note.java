/* Stand-in for Bukkit's org.bukkit.Note (host API for building and running the plug-in without a server). */
package org.bukkit;

/** A note block pitch, 0 (F#3) to 24 (F#5). */
public class Note {
    private final byte note;

    public Note(int note) {
        if (note < 0 || note > 24) throw new IllegalArgumentException("The note value has to be between 0 and 24.");
        this.note = (byte) note;
    }

    public byte getId() { return note; }

    @Override public boolean equals(Object o) { return o instanceof Note n && n.note == note; }
    @Override public int hashCode() { return note; }
    @Override public String toString() { return "Note{" + note + "}"; }
}
