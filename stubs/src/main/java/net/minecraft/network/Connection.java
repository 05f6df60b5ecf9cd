// Stand-in for Minecraft's Connection: a player's network channel; an in-process (singleplayer)
// connection is a netty local channel.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.local.LocalChannel;

public class Connection {
    private Channel channel;

    public boolean isMemoryConnection() {
        return channel instanceof LocalChannel;
    }
}
