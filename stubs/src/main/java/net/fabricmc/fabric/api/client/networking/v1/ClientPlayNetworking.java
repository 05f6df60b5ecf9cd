// Stand-in for Fabric API's ClientPlayNetworking: receivers of the server's custom payloads,
// and sending payloads to the server (the stand-in prints them, encoded by the registered codec).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static PlayPayloadHandler<?> unregisterGlobalReceiver(Identifier id) {
        return RECEIVERS.remove(id);
    }

    /** Prints the payload as the server would get it: its channel and its encoded text. */
    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec =
                PayloadTypeRegistry.serverboundPlay().codec(payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) codec).encode(buf, payload);
        System.out.println("to server: payload " + payload.type().id() + " " + ByteBufCodecs.stringUtf8(Integer.MAX_VALUE).decode(buf));
    }

    /**
     * The stand-in game's way in for a server payload: the text is encoded as the
     * payload's codec reads it, decoded through the registered clientbound codec and
     * handed to the receiver. False when nothing is registered for the channel.
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(Identifier channel, String text, Minecraft client) {
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec =
                PayloadTypeRegistry.clientboundPlay().codec(channel);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (codec == null || handler == null) return false;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ByteBufCodecs.stringUtf8(Integer.MAX_VALUE).encode(buf, text);
        handler.receive(codec.decode(buf), () -> client);
        return true;
    }

    public interface Context {
        Minecraft client();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
