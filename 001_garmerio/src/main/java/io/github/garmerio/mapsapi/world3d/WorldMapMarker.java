/*
 * Describes the kinds of map marker as a sealed interface with five record types, so a switch over
 * a WorldMapMarker can list every case. Each record checks its required strings for null in a
 * compact constructor, and some also enforce a minimum point count or non-blank id, then copy
 * their lists. type() returns a fixed string per record, such as "point" or "player".
 * LivePlayerMarker has no id or label fields, so it maps them to uuid and name.
 */
package io.github.garmerio.mapsapi.world3d;

import java.util.List;
import java.util.Objects;

public sealed interface WorldMapMarker permits
        WorldMapMarker.PointMarker,
        WorldMapMarker.ExtrudedPolygonMarker,
        WorldMapMarker.LineMarker,
        WorldMapMarker.VolumeMarker,
        WorldMapMarker.LivePlayerMarker {

    String id();

    String label();

    String world();

    String type();

    /**
     * Plain coordinate triple with no validation; any int values are accepted.
     */
    record Vec3i(int x, int y, int z) {
    }

    record PointMarker(
            String id,
            String label,
            String world,
            int x,
            int y,
            int z,
            String icon,
            int colorRgb,
            String detailHtml,
            double minDistance,
            double maxDistance
    ) implements WorldMapMarker {
        /**
         * Only id must be non-blank; label may be empty, and minDistance and maxDistance are not
         * checked against each other.
         */
        public PointMarker {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(icon, "icon");
            Objects.requireNonNull(detailHtml, "detailHtml");
            if (id.isBlank()) {
                throw new IllegalArgumentException("id must not be blank");
            }
        }

        @Override
        public String type() {
            return "point";
        }
    }

    record ExtrudedPolygonMarker(
            String id,
            String label,
            String world,
            List<Vec3i> verticesXZ,
            int minY,
            int maxY,
            int strokeRgb,
            int fillRgb,
            double fillOpacity,
            String detailHtml
    ) implements WorldMapMarker {
        public ExtrudedPolygonMarker {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(verticesXZ, "verticesXZ");
            Objects.requireNonNull(detailHtml, "detailHtml");
            // The size check runs before the copy, so a two-vertex list throws before any copying;
            // List.copyOf then rejects null vertices.
            if (verticesXZ.size() < 3) {
                throw new IllegalArgumentException("ExtrudedPolygonMarker requires at least 3 vertices");
            }
            verticesXZ = List.copyOf(verticesXZ);
            // Clamps opacity to 0.0 to 1.0; for example 1.5 becomes 1.0 and -0.2 becomes 0.0,
            // while NaN passes through both calls unchanged.
            fillOpacity = Math.max(0.0, Math.min(1.0, fillOpacity));
        }

        @Override
        public String type() {
            return "polygon";
        }
    }

    record LineMarker(
            String id,
            String label,
            String world,
            List<Vec3i> points,
            int strokeRgb,
            double lineWidth,
            String detailHtml
    ) implements WorldMapMarker {
        public LineMarker {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(points, "points");
            Objects.requireNonNull(detailHtml, "detailHtml");
            // A line needs two endpoints, so a one-point list throws; the copy then rejects null
            // points.
            if (points.size() < 2) {
                throw new IllegalArgumentException("LineMarker requires at least 2 points");
            }
            points = List.copyOf(points);
        }

        @Override
        public String type() {
            return "line";
        }
    }

    record VolumeMarker(
            String id,
            String label,
            String world,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            int colorRgb,
            double msptImpact,
            String category,
            String detailHtml
    ) implements WorldMapMarker {
        /**
         * Unlike the other markers, this one accepts a blank id and does not check that each min
         * is at most its max.
         */
        public VolumeMarker {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(category, "category");
            Objects.requireNonNull(detailHtml, "detailHtml");
        }

        @Override
        public String type() {
            return "volume";
        }
    }

    record LivePlayerMarker(
            String uuid,
            String name,
            String world,
            String dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            double health,
            int armor,
            String gameMode,
            boolean hidden
    ) implements WorldMapMarker {
        /**
         * uuid is only null-checked; an empty uuid becomes an empty id() through the override
         * below.
         */
        public LivePlayerMarker {
            Objects.requireNonNull(uuid, "uuid");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(world, "world");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(gameMode, "gameMode");
        }

        @Override
        public String id() {
            return uuid;
        }

        @Override
        public String label() {
            return name;
        }

        @Override
        public String type() {
            return "player";
        }
    }
}
