// Stand-in runner (not Fabric Loader, not a Minecraft server): runs a Fabric mod on the Minecraft
// stand-in. It reads every fabric.mod.json on the class path, creates and calls the "main"
// (ModInitializer) and "server" (DedicatedServerModInitializer) entrypoints, then runs the shared
// host (stubs.mc.HostRunner) and turns its steps into Fabric API events: command registration,
// server starting/started, tick start/end, player join/disconnect, server stopping/stopped.
// Usage: java -cp <mod classes and the stand-ins> stubs.fabric.FabricRunner --player Steve [--op Steve]
package stubs.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import stubs.mc.HostRunner;

public final class FabricRunner extends HostRunner {
    public static void main(String[] args) throws Exception {
        new FabricRunner().run(args);
        System.exit(0);
    }

    @Override
    protected void loadMods() throws Exception {
        Enumeration<URL> files = FabricRunner.class.getClassLoader().getResources("fabric.mod.json");
        int mods = 0;
        while (files.hasMoreElements()) {
            URL url = files.nextElement();
            JsonObject json;
            try (InputStream in = url.openStream()) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String id = json.get("id").getAsString();
            log("loading mod " + id + " " + (json.has("version") ? json.get("version").getAsString() : "") + " (" + url + ")");
            FabricLoader.getInstance().addMod(id);
            mods++;
            JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
            // Each mod's main and then server entrypoints run as soon as that mod's file is read,
            // before later mods are registered. Fabric Loader finds every mod first, then runs all
            // main entrypoints, then all server ones.
            for (String className : entrypointClasses(entrypoints, "main")) {
                ((ModInitializer) newInstance(className)).onInitialize();
            }
            for (String className : entrypointClasses(entrypoints, "server")) {
                ((DedicatedServerModInitializer) newInstance(className)).onInitializeServer();
            }
        }
        if (mods == 0) log("no fabric.mod.json on the class path; running without mods");
    }

    private static java.util.List<String> entrypointClasses(JsonObject entrypoints, String key) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (!entrypoints.has(key)) return out;
        JsonArray array = entrypoints.getAsJsonArray(key);
        for (JsonElement e : array) {
            // Only a plain class name is read from an entry. An object entry's adapter key is
            // ignored, and Fabric's Class::member form is not handled, though Fabric Loader
            // supports both.
            out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return out;
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        log("entrypoint " + className);
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    @Override
    protected void registerCommands(Commands commands) {
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), CommandBuildContext.BUILTIN,
                Commands.CommandSelection.DEDICATED);
    }

    @Override protected void serverStarting() { ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server); }
    @Override protected void serverStarted() { ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server); }
    @Override protected void tickStart() { ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server); }
    @Override protected void tickEnd() { ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server); }

    @Override
    protected void playerJoined(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, player.connection::send, server);
    }

    @Override
    protected void playerLeft(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
    }

    @Override protected void serverStopping() { ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server); }
    @Override protected void serverStopped() { ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server); }
}
