// Stand-in for Minecraft's WorldOpenFlows: opens a singleplayer world from its folder, at once:
// its server, the local player on it, the join events; printed. A world with no folder calls onCancel.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    public void openWorld(String levelId, Runnable onCancel) {
        if (!levelSource.levelExists(levelId)) {
            onCancel.run();
            return;
        }
        GameProfile profile = UUIDUtil.createOfflineProfile(minecraft.getUser().getName());
        IntegratedServer server = new IntegratedServer(levelSource.getBaseDir().resolve(levelId), profile);
        ClientPacketListener connection = new ClientPacketListener();
        minecraft.joined(connection, server, null);
        // The player gets no server or level, and its client information holds only the language,
        // where Minecraft's ServerPlayer is built with the server, a level, the profile and the
        // full client settings.
        ServerPlayer player = new ServerPlayer(profile, new ClientInformation(minecraft.options.languageCode));
        PacketSender sender = new PacketSender() {
        };
        server.getPlayerList().placeNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(server, player), sender, server);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, sender, minecraft);
        System.out.println("world: " + levelId + " at " + server.getWorldPath(LevelResource.ROOT));
    }
}
