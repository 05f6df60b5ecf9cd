// Stand-in for Minecraft's ServerAddress: a server's address as a person typed it.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String address) {
    public static ServerAddress parseString(String address) {
        return new ServerAddress(address);
    }
}
