/*
 * Bridges a shared server-side plugin API onto a Fabric Minecraft server. It answers world,
 * player, item, weather and time queries, changes blocks and places structures, and turns Fabric
 * callbacks (block use and break, sleeping, joins and quits, command registration, custom
 * payloads) into calls on the inherited dispatching hooks. The live MinecraftServer is never
 * passed in. It is captured on the first server tick after registerEvents or registerCommands has
 * added the tick listener, so until then most queries return fixed defaults and most actions do
 * nothing. World names map to levels in both directions through resolveWorldName and resolveLevel.
 * Static maps share payload types and the set of live accessors, so one network receiver fans each
 * message out to every instance. For the teleport core it hands out the online players as
 * FabricRTPPlayer and each level as one FabricRTPWorld under the level's world name.
 */
package io.github.garmerio.rtp.fabric.unobf.server;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.github.garmerio.commandsapi.brigadier.BrigadierBridgeContext;
import io.github.garmerio.commandsapi.brigadier.BrigadierCommandAdapter;
import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.effectsapi.fabric_unobf.FabricEffectRuntimeUnobf;
import io.github.garmerio.effectsapi.fabric_unobf.FabricEffectsInitializer;
import io.github.garmerio.effectsapi.fabric_unobf.FabricHandlesUnobf;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.fabric.world.FabricRTPWorld;
import io.github.garmerio.rtp.fabric.unobf.tools.FabricLegacyText;
import io.github.garmerio.server.api.AbstractModServerAccessor;
import io.github.garmerio.server.api.BlockBreakContext;
import io.github.garmerio.server.api.BlockPos3i;
import io.github.garmerio.server.api.BookMenuSpec;
import io.github.garmerio.server.api.CallerLocation;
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

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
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
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Fabric implementation of {@link AbstractModServerAccessor}.
 */
public class FabricModServerAccessor extends AbstractModServerAccessor implements RTPServerAccessor {

    /**
     * The same flag set is handed unchanged to both level.setBlock and
     * StructureTemplate.placeInWorld, so single blocks, chunk batches and structures are all
     * placed with identical update behaviour.
     */
    private static final int PLACE_FLAGS = 2 | 16 | 32;
    /**
     * Upper bound of 32767 bytes kept by the payload decoder; any further readable bytes are
     * skipped and lost.
     */
    private static final int MAX_PLUGIN_PAYLOAD_BYTES = 0x7FFF;

    /**
     * Shared across all instances and keyed by the parsed channel identifier, so the Fabric
     * payload type, codec and global receiver are set up at most once per identifier for the whole
     * process.
     */
    private static final Map<Identifier, CustomPacketPayload.Type<RawPluginPayload>> REGISTERED_PAYLOAD_TYPES = new ConcurrentHashMap<>();
    /**
     * Every constructed accessor joins this set, and the global payload receiver loops over it, so
     * a message arriving on any registered channel reaches the local channel dispatch of each
     * instance.
     */
    private static final Set<FabricModServerAccessor> ACTIVE_ACCESSORS = ConcurrentHashMap.newKeySet();

    /**
     * Written on the server tick thread and read from any caller, hence volatile. It stays null
     * until the first END_SERVER_TICK, which is why nearly every method copies it into a local and
     * checks for null before use.
     */
    private volatile MinecraftServer server;

    /**
     * Keyed by the exact block-data string, so "minecraft:stone" and "STONE" are parsed and cached
     * separately; only successful parses are ever stored.
     */
    private final Map<String, BlockState> blockStateCache = new ConcurrentHashMap<>();
    /**
     * Keys have the form "<player uuid>:<bar id>", so the same bar id shown to two players yields
     * two independent bars.
     */
    private final Map<String, ServerBossEvent> personalBossBars = new ConcurrentHashMap<>();
    /**
     * Guard so the tick listener is added once per instance even though registerEvents and
     * registerCommands both request it; it is a plain field with no synchronization.
     */
    private boolean tickRegistered;

    /**
     * The accessor joins ACTIVE_ACCESSORS at construction, before it registers any channel, so it
     * already receives payloads on channels that other instances set up.
     */
    public FabricModServerAccessor(String loggerName, Path rootFolder) {
        super(loggerName, rootFolder);
        ACTIVE_ACCESSORS.add(this);
    }

