// Stand-in for Minecraft's ByteBufCodecs: a UTF-8 string, written as its byte length and its bytes.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public interface ByteBufCodecs {
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public String decode(ByteBuf buffer) {
                int length = buffer.readInt();
                return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
            }

            @Override
            public void encode(ByteBuf buffer, String value) {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                // Four-byte length, maxLength unchecked; the game writes a VarInt and checks the
                // limit.
                buffer.writeInt(bytes.length);
                buffer.writeBytes(bytes);
            }
        };
    }
}
