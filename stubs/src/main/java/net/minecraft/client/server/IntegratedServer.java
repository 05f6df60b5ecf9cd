// Stand-in for Minecraft's IntegratedServer: the singleplayer world's server, which opens to
// LAN when asked (holding the port, and printing it with game mode and commands) until unpublished.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    private int publishedPort = -1;

    public IntegratedServer(Path worldFolder, GameProfile owner) {
        super(worldFolder, owner);
    }

    public boolean publishServer(MinecraftServer.MultiplayerScope scope, GameType mode, boolean commands, int port) {
        this.publishedPort = port;
        System.out.println("world: published on port " + port + ", " + mode.getName() + ", commands " + (commands ? "on" : "off"));
        return true;
    }

    public boolean unpublishServer() {
        if (publishedPort < 0) return false;
        publishedPort = -1;
        System.out.println("world: unpublished");
        return true;
    }

    @Override
    public boolean isPublished() {
        return publishedPort >= 0;
    }
}