    /**
     * Each listener converts vanilla arguments into the API's context records, using
     * resolveWorldName for the world string, and hands them to the inherited dispatching hooks.
     * Each call adds another copy of every callback; only the tick listener is guarded against
     * repeats.
     */
    public void registerEvents() {
        ensureTickRegistered();

        UseBlockCallback.EVENT.register(this::onUseBlock);
        // Runs after a break has already succeeded, so hooks can observe it but cannot stop it. A
        // null player is passed through as a null id, and the biome is read at the broken block's
        // position.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (level.isClientSide()) return;
            String worldName = resolveWorldName(level);
            String blockKey = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            String biomeKey = getBiomeKey(worldName, pos.getX(), pos.getY(), pos.getZ());
            dispatchingWorldEventHook().fireBlockBreak(new BlockBreakContext(
                    player != null ? player.getUUID() : null,
                    worldName, pos.getX(), pos.getY(), pos.getZ(), blockKey, biomeKey));
        });

        // Returning null lets vanilla go on with its own checks; returning OTHER_PROBLEM refuses
        // the sleep. The locally computed problem string only informs the hook's context and
        // refuses nothing by itself.
        EntitySleepEvents.ALLOW_SLEEPING.register((player, sleepingPos) -> {
            if (!(player instanceof ServerPlayer sp)) return null;
            ServerLevel level = sp.level();
            String worldName = resolveWorldName(level);

            String result = probeBedSleepingProblem(sp, level, sleepingPos);
            // The permission callback is deferred: it consults the ops file each time a hook asks,
            // not when the context is built.
            PlayerBedEnterContext ctx = new PlayerBedEnterContext(
                    sp.getUUID(),
                    sp.getName().getString(),
                    worldName,
                    sleepingPos.getX(), sleepingPos.getY(), sleepingPos.getZ(),
                    result,
                    perm -> hasModPermission(sp.getUUID(), perm, resolveOpsFile()));
            dispatchingWorldEventHook().firePlayerBedEnter(ctx);
            // A hook that cancels the enter event refuses the sleep with OTHER_PROBLEM, whatever
            // the probe found.
            if (ctx.isCancelled()) return Player.BedSleepingProblem.OTHER_PROBLEM;

            // When the probe reports OK, a task is queued on the server thread and runs after
            // vanilla has decided. If the player is not sleeping by then, vanilla refused despite
            // the probe, and a bed-leave event is fired so the earlier enter event is paired with
            // a leave.
            if ("OK".equals(result)) {
                MinecraftServer srv = level.getServer();
                if (srv != null) {
                    srv.execute(() -> {
                        if (sp.isSleeping()) return;
                        // The last argument is the time of day, reduced into 0..23999 with
                        // floorMod so that even a negative clock gives a positive value; for
                        // example, a clock of 50000 gives 2000.
                        dispatchingWorldEventHook().firePlayerBedLeave(new PlayerBedLeaveContext(
                                sp.getUUID(),
                                sp.getName().getString(),
                                worldName,
                                sleepingPos.getX(), sleepingPos.getY(), sleepingPos.getZ(),
                                Math.floorMod(level.getDefaultClockTime(), 24_000L)));
                    });
                }
            }
            return null;
        });

        // Fires a bed-leave event for server players whenever vanilla ends their sleep, with the
        // same time-of-day reduction as the queued check above.
        EntitySleepEvents.STOP_SLEEPING.register((entity, sleepingPos) -> {
            if (!(entity instanceof ServerPlayer sp)) return;
            ServerLevel level = sp.level();
            String worldName = resolveWorldName(level);
            dispatchingWorldEventHook().firePlayerBedLeave(new PlayerBedLeaveContext(
                    sp.getUUID(),
                    sp.getName().getString(),
                    worldName,
                    sleepingPos.getX(), sleepingPos.getY(), sleepingPos.getZ(),
                    Math.floorMod(level.getDefaultClockTime(), 24_000L)));
        });

        // Lets the hook veto a night skip by cancelling the time-skip context; non-server players
        // are always allowed.
        EntitySleepEvents.ALLOW_RESETTING_TIME.register(player -> {
            if (!(player instanceof ServerPlayer sp)) return true;
            ServerLevel level = sp.level();
            String worldName = resolveWorldName(level);
            long current = level.getDefaultClockTime();
            // Target is the start of the next day. With a clock of 30500, 30500/24000 is 1, so the
            // target is 48000 and the skip is 17500 ticks. At an exact multiple such as 24000, the
            // target is 48000, a full day ahead.
            long target = ((current / 24_000L) + 1L) * 24_000L;
            WorldTimeSkipContext ctx = new WorldTimeSkipContext(worldName, "NIGHT_SKIP",
                    Math.max(0L, target - current), target);
            dispatchingWorldEventHook().fireWorldTimeSkip(ctx);
            return !ctx.isCancelled();
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, srv) -> {
            // A handler or player that is still null fires no lifecycle hook.
            if (handler == null || handler.player == null) return;
            dispatchingPlayerLifecycleHook().fireJoin(handler.player.getUUID());
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, srv) -> {
            if (handler == null || handler.player == null) return;
            dispatchingPlayerLifecycleHook().fireQuit(handler.player.getUUID());
        });
    }

    /**
     * Lazily adds the single END_SERVER_TICK listener, which both captures the server and drives
     * the inherited scheduled-task loop.
     */
    private void ensureTickRegistered() {
        if (tickRegistered) return;
        tickRegistered = true;
        ServerTickEvents.END_SERVER_TICK.register(srv -> {
            // Only when a different non-null server appears (the first tick, or a new server
            // object in the same process) are the effect runtime and handles bound and effects
            // registered. Errors there are logged, and the accessor keeps working without effects.
            if (server != srv && srv != null) {
                server = srv;
                try {
                    FabricEffectRuntimeUnobf.bindServer(srv);
                    FabricHandlesUnobf.setServer(srv);
                    FabricEffectsInitializer.registerAll();
                } catch (RuntimeException | LinkageError ex) {
                    logger().log(java.util.logging.Level.WARNING, "FabricEffectsInitializer registration failed", ex);
                }
            }
            // Assigned on every tick. Scheduled tasks run after the effect binding above, so on
            // the first tick they can already use it.
            server = srv;
            tickScheduledTasks();
        });
    }

    /**
     * Returns one of the bed-problem names as a string for hooks. Checks run in a fixed order and
     * the first failure wins. For example, a player ten blocks from a bed in the Nether gets
     * NOT_POSSIBLE_HERE, not TOO_FAR_AWAY.
     */
    private static String probeBedSleepingProblem(ServerPlayer sp, ServerLevel level, BlockPos sleepingPos) {
        if (sp == null || level == null || sleepingPos == null) return "OTHER_PROBLEM";
        if (sp.isSleeping() || !sp.isAlive()) {
            return "OTHER_PROBLEM";
        }
        if (level.dimension().equals(Level.NETHER) || level.dimension().equals(Level.END)) {
            return "NOT_POSSIBLE_HERE";
        }

        // Distances are measured from the bottom centre of the bed block: more than 3 blocks on X
        // or Z, or more than 2 on Y, counts as too far. For a bed at (10,64,10) the centre is
        // (10.5,64,10.5), so a player at x=14 is 3.5 away and gets TOO_FAR_AWAY.
        Vec3 bedCenter = Vec3.atBottomCenterOf(sleepingPos);
        if (Math.abs(sp.getX() - bedCenter.x()) > 3.0
                || Math.abs(sp.getY() - bedCenter.y()) > 2.0
                || Math.abs(sp.getZ() - bedCenter.z()) > 3.0) {
            return "TOO_FAR_AWAY";
        }

        BlockPos above = sleepingPos.above();
        // A suffocating block directly above the sleeping position reports OBSTRUCTED.
        if (level.getBlockState(above).isSuffocating(level, above)) {
            return "OBSTRUCTED";
        }

        if (level.isBrightOutside()) {
            return "NOT_POSSIBLE_NOW";
        }

        // Creative players skip the monster scan. Others are refused when any monster inside a box
        // 16 wide, 10 tall and 16 deep around the bed centre reports that it prevents rest.
        if (!sp.isCreative()) {
            List<Monster> monsters = level.getEntitiesOfClass(
                    Monster.class,
                    new AABB(bedCenter.x() - 8.0, bedCenter.y() - 5.0, bedCenter.z() - 8.0,
                            bedCenter.x() + 8.0, bedCenter.y() + 5.0, bedCenter.z() + 8.0),
                    m -> m.isPreventingPlayerRest(level, sp));
            if (!monsters.isEmpty()) {
                return "NOT_SAFE";
            }
        }

        return "OK";
    }

    /**
     * Returns PASS to let normal handling go on, or SUCCESS to end Fabric's processing with the
     * click treated as handled. Client-side calls and off-hand uses return PASS at once, so only
     * server main-hand clicks reach the hooks.
     */
    private InteractionResult onUseBlock(Player player,
                                         Level level,
                                         InteractionHand hand,
                                         BlockHitResult hitResult) {
        if (level.isClientSide()) return InteractionResult.PASS;
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        ItemStack inHand = player.getItemInHand(hand);
        BlockPos clicked = hitResult.getBlockPos();
        // The target is the block above the clicked one. The liquid flag is true if either
        // position holds any fluid.
        BlockPos target = clicked.above();

        boolean liquid = !level.getFluidState(clicked).isEmpty()
                || !level.getFluidState(target).isEmpty();

        String worldName = resolveWorldName(level);
        String itemKey = BuiltInRegistries.ITEM.getKey(inHand.getItem()).toString();

        // Items carrying custom string tags take a separate path: they fire the interact event and
        // return at once, so tagged bone meal never reaches the sapling branch. A cancelled event
        // turns the click into SUCCESS, and the context gets inHand::shrink so hooks can consume
        // the held items themselves.
        Map<String, String> tags = extractItemTags(inHand);
        if (!tags.isEmpty()) {
            PlayerInteractBlockContext ctx = new PlayerInteractBlockContext(
                    player.getUUID(),
                    worldName,
                    clicked.getX(), clicked.getY(), clicked.getZ(),
                    target.getX(), target.getY(), target.getZ(),
                    true,
                    player.isCreative(),
                    liquid,
                    itemKey,
                    tags,
                    perm -> hasModPermission(player.getUUID(), perm, resolveOpsFile()),
                    inHand::shrink);
            dispatchingWorldEventHook().firePlayerInteractBlock(ctx);
            return ctx.isCancelled() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }

        // Bone meal used on a block whose id ends with "_sapling", "_propagule" or "azalea" fires
        // a sapling-grow event first. The "azalea" suffix also matches "flowering_azalea".
        if ("minecraft:bone_meal".equals(itemKey)) {
            BlockState clickedState = level.getBlockState(clicked);
            String clickedKey = BuiltInRegistries.BLOCK.getKey(clickedState.getBlock()).toString();
            if (clickedKey.endsWith("_sapling") || clickedKey.endsWith("_propagule") || clickedKey.endsWith("azalea")) {
                SaplingGrowContext growCtx = new SaplingGrowContext(
                        worldName,
                        clicked.getX(), clicked.getY(), clicked.getZ(),
                        clickedKey,
                        getBiomeKey(worldName, clicked.getX(), clicked.getY(), clicked.getZ()),
                        liquid);
                dispatchingWorldEventHook().fireSaplingGrow(growCtx);
                // A cancelled grow still uses up one bone meal outside creative, and returning
                // SUCCESS ends Fabric's processing of the click.
                if (growCtx.isCancelled()) {
                    if (!player.isCreative()) {
                        inHand.shrink(1);
                    }
                    return InteractionResult.SUCCESS;
                }
            }
        }

        return InteractionResult.PASS;
    }

    /**
     * Reads the stack's custom-data compound and keeps only entries that read as non-empty
     * strings; numeric or nested entries read as "" and are dropped. Returns an immutable empty
     * map when there is nothing to read, and a new mutable map otherwise.
     */
    private static Map<String, String> extractItemTags(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Map.of();
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Map.of();
        net.minecraft.nbt.CompoundTag tag = data.copyTag();
        if (tag.isEmpty()) return Map.of();
        Map<String, String> out = new HashMap<>();
        for (String key : tag.keySet()) {
            String val = tag.getStringOr(key, "");
            if (!val.isEmpty()) out.put(key, val);
        }
        return out;
    }

    /**
     * Builds a fresh stack from a spec, with amounts below 1 raised to 1. Custom tags are written
     * as strings, so extractItemTags reads back every non-empty one. The display name and lore are
     * literal text and are not parsed for colour codes.
     */
    private static ItemStack buildItemStack(TaggedItemSpec spec) {
        Item item = resolveItem(spec.itemKey());
        ItemStack stack = new ItemStack(item, Math.max(1, spec.amount()));

        if (!spec.customTags().isEmpty()) {
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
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
     * Normalises a name to a lowercase namespaced id: "DIAMOND_SWORD" becomes
     * "minecraft:diamond_sword", and "mymod:Gem" becomes "mymod:gem". A null, blank or unparsable
     * name, or one that resolves to air, falls back to oak saplings instead of failing.
     */
    private static Item resolveItem(String materialName) {
        if (materialName == null || materialName.isBlank()) return Items.OAK_SAPLING;
        String idStr = materialName.contains(":")
                ? materialName.toLowerCase(Locale.ROOT)
                : "minecraft:" + materialName.toLowerCase(Locale.ROOT);
        try {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(idStr));
            return item != null && item != Items.AIR ? item : Items.OAK_SAPLING;
        } catch (Exception ignored) {
            return Items.OAK_SAPLING;
        }
    }

    @Override
    public String getServerVersion() {
        // Before the first tick the server is unknown, so a fixed version string is reported
        // instead.
        MinecraftServer srv = server;
        return srv != null ? srv.getServerVersion() : "26.1.2";
    }

    @Override
    public String getPlatform() {
        return "fabric";
    }

    @Override
    public Set<String> getOnlinePlayerNames() {
        MinecraftServer srv = server;
        if (srv == null) return Collections.emptySet();
        // A snapshot copy wrapped read-only; it does not reflect later joins or quits.
        Set<String> out = new HashSet<>();
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            out.add(p.getName().getString());
        }
        return Collections.unmodifiableSet(out);
    }

    @Override
    public String getBiomeKey(String worldName, int x, int y, int z) {
        // No server, or a biome with no registry key, reports plains.
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return "minecraft:plains";
        return level.getBiome(new BlockPos(x, y, z))
                .unwrapKey()
                .map(key -> key.identifier().toString())
                .orElse("minecraft:plains");
    }

    @Override
    public String getBlockState(String worldName, int x, int y, int z) {
        ServerLevel level = resolveLevel(worldName);
        // x >> 4 and z >> 4 give chunk coordinates, rounding down for negatives; for example, x =
        // -17 gives chunk -2. Unloaded chunks return null, and no block is read from them.
        if (level == null || !level.hasChunk(x >> 4, z >> 4)) return null;
        BlockState state = level.getBlockState(new BlockPos(x, y, z));
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    @Override
    public boolean isReplaceable(String worldName, int x, int y, int z) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null || !level.hasChunk(x >> 4, z >> 4)) return false;
        BlockState state = level.getBlockState(new BlockPos(x, y, z));
        // Air and vanilla-replaceable blocks count, as does any id ending in _LEAVES, _SAPLING or
        // SNOW after upper-casing. So snow and powder_snow pass, but snow_block does not.
        if (state.isAir() || state.canBeReplaced()) return true;
        String key = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().toUpperCase(Locale.ROOT);
        return key.endsWith("_LEAVES") || key.endsWith("_SAPLING") || key.endsWith("SNOW");
    }

    @Override
    public int getHighestBlockY(String worldName, int x, int z) {
        ServerLevel level = resolveLevel(worldName);
        // Integer.MIN_VALUE signals that the column could not be read.
        if (level == null || !level.hasChunk(x >> 4, z >> 4)) return Integer.MIN_VALUE;
        // The heightmap gives the first free Y above the top motion-blocking block, so subtracting
        // 1 gives that block's own Y. A column topped by grass at 70 returns 70.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
    }

    @Override
    public int getMinHeight(String worldName) {
        ServerLevel level = resolveLevel(worldName);
        // -64 is reported only when there is no server.
        return level != null ? level.getMinY() : -64;
    }

    @Override
    public boolean placeStructure(String worldName, int x, int y, int z, String structureKey) {
        // Loads a template by identifier and places it with its X/Z footprint centred on the given
        // position and its bottom at y. An unparsable key, a missing template or a placement
        // exception returns false, and the first and last are logged.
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
        // Integer halving centres the footprint: a 9 by 5 template at x=100, z=50 gets its origin
        // at 96, 48.
        BlockPos origin = new BlockPos(x - size.getX() / 2, y, z - size.getZ() / 2);
        try {
            return tpl.placeInWorld(level, origin, origin, new StructurePlaceSettings(), RandomSource.create(), PLACE_FLAGS);
        } catch (Exception ex) {
            logger().warning("Failed to place structure '" + structureKey + "': " + ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean giveItem(UUID fallbackPlayerId, String playerName, TaggedItemSpec spec) {
        // A non-blank player name always wins. Only without one is the fallback id looked up among
        // online players, and the console id is never used. Returns false when the chosen player
        // is not online.
        if (spec == null) return false;
        ItemStack prototype = buildItemStack(spec);

        if (playerName != null && !playerName.isBlank()) {
            return giveStackToPlayer(playerName, prototype, spec.amount());
        }

        MinecraftServer srv = server;
        if (srv != null && fallbackPlayerId != null && !fallbackPlayerId.equals(CommandsAPI.serverId)) {
            ServerPlayer player = srv.getPlayerList().getPlayer(fallbackPlayerId);
            if (player != null) {
                return giveStackToPlayer(player.getName().getString(), prototype, spec.amount());
            }
        }
        return false;
    }

    @Override
    public void dropItem(String worldName, int x, int y, int z, TaggedItemSpec spec) {
        // Drops the built stacks into the world at the block position, in chunks no larger than
        // the item's max stack size; without a level or a spec nothing happens.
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
     * Splits the amount into stacks no larger than the item's max stack size and adds each one,
     * dropping any that do not fit in the inventory. For example, 100 of an item that stacks to 64
     * gives one stack of 64 and one of 36. Returns true once the player is found, even if
     * everything was dropped.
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

    @Override
    public AutoCloseable registerCommands(Object rootCommand, BiConsumer<String, String> refused, String... aliases) {
        // Converts a CommandsAPI tree into Brigadier each time Fabric fires command registration,
        // until the result is closed. Any root object that is not a CommandsAPICommand is ignored
        // without a message.
        if (!(rootCommand instanceof CommandsAPICommand root)) return () -> { };
        AtomicBoolean closed = new AtomicBoolean();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            if (closed.get() || BrigadierCommandAdapter.taken(dispatcher, root.name(), refused)) return;
            // The bridge context supplies three callbacks: resolving the sender's UUID (and
            // recording their location as a side effect), checking permissions against the ops
            // file, and sending feedback. All three treat non-player sources as the console id.
            BrigadierBridgeContext<CommandSourceStack> ctx = new BrigadierBridgeContext<>(
                    source -> {
                        UUID id = resolveSourceId(source);
                        captureCallerLocation(id, source);
                        return id;
                    },
                    ((source, permission) -> hasDeclaredPermission(resolveSourceId(source), permission, resolveOpsFile())),
                    ((source, msg) -> sendMessage(resolveSourceId(source), msg, false)));

            LiteralArgumentBuilder<CommandSourceStack> builder = BrigadierCommandAdapter.toBrigadier(root, ctx);
            LiteralCommandNode<CommandSourceStack> rootNode = dispatcher.register(builder);

            // Each alias is its own literal that runs the root command when used alone and
            // redirects to the root node for arguments, so "/alias sub" behaves like "/root sub".
            // Null or blank aliases, and ones equal to the root name ignoring case, are skipped.
            if (aliases != null) {
                for (String alias : aliases) {
                    if (alias == null || alias.isBlank()) continue;
                    if (alias.equalsIgnoreCase(root.name()) || BrigadierCommandAdapter.taken(dispatcher, alias, refused)) continue;
                    dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal(alias)
                            .executes(rootNode.getCommand()).redirect(rootNode));
                }
            }
        });
        // Ensures scheduled tasks start ticking even when registerEvents is never called.
        ensureTickRegistered();
        return () -> closed.set(true);
    }

    private static UUID resolveSourceId(CommandSourceStack source) {
        // Console, command blocks and any other non-player source all map to CommandsAPI.serverId.
        if (source == null) return CommandsAPI.serverId;
        ServerPlayer player = source.getPlayer();
        return player != null ? player.getUUID() : CommandsAPI.serverId;
    }

    /**
     * Stores the source position floored to block coordinates, so -0.5 becomes -1 rather than the
     * 0 that a plain cast would give. Any exception is swallowed, so recording a location never
     * stops the command.
     */
    private void captureCallerLocation(UUID id, CommandSourceStack source) {
        if (source == null) return;
        try {
            Vec3 pos = source.getPosition();
            if (pos == null) return;
            String worldName = source.getLevel() != null ? resolveWorldName(source.getLevel()) : null;
            recordCallerLocation(id, new CallerLocation(
                    worldName,
                    (int) Math.floor(pos.x),
                    (int) Math.floor(pos.y),
                    (int) Math.floor(pos.z)));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void sendMessage(UUID playerId, String message, boolean error) {
        MinecraftServer srv = server;
        if (srv == null) return;
        // Legacy colour codes are parsed into a component. A null or console id, or a player who
        // is not online, sends the message to the server console instead.
        Component comp = FabricLegacyText.parse(message == null ? "" : message);

        if (playerId == null || playerId.equals(CommandsAPI.serverId)) {
            srv.sendSystemMessage(comp);
            return;
        }
        ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
        if (player != null) {
            player.sendSystemMessage(comp);
        } else {
            srv.sendSystemMessage(comp);
        }
    }

    @Override
    public boolean openBook(UUID playerId, BookMenuSpec book) {
        MinecraftServer srv = server;
        // Returns false without a server, for the console id, for a null book, for an offline
        // player, and on any throwable while building or sending; the throwable is logged only at
        // fine level.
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
                    // Lines of a page are separated by newline characters, and the fragments
                    // within a line are appended back to back.
                    if (!firstLine) pageComp.append("\n");
                    firstLine = false;
                    for (BookMenuSpec.Fragment frag : line.fragments()) {
                        // Only RUN_COMMAND and SUGGEST_COMMAND carry a click value; for every
                        // other action it is null. runCmd tells parseInteractive which of the two
                        // applies.
                        boolean runCmd = frag.clickAction() == BookMenuSpec.ClickAction.RUN_COMMAND;
                        String clickVal =
                                (frag.clickAction() == BookMenuSpec.ClickAction.RUN_COMMAND
                                        || frag.clickAction() == BookMenuSpec.ClickAction.SUGGEST_COMMAND)
                                        ? frag.clickValue()
                                        : null;
                        pageComp.append(FabricLegacyText.parseInteractive(frag.text(), frag.hover(), clickVal, runCmd));
                    }
                }
                pageComponents.add(pageComp);
            }
            // A book with no pages still gets one empty page.
            if (pageComponents.isEmpty()) pageComponents.add(Component.empty());

            List<Filterable<Component>> filtered = new ArrayList<>(pageComponents.size());
            for (Component c : pageComponents) {
                filtered.add(Filterable.passThrough(c));
            }
            // The title goes through toLegacyString, while the author is passed as given; both
            // pages and title are unfiltered.
            WrittenBookContent content = new WrittenBookContent(
                    Filterable.passThrough(FabricLegacyText.toLegacyString(book.title())),
                    book.author(),
                    0,
                    filtered,
                    false);
            ItemStack writtenBook = new ItemStack(Items.WRITTEN_BOOK);
            writtenBook.set(DataComponents.WRITTEN_BOOK_CONTENT, content);

            // Show the book in the selected hotbar slot client-side, open it, then restore the real item.
            int hotbar = sp.getInventory().getSelectedSlot();
            // In the player inventory menu, hotbar slots sit at menu slots 36 to 44, so selected
            // hotbar slot 2 is slot 38.
            int slotId = 36 + hotbar;
            ItemStack real = sp.getInventory().getItem(hotbar);

            // Each slot packet takes a fresh state id from the menu. The order matters: the book
            // must be in the slot when the open packet arrives, and the real item is sent back
            // straight afterwards so the client shows its actual item again. The server-side
            // inventory is never changed.
            int containerId = sp.inventoryMenu.containerId;
            sp.connection.send(new ClientboundContainerSetSlotPacket(
                    containerId, sp.inventoryMenu.incrementStateId(), slotId, writtenBook));
            sp.connection.send(new ClientboundOpenBookPacket(InteractionHand.MAIN_HAND));
            sp.connection.send(new ClientboundContainerSetSlotPacket(
                    containerId, sp.inventoryMenu.incrementStateId(), slotId, real));
            return true;
        } catch (Throwable t) {
            logger().log(java.util.logging.Level.FINE, "openBook fallback to interactive chat", t);
            return false;
        }
    }

    @Override
    public void sendInteractiveLine(UUID playerId, BookMenuSpec.Line line) {
        // Builds one chat line from fragments with the same click-value rule as openBook, and
        // routes it like sendMessage: a null or console id, or an offline player, goes to the
        // console.
        if (line == null) return;
        MinecraftServer srv = server;
        if (srv == null) return;
        MutableComponent out = Component.empty();
        for (BookMenuSpec.Fragment frag : line.fragments()) {
            boolean runCmd = frag.clickAction() == BookMenuSpec.ClickAction.RUN_COMMAND;
            String clickVal =
                    (frag.clickAction() == BookMenuSpec.ClickAction.RUN_COMMAND
                            || frag.clickAction() == BookMenuSpec.ClickAction.SUGGEST_COMMAND)
                            ? frag.clickValue()
                            : null;
            out.append(FabricLegacyText.parseInteractive(frag.text(), frag.hover(), clickVal, runCmd));
        }
        if (playerId == null || playerId.equals(CommandsAPI.serverId)) {
            srv.sendSystemMessage(out);
            return;
        }
        ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
        if (player != null) {
            player.sendSystemMessage(out);
        } else {
            srv.sendSystemMessage(out);
        }
    }

    @Override
    public boolean setBlock(String worldName, int x, int y, int z, String blockData) {
        // Block data uses command syntax, such as "minecraft:oak_stairs[facing=east]", and is
        // parsed through the cache. Data that cannot be parsed, or having no server, yields false.
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return false;
        BlockState state = parseBlockState(blockData);
        if (state == null) return false;
        return level.setBlock(new BlockPos(x, y, z), state, PLACE_FLAGS);
    }

    @Override
    public boolean isChunkLoaded(String worldName, int chunkX, int chunkZ) {
        ServerLevel level = resolveLevel(worldName);
        // True only when a server exists and the level currently holds that chunk.
        return level != null && level.hasChunk(chunkX, chunkZ);
    }

    @Override
    public long getWorldTime(String worldName) {
        ServerLevel level = resolveLevel(worldName);
        // floorMod keeps the time of day in 0..23999 even for a negative clock; for example, -1000
        // gives 23000.
        return level != null ? Math.floorMod(level.getDefaultClockTime(), 24_000L) : 0L;
    }

    @Override
    public long getWorldFullTime(String worldName) {
        ServerLevel level = resolveLevel(worldName);
        return level != null ? level.getDefaultClockTime() : 0L;
    }

    @Override
    public void setWorldTime(String worldName, long timeTicks) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return;
        long targetTotal;
        // Values of 24000 or more are taken as an absolute clock total. Smaller values are a time
        // of day within the current day, with negatives clamped to 0. For example, at clock 50000
        // the day starts at 48000, so 1000 sets 49000, which can be earlier than now. Nothing
        // changes if the dimension has no default clock.
        if (timeTicks >= 24_000L) {
            targetTotal = timeTicks;
        } else {
            long currentFull = level.getDefaultClockTime();
            long dayBase = currentFull - Math.floorMod(currentFull, 24_000L);
            targetTotal = dayBase + Math.max(0L, timeTicks);
        }
        level.dimensionType().defaultClock().ifPresent(clock ->
                level.clockManager().setTotalTicks(clock, targetTotal));
    }

    @Override
    public WeatherState getWeather(String worldName) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return WeatherState.CLEAR;
        // Thunder is checked before rain so a thundering world reports THUNDER.
        if (level.isThundering()) return WeatherState.THUNDER;
        if (level.isRaining()) return WeatherState.RAIN;
        return WeatherState.CLEAR;
    }

    @Override
    public void setWeather(String worldName, WeatherState state, int durationTicks) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null || state == null) return;
        // A duration of zero or less means 6000 ticks. Thunder also sets the rain timer and
        // raining flag with the same duration, while clear weather zeroes both the rain and
        // thunder timers.
        int ticks = durationTicks > 0 ? durationTicks : 6_000;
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

    @Override
    public List<PlayerSleepSnapshot> getWorldPlayers(String worldName) {
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return Collections.emptyList();
        // Game mode is reduced to three strings, so adventure players report SURVIVAL. A stat or
        // idle lookup that throws leaves its value at 0 instead of dropping the player from the
        // list.
        List<ServerPlayer> players = level.players();
        List<PlayerSleepSnapshot> out = new ArrayList<>(players.size());
        for (ServerPlayer p : players) {
            String gm = "SURVIVAL";
            if (p.isCreative()) {
                gm = "CREATIVE";
            } else if (p.isSpectator()) {
                gm = "SPECTATOR";
            }
            int restTicks = 0;
            try {
                restTicks = p.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
            } catch (RuntimeException ex) {
                logger().log(java.util.logging.Level.WARNING, "Could not read TIME_SINCE_REST stat", ex);
            }
            Set<String> tags = readModEntityTags(p);
            long idleElapsedMs = 0L;
            int idleTimeoutMinutes = 0;
            try {
                long lastAction = p.getLastActionTime();
                if (lastAction > 0L) {
                    // Idle time is wall-clock milliseconds since the last recorded action. A
                    // last-action time of 0 or less leaves it at 0, and a negative difference is
                    // clamped to 0.
                    idleElapsedMs = Math.max(0L, net.minecraft.util.Util.getMillis() - lastAction);
                }
                MinecraftServer srv = this.server;
                if (srv != null) {
                    // The server's idle timeout in minutes is passed with the elapsed time and
                    // entity tags, so the vanished-or-AFK decision can weigh all three.
                    idleTimeoutMinutes = srv.playerIdleTimeout();
                }
            } catch (RuntimeException ex) {
                logger().log(java.util.logging.Level.FINE, "Could not read player idle time", ex);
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

    @Override
    public void wakePlayer(UUID playerId, boolean setSpawn) {
        MinecraftServer srv = server;
        if (srv == null || playerId == null) return;
        ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
        // Only online players who are currently sleeping are affected; the inverse of setSpawn is
        // passed as the first stopSleepInBed flag.
        if (player != null && player.isSleeping()) {
            player.stopSleepInBed(!setSpawn, true);
        }
    }

    @Override
    public void resetTimeSinceRest(UUID playerId) {
        MinecraftServer srv = server;
        if (srv == null || playerId == null) return;
        ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
        if (player != null) {
            try {
                // Failures are logged rather than thrown, so the caller always continues.
                player.resetStat(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
            } catch (RuntimeException ex) {
                logger().log(java.util.logging.Level.WARNING, "Could not reset TIME_SINCE_REST stat", ex);
            }
        }
    }

    @Override
    public int getMaxPlayers() {
        MinecraftServer srv = server;
        // Never below 1, and 20 is reported before the server is known.
        return srv != null ? Math.max(1, srv.getMaxPlayers()) : 20;
    }

    @Override
    public AutoCloseable registerMessagingChannel(String channel, BiConsumer<UUID, byte[]> receiver) {
        // A blank channel or a null receiver gets a close action that does nothing. Otherwise the
        // Fabric payload type for the channel is set up before the receiver is handed to the
        // superclass.
        if (channel == null || channel.isBlank() || receiver == null) {
            return () -> {
            };
        }
        // Adding again has no effect if the accessor is already present, since it is a set.
        ACTIVE_ACCESSORS.add(this);
        ensureFabricChannelRegistered(channel);
        return super.registerMessagingChannel(channel, receiver);
    }

    @Override
    public boolean sendPluginMessage(String channel, byte[] payload) {
        if (channel == null || channel.isBlank() || payload == null) return false;
        MinecraftServer srv = server;
        // Without a server, the superclass handles the send. With no player online, nothing is
        // sent and false is returned. The array is cloned, so the caller may reuse it afterwards.
        if (srv == null) {
            return super.sendPluginMessage(channel, payload);
        }
        try {
            CustomPacketPayload.Type<RawPluginPayload> type = ensureFabricChannelRegistered(channel);
            if (type == null || srv.getPlayerList() == null) return false;
            // Sent through the first connected player only.
            for (ServerPlayer player : srv.getPlayerList().getPlayers()) {
                if (player == null || player.connection == null) continue;
                player.connection.send(new ClientboundCustomPayloadPacket(
                        new RawPluginPayload(type, payload.clone())));
                return true;
            }
            return false;
        } catch (RuntimeException | LinkageError ex) {
            logger().log(java.util.logging.Level.FINE, "Fabric sendPluginMessage failed on " + channel, ex);
            return false;
        }
    }

    private CustomPacketPayload.Type<RawPluginPayload> ensureFabricChannelRegistered(String channel) {
        Identifier id = parseChannelIdentifier(channel);
        if (id == null) return null;
        // computeIfAbsent runs the set-up once per identifier across all instances. The type is
        // cached and returned even when Fabric registration throws, so a failure is never retried.
        // A channel that does not parse returns null.
        return REGISTERED_PAYLOAD_TYPES.computeIfAbsent(id, channelId -> {
            CustomPacketPayload.Type<RawPluginPayload> type = new CustomPacketPayload.Type<>(channelId);
            // The codec carries the bytes raw, with no length prefix. Encoding writes the array as
            // it is; decoding takes everything readable, up to 32767 bytes, and skips the rest so
            // the buffer ends fully consumed.
            StreamCodec<RegistryFriendlyByteBuf, RawPluginPayload> codec = StreamCodec.of(
                    (buf, msg) -> {
                        if (msg == null || msg.data() == null) return;
                        buf.writeBytes(msg.data());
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
                // The same type and codec are registered for both directions, so payloads can be
                // both sent to and received from clients.
                PayloadTypeRegistry.serverboundPlay().register(type, codec);
                PayloadTypeRegistry.clientboundPlay().register(type, codec);
                // Each message goes to every live accessor, first under the normalised identifier
                // and then, if different, under the channel string passed by whichever call first
                // registered it. For example, registering "Sync" delivers under both
                // "leafsleep:sync" and "Sync". The sender id is null when the context has no
                // player.
                ServerPlayNetworking.registerGlobalReceiver(type, (msg, context) -> {
                    if (msg == null || msg.data() == null) return;
                    UUID senderId = context.player() != null ? context.player().getUUID() : null;
                    String chKey = channelId.toString();
                    for (FabricModServerAccessor acc : ACTIVE_ACCESSORS) {
                        acc.dispatchLocalMessagingChannel(chKey, senderId, msg.data());
                        if (!chKey.equals(channel)) {
                            acc.dispatchLocalMessagingChannel(channel, senderId, msg.data());
                        }
                    }
                });
            } catch (RuntimeException | LinkageError ex) {
                logger().log(java.util.logging.Level.FINE,
                        "Fabric PayloadTypeRegistry registration skipped for " + channelId,
                        ex);
            }
            return type;
        });
    }

    private static net.minecraft.resources.Identifier parseChannelIdentifier(String channel) {
        // Trims and lower-cases the name and adds the "leafsleep" namespace when there is none, so
        // "Sync" becomes "leafsleep:sync". tryParse returns null for characters an identifier
        // cannot hold, and callers treat that as an unusable channel.
        if (channel == null || channel.isBlank()) return null;
        String raw = channel.trim().toLowerCase(Locale.ROOT);
        String normalized = raw.contains(":") ? raw : "leafsleep:" + raw;
        return net.minecraft.resources.Identifier.tryParse(normalized);
    }

    @Override
    public void sendActionBar(UUID playerId, String message) {
        MinecraftServer srv = server;
        // A null or empty message, or an offline player, is ignored; send failures are logged only
        // at fine level.
        if (srv == null || playerId == null || message == null || message.isEmpty()) return;
        ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
        if (player == null || player.connection == null) return;
        try {
            player.connection.send(new ClientboundSetActionBarTextPacket(FabricLegacyText.parse(message)));
        } catch (RuntimeException | LinkageError ex) {
            logger().log(java.util.logging.Level.FINE, "sendActionBar failed", ex);
        }
    }

    @Override
    public void showBossBar(UUID playerId, String barId, String title, double progress) {
        MinecraftServer srv = server;
        // Bars are created once per player and bar id, then updated in place. A player missing
        // from an existing bar is added back.
        if (srv == null || playerId == null || barId == null || barId.isBlank()) return;
        ServerPlayer player = srv.getPlayerList().getPlayer(playerId);
        if (player == null) return;

        try {
            String key = playerId + ":" + barId;
            // Progress is clamped to 0..1, so 1.7 shows a full bar and -0.2 an empty one.
            float clamped = (float) Math.max(0.0, Math.min(1.0, progress));
            BossEvent.BossBarColor color = parseBossBarColor(title);
            Component comp = FabricLegacyText.parse(title == null ? "" : title);

            ServerBossEvent bar = personalBossBars.get(key);
            if (bar == null) {
                // Each new bar gets a random UUID, because the map key, not this id, identifies it
                // here.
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
            logger().log(java.util.logging.Level.FINE, "showBossBar failed", ex);
        }
    }

    @Override
    public void clearBossBar(UUID playerId, String barId) {
        if (playerId == null || barId == null || barId.isBlank()) return;
        // The entry is removed before players are detached, so it is gone from the map even if
        // detaching throws.
        ServerBossEvent bar = personalBossBars.remove(playerId + ":" + barId);
        if (bar == null) return;
        try {
            bar.removeAllPlayers();
        } catch (RuntimeException | LinkageError ex) {
            logger().log(java.util.logging.Level.FINE, "clearBossBar failed", ex);
        }
    }

    // Picks the bar colour from the first recognised legacy colour code in the title.
    private static BossEvent.BossBarColor parseBossBarColor(String template) {
        if (template == null) return BossEvent.BossBarColor.GREEN;
        int i = 0;
        // Every position is scanned, so an unknown code is skipped and scanning goes on:
        // "&z&eWarn" tries 'z' (no colour) and then 'e', returning YELLOW. Both '&' and the
        // section sign start a code, case is ignored, and a title with no recognised code gets
        // GREEN.
        while (i + 1 < template.length()) {
            char prefix = template.charAt(i);
            if ((prefix == '&' || prefix == '\u00a7')) {
                char c = Character.toLowerCase(template.charAt(i + 1));
                BossEvent.BossBarColor color = switch (c) {
                    case 'c', '4' -> BossEvent.BossBarColor.RED;
                    case '6', 'e' -> BossEvent.BossBarColor.YELLOW;
                    case 'a', '2' -> BossEvent.BossBarColor.GREEN;
                    case 'b', '3' -> BossEvent.BossBarColor.BLUE;
                    case '5' -> BossEvent.BossBarColor.PURPLE;
                    case 'd' -> BossEvent.BossBarColor.PINK;
                    case 'f', '7', '8', '0' -> BossEvent.BossBarColor.WHITE;
                    case '1', '9' -> BossEvent.BossBarColor.BLUE;
                    default -> null;
                };
                if (color != null) return color;
            }
            i++;
        }
        return BossEvent.BossBarColor.GREEN;
    }

    @Override
    public Object wrapEffectPlayer(Object player) {
        // Accepts a ServerPlayer, or the UUID of an online player, and wraps it for the effects
        // runtime. If wrapping throws, the unwrapped ServerPlayer is returned instead; any other
        // input, or no server, gives null.
        if (player instanceof ServerPlayer sp) {
            try {
                return FabricHandlesUnobf.wrap(sp);
            } catch (RuntimeException | LinkageError ex) {
                logger().log(java.util.logging.Level.FINE, "FabricHandlesUnobf wrap fallback", ex);
                return sp;
            }
        }
        MinecraftServer srv = server;
        if (srv == null || !(player instanceof UUID playerId)) return null;
        ServerPlayer resolved = srv.getPlayerList().getPlayer(playerId);
        if (resolved == null) return null;
        try {
            return FabricHandlesUnobf.wrap(resolved);
        } catch (RuntimeException | LinkageError ex) {
            logger().log(java.util.logging.Level.FINE, "FabricHandlesUnobf wrap fallback", ex);
            return resolved;
        }
    }

    @Override
    public boolean setChunkBlocks(String worldName, int chunkX, int chunkZ, Map<BlockPos3i, String> blocks) {
        // Keys are absolute block positions, set one by one through a reused mutable position. Air
        // values are skipped, so this can add blocks but never clear them, and null or unparsable
        // values are skipped too. Returns false only when there is no server; an empty or null map
        // returns true.
        ServerLevel level = resolveLevel(worldName);
        if (level == null) return false;
        if (blocks == null || blocks.isEmpty()) return true;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Map.Entry<BlockPos3i, String> entry : blocks.entrySet()) {
            String data = entry.getValue();
            if (data == null) continue;
            // Only the id part before any "[" properties is compared, lower-cased, so
            // "minecraft:cave_air[]" and "AIR" both count as air.
            String base = data.split("\\[")[0].toLowerCase(Locale.ROOT);
            if (base.equals("minecraft:air")
                    || base.equals("minecraft:cave_air")
                    || base.equals("air")
                    || base.equals("cave_air")) {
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

    private File resolveOpsFile() {
        // Null when the server is unknown or the lookup throws; the result feeds every permission
        // check in this class.
        MinecraftServer srv = server;
        if (srv == null) return null;
        try {
            return srv.getPlayerList().getOps().getFile();
        } catch (RuntimeException ex) {
            logger().log(java.util.logging.Level.FINE, "Could not resolve ops file", ex);
            return null;
        }
    }

    private static String resolveWorldName(Level level) {
        // Builds world names from readLevelName: the overworld gets the base name itself, the
        // Nether gets "_nether" appended and the End "_the_end". Any other dimension uses only its
        // identifier path, dropping the namespace. With base "world", "mymod:arena" becomes
        // "arena". A null level gives the base name.
        if (level == null) {
            return readLevelName();
        }
        String base = readLevelName();
        if (level.dimension().equals(Level.OVERWORLD)) {
            return base;
        }
        if (level.dimension().equals(Level.NETHER)) {
            return base + "_nether";
        }
        if (level.dimension().equals(Level.END)) {
            return base + "_the_end";
        }
        return level.dimension().identifier().getPath();
    }

    @Override
    public List<String> getWorldNames() {
        // Lists the mapped names of all loaded levels in server order. Before a server exists, or
        // when it has no levels, the superclass list is used.
        MinecraftServer srv = server;
        if (srv == null) {
            return super.getWorldNames();
        }
        List<String> out = new ArrayList<>();
        for (ServerLevel level : srv.getAllLevels()) {
            out.add(resolveWorldName(level));
        }
        return out.isEmpty() ? super.getWorldNames() : Collections.unmodifiableList(out);
    }

    /** The RTP world of each level, made on first use. */
    private final Map<ServerLevel, FabricRTPWorld> rtpWorlds = new ConcurrentHashMap<>();

    MinecraftServer server() {
        return server;
    }

    boolean permitted(UUID playerId, String permission) {
        return hasDeclaredPermission(playerId, permission, resolveOpsFile());
    }

    FabricRTPWorld rtpWorld(ServerLevel level) {
        return rtpWorlds.computeIfAbsent(level, l -> new FabricRTPWorld(l, resolveWorldName(l)));
    }

    @Override
    public RTPPlayer getPlayer(UUID playerId) {
        MinecraftServer srv = server;
        ServerPlayer player = srv == null || playerId == null ? null : srv.getPlayerList().getPlayer(playerId);
        return player == null ? null : new FabricRTPPlayer(this, player.getUUID(), player.getName().getString());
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
        for (ServerLevel level : srv.getAllLevels()) out.add(rtpWorld(level));
        return out;
    }

    private ServerLevel resolveLevel(String worldName) {
        // Matches a name, ignoring case, against each level's mapped name, identifier path or full
        // identifier, so "world_nether", "the_nether" and "minecraft:the_nether" all find the
        // Nether. A null or unmatched name falls back to the overworld, so this returns null only
        // when the server is not yet known.
        MinecraftServer srv = server;
        if (srv == null) return null;
        if (worldName == null) return srv.overworld();

        for (ServerLevel level : srv.getAllLevels()) {
            if (resolveWorldName(level).equalsIgnoreCase(worldName)
                    || level.dimension().identifier().getPath().equalsIgnoreCase(worldName)
                    || level.dimension().identifier().toString().equalsIgnoreCase(worldName)) {
                return level;
            }
        }
        return srv.overworld();
    }

    private BlockState parseBlockState(String blockData) {
        // Parses command-style block data against the server's block registry and memoises
        // successes per exact string. A failure logs a warning, returns null and is parsed again
        // on every later call. Without a server, null is returned and nothing is cached.
        BlockState cached = blockStateCache.get(blockData);
        if (cached != null) return cached;
        MinecraftServer srv = server;
        if (srv == null) return null;
        try {
            var lookup = srv.registryAccess().lookupOrThrow(Registries.BLOCK);
            BlockState state = BlockStateParser.parseForBlock(lookup, blockData, false).blockState();
            blockStateCache.put(blockData, state);
            return state;
        } catch (CommandSyntaxException ex) {
            logger().warning("Failed to parse block '" + blockData + "': " + ex.getMessage());
            return null;
        }
    }

    /**
     * A single record class serves every channel because each instance carries its own type.
     * equals, hashCode and toString are overridden because a record would compare its array field
     * by reference; these versions compare and print the byte contents instead.
     */
    private record RawPluginPayload(CustomPacketPayload.Type<RawPluginPayload> payloadType, byte[] data)
            implements CustomPacketPayload {

        @Override
        public Type<RawPluginPayload> type() {
            return payloadType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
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

}
