// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each custom payload channel, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Registering a channel twice silently replaces its codec here, whereas Fabric API throws on a
 * duplicate; register also returns nothing instead of the type and codec.
 */
public interface PayloadTypeRegistry<B> {
    <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

    /** The codec registered for the channel, or null; the stand-in game's look-up. */
    StreamCodec<? super B, ? extends CustomPacketPayload> codec(Identifier id);

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return Registries.CLIENTBOUND;
    }

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return Registries.SERVERBOUND;
    }

    final class Registries<B> implements PayloadTypeRegistry<B> {
        static final Registries<RegistryFriendlyByteBuf> CLIENTBOUND = new Registries<>();
        static final Registries<RegistryFriendlyByteBuf> SERVERBOUND = new Registries<>();

        private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

        private Registries() {
        }

        @Override
        public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
            codecs.put(type.id(), codec);
        }

        @Override
        public StreamCodec<? super B, ? extends CustomPacketPayload> codec(Identifier id) {
            return codecs.get(id);
        }
    }
}
