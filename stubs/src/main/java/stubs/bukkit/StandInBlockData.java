/* Stand-in host (Bukkit): block data of the stand-in server, a material plus its named states, parsed from and
 * written as "minecraft:name[key=value,...]". Leaves and waterloggable materials get the matching sub-types. */
package stubs.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Leaves;

public class StandInBlockData implements BlockData {
    protected final Material material;
    protected TreeMap<String, String> states = new TreeMap<>();

    protected StandInBlockData(Material material) {
        this.material = material;
    }

    /** Fresh data of the material with its default states. */
    public static BlockData of(Material material) {
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Not a block material: " + material);
        }
        StandInBlockData d;
        if (material.name().endsWith("_LEAVES")) {
            d = new LeavesData(material);
            d.states.put("distance", "7");
            d.states.put("persistent", "false");
        } else if (material.isWaterloggable()) {
            d = new WaterloggedData(material);
        } else {
            d = new StandInBlockData(material);
        }
        if (material.isWaterloggable()) d.states.put("waterlogged", "false");
        return d;
    }

    /** Parses "minecraft:oak_leaves[persistent=true]" or "OAK_LEAVES"; unknown names or states throw. */
    public static BlockData parse(String data) {
        if (data == null) throw new IllegalArgumentException("Could not parse data: null");
        String s = data.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + data);
        StandInBlockData d = (StandInBlockData) of(m);
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + data);
            String body = s.substring(open + 1, s.length() - 1).trim();
            if (!body.isEmpty()) {
                for (String pair : body.split(",")) {
                    String[] kv = pair.split("=", 2);
                    String k = kv[0].trim().toLowerCase(Locale.ROOT);
                    if (kv.length != 2) throw new IllegalArgumentException("Could not parse data: " + data);
                    // States the material does not have are kept, except the ones this model knows it lacks.
                    if ((k.equals("waterlogged") && !m.isWaterloggable())
                            || ((k.equals("persistent") || k.equals("distance")) && !(d instanceof Leaves))) {
                        throw new IllegalArgumentException("Invalid state " + k + " for " + m.getKey() + ": " + data);
                    }
                    // Any value is stored lowercased without checking it against the state's
                    // allowed values, so "distance=9" is accepted here, whereas Minecraft's block
                    // state parser rejects a value outside the property's range.
                    d.states.put(k, kv[1].trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return d;
    }

    @Override public Material getMaterial() { return material; }

    @Override public String getAsString() {
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        if (!states.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<String, String> e : states.entrySet()) {
                if (!first) sb.append(',');
                sb.append(e.getKey()).append('=').append(e.getValue());
                first = false;
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @Override public StandInBlockData clone() {
        try {
            StandInBlockData c = (StandInBlockData) super.clone();
            c.states = new TreeMap<>(states);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean matches(BlockData other) {
        // Every state must be equal here, even for parsed data, unlike Bukkit, where parsed data
        // matches when its material and the states explicitly set in it match.
        return other instanceof StandInBlockData o && o.material == material && o.states.equals(states);
    }

    @Override public boolean equals(Object o) {
        return o instanceof BlockData b && matches(b);
    }

    @Override public int hashCode() { return material.hashCode() * 31 + states.hashCode(); }

    @Override public String toString() { return "StandInBlockData{" + getAsString() + "}"; }

    static class WaterloggedData extends StandInBlockData implements Waterlogged {
        WaterloggedData(Material m) { super(m); }
        @Override public boolean isWaterlogged() { return Boolean.parseBoolean(states.get("waterlogged")); }
        @Override public void setWaterlogged(boolean w) { states.put("waterlogged", Boolean.toString(w)); }
    }

    static final class LeavesData extends WaterloggedData implements Leaves {
        LeavesData(Material m) { super(m); }
        @Override public boolean isPersistent() { return Boolean.parseBoolean(states.get("persistent")); }
        @Override public void setPersistent(boolean p) { states.put("persistent", Boolean.toString(p)); }
        @Override public int getDistance() { return Integer.parseInt(states.get("distance")); }
        @Override public void setDistance(int d) {
            if (d < 1 || d > 7) throw new IllegalArgumentException("Distance must be between 1 and 7: " + d);
            states.put("distance", Integer.toString(d));
        }
    }
}
