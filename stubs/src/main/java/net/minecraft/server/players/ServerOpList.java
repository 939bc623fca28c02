// Stand-in for Minecraft's ServerOpList: the operators in ops.json (working directory) with their
// permission levels; adding one rewrites the file as the game does.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ServerOpList {
    private final File file;
    private final Map<UUID, JsonObject> entries = new LinkedHashMap<>();

    public ServerOpList(File file) {
        this.file = file;
        if (file.isFile()) {
            try {
                JsonArray array = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonArray();
                for (JsonElement e : array) {
                    JsonObject o = e.getAsJsonObject();
                    entries.put(UUID.fromString(o.get("uuid").getAsString()), o);
                }
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException("Could not read " + file + ": " + ex.getMessage(), ex);
            }
        }
    }

    public File getFile() { return file; }

    /** The operator's permission level, 0 for a player who is not one. */
    public int getLevel(GameProfile profile) {
        JsonObject o = entries.get(profile.id());
        return o == null ? 0 : o.has("level") ? o.get("level").getAsInt() : 4;
    }

    public void add(GameProfile profile, int level) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", profile.id().toString());
        o.addProperty("name", profile.name());
        o.addProperty("level", level);
        // This stub always writes false here, whereas the game carries over the flag an existing
        // entry for the player had.
        o.addProperty("bypassesPlayerLimit", false);
        entries.put(profile.id(), o);
        JsonArray array = new JsonArray();
        entries.values().forEach(array::add);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            Files.writeString(file.toPath(), gson.toJson(array), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException("Could not write " + file, ex);
        }
    }
}
