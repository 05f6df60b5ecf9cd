// Stand-in for Minecraft's ServerConnectionListener: the server's listening sockets. Only
// IntegratedServerMixin's target string names it; the stand-in game opens no sockets.
package net.minecraft.server.network;

public class ServerConnectionListener {
}
