package gg.melnonix.overlay.compat;

import gg.melnonix.overlay.host.HostGate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;

/** Version-specific calls for publishing the integrated server and handling its guests. */
public final class HostCompat {
    /** The vanilla Pause button's translation key for opening to LAN. */
    public static final String VANILLA_SHARE_KEY = "menu.shareToLan";

    /** Whether the game can take a published world back off the LAN. */
    public static final boolean CAN_UNPUBLISH = false;

    private HostCompat() {}

    /**
     * Publish the integrated server to LAN with the given game mode, commands flag and port.
     * False when the server is not an integrated one or publishing failed.
     */
    public static boolean publish(MinecraftServer server, String mode, boolean commands, int port) {
        // A dedicated server is left untouched and reports false.
        if (!(server instanceof IntegratedServer integrated)) return false;
        // A null or unrecognised mode name falls back to survival instead of failing the publish.
        GameType gameType = GameType.byName(mode, GameType.SURVIVAL);
        return integrated.publishServer(gameType, commands, port);
    }

    /**
     * Clear the commands-allowed flag, recompute the local player's permissions and chat abilities,
     * and resend the command tree to every player.
     */
    public static void unpublish(MinecraftServer server) {
        PlayerList players = server.getPlayerList();
        // If commands are already off, nothing is recomputed or resent, so repeat calls are cheap.
        if (!players.isAllowCommandsForAllPlayers()) return;
        players.setAllowCommandsForAllPlayers(false);
        // The flag is cleared first, so the permissions looked up here already reflect commands
        // being off.
        LocalPlayer owner = Minecraft.getInstance().player;
        if (owner != null) {
            owner.setPermissions(server.getProfilePermissions(owner.nameAndId()));
            owner.refreshChatAbilities();
        }
        for (ServerPlayer player : players.getPlayers()) {
            // Every connected player gets a fresh command tree, so commands that needed the flag
            // drop out of their suggestions.
            server.getCommands().sendCommands(player);
        }
    }

    /** The server is published to LAN, but not by {@link HostGate}. */
    public static boolean vanillaLanOpen(MinecraftServer server) {
        return server.isPublished() && !HostGate.publishedBy(server);
    }

    /** Called when a guest joins; nothing to do on this version. */
    public static void guestJoined(MinecraftServer server, ServerPlayer player, String mode) {}

    /** The player's client language, from its {@code ClientInformation}. */
    public static String language(ServerPlayer player) {
        return player.clientInformation().language();
    }
}
