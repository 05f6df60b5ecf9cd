/*
 * Carries the lobby's route-channel message as a single string. registerType has to run before
 * packets of this type can be read. listen then passes each message's text to the given consumer,
 * and stopListening removes that receiver again.
 */
package gg.melnonix.overlay.connect;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RoutePayload(String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RoutePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("projects", "route"));

    /**
     * Strings are read and written with a length cap of RouteMessages.MAX_BYTES, the same bound
     * RouteMessages.ready checks.
     */
    private static final StreamCodec<ByteBuf, RoutePayload> CODEC =
            ByteBufCodecs.stringUtf8(RouteMessages.MAX_BYTES).map(RoutePayload::new, RoutePayload::json);

    @Override
    public Type<RoutePayload> type() {
        return TYPE;
    }

    @Override
    public String toString() {
        // Only the length is printed, so the message text stays out of logs.
        return "RoutePayload[" + json.length() + " chars]";
    }

    public static void registerType() {
        PayloadTypeRegistry.clientboundPlay().register(TYPE, CODEC);
    }

    public static void listen(Consumer<String> fromServer) {
        ClientPlayNetworking.registerGlobalReceiver(TYPE, (payload, context) -> {
            // client().execute queues the handoff as a task on the client thread.
            context.client().execute(() -> fromServer.accept(payload.json()));
        });
    }

    public static void stopListening() {
        ClientPlayNetworking.unregisterGlobalReceiver(TYPE.id());
    }
}
