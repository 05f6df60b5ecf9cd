/*
 * Runs the client side of the overlay when the launcher passes a bridge config in system
 * properties. Startup registers keys, hud elements, screen hooks, tick handlers and connection
 * events, then starts either the full panel or only the chat emoji picker and toasts. Frames from
 * the launcher bridge are moved onto the game thread with Minecraft.execute and handed to
 * handleFrame, which offers each frame in turn to the emoji state, voice, host controller,
 * connector and link, and finally to OverlayState, whose changes refresh the open OverlayScreen
 * and may raise a toast. Actions from the panel go out as Protocol frames through bridge.send,
 * whose boolean result decides whether a failure note is recorded. The per-tick handler drives key
 * latching, font warming, world resume, the connector, the host, ring toasts and the link
 * question, sharing plain fields that game-thread callbacks read and write.
 */
package gg.melnonix.overlay;

import com.google.gson.JsonObject;

import gg.melnonix.overlay.bridge.BridgeClient;
import gg.melnonix.overlay.bridge.BridgeConfig;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.chat.ChatEmojiBar;
import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.connect.Connector;
import gg.melnonix.overlay.connect.MinecraftGame;
import gg.melnonix.overlay.connect.Route;
import gg.melnonix.overlay.connect.RouteMessages;
import gg.melnonix.overlay.connect.RoutePayload;
import gg.melnonix.overlay.connect.ServerTarget;
import gg.melnonix.overlay.connect.WorldResume;
import gg.melnonix.overlay.emoji.EmojiState;
import gg.melnonix.overlay.host.HostController;
import gg.melnonix.overlay.host.HostGate;
import gg.melnonix.overlay.keys.KeyHint;
import gg.melnonix.overlay.keys.PressLatch;
import gg.melnonix.overlay.keys.TextFocus;
import gg.melnonix.overlay.keys.TextFocusGuard;
import gg.melnonix.overlay.lang.Language;
import gg.melnonix.overlay.lang.LanguageChoice;
import gg.melnonix.overlay.link.CodelessLink;
import gg.melnonix.overlay.link.LinkPayload;
import gg.melnonix.overlay.settings.OverlaySettings;
import gg.melnonix.overlay.settings.SettingsStore;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.toast.ToastCard;
import gg.melnonix.overlay.toast.ToastLayer;
import gg.melnonix.overlay.ui.Avatars;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Sounds;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Shapes;
import gg.melnonix.overlay.ui.panel.HostPauseButton;
import gg.melnonix.overlay.ui.panel.JoinScreen;
import gg.melnonix.overlay.ui.panel.OverlayScreen;
import gg.melnonix.overlay.ui.panel.SettingsList;
import gg.melnonix.overlay.voice.VoiceHud;
import gg.melnonix.overlay.voice.VoiceState;
import gg.melnonix.overlay.voice.VoiceWords;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point.
 */
public final class OverlayClient implements ClientModInitializer, ChatEmojiBar.Host {
    /**
     * Namespace for the key category and every hud element identifier registered here, and the id
     * whose mod version is sent to the launcher.
     */
    public static final String MOD_ID = "projects_overlay";
    /**
     * Read once at start; only the value "off", in any case and after stripping spaces, switches
     * to picker-only mode.
     */
    public static final String PANEL_PROPERTY = "projects.overlay.panel";
    /**
     * Host handed to connect by meetOnProjects.
     */
    public static final String PROJECTS_HOST = ServerTarget.PROJECTS_HOST;

    private static final Logger LOG = LoggerFactory.getLogger("Projects Overlay");

    /** How long the conversation or page of a toast stays the one the panel opens on. */
    private static final long RECENT_TOAST_MS = 30_000L;

    /**
     * Letters measured in every font face after a world loads, a few per tick,
     * so their glyphs are ready before they are first drawn.
     */
    private static final String WARM = "abcçdefgğhıijklmnoöprsştuüvyzqwxABCÇDEFGĞHIİJKLMNOÖPRSŞTUÜVYZQWX0123456789 .,:;!?'\"()-/%+…";

    /**
     * With 18 characters measured per tick, warming starts with characters 0–17, then 18–35, and
     * so on until the end of WARM.
     */
    private static final int WARM_PER_TICK = 18;

    /** How often typing is sent again for the same conversation. */
    private static final long TYPING_EVERY_MS = 4000L;

    /**
     * Assigned as the last step of either start path, so get() returns null before startup
     * finishes and whenever no bridge config was found.
     */
    private static volatile OverlayClient instance;

    /**
     * Created only when the panel runs; picker-only mode leaves it null, so code that reads it
     * must run only with the panel on.
     */
    private OverlayKey key;
    private EmojiKey emojiKey;
    private OverlayState state;
    /**
     * Created late in startup; lambdas registered earlier read this field when they run, not when
     * they are built.
     */
    private BridgeClient bridge;
    private SettingsStore settings;
    private ToastLayer toasts;
    /**
     * Tracks the current server; serverHost, onProjects, onServer and inWorldOf all read it.
     */
    private MinecraftGame game;
    /**
     * Built only in full mode; it sends its frames through the bridge field, read at send time.
     */
    private Connector connector;
    /**
     * Built only in full mode, after the bridge, and also passed to HostGate for the integrated
     * server's events.
     */
    private HostController host;
    private CodelessLink link;
    /** A world to resume from the title screen, if one was asked for at start. */
    private WorldResume resume;
    /** A server the lobby should switch to; null when there is none or it is finished. */
    private Route route;
    /** The friend whose world was asked for, until the connect for it arrives. */
    private String pendingWorld;
    /**
     * Monotonic time of the join request; a labelled connect more than 900,000 ms (15 minutes)
     * later is not tied to the friend.
     */
    private long pendingWorldAt;
    /** Whose world the last connect led to, and which server it was. */
    private String worldFriend;
    /**
     * Host and port taken from the matching connect frame; inWorldOf compares the current server
     * against it with sameServer.
     */
    private ServerTarget worldTarget;
    /**
     * Page the panel reopens on; kept across openings and set to CHATS when a message or call
     * toast is clicked.
     */
    private OverlayScreen.Page lastPage = OverlayScreen.Page.CHATS;
    /**
     * Tab index of the picker, starting at the first tab.
     */
    private int pickerTab = 0;
    /**
     * Set when a conversation is opened; preferredConversation falls back to it once a toast's
     * conversation is older than RECENT_TOAST_MS.
     */
    private String lastConversation;
    /** Where the last toast pointed; followed for RECENT_TOAST_MS. */
    private String lastToastConversation;
    /**
     * Wall-clock ms of that toast; compared with System.currentTimeMillis, not with monotonicMs.
     */
    private long lastToastAt;
    /**
     * Set only for social toasts; null means no toast page is pending.
     */
    private OverlayScreen.Page lastToastPage;
    private long lastToastPageAt;
    /**
     * Whether a world was loaded on the previous tick; tick compares it with the current state to
     * catch loads and unloads.
     */
    private boolean hadLevel;
    /** Where the warming is, or -1 when it is done. */
    private int warmIndex = -1;
    /** The gui scale the fonts were warmed at. */
    private int warmScale = -1;
    /**
     * Conversation of the last typing frame that was sent; cleared when a message is sent or the
     * panel closes, so the next keystroke sends typing at once.
     */
    private String typedIn;
    /**
     * Monotonic time of that typing frame, used to throttle repeats to TYPING_EVERY_MS.
     */
    private long typedAt;
    /** Whether the hud is currently scissored to the left of the open panel. */
    private boolean hudClipped;
    /**
     * Created before the panel branch, so both modes have it.
     */
    private EmojiState emojis;
    /** Whether the panel runs; when off, only the chat emoji picker and toasts start. */
    private boolean panel = true;

    /**
     * Shared by every toggle path: each asks accepts() before acting and reports toggled(heldNow)
     * after, while tick calls released() once the key is no longer held.
     */
    private final PressLatch keyLatch = new PressLatch();

    /** Whether the keyboard looks like a laptop's; detected in the background at start. */
    private volatile boolean laptop;
    /**
     * Lowercased with Locale.ROOT so the check does not depend on the default locale; a missing
     * os.name reads as empty and gives false.
     */
    private boolean mac = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    /** When fn was last seen on a Mac. */
    private long macFnAt = Long.MIN_VALUE / 2;
    /**
     * Filled from voice frames in handleFrame; the voice hud reads it through a supplier.
     */
    private final VoiceState voice = new VoiceState();
    /**
     * Built only in full mode; onVoice and onBridgeStatus update it.
     */
    private VoiceHud voiceHud;
    /** The room whose ring toast is showing. */
    private String ringShown;
    /** Rings already seen in the panel or answered; they get no toast. */
    private final Set<String> ringsSeen = new HashSet<>();
    /**
     * Monotonic time of the last ring sound; 0 makes the next syncRing play it at once.
     */
    private long ringSoundAt;
    /** Names for voice results, which carry only ids. */
    private final Map<String, String> voiceNames = new HashMap<>();

