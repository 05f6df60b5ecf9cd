// Stand-in for Minecraft's ServerboundHelloPacket: the first login packet, with the name the player asks for.
package net.minecraft.network.protocol.login;

public record ServerboundHelloPacket(String name) {
}
