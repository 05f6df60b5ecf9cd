/*
 * Carries link JSON as one UTF-8 string on the "projects:link" custom channel in both directions.
 * register() registers the codec for clientbound and serverbound traffic and hands each incoming
 * string to the given consumer on the client thread; send() wraps a string and sends it to the
 * server.
 */
package gg.melnonix.overlay.link;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record LinkPayload(String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LinkPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("projects", "link"));

    private static final StreamCodec<ByteBuf, LinkPayload> CODEC =
            ByteBufCodecs.stringUtf8(LinkMessages.MAX_BYTES).map(LinkPayload::new, LinkPayload::json);

    @Override
    public Type<LinkPayload> type() {
        return TYPE;
    }

    @Override
    public String toString() {
        // Shows only the length, so message contents stay out of logs.
        return "LinkPayload[" + json.length() + " chars]";
    }

    public static void register(Consumer<String> fromServer) {
        PayloadTypeRegistry.clientboundPlay().register(TYPE, CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TYPE, CODEC);
        ClientPlayNetworking.registerGlobalReceiver(TYPE, (payload, context) -> {
            // The receiver is called off the main thread, so execute moves the handler onto the
            // client's main thread.
            context.client().execute(() -> fromServer.accept(payload.json()));
        });
    }

    public static void send(String json) {
        ClientPlayNetworking.send(new LinkPayload(json));
    }
}
