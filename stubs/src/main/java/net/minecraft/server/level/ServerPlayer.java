// Stand-in for Minecraft's ServerPlayer: a player on the server, with its profile, client
// information and connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    private final GameProfile profile;
    private final ClientInformation information;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(GameProfile profile, ClientInformation information) {
        this.profile = profile;
        this.information = information;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public ClientInformation clientInformation() {
        return information;
    }

    public UUID getUUID() {
        return profile.id();
    }
}
