// Stand-in for Minecraft's ServerLoginPacketListenerImpl: the server's side of a login.
// ServerLoginPacketListenerImplMixin targets it; the stand-in game runs no logins and weaves no mixins.
package net.minecraft.server.network;

public class ServerLoginPacketListenerImpl {
}
