/*
 * Connects a generic server API to a NeoForge Minecraft server. It turns game events into
 * platform-neutral context objects, sends them to the inherited dispatching hooks, and cancels the
 * game event when a context comes back cancelled. The live MinecraftServer is not known at
 * construction; it is picked up from post-tick events, so most queries and mutations return a
 * fallback value until a tick has run. World names are mapped to levels and back through
 * resolveWorldName and resolveLevel. Custom payload types are created once per channel identifier
 * in a static map shared by every live instance.
 */
package io.github.garmerio.rtp.neoforge.v26_1_R1.server;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.github.garmerio.commandsapi.brigadier.BrigadierBridgeContext;
import io.github.garmerio.commandsapi.brigadier.BrigadierCommandAdapter;
import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.neoforge.effects.local.NeoForgeEffectsInitializer;
import io.github.garmerio.rtp.neoforge.effects.local.NeoForgeHandles;
import io.github.garmerio.rtp.neoforge.entity.NeoForgeRTPPlayer;
import io.github.garmerio.rtp.neoforge.world.NeoForgeRTPWorld;
import io.github.garmerio.rtp.neoforge.tools.NeoForgeLegacyText;
import io.github.garmerio.server.api.AbstractModServerAccessor;
import io.github.garmerio.server.api.BlockBreakContext;
import io.github.garmerio.server.api.BlockPos3i;
import io.github.garmerio.server.api.BookMenuSpec;
import io.github.garmerio.server.api.CallerLocation;
import io.github.garmerio.server.api.ChunkLoadContext;
import io.github.garmerio.server.api.PlayerBedEnterContext;
import io.github.garmerio.server.api.PlayerBedLeaveContext;
import io.github.garmerio.server.api.PlayerInteractBlockContext;
import io.github.garmerio.server.api.PlayerSleepSnapshot;
import io.github.garmerio.server.api.SaplingGrowContext;
import io.github.garmerio.server.api.TaggedItemSpec;
import io.github.garmerio.server.api.WeatherState;
import io.github.garmerio.server.api.WorldTimeSkipContext;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockGrowFeatureEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The NeoForge implementation of the accessor. registerEvents or registerCommands must run at
 * least once, because they install the tick listener that fills the server field, and nearly every
 * other method depends on that field.
 */
public class NeoForgeModServerAccessor extends AbstractModServerAccessor implements RTPServerAccessor {

    /**
     * One update-flag value shared by setBlock, setChunkBlocks and placeStructure, so changing it
     * changes every block write this class makes.
     */
    private static final int PLACE_FLAGS = 50;
    /**
     * Upper bound on the bytes the payload decoder copies. For example, 40000 readable bytes give
     * a 32767-byte array, and the remaining 7233 bytes are skipped and discarded.
     */
    private static final int MAX_PLUGIN_PAYLOAD_BYTES = 32767;
    /**
     * Static so that each channel identifier gets exactly one payload type and one registrar call
     * across all instances. The key is the parsed identifier, so "Sync" and "leafsleep:sync" share
     * one entry.
     */
    private static final Map<Identifier, CustomPacketPayload.Type<RawPluginPayload>> REGISTERED_PAYLOAD_TYPES =
            new ConcurrentHashMap<>();
    /**
     * Every constructed accessor. Each one receives incoming custom payloads, whichever instance
     * registered the channel. It is a concurrent set, so the repeated add in
     * registerMessagingChannel has no effect beyond the first.
     */
    private static final Set<NeoForgeModServerAccessor> ACTIVE_ACCESSORS = ConcurrentHashMap.newKeySet();

    /**
     * Written by the tick listener and read by API calls that may come from other threads. Each
     * method copies it into a local once, so a single call never sees it change halfway through.
     */
    private volatile MinecraftServer server;
    /**
     * Keyed by the raw input string, so "stone" and "minecraft:stone" are parsed and stored
     * separately. Failed parses are not stored, so a bad string is parsed and logged again on
     * every use.
     */
    private final Map<String, BlockState> blockStateCache = new ConcurrentHashMap<>();
    /**
     * Key is "<player uuid>:<barId>". The same barId shown to two players therefore makes two
     * independent bars.
     */
    private final Map<String, ServerBossEvent> personalBossBars = new ConcurrentHashMap<>();
    /**
     * Plain flag that stops a second tick listener from being added when both registerEvents and
     * registerCommands call ensureTickRegistered.
     */
    private boolean tickRegistered;

    /**
     * The instance joins ACTIVE_ACCESSORS right away, so it receives dispatched payloads even if
     * it never calls registerMessagingChannel itself.
     */
    public NeoForgeModServerAccessor(String loggerName, Path rootFolder) {
        super(loggerName, rootFolder);
        ACTIVE_ACCESSORS.add(this);
    }

