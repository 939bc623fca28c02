// Stand-in for Fabric API's TriState: true, false or no opinion.
package net.fabricmc.fabric.api.util;

public enum TriState {
    FALSE, DEFAULT, TRUE;

    public boolean get() { return this == TRUE; }
    public static TriState of(boolean value) { return value ? TRUE : FALSE; }
}