    /**
     * Prefixed to a room id to form the toast key, so starting and ending a ring toast use the
     * same key.
     */
    private static final String RING_KEY = "voice-ring:";
    /** How often the ring sound repeats while its toast shows. */
    private static final long RING_EVERY_MS = 4000L;

    /**
     * Returns before any registration when no bridge config exists, leaving every field null;
     * otherwise builds shared state, then branches on the panel property.
     */
    @Override
    public void onInitializeClient() {
        // Started before the config check, so it runs even when the overlay stays off.
        gg.melnonix.overlay.tweaks.ClientTweaks.start();

        BridgeConfig config = BridgeConfig.fromSystemProperties();
        if (config == null) {
            LOG.info("Not started by Projects Launcher; the overlay stays off.");
            return;
        }

        // The language property comes first; Texts::gameLanguage is what LanguageChoice is given
        // to fall back on.
        Texts.speak(new LanguageChoice(System.getProperty("projects.overlay.lang"), Texts::gameLanguage));

        state = new OverlayState();
        resume = WorldResume.fromSystemProperty();
        route = Route.fromSystemProperty();
        RoutePayload.registerType();
        // Settings are stored under the game directory and closed when the client stops.
        settings = new SettingsStore(FabricLoader.getInstance().getGameDir());

        emojis = new EmojiState(EmojiState.onAtStart(System.getProperty("projects.overlay.emoji")));
        // String.valueOf turns a missing property into the text "null", which is not "off", so the
        // panel stays on by default.
        panel = !"off".equalsIgnoreCase(String.valueOf(System.getProperty(PANEL_PROPERTY)).strip());

        // One key category shared by the emoji key and the panel key.
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(MOD_ID, "main"));

        // The emoji key is registered in both modes, before the panel branch.
        emojiKey = new EmojiKey(category);
        KeyMappingHelper.registerKeyMapping(emojiKey);

        if (!panel) {
            startPickerOnly(config);
            return;
        }

        key = new OverlayKey(category);
        KeyMappingHelper.registerKeyMapping(key);