    /**
     * Installs the tick listener first, then registers the "leafsleep:sync" payload channel when
     * the mod bus posts its payload registration, then the game-event listeners. The login and
     * logout listeners forward only the player's UUID, and skip events with no entity.
     */
    public void registerEvents(IEventBus modBus) {
        ensureTickRegistered();
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> ensureNeoForgeChannelRegistered("leafsleep:sync"));
        NeoForge.EVENT_BUS.addListener(this::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(this::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(this::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(this::onSaplingGrow);
        NeoForge.EVENT_BUS.addListener(this::onCanPlayerSleep);
        NeoForge.EVENT_BUS.addListener(this::onPlayerWakeUp);
        NeoForge.EVENT_BUS.addListener(this::onSleepFinishedTime);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() != null) {
                dispatchingPlayerLifecycleHook().fireJoin(event.getEntity().getUUID());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() != null) {
                dispatchingPlayerLifecycleHook().fireQuit(event.getEntity().getUUID());
            }
        });
    }

    /**
     * Adds the single post-tick listener. When a non-null server differs from the stored one (the
     * first tick, or a new server), the handles receive it and the effect initializers run once
     * for that server. A failure there is logged and does not stop the tick work that follows.
     */
    private void ensureTickRegistered() {
        if (tickRegistered) return;
        tickRegistered = true;
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            MinecraftServer srv = event.getServer();
            if (server != srv && srv != null) {
                server = srv;
                try {
                    NeoForgeHandles.setServer(srv);
                    NeoForgeEffectsInitializer.registerAll();
                } catch (RuntimeException | LinkageError ex) {
                    logger().log(Level.WARNING, "NeoForgeEffectsInitializer registration failed", ex);
                }
            }
            // Assigned on every tick, not only on change. A tick whose event carries no server
            // sets the field to null, and the accessor methods then return their fallbacks.
            server = srv;
            // The inherited scheduled tasks advance only from here, once per post-tick, so they
            // never run before the first server tick.
            tickScheduledTasks();
        });
    }

    /**
     * Dispatches only server-side main-hand clicks made with an item whose custom data holds at
     * least one non-empty string value. Skipping the off hand means a click reported for both
     * hands is dispatched at most once.
     */
    private void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        net.minecraft.world.level.Level level = event.getLevel();
        if (level.isClientSide()) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        ItemStack inHand = event.getItemStack();
        Map<String, String> tags = extractItemTags(inHand);
        if (tags.isEmpty()) return;

        Player player = event.getEntity();
        BlockPos clicked = event.getPos();
        // The target is the block directly above the clicked face position. The liquid flag is
        // true when either the clicked block or the one above holds any fluid.
        BlockPos target = clicked.above();
        boolean liquid = !level.getFluidState(clicked).isEmpty() || !level.getFluidState(target).isEmpty();
        String worldName = resolveWorldName(level);
        String itemKey = BuiltInRegistries.ITEM.getKey(inHand.getItem()).toString();

        // The context carries a permission check bound to this player and the held stack's shrink
        // method. Handlers can therefore consume items from the real stack in hand, not from a
        // copy.
        PlayerInteractBlockContext ctx = new PlayerInteractBlockContext(
                player.getUUID(), worldName,
                clicked.getX(), clicked.getY(), clicked.getZ(),
                target.getX(), target.getY(), target.getZ(),
                true, player.isCreative(), liquid, itemKey, tags,
                perm -> hasModPermission(player.getUUID(), perm, resolveOpsFile()),
                inHand::shrink);

        // Handlers run synchronously. A cancelled context cancels the NeoForge event before
        // vanilla handles the click.
        dispatchingWorldEventHook().firePlayerInteractBlock(ctx);
        if (ctx.isCancelled()) {
            event.setCanceled(true);
        }
    }

    /**
     * Hooked on the drops event, so it runs with the broken state and position already known. The
     * breaker UUID is null whenever the breaking entity is absent or is not a player.
     */
    private void onBlockBreak(BlockDropsEvent event) {
        ServerLevel level = event.getLevel();
        BlockPos pos = event.getPos();
        String worldName = resolveWorldName(level);
        String blockKey = BuiltInRegistries.BLOCK.getKey(event.getState().getBlock()).toString();
        String biomeKey = getBiomeKey(worldName, pos.getX(), pos.getY(), pos.getZ());
        // Pattern match yields the player's UUID only for Player instances; any other breaker
        // becomes null in the context.
        UUID breakerId = event.getBreaker() instanceof Player p ? p.getUUID() : null;

        BlockBreakContext ctx = new BlockBreakContext(breakerId, worldName, pos.getX(), pos.getY(), pos.getZ(),
                blockKey, biomeKey);
        dispatchingWorldEventHook().fireBlockBreak(ctx);
        if (ctx.isCancelled()) {
            event.setCanceled(true);
        }
    }

    /**
     * Ignores chunk loads in non-server levels. The chunk coordinates, the new-chunk flag and the
     * level seed are passed on unchanged, and the event cannot be cancelled from here.
     */
    private void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        String worldName = resolveWorldName(level);
        dispatchingWorldEventHook().fireChunkLoad(new ChunkLoadContext(
                worldName, event.getChunk().getPos().x(), event.getChunk().getPos().z(),
                event.isNewChunk(), level.getSeed()));
    }

    /**
     * Reads the block at the growth position before the feature is placed, so blockKey names the
     * sapling (or other source block) rather than the result. onLiquid checks the position itself
     * and the block below it.
     */
    private void onSaplingGrow(BlockGrowFeatureEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        String worldName = resolveWorldName(level);
        BlockState state = level.getBlockState(pos);
        String blockKey = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        boolean onLiquid = !level.getFluidState(pos).isEmpty()
                || !level.getFluidState(pos.below()).isEmpty();

        SaplingGrowContext ctx = new SaplingGrowContext(worldName, pos.getX(), pos.getY(), pos.getZ(),
                blockKey, getBiomeKey(worldName, pos.getX(), pos.getY(), pos.getZ()), onLiquid);
        dispatchingWorldEventHook().fireSaplingGrow(ctx);
        if (ctx.isCancelled()) {
            event.setCanceled(true);
        }
    }

    /**
     * Wraps the vanilla sleep check. A null problem becomes the string "OK"; otherwise the problem
     * enum's toString is used. If the event has no bed position, the player's own block position
     * stands in for it.
     */
    private void onCanPlayerSleep(CanPlayerSleepEvent event) {
        ServerPlayer sp = event.getEntity();
        if (sp == null) return;
        if (!(sp.level() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();
        String worldName = resolveWorldName(level);
        String result = event.getProblem() == null ? "OK" : event.getProblem().toString();
        PlayerBedEnterContext ctx = new PlayerBedEnterContext(
                sp.getUUID(),
                sp.getName().getString(),
                worldName,
                pos != null ? pos.getX() : sp.getBlockX(),
                pos != null ? pos.getY() : sp.getBlockY(),
                pos != null ? pos.getZ() : sp.getBlockZ(),
                result,
                perm -> hasModPermission(sp.getUUID(), perm, resolveOpsFile()));

        dispatchingWorldEventHook().firePlayerBedEnter(ctx);
        if (ctx.isCancelled()) {
            // Cancelling forces a generic sleep problem, so the player does not get into bed even
            // though vanilla found no issue.
            event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
            return;
        }
        // Only an "OK" result can have the player actually lie down, so only then is the deferred
        // leave check queued.
        if ("OK".equals(result)) {
            MinecraftServer srv = level.getServer();
            if (srv != null) {
                BlockPos safePos = pos != null ? pos : sp.blockPosition();
                // If the player did not actually fall asleep, report the bed leave on the next tick.
                srv.execute(() -> {
                    if (!sp.isSleeping()) {
                        dispatchingWorldEventHook().firePlayerBedLeave(new PlayerBedLeaveContext(
                                sp.getUUID(),
                                sp.getName().getString(),
                                worldName,
                                safePos.getX(),
                                safePos.getY(),
                                safePos.getZ(),
                                Math.floorMod(level.getDefaultClockTime(), 24000L)));
                    }
                });
            }
        }
    }

    /**
     * Reports a bed leave whenever a server player wakes. The stored sleeping position is
     * preferred over the current block position, which may already have moved off the bed.
     */
    private void onPlayerWakeUp(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(sp.level() instanceof ServerLevel level)) return;

        String worldName = resolveWorldName(level);
        // getSleepingPos is read here because the wake-up event fires before the sleeping position
        // is cleared; the current position is only a fallback.
        BlockPos pos = sp.getSleepingPos().orElse(sp.blockPosition());
        PlayerBedLeaveContext ctx = new PlayerBedLeaveContext(
                sp.getUUID(),
                sp.getName().getString(),
                worldName,
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                Math.floorMod(level.getDefaultClockTime(), 24000L));
        dispatchingWorldEventHook().firePlayerBedLeave(ctx);
    }

    /**
     * Reports the night skip as a jump to the next multiple of 24000. A clock of 30000 gives
     * target 48000 and skip 18000. A clock of exactly 24000 gives target 48000 and a full 24000
     * skip.
     */
    private void onSleepFinishedTime(SleepFinishedTimeEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        String worldName = resolveWorldName(level);
        long current = level.getDefaultClockTime();
        long target = ((current / 24000L) + 1L) * 24000L;
        WorldTimeSkipContext ctx = new WorldTimeSkipContext(
                worldName,
                "NIGHT_SKIP",
                Math.max(0L, target - current),
                target);
        // Cancelling the context cancels the NeoForge event, so the time is not advanced.
        dispatchingWorldEventHook().fireWorldTimeSkip(ctx);
        if (ctx.isCancelled()) {
            event.setCanceled(true);
        }
    }

    /**
     * Reads a copy of the stack's custom data and keeps only keys whose value reads as a non-empty
     * string. Non-string values come back as "" from getStringOr and are dropped. Empty inputs
     * return an immutable empty map; otherwise a mutable HashMap is returned.
     */
    private static Map<String, String> extractItemTags(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Map.of();
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Map.of();
        CompoundTag tag = data.copyTag();
        if (tag.isEmpty()) return Map.of();
        Map<String, String> out = new HashMap<>();
        for (String key : tag.keySet()) {
            String val = tag.getStringOr(key, "");
            if (!val.isEmpty()) out.put(key, val);
        }
        return out;
    }

    /**
     * Builds a fresh stack from a spec, with the amount raised to at least 1. Custom tags are
     * written as string entries, which is the form extractItemTags reads back, so items made here
     * trigger onRightClickBlock. The name and lore are set as literal text without legacy-code
     * parsing.
     */
    private static ItemStack buildItemStack(TaggedItemSpec spec) {
        Item item = resolveItem(spec.itemKey());
        ItemStack stack = new ItemStack(item, Math.max(1, spec.amount()));
        if (!spec.customTags().isEmpty()) {
            CompoundTag tag = new CompoundTag();
            spec.customTags().forEach(tag::putString);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        if (!spec.displayName().isBlank()) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(spec.displayName()));
        }
        if (!spec.lore().isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(spec.lore().stream()
                    .map(Component::literal)
                    .toList()));
        }
        return stack;
    }

    /**
     * Uppercase or bare names are normalized: "DIAMOND" becomes "minecraft:diamond", while
     * "mod:Thing" is only lowercased. A blank name, a parse exception, or an id that resolves to
     * null or air all yield an oak sapling.
     */
    private static Item resolveItem(String materialName) {
        if (materialName == null || materialName.isBlank()) {
            return Items.OAK_SAPLING;
        }
        String idStr = materialName.contains(":")
                ? materialName.toLowerCase(Locale.ROOT)
                : "minecraft:" + materialName.toLowerCase(Locale.ROOT);
        try {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(idStr));
            return item != null && item != Items.AIR ? item : Items.OAK_SAPLING;
        } catch (Exception ex) {
            return Items.OAK_SAPLING;
        }
    }

    /**
     * Reports a fixed version string until the first tick has stored a server.
     */
    @Override
    public String getServerVersion() {
        MinecraftServer srv = server;
        return srv != null ? srv.getServerVersion() : "26.1.2";
    }

    @Override
    public String getPlatform() {
        return "neoforge";
    }

    /**
     * Copies names into a new set and returns it read-only. It is a snapshot that does not follow
     * later logins, and it is empty before a server exists.
     */
    @Override
    public Set<String> getOnlinePlayerNames() {
        MinecraftServer srv = server;
        if (srv == null) return Collections.emptySet();
        Set<String> out = new HashSet<>();
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            out.add(p.getName().getString());
        }
        return Collections.unmodifiableSet(out);
    }

    /**
     * resolveLevel falls back to the overworld for unknown names, so the plains fallback covers
     * only a missing server or a biome holder with no registry key.
     */
    @Override
    public String getBiomeKey(String worldName, int x, int y, int z) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return "minecraft:plains";
        return level.getBiome(new BlockPos(x, y, z))
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
    }

    /**
     * hasChunk avoids forcing a chunk to load. x >> 4 floors toward negative infinity, so x = -1
     * maps to chunk -1 and x = 17 to chunk 1. An unloaded chunk yields null rather than a block
     * id.
     */
    @Override
    public String getBlockState(String worldName, int x, int y, int z) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null || !level.hasChunk(x >> 4, z >> 4)) return null;
        BlockState state = level.getBlockState(new BlockPos(x, y, z));
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * True for air or anything vanilla marks replaceable, plus ids ending in _LEAVES, _SAPLING or
     * SNOW after upper-casing. "minecraft:powder_snow" matches, while "minecraft:snow_block" does
     * not. Unloaded chunks count as not replaceable.
     */
    @Override
    public boolean isReplaceable(String worldName, int x, int y, int z) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null || !level.hasChunk(x >> 4, z >> 4)) return false;
        BlockState state = level.getBlockState(new BlockPos(x, y, z));
        if (state.isAir() || state.canBeReplaced()) return true;
        String key = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().toUpperCase(Locale.ROOT);
        return key.endsWith("_LEAVES") || key.endsWith("_SAPLING") || key.endsWith("SNOW");
    }

    /**
     * The MOTION_BLOCKING heightmap gives the first free Y above the top blocking block, so
     * subtracting 1 yields that block's own Y. Integer.MIN_VALUE marks a missing level or an
     * unloaded chunk.
     */
    @Override
    public int getHighestBlockY(String worldName, int x, int z) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null || !level.hasChunk(x >> 4, z >> 4)) return Integer.MIN_VALUE;
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
    }

    /**
     * Returns the level's real minimum Y once a server exists, and -64 before that.
     */
    @Override
    public int getMinHeight(String worldName) {
        ServerLevel level = resolveLevel(worldName);
        return level != null ? level.getMinY() : -64;
    }

    /**
     * Loads a structure template by identifier and places it so the template is centered on x and
     * z, with its base at y. Integer halving means a template 7 wide placed at x = 100 starts at x
     * = 97. Bad keys, missing templates and placement exceptions all return false.
     */
    @Override
    public boolean placeStructure(String worldName, int x, int y, int z, String structureKey) {
        ServerLevel level = resolveLevel(worldName);
        MinecraftServer srv = server;
        if (level == null || srv == null) return false;
        Identifier id;
        try {
            id = Identifier.parse(structureKey);
        } catch (Exception ex) {
            logger().warning("Invalid structure key '" + structureKey + "': " + ex.getMessage());
            return false;
        }
        Optional<StructureTemplate> template = srv.getStructureManager().get(id);
        if (template.isEmpty()) return false;
        StructureTemplate tpl = template.get();
        Vec3i size = tpl.getSize();
        BlockPos origin = new BlockPos(x - size.getX() / 2, y, z - size.getZ() / 2);
        try {
            return tpl.placeInWorld(level, origin, origin, new StructurePlaceSettings(),
                    RandomSource.create(), PLACE_FLAGS);
        } catch (Exception ex) {
            logger().warning("Failed to place structure '" + structureKey + "': " + ex.getMessage());
            return false;
        }
    }

    /**
     * A non-blank player name takes priority and the fallback UUID is then ignored. The fallback
     * is used only when no name is given, and never for the console id. It is resolved to a name
     * and looked up again by that name.
     */
    @Override
    public boolean giveItem(UUID fallbackPlayerId, String playerName, TaggedItemSpec spec) {
        if (spec == null) return false;
        ItemStack prototype = buildItemStack(spec);
        if (playerName != null && !playerName.isBlank()) {
            return giveStackToPlayer(playerName, prototype, spec.amount());
        }
        MinecraftServer srv = server;
        if (srv == null || fallbackPlayerId == null || fallbackPlayerId.equals(CommandsAPI.serverId)) {
            return false;
        }
        ServerPlayer player = srv.getPlayerList().getPlayer(fallbackPlayerId);
        if (player == null) return false;
        return giveStackToPlayer(player.getName().getString(), prototype, spec.amount());
    }

    /**
     * Spawns the built stack as a dropped item at the block position. Nothing happens without a
     * level or a spec. The amount is dropped in chunks no larger than the item's max stack size.
     */
    @Override
    public void dropItem(String worldName, int x, int y, int z, TaggedItemSpec spec) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null || spec == null) return;
        ItemStack prototype = buildItemStack(spec);
        BlockPos pos = new BlockPos(x, y, z);
        int remaining = Math.max(1, spec.amount());
        int maxStack = prototype.getMaxStackSize();
        while (remaining > 0) {
            int give = Math.min(remaining, maxStack);
            Block.popResource(level, pos, prototype.copyWithCount(give));
            remaining -= give;
        }
    }

    /**
     * Hands out the amount in chunks no larger than the item's max stack size. For example, 100 of
     * a 64-stack item becomes 64 then 36. A chunk the inventory refuses is dropped at the player.
     * The prototype's own count is ignored, and true is returned once the player is found.
     */
    private boolean giveStackToPlayer(String playerName, ItemStack prototype, int amount) {
        MinecraftServer srv = server;
        if (srv == null || playerName == null || prototype == null || prototype.isEmpty()) return false;
        ServerPlayer player = srv.getPlayerList().getPlayerByName(playerName);
        if (player == null) return false;

        int remaining = Math.max(1, amount);
        int maxStack = prototype.getMaxStackSize();
        while (remaining > 0) {
            int give = Math.min(remaining, maxStack);
            ItemStack stack = prototype.copyWithCount(give);
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
            remaining -= give;
        }
        return true;
    }

    /**
     * Adds a listener rather than registering immediately, so the command tree is rebuilt each
     * time NeoForge fires the command registration event, until the result is closed. Roots that
     * are not CommandsAPICommand are ignored silently. The tick listener is also ensured, because
     * this may be the only setup path a caller uses.
     */
    @Override
    public AutoCloseable registerCommands(Object rootCommand, BiConsumer<String, String> refused, String... aliases) {
        if (!(rootCommand instanceof CommandsAPICommand root)) return () -> { };
        AtomicBoolean closed = new AtomicBoolean();
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
            if (closed.get() || BrigadierCommandAdapter.taken(event.getDispatcher(), root.name(), refused)) return;
            // The id resolver has a side effect: each time it resolves a source, it records the
            // caller's position for the inherited location lookups.
            BrigadierBridgeContext<CommandSourceStack> ctx = new BrigadierBridgeContext<>(source -> {
                UUID id = resolveSourceId(source);
                captureCallerLocation(id, source);
                return id;
            }, (source, permission) -> hasDeclaredPermission(resolveSourceId(source), permission, resolveOpsFile()),
                    (source, msg) -> sendMessage(resolveSourceId(source), msg, false));
            LiteralArgumentBuilder<CommandSourceStack> builder = BrigadierCommandAdapter.toBrigadier(root, ctx);
            LiteralCommandNode<CommandSourceStack> rootNode = event.getDispatcher().register(builder);
            // Each alias becomes its own literal that redirects to the root node. It also copies
            // the root's executes so the bare alias runs like the bare root. Null, blank and
            // root-named aliases (compared ignoring case) are skipped so the root is not
            // registered twice.
            if (aliases != null) {
                for (String alias : aliases) {
                    if (alias == null || alias.isBlank() || alias.equalsIgnoreCase(root.name())
                            || BrigadierCommandAdapter.taken(event.getDispatcher(), alias, refused)) continue;
                    event.getDispatcher().register(LiteralArgumentBuilder.<CommandSourceStack>literal(alias)
                            .executes(rootNode.getCommand())
                            .redirect(rootNode));
                }
            }
        });
        ensureTickRegistered();
        return () -> closed.set(true);
    }

    /**
     * Any non-player source, including a null one, is reported as CommandsAPI.serverId. Callers
     * must treat that id as the console.
     */
    private static UUID resolveSourceId(CommandSourceStack source) {
        if (source == null) return CommandsAPI.serverId;
        ServerPlayer player = source.getPlayer();
        return player != null ? player.getUUID() : CommandsAPI.serverId;
    }

    /**
     * Uses Math.floor, not a cast, so negative coordinates round down: -0.5 becomes -1, where a
     * cast would give 0. Any exception is swallowed so that capturing the location can never break
     * command execution.
     */
    private void captureCallerLocation(UUID id, CommandSourceStack source) {
        if (source == null) return;
        try {
            Vec3 pos = source.getPosition();
            if (pos == null) return;
            String worldName = source.getLevel() != null ? resolveWorldName(source.getLevel()) : null;
            recordCallerLocation(id, new CallerLocation(worldName,
                    (int) Math.floor(pos.x),
                    (int) Math.floor(pos.y),
                    (int) Math.floor(pos.z)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Legacy-formatted text is parsed once. A message for an offline player, or for the console
     * id, is sent to the server's own system output instead of being dropped.
     */
    @Override
    public void sendMessage(UUID playerId, String message, boolean error) {
        MinecraftServer srv = server;
        if (srv == null) return;
        Component comp = NeoForgeLegacyText.parse(message == null ? "" : message);
        if (playerId != null && !playerId.equals(CommandsAPI.serverId)) {
            ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
            if (player != null) {
                player.sendSystemMessage(comp);
                return;
            }
        }
        srv.sendSystemMessage(comp);
    }

    /**
     * Builds a written book from the spec and shows it without changing the server-side inventory.
     * Lines within a page are joined by newlines. Fragments turn into interactive components. A
     * spec with no pages still yields one empty page. Any throwable returns false so the caller
     * can fall back to interactive chat lines.
     */
    @Override
    public boolean openBook(UUID playerId, BookMenuSpec book) {
        MinecraftServer srv = server;
        if (srv == null || playerId == null || playerId.equals(CommandsAPI.serverId) || book == null) {
            return false;
        }
        ServerPlayer sp = srv.getPlayerList().getPlayer(playerId);
        if (sp == null) return false;
        try {
            List<Component> pageComponents = new ArrayList<>(Math.max(1, book.pages().size()));
            for (BookMenuSpec.Page page : book.pages()) {
                MutableComponent pageComp = Component.empty();
                boolean firstLine = true;
                for (BookMenuSpec.Line line : page.lines()) {
                    if (!firstLine) {
                        pageComp.append("\n");
                    }
                    firstLine = false;
                    for (BookMenuSpec.Fragment frag : line.fragments()) {
                        // Only RUN_COMMAND uses the run click kind; everything else is tagged as
                        // suggest. The click value is null for actions other than run or suggest,
                        // so those fragments get no click behaviour.
                        NeoForgeLegacyText.ClickKind clickKind = frag.clickAction() == BookMenuSpec.ClickAction.RUN_COMMAND
                                ? NeoForgeLegacyText.ClickKind.RUN
                                : NeoForgeLegacyText.ClickKind.SUGGEST;
                        String clickVal = (frag.clickAction() == BookMenuSpec.ClickAction.RUN_COMMAND
                                || frag.clickAction() == BookMenuSpec.ClickAction.SUGGEST_COMMAND)
                                ? frag.clickValue()
                                : null;
                        pageComp.append(NeoForgeLegacyText.parseInteractive(frag.text(), frag.hover(), clickVal, clickKind));
                    }
                }
                pageComponents.add(pageComp);
            }
            if (pageComponents.isEmpty()) {
                pageComponents.add(Component.empty());
            }
            List<Filterable<Component>> filtered = new ArrayList<>(pageComponents.size());
            for (Component c : pageComponents) {
                filtered.add(Filterable.passThrough(c));
            }
            // The title goes through toLegacyString to match the book title's plain-string form,
            // while page content keeps full components.
            WrittenBookContent content = new WrittenBookContent(
                    Filterable.passThrough(NeoForgeLegacyText.toLegacyString(book.title())),
                    book.author(),
                    0,
                    filtered,
                    false);
            ItemStack writtenBook = new ItemStack(Items.WRITTEN_BOOK);
            writtenBook.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
            // Show the book in the selected hotbar slot client-side, open it, then restore the real item.
            int hotbar = sp.getInventory().getSelectedSlot();
            // Converts the hotbar index into the inventory menu's slot id; hotbar index 3 becomes
            // slot 39.
            int slotId = 36 + hotbar;
            ItemStack real = sp.getInventory().getItem(hotbar);
            int containerId = sp.inventoryMenu.containerId;
            // Each slot packet takes a freshly incremented state id so the client applies them in
            // sequence. The final packet resends the real stack, so the fake book exists only on
            // the client.
            sp.connection.send(new ClientboundContainerSetSlotPacket(
                    containerId, sp.inventoryMenu.incrementStateId(), slotId, writtenBook));
            sp.connection.send(new ClientboundOpenBookPacket(InteractionHand.MAIN_HAND));
            sp.connection.send(new ClientboundContainerSetSlotPacket(
                    containerId, sp.inventoryMenu.incrementStateId(), slotId, real));
            return true;
        } catch (Throwable t) {
            logger().log(Level.FINE, "openBook fallback to interactive chat", t);
            return false;
        }
    }

    /**
     * Applies the same fragment click rules as openBook, but sends a single chat line. Offline
     * players and the console id fall back to server output, and nothing happens before a server
     * exists.
     */
    @Override
    public void sendInteractiveLine(UUID playerId, BookMenuSpec.Line line) {
        if (line == null) return;
        MinecraftServer srv = server;
        if (srv == null) return;
        MutableComponent out = Component.empty();
        for (BookMenuSpec.Fragment frag : line.fragments()) {
            NeoForgeLegacyText.ClickKind clickKind = frag.clickAction() == BookMenuSpec.ClickAction.RUN_COMMAND
                    ? NeoForgeLegacyText.ClickKind.RUN
                    : NeoForgeLegacyText.ClickKind.SUGGEST;
            String clickVal = (frag.clickAction() == BookMenuSpec.ClickAction.RUN_COMMAND
                    || frag.clickAction() == BookMenuSpec.ClickAction.SUGGEST_COMMAND)
                    ? frag.clickValue()
                    : null;
            out.append(NeoForgeLegacyText.parseInteractive(frag.text(), frag.hover(), clickVal, clickKind));
        }
        if (playerId != null && !playerId.equals(CommandsAPI.serverId)) {
            ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
            if (player != null) {
                player.sendSystemMessage(out);
                return;
            }
        }
        srv.sendSystemMessage(out);
    }

    /**
     * Fails for a missing server or an unparsable block string. Otherwise it returns whatever the
     * level reports for the write with the shared flags.
     */
    @Override
    public boolean setBlock(String worldName, int x, int y, int z, String blockData) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return false;
        BlockState state = parseBlockState(blockData);
        if (state == null) return false;
        return level.setBlock(new BlockPos(x, y, z), state, PLACE_FLAGS);
    }

    /**
     * Takes chunk coordinates directly, unlike the block-coordinate methods that shift by 4 first.
     * Without a server it reports false.
     */
    @Override
    public boolean isChunkLoaded(String worldName, int chunkX, int chunkZ) {
        ServerLevel level = resolveLevel(worldName);
        return level != null && level.hasChunk(chunkX, chunkZ);
    }

    /**
     * floorMod keeps the time of day non-negative: 30500 gives 6500, and -100 gives 23900. A plain
     * % would return -100.
     */
    @Override
    public long getWorldTime(String worldName) {
        ServerLevel level = resolveLevel(worldName);
        return level != null ? Math.floorMod(level.getDefaultClockTime(), 24000L) : 0L;
    }

    @Override
    public long getWorldFullTime(String worldName) {
        ServerLevel level = resolveLevel(worldName);
        return level != null ? level.getDefaultClockTime() : 0L;
    }

    /**
     * Values of 24000 or more are taken as an absolute clock total. Smaller values are a time
     * within the current cycle: with a clock of 50000, 1000 gives 48000 + 1000 = 49000, which can
     * move the clock backwards. Negative inputs clamp to the cycle start. Dimensions with no
     * default clock are left unchanged.
     */
    @Override
    public void setWorldTime(String worldName, long timeTicks) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return;
        long targetTotal;
        if (timeTicks >= 24000L) {
            targetTotal = timeTicks;
        } else {
            long currentFull = level.getDefaultClockTime();
            long dayBase = currentFull - Math.floorMod(currentFull, 24000L);
            targetTotal = dayBase + Math.max(0L, timeTicks);
        }
        level.dimensionType().defaultClock().ifPresent(clock ->
                level.clockManager().setTotalTicks(clock, targetTotal));
    }

    /**
     * Thunder is checked first, so a thundering level reports THUNDER rather than RAIN.
     */
    @Override
    public WeatherState getWeather(String worldName) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return WeatherState.CLEAR;
        if (level.isThundering()) return WeatherState.THUNDER;
        if (level.isRaining()) return WeatherState.RAIN;
        return WeatherState.CLEAR;
    }

    /**
     * A non-positive duration becomes 6000 ticks. Each branch sets every counter and flag so that
     * no leftover value from a previous state remains. THUNDER also sets the rain timer and flag,
     * so rain and thunder last the same time.
     */
    @Override
    public void setWeather(String worldName, WeatherState state, int durationTicks) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null || state == null) return;
        int ticks = durationTicks > 0 ? durationTicks : 6000;
        WeatherData weatherData = level.getWeatherData();
        switch (state) {
            case CLEAR -> {
                weatherData.setClearWeatherTime(ticks);
                weatherData.setRainTime(0);
                weatherData.setThunderTime(0);
                weatherData.setRaining(false);
                weatherData.setThundering(false);
            }
            case RAIN -> {
                weatherData.setClearWeatherTime(0);
                weatherData.setRainTime(ticks);
                weatherData.setThunderTime(0);
                weatherData.setRaining(true);
                weatherData.setThundering(false);
            }
            case THUNDER -> {
                weatherData.setClearWeatherTime(0);
                weatherData.setRainTime(ticks);
                weatherData.setThunderTime(ticks);
                weatherData.setRaining(true);
                weatherData.setThundering(true);
            }
        }
    }

    /**
     * Builds one snapshot per player in the level, in the level's player order, and returns it
     * read-only. Failures reading stats or idle data are logged. The affected values stay at zero
     * rather than dropping the player from the list.
     */
    @Override
    public List<PlayerSleepSnapshot> getWorldPlayers(String worldName) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return Collections.emptyList();
        List<ServerPlayer> players = level.players();
        List<PlayerSleepSnapshot> out = new ArrayList<>(players.size());
        for (ServerPlayer p : players) {
            // Game mode is derived with creative first, then spectator, and any other mode
            // (including adventure) reported as SURVIVAL.
            String gm = "SURVIVAL";
            if (p.isCreative()) gm = "CREATIVE";
            else if (p.isSpectator()) gm = "SPECTATOR";
            int restTicks = 0;
            try {
                restTicks = p.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
            } catch (RuntimeException ex) {
                logger().log(Level.WARNING, "Could not read TIME_SINCE_REST stat", ex);
            }
            Set<String> tags = readModEntityTags(p);
            long idleElapsedMs = 0L;
            int idleTimeoutMinutes = 0;
            try {
                long lastAction = p.getLastActionTime();
                if (lastAction > 0) {
                    // A last-action time of zero or less leaves elapsed at 0. Math.max stops a
                    // later last-action value from producing a negative duration.
                    idleElapsedMs = Math.max(0L, Util.getMillis() - lastAction);
                }
                MinecraftServer srv = server;
                if (srv != null) {
                    // The idle timeout stays 0 when there is no server; the vanish or AFK helper
                    // receives it as given.
                    idleTimeoutMinutes = srv.playerIdleTimeout();
                }
            } catch (RuntimeException ex) {
                logger().log(Level.FINE, "Could not read player idle time", ex);
            }
            out.add(new PlayerSleepSnapshot(
                    p.getUUID(),
                    p.getName().getString(),
                    p.isSleeping(),
                    p.getSleepTimer(),
                    isModPlayerSleepIgnored(tags),
                    gm,
                    isModPlayerVanishedOrAfk(p, tags, idleElapsedMs, idleTimeoutMinutes),
                    restTicks,
                    resolveModPermissionSet(p.getUUID(), resolveOpsFile())));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Only wakes players who are online and currently sleeping. The setSpawn flag is passed
     * inverted as the first argument of stopSleepInBed.
     */
    @Override
    public void wakePlayer(UUID playerId, boolean setSpawn) {
        MinecraftServer srv = server;
        if (srv == null || playerId == null) return;
        ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
        if (player != null && player.isSleeping()) {
            player.stopSleepInBed(!setSpawn, true);
        }
    }

    /**
     * Resets the player's time-since-rest statistic. An offline player or a missing server is
     * ignored, and a stat error is logged instead of thrown.
     */
    @Override
    public void resetTimeSinceRest(UUID playerId) {
        MinecraftServer srv = server;
        if (srv == null || playerId == null) return;
        ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
        if (player != null) {
            try {
                player.resetStat(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
            } catch (RuntimeException ex) {
                logger().log(Level.WARNING, "Could not reset TIME_SINCE_REST stat", ex);
            }
        }
    }

    /**
     * Never reports fewer than 1, and reports 20 before a server exists.
     */
    @Override
    public int getMaxPlayers() {
        MinecraftServer srv = server;
        return srv != null ? Math.max(1, srv.getMaxPlayers()) : 20;
    }

    /**
     * Invalid arguments return a handle that does nothing and register nothing. Otherwise the
     * NeoForge payload type is created before delegating, so packets can arrive as soon as the
     * inherited receiver is in place.
     */
    @Override
    public AutoCloseable registerMessagingChannel(String channel, BiConsumer<UUID, byte[]> receiver) {
        if (channel == null || channel.isBlank() || receiver == null) {
            return () -> {};
        }
        ACTIVE_ACCESSORS.add(this);
        ensureNeoForgeChannelRegistered(channel);
        return super.registerMessagingChannel(channel, receiver);
    }

    /**
     * Before a server exists, the inherited implementation handles the send. After that, the
     * payload is cloned so later caller changes cannot alter the queued packet. False means the
     * channel could not be parsed or no player connection was available.
     */
    @Override
    public boolean sendPluginMessage(String channel, byte[] payload) {
        if (channel == null || channel.isBlank() || payload == null) return false;
        MinecraftServer srv = server;
        if (srv == null) {
            return super.sendPluginMessage(channel, payload);
        }
        try {
            CustomPacketPayload.Type<RawPluginPayload> type = ensureNeoForgeChannelRegistered(channel);
            if (type == null || srv.getPlayerList() == null) return false;

            // The message is carried by the first connected player only.
            for (ServerPlayer player : srv.getPlayerList().getPlayers()) {
                if (player == null || player.connection == null) continue;
                player.connection.send(new ClientboundCustomPayloadPacket(
                        new RawPluginPayload(type, payload.clone())));
                return true;
            }
            return false;
        } catch (RuntimeException | LinkageError ex) {
            logger().log(Level.FINE, "NeoForge sendPluginMessage failed on " + channel, ex);
            return false;
        }
    }

    /**
     * Creates at most one payload type per identifier. The encoder writes the raw bytes with no
     * length prefix, and the decoder takes everything left in the buffer up to the cap. A failed
     * registrar call is logged at FINE, but the type is still cached and returned, so sends are
     * still attempted.
     */
    private CustomPacketPayload.Type<RawPluginPayload> ensureNeoForgeChannelRegistered(String channel) {
        Identifier id = parseChannelIdentifier(channel);
        if (id == null) return null;
        return REGISTERED_PAYLOAD_TYPES.computeIfAbsent(id, channelId -> {
            CustomPacketPayload.Type<RawPluginPayload> type = new CustomPacketPayload.Type<>(channelId);
            StreamCodec<RegistryFriendlyByteBuf, RawPluginPayload> codec = StreamCodec.of(
                    (buf, msg) -> {
                        if (msg != null && msg.data() != null) {
                            buf.writeBytes(msg.data());
                        }
                    },
                    buf -> {
                        int readable = Math.min(buf.readableBytes(), MAX_PLUGIN_PAYLOAD_BYTES);
                        byte[] bytes = new byte[Math.max(0, readable)];
                        buf.readBytes(bytes);
                        if (buf.readableBytes() > 0) {
                            buf.skipBytes(buf.readableBytes());
                        }
                        return new RawPluginPayload(type, bytes);
                    });
            try {
                // The registrar is given version "1" and marked optional. The handler resolves the
                // sender from the context player and may pass a null sender.
                new PayloadRegistrar("1")
                        .optional()
                        .playBidirectional(type, codec, (msg, context) -> {
                            if (msg == null || msg.data() == null) {
                                return;
                            }
                            UUID senderId = context.player() != null ? context.player().getUUID() : null;
                            String chKey = channelId.toString();
                            // Delivers to every live accessor under the normalized identifier.
                            // When the original string differs (for example "Sync" versus
                            // "leafsleep:sync") it delivers again under that string. This string
                            // is the one captured from the first caller that created the entry.
                            for (NeoForgeModServerAccessor acc : ACTIVE_ACCESSORS) {
                                acc.dispatchLocalMessagingChannel(chKey, senderId, msg.data());
                                if (!chKey.equals(channel)) {
                                    acc.dispatchLocalMessagingChannel(channel, senderId, msg.data());
                                }
                            }
                        });
            } catch (RuntimeException | LinkageError ex) {
                logger().log(Level.FINE, "NeoForge PayloadRegistrar registration skipped for " + channelId, ex);
            }
            return type;
        });
    }

    /**
     * Trims and lowercases, and adds the leafsleep namespace when none is given: " Sync " becomes
     * "leafsleep:sync". tryParse returns null for strings that are not valid identifiers rather
     * than throwing.
     */
    private static Identifier parseChannelIdentifier(String channel) {
        if (channel == null || channel.isBlank()) return null;
        String raw = channel.trim().toLowerCase(Locale.ROOT);
        String normalized = raw.contains(":") ? raw : "leafsleep:" + raw;
        return Identifier.tryParse(normalized);
    }

    /**
     * Carries the channel type and the raw bytes. equals, hashCode and toString are overridden
     * because a record's generated versions would compare and print the byte array by reference
     * rather than by content.
     */
    private record RawPluginPayload(CustomPacketPayload.Type<RawPluginPayload> payloadType, byte[] data)
            implements CustomPacketPayload {
        @Override
        public Type<RawPluginPayload> type() {
            return payloadType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof RawPluginPayload that) {
                return Objects.equals(payloadType, that.payloadType) && Arrays.equals(data, that.data);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return 31 * Objects.hashCode(payloadType) + Arrays.hashCode(data);
        }

        @Override
        public String toString() {
            return "RawPluginPayload[payloadType=" + payloadType + ", data=" + Arrays.toString(data) + "]";
        }
    }

    /**
     * Empty messages, offline players and players without a connection are ignored. Send failures
     * are logged at FINE only, so callers get no signal of them.
     */
    @Override
    public void sendActionBar(UUID playerId, String message) {
        MinecraftServer srv = server;
        if (srv == null || playerId == null || message == null || message.isEmpty()) return;
        ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
        if (player == null || player.connection == null) return;
        try {
            player.connection.send(new ClientboundSetActionBarTextPacket(
                    NeoForgeLegacyText.parse(message)));
        } catch (RuntimeException | LinkageError ex) {
            logger().log(Level.FINE, "sendActionBar failed", ex);
        }
    }

    /**
     * Progress is clamped to 0..1, so 1.7 becomes 1.0 and -0.2 becomes 0.0. The first call for a
     * key creates a bar with a random UUID. Later calls rename, recolor and re-add the player if
     * needed. Bars stay in the map until clearBossBar removes them.
     */
    @Override
    public void showBossBar(UUID playerId, String barId, String title, double progress) {
        MinecraftServer srv = server;
        if (srv == null || playerId == null || barId == null || barId.isBlank()) return;
        ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        try {
            String key = playerId + ":" + barId;
            float clamped = (float) Math.max(0.0, Math.min(1.0, progress));
            BossEvent.BossBarColor color = parseBossBarColor(title);
            Component comp = NeoForgeLegacyText.parse(title == null ? "" : title);
            ServerBossEvent bar = personalBossBars.get(key);
            if (bar == null) {
                bar = new ServerBossEvent(UUID.randomUUID(), comp, color, BossEvent.BossBarOverlay.PROGRESS);
                bar.addPlayer(player);
                personalBossBars.put(key, bar);
            } else {
                bar.setName(comp);
                bar.setColor(color);
                if (!bar.getPlayers().contains(player)) {
                    bar.addPlayer(player);
                }
            }
            bar.setProgress(clamped);
        } catch (RuntimeException | LinkageError ex) {
            logger().log(Level.FINE, "showBossBar failed", ex);
        }
    }

    /**
     * Removes the map entry first, then detaches all viewers. It works even without a server, and
     * an unknown key does nothing.
     */
    @Override
    public void clearBossBar(UUID playerId, String barId) {
        if (playerId == null || barId == null || barId.isBlank()) return;
        ServerBossEvent bar = personalBossBars.remove(playerId + ":" + barId);
        if (bar != null) {
            try {
                bar.removeAllPlayers();
            } catch (RuntimeException | LinkageError ex) {
                logger().log(Level.FINE, "clearBossBar failed", ex);
            }
        }
    }

    /**
     * Scans for the first '&' or '§' followed by a recognised code and maps it to a bar color.
     * Unrecognised codes are skipped, so "&l&cTitle" yields RED. No code at all yields GREEN.
     */
    private static BossEvent.BossBarColor parseBossBarColor(String template) {
        if (template == null) return BossEvent.BossBarColor.GREEN;
        for (int i = 0; i + 1 < template.length(); i++) {
            char prefix = template.charAt(i);
            if (prefix != '&' && prefix != '§') continue;
            char c = Character.toLowerCase(template.charAt(i + 1));
            switch (c) {
                case 'c', '4' -> { return BossEvent.BossBarColor.RED; }
                case 'a', '2' -> { return BossEvent.BossBarColor.GREEN; }
                case 'e', '6' -> { return BossEvent.BossBarColor.YELLOW; }
                case '9', '1', 'b', '3' -> { return BossEvent.BossBarColor.BLUE; }
                case 'd' -> { return BossEvent.BossBarColor.PINK; }
                case '5' -> { return BossEvent.BossBarColor.PURPLE; }
                case 'f', '7', '8', '0' -> { return BossEvent.BossBarColor.WHITE; }
                default -> {
                }
            }
        }
        return BossEvent.BossBarColor.GREEN;
    }

    /**
     * Accepts a ServerPlayer or the UUID of an online player. If wrapping fails, the raw
     * ServerPlayer is returned instead. Any other input, or an offline UUID, gives null.
     */
    @Override
    public Object wrapEffectPlayer(Object player) {
        if (player instanceof ServerPlayer sp) {
            try {
                return NeoForgeHandles.wrap(sp);
            } catch (RuntimeException | LinkageError ex) {
                logger().log(Level.FINE, "NeoForgeHandles wrap fallback", ex);
                return sp;
            }
        }
        MinecraftServer srv = server;
        if (srv != null && player instanceof UUID playerId) {
            ServerPlayer resolved = srv.getPlayerList().getPlayer(playerId);
            if (resolved != null) {
                try {
                    return NeoForgeHandles.wrap(resolved);
                } catch (RuntimeException | LinkageError ex) {
                    logger().log(Level.FINE, "NeoForgeHandles wrap fallback", ex);
                    return resolved;
                }
            }
        }
        return null;
    }

    /**
     * Positions come straight from the map keys. The chunk arguments are used only in the
     * signature, not to offset or filter entries. Air and cave_air entries (with or without
     * namespace or properties) are skipped, so existing blocks are never cleared. True is returned
     * whenever a level exists, even if entries were skipped.
     */
    @Override
    public boolean setChunkBlocks(String worldName, int chunkX, int chunkZ,
                                  Map<BlockPos3i, String> blocks) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return false;
        if (blocks == null || blocks.isEmpty()) return true;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Map.Entry<BlockPos3i, String> entry : blocks.entrySet()) {
            String data = entry.getValue();
            if (data == null) continue;
            // Strips any property list before comparing, so "minecraft:air[x=y]" is still
            // recognised as air.
            String base = data.split("\\[")[0].toLowerCase(Locale.ROOT);
            if (base.equals("minecraft:air") || base.equals("minecraft:cave_air")
                    || base.equals("air") || base.equals("cave_air")) {
                continue;
            }
            BlockState state = parseBlockState(data);
            if (state == null) continue;
            BlockPos3i p = entry.getKey();
            pos.set(p.x(), p.y(), p.z());
            level.setBlock(pos, state, PLACE_FLAGS);
        }
        return true;
    }

    /**
     * The ops file is passed to the permission checks. It is null before a server exists or if the
     * ops list cannot be read.
     */
    private File resolveOpsFile() {
        MinecraftServer srv = server;
        if (srv == null) return null;
        try {
            return srv.getPlayerList().getOps().getFile();
        } catch (RuntimeException ex) {
            logger().log(Level.FINE, "Could not resolve ops file", ex);
            return null;
        }
    }

    /**
     * The overworld uses the configured level name, the nether adds "_nether" and the end adds
     * "_the_end". Any other dimension returns only its identifier path, so with base "world",
     * "mymod:mining" becomes "mining". A null level gives the base name.
     */
    private static String resolveWorldName(net.minecraft.world.level.Level level) {
        if (level == null) return readLevelName();
        String base = readLevelName();
        if (level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD)) return base;
        if (level.dimension().equals(net.minecraft.world.level.Level.NETHER)) return base + "_nether";
        if (level.dimension().equals(net.minecraft.world.level.Level.END)) return base + "_the_end";
        return level.dimension().identifier().getPath();
    }

    /**
     * Lists every loaded level through resolveWorldName. It falls back to the inherited list when
     * there is no server or no levels.
     */
    @Override
    public List<String> getWorldNames() {
        MinecraftServer srv = server;
        if (srv == null) return super.getWorldNames();
        List<String> out = new ArrayList<>();
        for (ServerLevel level : srv.getAllLevels()) {
            out.add(resolveWorldName(level));
        }
        return out.isEmpty() ? super.getWorldNames() : Collections.unmodifiableList(out);
    }

    /**
     * Matches case-insensitively on the resolved name, the dimension path or the full identifier,
     * so "world_nether", "the_nether" and "minecraft:the_nether" all find the nether. A null or
     * unknown name falls back to the overworld, so null means only that no server exists.
     */
    private ServerLevel resolveLevel(String worldName) {
        MinecraftServer srv = server;
        if (srv == null) return null;
        if (worldName != null) {
            for (ServerLevel level : srv.getAllLevels()) {
                if (resolveWorldName(level).equalsIgnoreCase(worldName)
                        || level.dimension().identifier().getPath().equalsIgnoreCase(worldName)
                        || level.dimension().identifier().toString().equalsIgnoreCase(worldName)) {
                    return level;
                }
            }
        }
        return srv.overworld();
    }

    /**
     * Checks the cache before using the server's block registry. Without a server it returns null
     * and caches nothing. Syntax errors are logged and return null, so callers skip the block
     * instead of failing.
     */
    private BlockState parseBlockState(String blockData) {
        BlockState cached = blockStateCache.get(blockData);
        if (cached != null) return cached;
        MinecraftServer srv = server;
        if (srv == null) return null;
        try {
            HolderLookup<Block> lookup = srv.registryAccess().lookupOrThrow(Registries.BLOCK);
            BlockState state = BlockStateParser.parseForBlock(lookup, blockData, false).blockState();
            blockStateCache.put(blockData, state);
            return state;
        } catch (CommandSyntaxException ex) {
            logger().warning("Failed to parse block '" + blockData + "': " + ex.getMessage());
            return null;
        }
    }

    /** The RTP view of each level, made on first use and made again when the level is a new one. */
    private final Map<String, NeoForgeRTPWorld> rtpWorlds = new ConcurrentHashMap<>();

    /** The online player as the teleport core sees it; null when offline or before a server exists. */
    @Override
    public RTPPlayer getPlayer(UUID playerId) {
        MinecraftServer srv = server;
        ServerPlayer player = srv == null || playerId == null ? null : srv.getPlayerList().getPlayer(playerId);
        if (player == null) return null;
        return new NeoForgeRTPPlayer(player, this, perm -> hasDeclaredPermission(player.getUUID(), perm, resolveOpsFile()));
    }

    /** The RTP world of a level, named as resolveWorldName names it. */
    public NeoForgeRTPWorld getRTPWorld(net.minecraft.world.level.Level level) {
        if (!(level instanceof ServerLevel serverLevel)) return null;
        String name = resolveWorldName(serverLevel);
        return rtpWorlds.compute(name, (key, known) ->
                known != null && known.level() == serverLevel ? known : new NeoForgeRTPWorld(serverLevel, key));
    }

    @Override
    public RTPWorld<?> getRTPWorld(UUID worldId) {
        for (RTPWorld<?> world : getRTPWorlds()) {
            if (world.id().equals(worldId)) return world;
        }
        return null;
    }

    @Override
    public List<RTPWorld<?>> getRTPWorlds() {
        MinecraftServer srv = server;
        if (srv == null) return List.of();
        List<RTPWorld<?>> out = new ArrayList<>();
        for (ServerLevel level : srv.getAllLevels()) {
            out.add(getRTPWorld(level));
        }
        return out;
    }
}
