package gg.melnonix.overlay.compat;

import gg.melnonix.overlay.host.HostGate;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Publishing the integrated server to LAN and back, and the host-side
 * details about joining guests.
 */
public final class HostCompat {
    /** The translation key of vanilla's share button. */
    public static final String VANILLA_SHARE_KEY = "menu.multiplayerOptions.button";

    /** Whether this build can take a published server back off the LAN. */
    public static final boolean CAN_UNPUBLISH = true;

    private HostCompat() {}

    /**
     * Returns false without publishing for anything but an integrated server. A mode name that
     * does not match falls back to survival. Otherwise the result is what publishServer reports.
     */
    public static boolean publish(MinecraftServer server, String mode, boolean commands, int port) {
        if (!(server instanceof IntegratedServer integrated)) return false;
        return integrated.publishServer(MinecraftServer.MultiplayerScope.LAN, GameType.byName(mode, GameType.SURVIVAL), commands, port);
    }

    /** Stops LAN publishing of an integrated server; no-op for any other server. */
    public static void unpublish(MinecraftServer server) {
        if (server instanceof IntegratedServer integrated)
            integrated.unpublishServer();
    }

    /**
     * True only when the server is on LAN and HostGate did not publish it, meaning the LAN was
     * opened some other way.
     */
    public static boolean vanillaLanOpen(MinecraftServer server) {
        return server.isPublished() && !HostGate.publishedBy(server);
    }

    /** No-op on this build. */
    public static void guestJoined(MinecraftServer server, ServerPlayer player, String mode) {
    }

    /**
     * The language the player's client reported.
     */
    public static String language(ServerPlayer player) {
        return player.clientInformation().language();
    }
}
