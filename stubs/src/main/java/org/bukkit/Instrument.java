/* Stand-in for Bukkit's org.bukkit.Instrument (host API for building and running the plug-in without a server). */
package org.bukkit;

public enum Instrument {
    PIANO, BASS_DRUM, SNARE_DRUM, STICKS, BASS_GUITAR, FLUTE, BELL, GUITAR, CHIME, XYLOPHONE, IRON_XYLOPHONE, COW_BELL,
    DIDGERIDOO, BIT, BANJO, PLING
}
