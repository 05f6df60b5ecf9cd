// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server;
// disconnecting prints why and takes the player off the list.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public void disconnect(Component reason) {
        System.out.println("world: disconnected " + player.getGameProfile().name() + ": " + reason.getString());
        server.getPlayerList().remove(player);
    }
}
