// Stand-in for Minecraft's ServerData: a server as the game holds it, its name and its address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public enum Type {
        OTHER
    }
}
