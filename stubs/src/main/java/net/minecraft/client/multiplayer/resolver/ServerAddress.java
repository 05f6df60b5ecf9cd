// Stand-in for Minecraft's ServerAddress: a server's address as a person typed it (the stand-in keeps none of it).
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress() {
    public static ServerAddress parseString(String address) {
        return new ServerAddress();
    }
}
