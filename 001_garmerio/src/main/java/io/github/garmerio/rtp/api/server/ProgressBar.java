/*
 * Immutable-looking progress bar holding a title, progress value and viewer permission. Every
 * accessor and object method simply returns the superclass result.
 */
package io.github.garmerio.rtp.api.server;

public final class ProgressBar extends io.github.garmerio.server.api.ProgressBar {
    public ProgressBar(String title, double progress, String viewerPermission) {
        super(title, progress, viewerPermission);
    }

    @Override
    public String title() {
        return super.title();
    }

    @Override
    public double progress() {
        return super.progress();
    }

    @Override
    public String viewerPermission() {
        return super.viewerPermission();
    }

    /**
     * Equality, hashing and text come entirely from the superclass, because this subclass holds no
     * fields of its own.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
