/*
 * A titled progress value (0..1) shown to the players that hold a permission; a value type.
 */
package io.github.garmerio.server.api;

import java.util.Objects;

/** A progress bar as the platforms show it (boss bar or equivalent). */
public class ProgressBar {
    private final String title;
    private final double progress;
    private final String viewerPermission;

    public ProgressBar(String title, double progress, String viewerPermission) {
        this.title = title == null ? "" : title;
        this.progress = Double.isNaN(progress) ? 0.0 : Math.clamp(progress, 0.0, 1.0);
        this.viewerPermission = viewerPermission;
    }

    public String title() {
        return title;
    }

    public double progress() {
        return progress;
    }

    public String viewerPermission() {
        return viewerPermission;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProgressBar other && title.equals(other.title)
                && Double.compare(progress, other.progress) == 0
                && Objects.equals(viewerPermission, other.viewerPermission);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, progress, viewerPermission);
    }

    @Override
    public String toString() {
        return "ProgressBar[title=" + title + ", progress=" + progress + ", viewerPermission=" + viewerPermission + "]";
    }
}
