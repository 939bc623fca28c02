// Stand-in for NeoForge's PayloadRegistrar: registers payload types, codecs and handlers. As in
// NeoForge, registering fails once the payload registration phase is over (after the
// RegisterPayloadHandlersEvent has been posted).
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<Identifier, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();
    private static volatile boolean setup;
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) { this(version, false); }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }

    public PayloadRegistrar versioned(String version) { return new PayloadRegistrar(version, optional); }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, "bidirectional");
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, "serverbound");
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return register(type, codec, null, "clientbound");
    }

    private <T extends CustomPacketPayload> PayloadRegistrar register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String direction) {
        if (setup) throw new UnsupportedOperationException("Cannot register payload " + type.id() + " after registration phase.");
        if (PAYLOADS.putIfAbsent(type.id(), new Registration<>(codec, handler, direction, version, optional)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        return this;
    }

    /** Host: ends the registration phase (after RegisterPayloadHandlersEvent). */
    public static void finishSetup() { setup = true; }

    /** Host: a client sent this payload to the server; decodes it and runs its handler. */
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerPlayer player, Identifier id, byte[] data) {
        Registration<CustomPacketPayload> r = (Registration<CustomPacketPayload>) PAYLOADS.get(id);
        if (r == null || r.handler == null) return false;
        r.handler.handle(r.codec.decode(new RegistryFriendlyByteBuf(data)), () -> player);
        return true;
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, String direction, String version, boolean optional) {
    }
}
