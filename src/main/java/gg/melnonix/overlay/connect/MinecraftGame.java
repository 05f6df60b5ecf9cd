package gg.melnonix.overlay.connect;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.toast.ToastCard;
import gg.melnonix.overlay.ui.Texts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * The game as the resume and join rules see it: which screen is up, which server is played on,
 * the worlds on disk, and opening a world or joining a server, leaving an open one first.
 */
public final class MinecraftGame implements WorldResume.Game, Connector.Game {

    /** How long the note about a missing world stays up. */
    private static final long MISSING_MS = 6_000L;

    private final OverlayClient overlay;
    private final Minecraft mc = Minecraft.getInstance();

    public MinecraftGame(OverlayClient overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean onTitleScreen() {
        return Compat.screen(mc) instanceof TitleScreen;
    }

    @Override
    public boolean elsewhere() {
        return mc.level != null;
    }

    @Override
    public boolean exists(String name) {
        return mc.getLevelSource().levelExists(name);
    }

    @Override
    public void open(String name) {
        mc.createWorldOpenFlows().openWorld(name, () -> Compat.setScreen(mc, new TitleScreen()));
    }

    @Override
    public void missing(String name) {
        overlay.toasts().noteOverScreens(ToastCard.note(Texts.str("world.missing", name)), MISSING_MS,
                overlay.reducedMotion());
    }

    /** The server played on, under the name the game holds for it; null in singleplayer and the menus. */
    @Override
    public ServerTarget currentServer() {
        ServerData data = mc.getCurrentServer();
        ServerTarget here = data == null || mc.getConnection() == null ? null : ServerTarget.parse(data.ip);
        return here == null ? null : here.withLabel(data.name);
    }

    @Override
    public boolean busy() {
        Screen screen = Compat.screen(mc);
        return Compat.overlayShowing(mc) || screen instanceof ConnectScreen || screen instanceof LevelLoadingScreen
                || screen instanceof GenericMessageScreen;
    }

    @Override
    public void join(ServerTarget target) {
        if (mc.level != null) {
            // An open world is saved on the way out.
            if (mc.hasSingleplayerServer()) mc.disconnectWithSavingScreen();
            else mc.disconnectWithProgressScreen();
        }
        ConnectScreen.startConnecting(new TitleScreen(), mc, ServerAddress.parseString(target.address()),
                new ServerData(target.displayName(), target.address(), ServerData.Type.OTHER), false, null);
    }
}
