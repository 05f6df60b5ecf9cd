// Stand-in for Minecraft's Minecraft: the client, with its window, options, screens (on gui),
// the level, player and connection while one is joined, and the task queue run at each tick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EffectGlyph;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

public class Minecraft {
    private static volatile Minecraft instance;

    public final Font font = new Font(new Font.Provider() {
        /** One source for the whole font, as the game keeps: the mod tells a changed font by it. */
        private final GlyphSource glyphs = codepoint -> new BakedGlyph() {
        };

        @Override
        public GlyphSource glyphs(FontDescription description) {
            return glyphs;
        }

        @Override
        public EffectGlyph effect() {
            return new EffectGlyph() {
            };
        }
    });
    public final Gui gui = new Gui(this);
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public ClientLevel level;
    public LocalPlayer player;

    private final Window window;
    private final User user;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final GameNarrator narrator = new GameNarrator();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private InputType lastInputType = InputType.NONE;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;

    /** Made on the game thread; it becomes the instance. */
    public Minecraft(User user, Window window) {
        this.user = user;
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues the task for the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the queued tasks, those queued meanwhile too; the start of each tick. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    public void setLastInputType(InputType type) {
        lastInputType = type;
    }

    /**
     * Always true in this stub, unlike Minecraft, which reports whether the game window has focus.
     */
    public boolean isWindowActive() {
        return true;
    }

    /**
     * Always false in this stub, unlike Minecraft, which gives true while reduced debug info is
     * on.
     */
    public boolean showOnlyReducedInfo() {
        return false;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** The connection, the world's server (singleplayer) or the server's address (multiplayer), all null once left. */
    private void setPlaying(ClientPacketListener connection, IntegratedServer server, ServerData serverData) {
        this.connection = connection;
        this.singleplayerServer = server;
        this.currentServer = serverData;
    }

    /** The worlds folder: saves/ in the game directory. */
    public LevelStorageSource getLevelSource() {
        return new LevelStorageSource(FabricLoader.getInstance().getGameDir().resolve("saves"));
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, getLevelSource());
    }

    /** The stand-in's join, for worlds and servers alike: playing there, in its level, no screen open. */
    public void joined(ClientPacketListener connection, IntegratedServer server, ServerData serverData) {
        setPlaying(connection, server, serverData);
        level = new ClientLevel(Level.OVERWORLD);
        player = new LocalPlayer();
        gui.setScreen(null);
    }

    public void disconnectWithSavingScreen() {
        disconnect();
    }

    public void disconnectWithProgressScreen() {
        disconnect();
    }

    /**
     * Leaves the world or server, if any: DISCONNECT, the world's server stops, back to the title
     * screen; printed.
     */
    private void disconnect() {
        if (connection == null) return;
        IntegratedServer server = singleplayerServer;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        if (server != null) {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            server.halt(false);
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        }
        setPlaying(null, null, null);
        level = null;
        player = null;
        gui.setScreen(new TitleScreen());
        System.out.println(server != null ? "world: left" : "server: left");
    }
}
