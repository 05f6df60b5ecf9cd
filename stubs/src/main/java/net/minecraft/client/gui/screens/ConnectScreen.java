// Stand-in for Minecraft's ConnectScreen: joining a server, which here succeeds at once: the
// server's address as the game holds it and the join events; printed. No network connection is made.
package net.minecraft.client.gui.screens;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private ConnectScreen() {
        super(Component.translatable("connect.connecting"));
    }

    /**
     * Unlike Minecraft, this stub ignores address, parent, quickPlay and transferState.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
            boolean quickPlay, TransferState transferState) {
        ClientPacketListener connection = new ClientPacketListener();
        minecraft.joined(connection, null, data);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {
        }, minecraft);
        System.out.println("server: " + data.ip);
    }
}