        // Added last so toasts and the voice hud draw after the vanilla hud elements.
        toasts = new ToastLayer();
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "toasts"), toasts);
        voiceHud = new VoiceHud(() -> voice, () -> settings.get().showSpeakers());
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "voice"), voiceHud);

        // The game's hud is clipped to the left of an open panel.
        HudElementRegistry.addFirst(Identifier.fromNamespaceAndPath(MOD_ID, "panel_clip"),
                (g, delta) -> {
                    // A positive right edge means an open panel covers part of the screen; the
                    // scissor keeps the hud drawn left of it until panel_clip_end.
                    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                    int right = OverlayScreen.hudRightOf(Compat.screen(mc));
                    if (right > 0) {
                        g.enableScissor(0, 0, right, mc.getWindow().getGuiScaledHeight());
                        hudClipped = true;
                    }
                });
        // Added last so it closes the scissor opened first; the flag makes it disable only a
        // scissor this frame enabled.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "panel_clip_end"),
                (g, delta) -> {
                    if (hudClipped) {
                        g.disableScissor();
                        hudClipped = false;
                    }
                });

        // No crosshair while the panel or the link screen is up.
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR,
                crosshair -> (g, delta) -> {
                    net.minecraft.client.gui.screens.Screen on = Compat.screen(net.minecraft.client.Minecraft.getInstance());
                    // The original crosshair draws only when no panel area is reported and the
                    // link screen is not up.
                    if (OverlayScreen.hudRightOf(on) == 0 && !(on instanceof gg.melnonix.overlay.ui.panel.DiscordLinkScreen)) {
                        crosshair.extractRenderState(g, delta);
                    }
                });

        // Toasts draw over every screen.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            // Every screen gets its own afterExtract listener as it initialises, so toasts draw
            // over whatever screen was just rendered.
            ScreenEvents.afterExtract(screen).register((s, g, mouseX, mouseY, tickDelta) ->
                    toasts.extractOverScreen(g));
            // Copied to a local so the title-screen listener keeps the same resume even after tick
            // sets the field to null.
            WorldResume waiting = resume;
            if (waiting != null && screen instanceof net.minecraft.client.gui.screens.TitleScreen) {
                waiting.titleScreen(WorldResume.frames(), monotonicMs());
                ScreenEvents.afterExtract(screen).register((s, g, mouseX, mouseY, tickDelta) ->
                        waiting.titleFrame());
            }
            // Only pause screens that show their menu get the host button.
            if (screen instanceof net.minecraft.client.gui.screens.PauseScreen pause && pause.showsPauseMenu()) {
                HostPauseButton.attach(this, pause);
            }
            // The emoji bar and the text-focus check run on every screen init, in addition to each
            // tick.
            ChatEmojiBar.attach(this, screen);
            lookTextFocus();
        });

        // The connector's sender lambda reads the bridge field when it sends, so building it
        // before the bridge exists is fine.
        game = new MinecraftGame(this);
        connector = new Connector(game, frame -> bridge.send(frame));

        ClientTickEvents.END_CLIENT_TICK.register(this::tick);

        // Registers the route listeners only when a route was given at start.
        startRoute();

        bridge = new BridgeClient(config, version(MOD_ID), version("minecraft"),
                () -> Texts.language().helloCode(),
                new BridgeClient.Listener() {
                    @Override
                    public void onStatus(BridgeClient.Status status, String reason) {
                        // Status changes and frames are rerun on the game thread, so the state
                        // they touch is only changed there whichever thread calls the listener.
                        Minecraft.getInstance().execute(() -> OverlayClient.this.onBridgeStatus(status, reason));
                    }

                    @Override
                    public void onFrame(JsonObject frame) {
                        Minecraft.getInstance().execute(() -> OverlayClient.this.handleFrame(frame));
                    }
                });

        // The view refreshes an open panel on any host change and shows a toast, keyed per guest
        // label, when a guest joins or leaves.
        host = new HostController(this, new HostController.View() {
            @Override
            public void changed() {
                if (Compat.screen(Minecraft.getInstance()) instanceof OverlayScreen panel) {
                    panel.hostChanged();
                }
            }

            @Override
            public void guest(String label, boolean in) {
                showHostNote(label, Texts.str(in ? "host.joined" : "host.left"),
                        false, null, "host-guest:" + label);
            }
        });
        // HostGate gets the gate key and the controller; the join and stop events below are the
        // integrated server's.
        HostGate.init(config.gateKey(), host);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                HostGate.joined(server, handler.player));
        ServerLifecycleEvents.SERVER_STOPPING.register(HostGate::serverStopping);
        ServerLifecycleEvents.SERVER_STOPPED.register(HostGate::serverStopped);

        // Link replies go to the server through LinkPayload and to the launcher through the
        // bridge.
        link = new CodelessLink(new CodelessLink.Out() {
            @Override
            public void toServer(String json) {
                LinkPayload.send(json);
            }

            @Override
            public void toLauncher(JsonObject frame) {
                OverlayClient.this.bridge.send(frame);
            }
        });
        LinkPayload.register(this::onLinkMessage);
        // A second screen hook attaches the pause-panel button and the key handling for screens
        // the key may open from.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            gg.melnonix.overlay.ui.panel.PausePanelButton.attach(this, screen);
            attachKey(screen);
        });
        // A join first withdraws any link question from the previous server, then tells the emoji
        // bar the server changed.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> mc.execute(() -> {
            leftServer();
            ChatEmojiBar.serverChanged();
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> mc.execute(this::leftServer));

        // The bridge starts only once the client has started; keyboard detection runs on a daemon
        // thread so it cannot keep the game from exiting.
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> {
            bridge.start();
            Shapes.prepare();
            // Detected off the main thread.
            Thread look = new Thread(() -> laptop = gg.melnonix.overlay.keys.Laptop.detect(), "Projects Overlay keyboard");
            look.setDaemon(true);
            look.start();
        });
        // On shutdown the bridge is stopped before the settings store is closed.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            bridge.stop();
            settings.close();
        });

        // Published only after every registration has succeeded.
        instance = this;
        LOG.info("Overlay on; launcher bridge at 127.0.0.1:{}", config.port());
    }

    /**
     * Starts only the toasts and the chat emoji picker, for when the panel is off.
     */
    private void startPickerOnly(BridgeConfig config) {
        // Picker-only mode builds toasts, game, route and bridge but no panel key, voice, host,
        // link or connector, and never registers tick, so those stay null.
        toasts = new ToastLayer();
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "toasts"), toasts);
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            ScreenEvents.afterExtract(screen).register((s, g, mouseX, mouseY, tickDelta) ->
                    toasts.extractOverScreen(g));
            WorldResume waiting = resume;
            if (waiting != null && screen instanceof net.minecraft.client.gui.screens.TitleScreen) {
                waiting.titleScreen(WorldResume.frames(), monotonicMs());
                ScreenEvents.afterExtract(screen).register((s, g, mouseX, mouseY, tickDelta) ->
                        waiting.titleFrame());
            }
            ChatEmojiBar.attach(this, screen);
        });
        game = new MinecraftGame(this);
        startRoute();
        // This tick handler runs only the emoji key, world resume and shape preparation, none of
        // the panel's per-tick work.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            emojiKeyTick(mc);
            if (resume != null) {
                resume.tick(game, WorldResume.frames(), monotonicMs());
                if (resume.pending() == null) {
                    resume = null;
                }
            }
            Shapes.prepare();
        });
        bridge = new BridgeClient(config, version(MOD_ID), version("minecraft"),
                () -> Texts.language().helloCode(), false, new BridgeClient.Listener() {
            @Override
            public void onStatus(BridgeClient.Status status, String reason) {
                // Status is stored and the language told when offline; an ENDED status with reason
                // "disabled" ends the emoji session.
                Minecraft.getInstance().execute(() -> {
                    OverlayClient.this.state.setStatus(status, reason);
                    if (status != BridgeClient.Status.ONLINE) Texts.language().offline();
                    // The launcher ended the session because emojis were switched off.
                    if (status == BridgeClient.Status.ENDED && "disabled".equals(reason)) {
                        OverlayClient.this.emojis.endedByLauncher();
                    }
                });
            }

            @Override
            public void onFrame(JsonObject frame) {
                Minecraft.getInstance().execute(() -> OverlayClient.this.handleFrame(frame));
            }
        });
        // Only the emoji bar hears about server joins here; no link question exists to withdraw.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> mc.execute(ChatEmojiBar::serverChanged));
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> {
            bridge.start();
            Shapes.prepare();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            bridge.stop();
            // The store is created before the mode branch, so it is never null here.
            settings.close();
        });
        instance = this;
        LOG.info("Overlay's chat emoji picker on (the overlay itself is off); launcher bridge at 127.0.0.1:{}", config.port());
    }

    /**
     * Follows the lobby's switch to the route's server, when one was asked for.
     */
    private void startRoute() {
        // Without a route from the system property, no route listeners are registered at all.
        if (route == null) return;
        // Lobby messages that RouteMessages accepts as ready move the route on with the current
        // monotonic time.
        RoutePayload.listen(json -> {
            if (RouteMessages.ready(json)) {
                withRoute(r -> r.ready(routeGame, monotonicMs()));
            }
        });
        // Joins, disconnects and ticks all go through withRoute, so they do nothing once the route
        // is finished.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) ->
                mc.execute(() -> withRoute(r -> r.joined(routeGame))));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) ->
                mc.execute(() -> withRoute(r -> r.disconnected(routeGame))));
        ClientTickEvents.END_CLIENT_TICK.register(mc ->
                withRoute(r -> r.tick(routeGame, monotonicMs())));
        LOG.info("Waiting for the lobby to switch to {}", route.name());
    }

    /** Runs a step against the live route, and drops it once it is finished. */
    private void withRoute(java.util.function.Consumer<Route> step) {
        // The listeners stay registered after the route ends; reading the field into a local and
        // checking null keeps them inert once it is cleared.
        Route current = route;
        if (current == null) return;
        step.accept(current);
        // A step that finishes the route clears it and stops the payload listener straight away.
        if (current.finished()) {
            route = null;
            RoutePayload.stopListening();
        }
    }

    /**
     * Adapter handing the route what it needs from the game: the server check, command sending and
     * the travel toast.
     */
    private final Route.Game routeGame = new Route.Game() {
        @Override public boolean onProjects() { return OverlayClient.this.onProjects(); }

        @Override
        public void sendCommand(String command) {
            net.minecraft.client.multiplayer.ClientPacketListener connection =
                    Minecraft.getInstance().getConnection();
            // Without a live connection the command is dropped.
            if (connection != null) connection.sendCommand(command);
        }

        @Override
        public void showTravel(String name) {
            // Travel cards show only with the panel on; picker-only mode has toasts but shows
            // none.
            if (panel && toasts != null) {
                toasts.travel(ToastCard.travel(Texts.str("route.travel", name)),
                        reducedMotion());
            }
        }

        @Override
        public void endTravel() {
            if (panel && toasts != null) toasts.endTravel();
        }
    };

    /**
     * Null before startup completes or when no bridge config was found.
     */
    public static OverlayClient get() {
        return instance;
    }

    public boolean panel() {
        return panel;
    }

    @Override
    public EmojiState emojis() {
        return emojis;
    }

    @Override
    public String serverHost() {
        // Null when the game is on no server.
        ServerTarget here = game.currentServer();
        return here == null ? null : here.host();
    }

    @Override
    public EmojiKey emojiKey() {
        return emojiKey;
    }

    /**
     * Reads emoji key presses every tick, so none are left waiting for a later screen.
     */
    private void emojiKeyTick(Minecraft mc) {
        // All queued clicks are drained each tick, so presses made while a screen was open do not
        // fire later; a click with a screen up, no player or emojis off is simply dropped.
        while (emojiKey.consumeClick()) {
            if (Compat.screen(mc) == null && mc.player != null && emojis.on()) {
                ChatEmojiBar.openPickerOnNextChat();
                Compat.openChat(mc);
            }
        }
    }

    public SettingsList.EmojiSwitch emojiSwitch() {
        // Editable only after the launcher has reported the emoji setting and while the bridge is
        // online.
        return new SettingsList.EmojiSwitch() {
            @Override public boolean on() { return emojis.on(); }

            @Override public boolean editable() { return emojis.heard() && state.online(); }

            @Override
            public void set(boolean next) {
                if (!emojis.heard()) return;
                // Switched only once the launcher has been sent the change.
                if (bridge.send(Protocol.emoji(next))) {
                    emojis.switchTo(next);
                    refreshScreen();
                }
            }
        };
    }

    public OverlayState state() {
        return state;
    }

    public OverlayKey key() {
        return key;
    }

    public BridgeClient bridge() {
        return bridge;
    }

    public ToastLayer toasts() {
        return toasts;
    }

    public CodelessLink link() {
        return link;
    }

    public HostController host() {
        return host;
    }

    public void openWorldSharing(Screen from) {
        // An offline bridge is asked to retry at once before the world page opens.
        if (bridge.status() == BridgeClient.Status.OFFLINE) bridge.retryNow();
        Compat.setScreen(Minecraft.getInstance(), new OverlayScreen(this, OverlayScreen.Page.WORLD, from));
    }

    public void joinWorld(String friendId) {
        // Nothing is recorded if the join request could not be sent.
        if (!bridge.send(Protocol.join(friendId))) return;
        pendingWorld = friendId;
        pendingWorldAt = monotonicMs();
        // The preparing card shows at once; noteWorldConnect later ties the matching connect to
        // this friend.
        toasts.notice(ToastCard.travel(Texts.str("world.join.preparing")), settings.get(), reducedMotion());
    }

    public void meetOnProjects(java.util.List<String> groups) {
        // The meet frame is sent whatever its result, then the game connects to the Projects host;
        // the target has no friend id, so connect sends no join.
        bridge.send(Protocol.hostMeet(groups));
        connect(new gg.melnonix.overlay.ui.panel.JoinScreen.Target(null, "Projects", PROJECTS_HOST, true));
    }

    /** Whether the player is on the server that friend's world connect led to. */
    public boolean inWorldOf(String friendId) {
        // False unless the friend matches the last world connect and that connect's server is
        // known.
        if (friendId == null || !friendId.equals(worldFriend) || worldTarget == null) return false;
        ServerTarget here = game.currentServer();
        return here != null && here.sameServer(worldTarget);
    }

    public void showHostNote(String title, String body, boolean brokenLink, String hintKey, String toastKey) {
        // Not shown while the panel is on the world page.
        if (Compat.screen(Minecraft.getInstance()) instanceof OverlayScreen panel
                && panel.page() == OverlayScreen.Page.WORLD) return;
        // The card carries the key's name and the current hint line, so its hint matches the key
        // settings.
        ToastCard card = ToastCard.host(title, body, brokenLink, hintKey,
                key.keyName(), hintLine());
        toasts.host(card, toastKey, settings.get(), reducedMotion());
    }

    public void showHostFailure(String line) {
        // Nothing shows while any panel is open, whatever page it is on.
        if (Compat.screen(Minecraft.getInstance()) instanceof OverlayScreen) return;
        showHostNote(line, null, true, null, "host-failed");
    }

    public OverlaySettings settings() {
        return settings.get();
    }

    public void updateSettings(UnaryOperator<OverlaySettings> change) {
        // The old settings are kept so the change can be compared after saving.
        OverlaySettings before = settings.get();
        settings.set(change.apply(before));
        // Cards are resent only when the off groups changed; other setting changes leave the
        // launcher's cards alone.
        if (!before.offGroups().equals(settings.get().offGroups())) sendCards();
        if (Compat.screen(Minecraft.getInstance()) instanceof OverlayScreen panel) panel.settingsChanged(settings.get());
    }

    public boolean reducedMotion() {
        // Either the player's setting or the launcher's state turns reduced motion on.
        return settings.get().reduceMotion() || state.reducedMotion();
    }

    public OverlayScreen.Page lastPage() {
        return lastPage;
    }

    public void rememberPage(OverlayScreen.Page page) {
        lastPage = page;
    }

    public int pickerTab() {
        return pickerTab;
    }

    public void rememberPickerTab(int tab) {
        pickerTab = tab;
    }

    public void rememberConversation(String id) {
        lastConversation = id;
    }

    /** The page to open on, when a recent toast pointed at one. */
    public OverlayScreen.Page toastPage() {
        // Wall clock is used, as in toastPressed and showToast; a toast clicked 29,999 ms ago
        // still counts, one clicked 30,000 ms ago does not.
        return lastToastPage != null && System.currentTimeMillis() - lastToastPageAt < RECENT_TOAST_MS
                ? lastToastPage : null;
    }

    public String preferredConversation() {
        // A recent toast's conversation wins over the last one opened.
        long now = System.currentTimeMillis();
        // Null when neither a recent toast nor an opened conversation is known.
        return lastToastConversation != null && now - lastToastAt < RECENT_TOAST_MS ? lastToastConversation : lastConversation;
    }

    private void tick(Minecraft mc) {
        // The latch is released once the key is no longer physically held, which lets the next
        // press toggle again.
        if (keyLatch.held() && !key.heldNow()) keyLatch.released();
        // Checked every tick so a change of text focus reaches the launcher even without a screen
        // change.
        lookTextFocus();
        while (key.consumeClick()) keyInGame();

        // Emoji clicks are handled after panel clicks in the same tick.
        emojiKeyTick(mc);

        // The level edge is checked once per tick against hadLevel.
        boolean hasLevel = mc.level != null;
        if (hadLevel != hasLevel) {
            // The cards sent depend on whether a world is loaded.
            sendCards();
        }
        // On leaving a world, toasts are reset, sticker and avatar art released and the ring toast
        // forgotten.
        if (hadLevel && !hasLevel) {
            toasts.reset();
            gg.melnonix.overlay.stickers.StickerArt.releaseAll();
            gg.melnonix.overlay.ui.Avatars.releaseAll();
            ringShown = null;
        }
        // The load edge restarts warming; warmFonts may restart it again when the gui scale
        // changes.
        if (!hadLevel && hasLevel) {
            // A world has loaded: start warming the fonts.
            warmIndex = 0;
        }
        hadLevel = hasLevel;

        // Resume is dropped once it has nothing pending.
        if (resume != null) {
            resume.tick(game, WorldResume.frames(), monotonicMs());
            if (resume.pending() == null) resume = null;
        }
        // The connector, host and link are all driven from this one tick, after the level edges
        // have been handled.
        connector.tick(monotonicMs());
        host.tick(mc);

        // Keeps the ring toast in step with the rings still open.
        if (ringShown != null || !voice.rings(System.currentTimeMillis()).isEmpty()) syncRing();

        // Link questions open only from here, after the connector and host have run.
        tickLink(mc);

        Shapes.prepare();

        // Sticker art ticks on monotonic time and avatars through the bridge, then a few more
        // glyphs are warmed.
        gg.melnonix.overlay.stickers.StickerArt.tick(monotonicMs());
        gg.melnonix.overlay.ui.Avatars.tick(bridge);

        warmFonts(mc);
    }

    private void tickLink(Minecraft mc) {
        // The link ticks every time; a question is only looked for while it waits for a screen.
        long now = monotonicMs();
        link.tick(now);
        if (!link.waitingForScreen()) return;
        // A link question opens only in game, on the Projects server, with no screen up.
        boolean free = Compat.screen(mc) == null && mc.level != null && mc.player != null
                && !Compat.overlayShowing(mc) && onProjects();
        // takeQuestion gets the free flag and the time; a screen opens only when it returns a
        // question.
        gg.melnonix.overlay.link.LinkMessages.Question question = link.takeQuestion(now, free);
        if (question != null) {
            Compat.setScreen(mc, new gg.melnonix.overlay.ui.panel.DiscordLinkScreen(this, question));
        }
    }

    private void onLinkMessage(String json) {
        long now = monotonicMs();
        // Each message is read into one of three kinds; an Ask also passes the player's name and
        // whether the launcher is online and has the "link" feature.
        switch (gg.melnonix.overlay.link.LinkMessages.read(json)) {
            case gg.melnonix.overlay.link.LinkMessages.Ask ask ->
                    link.onAsk(now, onProjects(), Minecraft.getInstance().getUser().getName(), state.online() && state.has("link"));
            case gg.melnonix.overlay.link.LinkMessages.Question question ->
                    link.onQuestion(now, question, onProjects());
            // Any other message is ignored.
            case gg.melnonix.overlay.link.LinkMessages.Other other -> { }
        }
    }

    /** Withdraws the link question when the server is left. */
    private void leftServer() {
        // Also called on every join, so a question from the previous server is withdrawn before
        // the new one arrives.
        link.onLeave();
        if (Compat.screen(Minecraft.getInstance()) instanceof gg.melnonix.overlay.ui.panel.DiscordLinkScreen screen) {
            screen.withdraw();
        }
    }

    public void answerLink(gg.melnonix.overlay.link.LinkMessages.Question question, boolean ok) {
        link.answer(question, ok);
    }

    public void dismissLink(gg.melnonix.overlay.link.LinkMessages.Question question) {
        link.dismissed(question);
    }

    /**
     * Measures the next chunk of WARM in every font face.
     */
    private void warmFonts(Minecraft mc) {
        // A scale change restarts warming at 0 inside a world, or marks it done outside one, so
        // the next world load starts it again.
        int scale = mc.getWindow().getGuiScale();
        if (scale != warmScale) {
            warmScale = scale;
            // A new gui scale needs the glyphs built again.
            warmIndex = mc.level != null ? 0 : -1;
        }
        // Warming waits while no world is loaded, even if an index is set.
        if (warmIndex < 0 || mc.level == null) return;
        // With warmIndex at 0 the chunk is characters 0–17 and warmIndex becomes 18; the last
        // chunk may be shorter, after which warmIndex is -1.
        int end = Math.min(WARM.length(), warmIndex + WARM_PER_TICK);
        String chunk = WARM.substring(warmIndex, end);
        for (Fonts.Face face : Fonts.Face.values()) {
            // Every face measures the same chunk, so all faces finish on the same tick.
            Fonts.get(face).width(chunk);
        }
        warmIndex = end >= WARM.length() ? -1 : end;
    }

    /** Opens the panel, or closes it if it is open; does nothing over another screen. */
    public void togglePanel() {
        // Toggling skips the key latch, unlike the key paths.
        Minecraft mc = Minecraft.getInstance();
        if (Compat.screen(mc) instanceof OverlayScreen screen) {
            screen.close();
            return;
        }
        if (Compat.screen(mc) != null) return;
        openPanel();
    }

    private void openPanel() {
        // An offline bridge is told to retry before the panel opens, so the panel can show the
        // reconnect.
        if (bridge.status() == BridgeClient.Status.OFFLINE) {
            bridge.retryNow();
        }
        Compat.setScreen(Minecraft.getInstance(), new OverlayScreen(this));
    }

    private void keyInGame() {
        // Every key path first asks the latch; a refused press changes nothing.
        if (!keyLatch.accepts()) return;

        net.minecraft.client.gui.screens.Screen on = Compat.screen(Minecraft.getInstance());
        // Closing reports the key's held state to the latch; with another screen up nothing
        // happens here, as keyOnScreen handles those screens.
        if (on instanceof OverlayScreen screen) {
            screen.close();
            keyLatch.toggled(key.heldNow());
        } else if (on == null) {
            openPanel();
            keyOpenedPanel();
        }
    }

    /** Called by the panel when its key is pressed while it is open. */
    public void keyInPanel(OverlayScreen screen) {
        // Closing from inside the panel goes through the same latch as the in-game key.
        if (keyLatch.accepts()) {
            screen.close();
            keyLatch.toggled(key.heldNow());
        }
    }

    public void keyReleased() {
        keyLatch.released();
    }

    /**
     * The panel was opened by key: records the first use of the key, and whether
     * fn was needed for it.
     */
    private void keyOpenedPanel() {
        // Runs for every key opening; the settings change happens only on the first use.
        keyLatch.toggled(key.heldNow());
        if (!settings.get().keyUsed()) {
            boolean withFn = KeyHint.openedWithFn(mac, macFnAt, monotonicMs());
            // fnNeeded is combined with OR, so an earlier true is never cleared here.
            updateSettings(s -> s.withKeyUsed(true).withFnNeeded(s.fnNeeded() || withFn));
        }
    }

    /**
     * Lets the key open the panel from pause, chat, container and menu screens,
     * and makes toasts clickable over the chat.
     */
    private void attachKey(net.minecraft.client.gui.screens.Screen screen) {
        // Returning false from allowKeyPress stops the screen from handling the key, so a press
        // that opens the panel is not also seen by the screen.
        if (screen instanceof PauseScreen || screen instanceof ChatScreen
                || screen instanceof AbstractContainerScreen || isMenu(screen)) {
            ScreenKeyboardEvents.allowKeyPress(screen).register((s, event) -> !keyOnScreen(s, event));
        }
        if (screen instanceof ChatScreen) {
            // Clicks on a toast over chat are consumed; the pointer cursor shows while the mouse
            // is over one.
            ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> !toastPressed(event));
            ScreenEvents.afterExtract(screen).register((s, g, mouseX, mouseY, tickDelta) -> {
                if (toasts.pointing(mouseX, mouseY)) {
                    g.requestCursor(com.mojang.blaze3d.platform.cursor.CursorTypes.POINTING_HAND);
                }
            });
        }
    }

    /** The title, multiplayer and world selection screens. */
    private static boolean isMenu(net.minecraft.client.gui.screens.Screen screen) {
        // Pause and these menu screens are passed to the panel as the screen it opens from.
        return screen instanceof net.minecraft.client.gui.screens.TitleScreen
                || screen instanceof net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
                || screen instanceof net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
    }

    private boolean keyOnScreen(net.minecraft.client.gui.screens.Screen screen, KeyEvent event) {
        // Other keys return false and reach the screen as usual.
        if (!key.opensFrom(event)) return false;
        // Swallowed even when the latch refuses it.
        if (!keyLatch.accepts()) return true;
        // Pause and menu screens stay beneath the opened panel; chat and container screens are
        // replaced.
        if (screen instanceof PauseScreen || isMenu(screen)) {
            openPanelFrom(screen);
        } else {
            // Container screens are closed first.
            if (screen instanceof AbstractContainerScreen) screen.onClose();
            openPanel();
        }
        // Counts as a key opening: latch state and first-use recording.
        keyOpenedPanel();
        return true;
    }

    /** A left click on a toast opens the panel where the toast points. */
    private boolean toastPressed(MouseButtonEvent event) {
        // Only the left button, number 0, acts on toasts.
        if (event.button() != 0) return false;
        // Clicks outside every toast pass through to the chat screen.
        ToastCard card = toasts.cardAt(event.x(), event.y());
        if (card == null) return false;

        // A message or call toast also sets the panel to reopen on the chats page.
        if (card.conversation() != null) {
            lastToastConversation = card.conversation();
            lastToastAt = System.currentTimeMillis();
            if (card.kind() == ToastCard.Kind.MESSAGE || card.kind() == ToastCard.Kind.CALL) {
                lastPage = OverlayScreen.Page.CHATS;
            }
        }

        // Social toasts point at chats when they carry a conversation, otherwise at friends.
        if (card.kind() == ToastCard.Kind.SOCIAL) {
            lastToastPage = card.conversation() != null ? OverlayScreen.Page.CHATS : OverlayScreen.Page.FRIENDS;
            lastToastPageAt = System.currentTimeMillis();
        }
        // Returns true so the chat screen does not also handle the click.
        openPanel();
        return true;
    }

    public void panelOpened() {
        // A swap is neither an open nor a close.
        if (swappingPanel) return;
        // Toasts are cleared and the launcher told the panel is open, both skipped during a swap.
        toasts.clear();
        bridge.send(Protocol.panel(true));
    }

    public void panelClosed() {
        // A swap skips this too, so the launcher sees one continuous open panel.
        if (swappingPanel) return;
        bridge.send(Protocol.panel(false));
        // Typing is cleared and typedIn forgotten, so reopening sends typing on the first
        // keystroke.
        state.clearTyping();
        typedIn = null;
    }

    /** A conversation was hidden while the panel stays open. */
    public void conversationHidden() {
        // The launcher hears the panel closed while the screen stays up; typedIn is kept.
        bridge.send(Protocol.panel(false));
        state.clearTyping();
    }

    /**
     * True only inside swapPanel; panelOpened and panelClosed return early while it is set.
     */
    private boolean swappingPanel;

    /**
     * Replaces the open panel with another without telling the launcher that
     * the panel closed and opened.
     */
    public void swapPanel(OverlayScreen next) {
        // The finally block resets the flag even if setScreen throws, so later real opens and
        // closes still reach the launcher.
        swappingPanel = true;
        try {
            Compat.setScreen(Minecraft.getInstance(), next);
        } finally {
            swappingPanel = false;
        }
    }

    public SettingsList.Languages languages() {
        return new SettingsList.Languages() {
            @Override public Language current() { return Texts.current(); }
            // Editable only when the language allows it and the bridge is online.
            @Override public boolean editable() { return Texts.language().editable() && state.online(); }
            @Override public void pick(Language language) { pickLanguage(language); }
        };
    }

    public void pickLanguage(Language language) {
        // pick returns null when nothing should be sent, and then no frame goes out.
        String code = Texts.language().pick(language, monotonicMs());
        if (code != null) bridge.send(Protocol.lang(code));
    }

    public void openConversation(String conversation) {
        // Remembered locally whether or not the frame is sent.
        lastConversation = conversation;
        bridge.send(Protocol.openConversation(conversation));
    }

    public void sendChat(String conversation, String text) {
        sendChat(conversation, text, null);
    }

    public void sendChat(String conversation, String text, OverlayState.Reply reply) {
        // A reply with sid 0 or less is treated as none: quoted stays 0 and no reply is stored.
        long quoted = reply == null ? 0 : reply.sid();
        // The pending line is added before sending so it shows at once; a failed send marks it
        // failed with the reason "offline".
        String id = state.addPending(conversation, text, null, quoted > 0 ? reply : null, System.currentTimeMillis());
        if (!bridge.send(Protocol.send(id, conversation, text, quoted))) {
            state.markFailed(id, "offline");
        }
        // The send ends typing, so the next keystroke sends typing again without waiting.
        typedIn = null;
        refreshScreen();
    }

    public void sendSticker(String conversation, String tag, OverlayState.Reply reply) {
        long quoted = reply == null ? 0 : reply.sid();
        // A sticker is a pending line with empty text and the sticker tag.
        String id = state.addPending(conversation, "", tag, quoted > 0 ? reply : null, System.currentTimeMillis());
        if (!bridge.send(Protocol.sendSticker(id, conversation, tag, quoted))) {
            state.markFailed(id, "offline");
        }
        // Remembered as a recently used sticker.
        updateSettings(s -> s.withStickerUsed(tag));
        refreshScreen();
    }

    public void react(String conversation, OverlayState.ChatLine line, String emoji, String name, boolean add) {
        // Refused here past 10 kinds of reaction, or 5 of one's own.
        long now = System.currentTimeMillis();
        // For example, a line with 10 reaction kinds refuses a new emoji, but adding to an
        // existing kind still passes this check.
        if (add && line.reaction(name) == null && line.reactions.size() >= 10) {
            state.note(conversation, "react.kinds", now);
            refreshScreen();
            return;
        }
        // Removals are never limited; only adding past 5 own reactions is refused.
        if (add && line.ownReactions() >= 5) {
            state.note(conversation, "react.full", now);
            refreshScreen();
            return;
        }

        // A failed send leaves a note in the conversation and changes nothing else.
        if (!bridge.send(Protocol.react(conversation, line.sid, emoji, add))) {
            state.note(conversation, "react.failed", now);
        }
        refreshScreen();
    }

    public void typing(String conversation) {
        long now = monotonicMs();
        boolean sameConversation = conversation.equals(typedIn);
        // With a typing frame sent at 1000 ms, a keystroke at 3000 ms is skipped and one at 5000
        // ms sends again; a different conversation sends at once.
        if (sameConversation && now - typedAt < TYPING_EVERY_MS) return;
        // Remembered only once sent, so a failed send is tried again on the next keystroke.
        if (bridge.send(Protocol.typing(conversation))) {
            typedIn = conversation;
            typedAt = now;
        }
    }

    public void answer(String callId, String mode) {
        bridge.send(Protocol.answer(callId, mode));
    }

    public void inviteFriend(String friendId) {
        friendAction(friendId, Protocol.invite(friendId), "invite_failed");
    }

    public void openDiscord(String friendId) {
        friendAction(friendId, Protocol.discord(friendId), "failed");
    }

    public void openDiscord(String id, String name) {
        personAction(id, name, null, Protocol.discord(id), "failed");
    }

    public void unfriend(String friendId) {
        friendAction(friendId, Protocol.unfriend(friendId), "failed");
    }

    public void block(String friendId) {
        friendAction(friendId, Protocol.block(friendId), "failed");
    }

    public void block(String id, String name) {
        personAction(id, name, null, Protocol.block(id), "failed");
    }

    public void report(String id, String category, String contact, boolean withBlock) {
        // Recorded as sent before the frame goes out, whatever the send result.
        state.reportSent(id, withBlock);
        OverlayState.Friend who = state.friend(id);
        // Someone who is no friend takes the name given to reportingAbout.
        personAction(id, who == null ? reportName(id) : who.name(), null, Protocol.report(id, category, contact, withBlock), "report_failed");
    }

    /**
     * A friend not in the state gets an empty name for notes.
     */
    private void friendAction(String friendId, JsonObject frame, String failedKey) {
        OverlayState.Friend who = state.friend(friendId);
        personAction(friendId, who == null ? "" : who.name(), null, frame, failedKey);
    }

    private void personAction(String friendId, String who, String effect, JsonObject frame, String failedKey) {
        // The action is recorded before sending; a failed send adds an error note with the failure
        // key.
        state.actionSent(friendId, who, effect);
        if (!bridge.send(frame)) {
            state.personNote(failedKey, who, true, System.currentTimeMillis());
        }
        refreshScreen();
    }

    /** Who is being reported, and the name to show for them. */
    private String reportedId;
    private String reportedName = "";

    public void reportingAbout(String id, String name) {
        reportedId = id;
        // A null name is stored as empty.
        reportedName = name == null ? "" : name;
    }

    private String reportName(String id) {
        // The stored name is used only when the id matches the last reportingAbout call.
        return id.equals(reportedId) ? reportedName : "";
    }

    public void favorite(String friendId, boolean favorite) {
        markAction(friendId, Protocol.favorite(friendId, favorite), favorite ? "favorited" : "unfavorited");
    }

    public void alert(String friendId, boolean on) {
        markAction(friendId, Protocol.alert(friendId, on), on ? "alert_on" : "alert_off");
    }

    private void markAction(String friendId, JsonObject frame, String sentKey) {
        OverlayState.Friend friend = state.friend(friendId);
        String who = friend == null ? "" : friend.name();
        state.actionSent(friendId, who, null);
        // Unlike personAction, a note is always left: the sent key on success, "failed" as an
        // error otherwise.
        boolean sent = bridge.send(frame);
        state.personNote(sent ? sentKey : "failed", who, !sent, System.currentTimeMillis());
        refreshScreen();
    }

    public void moveFriend(String friendId, String category, String label) {
        OverlayState.Friend friend = state.friend(friendId);
        // The label is passed as the action's effect, as are the crew and category names in the
        // methods below.
        personAction(friendId, friend == null ? "" : friend.name(), label,
                Protocol.move(friendId, category), "failed");
    }

    public void crewInvite(String friendId, String crewId, String crewName) {
        OverlayState.Friend friend = state.friend(friendId);
        personAction(friendId, friend == null ? "" : friend.name(), crewName,
                Protocol.crewInvite(friendId, crewId), "failed");
    }

    public void addCrewmate(String friendId, String name) {
        personAction(friendId, name, null, Protocol.addFriend(friendId), "failed");
    }

    public void moveToNewCategory(String friendId, String categoryName) {
        OverlayState.Friend friend = state.friend(friendId);
        personAction(friendId, friend == null ? "" : friend.name(), categoryName,
                Protocol.moveToNew(friendId, categoryName), "failed");
    }

    public void crewModerator(String crewId, String friendId, String who, boolean grant) {
        // The effect is "on" when granting and "off" when revoking.
        personAction(friendId, who, grant ? "on" : "off",
                Protocol.crewModerator(crewId, friendId, grant), "failed");
    }

    public void crewLead(String crewId, String friendId, String who) {
        personAction(friendId, who, null, Protocol.crewLead(crewId, friendId), "failed");
    }

    public void crewRemove(String crewId, String friendId, String who) {
        personAction(friendId, who, null, Protocol.crewRemove(crewId, friendId), "failed");
    }

    public void answerRequest(String friendId, String who, boolean accept) {
        // A second answer is ignored while one is in flight.
        if (state.answering(friendId)) return;
        state.answered(friendId);
        personAction(friendId, who, null, Protocol.request(friendId, accept), "failed");
    }

    public void chooseStatus(String text, String visibility) {
        if (!bridge.send(Protocol.status(text, visibility))) {
            // A failed status send leaves an error note.
            state.personNoteText(Texts.str("people.note.failed"), true, System.currentTimeMillis());
        }
        refreshScreen();
    }

    /** Opens the panel over another screen. */
    public void openPanelFrom(net.minecraft.client.gui.screens.Screen from) {
        if (bridge.status() == BridgeClient.Status.OFFLINE) bridge.retryNow();
        // A null page lets the panel choose where to open.
        Compat.setScreen(Minecraft.getInstance(), new OverlayScreen(this, null, from));
    }

    public void retry() {
        // Status shows connecting at once, before the bridge reports.
        state.setStatus(BridgeClient.Status.CONNECTING, null);
        bridge.retryNow();
        refreshScreen();
    }

    /** Whether the current server is the Projects server. */
    public boolean onProjects() {
        // False when on no server.
        ServerTarget here = game.currentServer();
        return here != null && here.projects();
    }

    public boolean onServer(String address) {
        ServerTarget here = game.currentServer();
        return here != null && here.sameServer(ServerTarget.parse(address));
    }

    public void connect(JoinScreen.Target target) {
        // parse returns null for an address that is not valid.
        ServerTarget here = ServerTarget.parse(target.host());
        if (here == null) { LOG.warn("Not joining: the address is not valid"); return; }
        // The connector refuses while the game is busy; no join frame is then sent.
        if (!connector.go(here, monotonicMs())) { LOG.info("Not joining now: the game is loading, saving or connecting"); return; }
        // The join frame goes out only after the connect has started, and only for a friend's
        // target.
        if (target.friendId() != null) bridge.send(Protocol.join(target.friendId()));
    }

    public Connector connector() {
        return connector;
    }

    /**
     * Order matters: emojis in both modes, then in full mode keys-guard, voice, host, connect and
     * link frames, and only the rest reach OverlayState.
     */
    public void handleFrame(JsonObject frame) {
        // Emoji frames are read even when the panel is off.
        if ("emojis".equals(Protocol.type(frame))) {
            emojis.apply(frame);
            refreshScreen();
            return;
        }
        // Without the panel only the welcome is read besides the emojis.
        if (!panel) {
            // Picker-only mode reads the welcome's language and status into state and ignores
            // every other frame.
            if ("welcome".equals(Protocol.type(frame))) {
                Texts.language().welcome(Protocol.str(frame, "lang", null));
                state.apply(frame, System.currentTimeMillis());
            }
            return;
        }

        // Asks the guard to report text focus, then reports at once.
        if ("keys-guard".equals(Protocol.type(frame))) {
            textFocus.ask();
            lookTextFocus();
            return;
        }
        // Voice frames it takes stop here.
        if (voice.apply(frame)) {
            onVoice();
            refreshScreen();
            return;
        }
        // Frames the host controller takes stop here.
        if (host.onFrame(frame)) {
            return;
        }

        switch (Protocol.type(frame)) {
            case "connect" -> {
                // The world-friend check runs before the connector acts on the frame.
                noteWorldConnect(frame);
                connector.request(frame, monotonicMs());
                return;
            }
            // A link offer takes nonce, name and expiry, defaulting to empty strings and 0.
            case "link-offer" -> { link.onOffer(Protocol.str(frame, "nonce", ""), Protocol.str(frame, "name", ""), Protocol.num(frame, "expiresAt", 0), System.currentTimeMillis()); return; }
            case "link-clear" -> { link.onClear(); return; }
            case "avatar" -> { gg.melnonix.overlay.ui.Avatars.onFrame(frame); return; }
            default -> { }
        }

        // The welcome's language is applied before the state reads the frame.
        if ("welcome".equals(Protocol.type(frame))) {
            Texts.language().welcome(Protocol.str(frame, "lang", null));
        }

        // The host view before the frame is kept so mirrorChanged can compare it with the view
        // after.
        OverlayState.HostView hostBefore = state.host();
        OverlayState.ToastRequest toast = state.apply(frame, System.currentTimeMillis());
        if (toast != null) {
            showToast(toast);
        }
        host.mirrorChanged(hostBefore, state.host());
        // Cards are sent after the welcome is applied, so sendCards reads state this frame set.
        if ("welcome".equals(Protocol.type(frame))) {
            sendCards();
        }

        refreshScreen();
    }

    /** Sends a press once; the state refuses it while the same press is pending. */
    private void press(String reply, String id, String who, String conversation, String done, JsonObject frame) {
        // A duplicate press is refused before any frame is sent.
        if (!state.pressed(reply, id, who, conversation, done)) return;
        // A failed send reverts the press in the state with the current time.
        if (!bridge.send(frame)) state.pressFailed(reply, id, System.currentTimeMillis());
        refreshScreen();
    }

    public void cancelRequest(String friendId, String who) {
        press("cancel-request", friendId, who, null, "request_canceled", Protocol.cancelRequest(friendId));
    }

    public void unblock(String friendId, String who) {
        press("unblock", friendId, who, null, "unblocked", Protocol.unblock(friendId));
    }

    public void find(String code) {
        state.clearFound();
        if (!bridge.send(Protocol.find(code))) {
            state.personNote("failed", "", true, System.currentTimeMillis());
        }
        refreshScreen();
    }

    public void addCode(String friendId, String who) {
        press("add-code", friendId, who, null, "now_friends", Protocol.addCode(friendId));
    }

    public void answerInvite(String crewId, String who, boolean accept) {
        // Declining passes no done note.
        press("crew-answer", crewId, who, null, accept ? "crew_joined" : null, Protocol.crewAnswer(crewId, accept));
    }

    public void answerAsk(String crewId, String friendId, String who, boolean accept) {
        // Crew and friend ids are joined into one press id, so asks from different friends to one
        // crew are tracked apart.
        press("crew-ask", crewId + ":" + friendId, who, null, accept ? "crew_ask_taken" : null, Protocol.crewAsk(crewId, friendId, accept));
    }

    public void joinCrew(String code, String crewName) {
        press("crew-join", code, crewName, null, "crew_joined", Protocol.crewJoin(code));
    }

    public void callCrew(String crewId, String crewName, String conversation) {
        press("crew-call", crewId, crewName, conversation, "crew_called", Protocol.crewCall(crewId));
    }

    public void answerPlan(String plan, String answer) {
        press("plan-answer", plan, "", null, null, Protocol.planAnswer(plan, answer));
    }

    public void makePlan(String crewId, long at, String note, String when) {
        press("plan-make", crewId, when, null, "plan_made", Protocol.planMake(crewId, at, note));
    }

    public void editMessage(String conversation, long sid, String text) {
        // The message's sid serves as the press id.
        press("edit", Long.toString(sid), "", conversation, null, Protocol.edit(conversation, sid, text));
    }

    public void deleteMessage(String conversation, long sid) {
        press("delete", Long.toString(sid), "", conversation, null, Protocol.delete(conversation, sid));
    }

    public void deleteRoomMessage(String conversation, String id) {
        press("room-delete", id, "", conversation, null, Protocol.roomDelete(conversation, id));
    }

    public void reportRoomMessage(String conversation, String id, String reason, String note) {
        press("room-report", id, "", conversation, "reported", Protocol.roomReport(conversation, id, reason, note));
    }

    /** Copies a message's text; deleted messages, stickers and blank text are left alone. */
    public void copyMessage(OverlayState.ChatLine line) {
        // Null, deleted, sticker and blank lines are left alone.
        if (line == null || line.deleted || line.sticker != null || line.text == null || line.text.isBlank()) return;
        Minecraft.getInstance().keyboardHandler.setClipboard(line.text);
        state.personNote("copied", "", false, System.currentTimeMillis());
        refreshScreen();
    }

    public void setNotify(String key, boolean on) {
        // The preference changes locally whether or not the frame is sent.
        state.setPref(key, on);
        bridge.send(Protocol.notifySet(key, on));
        refreshScreen();
    }

    public void sendCards() {
        // Nothing is sent until the state reports cards support.
        if (!state.cards2()) return;
        boolean world = Minecraft.getInstance().level != null;
        // In a world the player's off groups are sent; outside one, ALL_CARDS.
        bridge.send(Protocol.cards(world ? settings.get().offGroups() : OverlaySettings.ALL_CARDS));
    }

    public void copyCode() {
        String code = state.myCode();
        // An empty code copies nothing.
        if (code.isEmpty()) return;
        Minecraft.getInstance().keyboardHandler.setClipboard(code);
        state.personNote("code_copied", "", false, System.currentTimeMillis());
        refreshScreen();
    }

    /** A labelled connect soon after a join request is taken to lead to that friend's world. */
    private void noteWorldConnect(JsonObject frame) {
        String label = Protocol.str(frame, "label", "");
        // Unlabelled connects, no pending join, or more than 900,000 ms since the request leave
        // the state untouched; a join at 0 ms and a labelled connect at 600,000 ms match.
        if (label.isEmpty() || pendingWorld == null || monotonicMs() - pendingWorldAt > 900_000L) return;
        worldFriend = pendingWorld;
        // A missing port reads as -1.
        worldTarget = ServerTarget.of(Protocol.str(frame, "host", null), Protocol.num(frame, "port", -1L));
        // Cleared so only the first matching connect is tied to the friend.
        pendingWorld = null;
    }

    private void onBridgeStatus(BridgeClient.Status status, String reason) {
        // The host hears the status before the state.
        host.onBridgeStatus(status);
        state.setStatus(status, reason);
        // Every status except ONLINE clears the transient state: toasts, voice, rings, the link
        // offer, avatars and text focus.
        if (status != BridgeClient.Status.ONLINE) {
            Texts.language().offline();
            toasts.clear();
            voice.clear();
            voiceHud.clear();
            ringShown = null;
            ringsSeen.clear();
            link.onClear();
            Avatars.offline();
            textFocus.reset();
        }
        refreshScreen();
    }

    private void showToast(OverlayState.ToastRequest toast) {
        Minecraft mc = Minecraft.getInstance();
        // The open panel, or null, decides where the toast may point and whether it shows over the
        // panel.
        OverlayScreen panel = Compat.screen(mc) instanceof OverlayScreen s ? s : null;
        OverlayState.Conversation conv = state.conversation(toast.conversation());
        if (toast.conversation() != null) {
            lastToastConversation = toast.conversation();
            lastToastAt = System.currentTimeMillis();
        }
        // Every toast resets the toast page; only a social toast the settings show sets it again.
        lastToastPage = null;
        if (ToastCard.kindOf(toast.kind()) == ToastCard.Kind.SOCIAL && settings.get().showsKind(toast.kind())) {
            lastToastPage = toast.conversation() != null ? OverlayScreen.Page.CHATS : OverlayScreen.Page.FRIENDS;
            lastToastPageAt = System.currentTimeMillis();
        }
        // Passes whether the conversation is a crew's, the panel's open conversation, and the
        // unread count of a room.
        toasts.show(toast, conv != null && conv.crew(), panel == null ? null : panel.openConversation(), panel != null,
                settings.get(), key.keyName(), hintLine(), reducedMotion(), state.roomUnread(toast.conversation()));
    }

    public VoiceState voice() {
        return voice;
    }

    private void onVoice() {
        // The hud gets the current room, speakers and the player's own entry; no room clears it.
        long now = monotonicMs();
        VoiceState.Room room = voice.room();
        voiceHud.speaking(room, voice.speakers(), now);
        voiceHud.me(room == null ? null : room.me(), now);
        if (room == null) voiceHud.clear();
        // Notices are drained until none is left; ones with no text are skipped.
        for (VoiceState.Notice notice = voice.takeNotice(); notice != null; notice = voice.takeNotice()) {
            String text = VoiceWords.notice(notice);
            if (text != null) voiceNote(text, VoiceWords.noticeError(notice));
        }
        VoiceState.Result result = voice.takeResult();
        if (result != null) {
            String name = voiceNames.getOrDefault(result.who(), "");
            // A successful kick is shown; a failed share hold uses holdAsked to choose between the
            // pause and resume note.
            if (result.ok() && result.act().equals("kick")) {
                voiceNote(Texts.str("voice.person.kicked", VoiceState.shown(name, VoiceWords.WORDS)), false);
            } else if (!result.ok() && result.act().equals("share-hold")) {
                voiceNote(Texts.str(holdAsked ? "share.note.pause_failed" : "share.note.resume_failed"), true);
            } else if (!result.ok()) {
                // Other failures show a refusal only when VoiceWords gives text for the reason.
                String text = VoiceWords.refusal(result.reason(), name);
                if (text != null) voiceNote(text, true);
            }
        }
        // Rings may have changed with this frame, so the toast is brought in step.
        syncRing();
    }

    /** A voice note goes on the open panel, or on a toast when the panel is closed. */
    private void voiceNote(String text, boolean error) {
        // With any panel open, the note goes into the state for the panel to show.
        if (Compat.screen(Minecraft.getInstance()) instanceof OverlayScreen) {
            state.personNoteText(text, error, System.currentTimeMillis());
        } else {
            toasts.voiceNote(ToastCard.note(text), settings.get(), reducedMotion());
        }
    }

    /**
     * Shows the first ring not yet seen as a toast while the panel is closed,
     * and repeats the ring sound while it shows.
     */
    private void syncRing() {
        // Rings are read on wall-clock time, the ring sound on monotonic time.
        long wall = System.currentTimeMillis();
        List<VoiceState.Ring> rings = voice.rings(wall);
        OverlayScreen panel = Compat.screen(Minecraft.getInstance()) instanceof OverlayScreen s ? s : null;
        boolean panelOpen = panel != null;
        String inPanel = panelOpen ? panel.shownRing() : null;
        // A ring first seen in the panel sounds once, unless its toast already showed.
        if (inPanel != null && ringsSeen.add(inPanel) && !inPanel.equals(ringShown) && voice.sound()) {
            // add returns true only the first time a room is seen, and the sound is skipped when
            // that ring's toast already showed or voice sound is off.
            Sounds.play(Sounds.Cue.CALL, settings.get(), monotonicMs());
        }
        // Rooms whose ring has ended leave the set, so it holds only open rings.
        ringsSeen.removeIf(room -> voice.ring(room) == null);
        VoiceState.Ring want = null;
        // The toast shows only with the panel closed, and for the first ring not yet seen, in the
        // order voice.rings gives.
        if (!panelOpen) {
            for (VoiceState.Ring ring : rings) {
                if (!ringsSeen.contains(ring.room())) {
                    want = ring;
                    break;
                }
            }
        }
        String wantRoom = want == null ? null : want.room();
        // A change of ring ends the old toast under its key before any new one is considered.
        if (!Objects.equals(wantRoom, ringShown)) {
            if (ringShown != null) {
                toasts.endRing(RING_KEY + ringShown);
            }
            ringShown = null;
            // The toast lasts until the ring's end time; ringShown is set only if the toast layer
            // took the card.
            if (want != null && toasts.ringable()) {
                ToastCard card = ToastCard.ring(want.name(), want.from(),
                        want.with().isEmpty() ? null : VoiceWords.names(want.with()), key.keyName(), hintLine());
                if (toasts.ring(card, RING_KEY + want.room(), want.until() - wall, settings.get(), reducedMotion())) {
                    ringShown = want.room();
                    // Zero makes the sound play on this same call.
                    ringSoundAt = 0L;
                }
            }
        }
        if (ringShown != null && voice.sound()) {
            long now = monotonicMs();
            // With a sound at 10,000 ms, a sync at 13,000 ms stays quiet and one at 14,000 ms
            // plays it again.
            if (ringSoundAt == 0L || now - ringSoundAt >= RING_EVERY_MS) {
                ringSoundAt = now;
                Sounds.play(Sounds.Cue.CALL, settings.get(), now);
            }
        }
    }

    public void voiceMute(boolean on) {
        voiceSend(Protocol.voiceMute(on));
    }

    public void voiceDeaf(boolean on) {
        voiceSend(Protocol.voiceDeaf(on));
    }

    public void voiceLeave() {
        voiceSend(Protocol.voiceLeave());
    }

    public void voiceShareGame() {
        voiceSend(Protocol.voiceShareGame());
    }

    public void voiceShareStop(int n) {
        voiceSend(Protocol.voiceShareStop(n));
    }

    /** Whether the last share hold asked for a pause, for the note if it fails. */
    private boolean holdAsked;

    public void voiceShareHold(int n, boolean on) {
        // Stored before sending, so a later failed result can name the action asked for.
        holdAsked = on;
        voiceSend(Protocol.voiceShareHold(n, on));
    }

    /**
     * Keeps the last reported text focus; onBridgeStatus resets it when the bridge goes offline.
     */
    private final TextFocusGuard textFocus = new TextFocusGuard();

    private void lookTextFocus() {
        // look returns null when nothing needs reporting; the bridge check covers calls made
        // before the bridge is built.
        Boolean word = textFocus.look(TextFocus.now(Minecraft.getInstance()), monotonicMs());
        if (word != null && bridge != null) {
            bridge.send(Protocol.textFocus(word));
        }
    }

    public void voiceThumb(String room, String user, int n) {
        bridge.send(Protocol.voiceThumb(room, user, n));
    }

    public void voiceAnswer(String room, boolean join) {
        // Marked seen before the frame goes out, so the following syncRing drops the toast for
        // this room.
        ringsSeen.add(room);
        voiceSend(Protocol.voiceAnswer(room, join));
        syncRing();
    }

    public void voiceVolume(String id, String name, int percent) {
        // Names are cached by id because voice results carry only ids; each call overwrites the
        // last name given.
        voiceNames.put(id, name);
        voiceSend(Protocol.voiceVolume(id, percent));
    }

    public void voiceMuteForMe(String id, String name, boolean on) {
        voiceNames.put(id, name);
        voiceSend(Protocol.voiceMuteForMe(id, on));
    }

    public void voiceModerate(String id, String name, String act) {
        voiceNames.put(id, name);
        voiceSend(Protocol.voiceModerate(id, act));
    }

    public void voiceCall(String friendId, String name) {
        voiceNames.put(friendId, name);
        voiceSend(Protocol.voiceCall(friendId));
    }

    public void voiceInvite(String friendId, String name) {
        voiceNames.put(friendId, name);
        voiceSend(Protocol.voiceInvite(friendId));
    }

    public void voiceJoinCrew(String crew, String room) {
        voiceSend(Protocol.voiceJoin(crew, room));
    }

    public void voiceNewRoom(String crew) {
        voiceSend(Protocol.voiceNewRoom(crew));
    }

    private void voiceSend(JsonObject frame) {
        // A failed send leaves a refusal note; the panel refreshes either way.
        if (!bridge.send(frame)) {
            state.personNoteText(Texts.str("voice.refused.failed"), true, System.currentTimeMillis());
        }
        refreshScreen();
    }

    private KeyHint.Line hintLine() {
        // Built from the settings, the key, and the detected laptop and Mac flags, in the order
        // KeyHint.line expects.
        OverlaySettings s = settings.get();
        return KeyHint.line(s.showKeyHint(), key.functionKey(), laptop, mac,
                s.keyUsed(), s.fnNeeded());
    }

    /**
     * Keys the game passed on, read only while the key hint shows on a laptop,
     * to learn whether the function key needs fn.
     */
    public void heardKey(int glfwKey, int scancode, int action) {
        // Keys are read only on a laptop with the hint showing, before the key's first use and for
        // a function key.
        if (!laptop || !toasts.keyHintShowing()) return;
        OverlaySettings s = settings.get();
        if (s.keyUsed() || !key.functionKey()) return;

        // On a Mac the fn press is recorded so openedWithFn can compare its time later.
        if (KeyHint.macFn(glfwKey, scancode, mac)) {
            macFnAt = monotonicMs();
            return;
        }
        // Nothing changes when fn is already known to be needed or the key is no media key.
        if (s.fnNeeded() || !KeyHint.media(glfwKey, action, mac)) return;

        // A media key arrived where the function key was meant: fn is needed.
        updateSettings(x -> x.withFnNeeded(true));
        // The showing hint is redrawn with the new fn line.
        toasts.rehint(hintLine());
    }

    public void laptopForDriver(boolean laptop) {
        // Overrides the background detection; the field is volatile, so the tick thread sees
        // either write.
        this.laptop = laptop;
    }

    private void refreshScreen() {
        // Only an open panel is refreshed; other screens are left alone.
        if (Compat.screen(Minecraft.getInstance()) instanceof OverlayScreen screen) {
            screen.onStateChanged();
        }
    }

    private static long monotonicMs() {
        // Derived from nanoTime, so only differences between its values mean anything, unlike
        // wall-clock times.
        return System.nanoTime() / 1_000_000L;
    }

    private static String version(String id) {
        // Returns "unknown" when no mod with that id is loaded.
        return FabricLoader.getInstance().getModContainer(id)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }
}
