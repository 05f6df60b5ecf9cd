// Stand-in for Minecraft's ServerboundHelloPacket: the first login packet.
package net.minecraft.network.protocol.login;

public record ServerboundHelloPacket() {
}
