// Stand-in for Minecraft's MinecraftServer: a world's server, with its folder, owner, players
// and game mode; no world is simulated.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
    private final Path worldFolder;
    private final GameProfile owner;
    private final PlayerList playerList = new PlayerList();
    private volatile boolean running = true;

    protected MinecraftServer(Path worldFolder, GameProfile owner) {
        this.worldFolder = worldFolder;
        this.owner = owner;
    }

    /**
     * Fixed here; Minecraft's reads the world's saved game mode.
     */
    public GameType getDefaultGameType() {
        return GameType.SURVIVAL;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfile getSingleplayerProfile() {
        return owner;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public boolean isHardcore() {
        return false;
    }

    public boolean isPublished() {
        return false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Stops the server. */
    public void halt(boolean waitForShutdown) {
        // waitForShutdown is ignored; Minecraft's also waits for the server thread.
        running = false;
    }

    public enum MultiplayerScope {
        LAN
    }
}
