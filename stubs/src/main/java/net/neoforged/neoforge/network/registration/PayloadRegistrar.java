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
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /**
     * Registrations are only stored: nothing here encodes, sends or hands payloads to their
     * handlers, unlike NeoForge.
     */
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

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return register(type, codec, handler, "bidirectional");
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

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, String direction, String version, boolean optional) {
    }
}
