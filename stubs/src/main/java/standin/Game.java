// The stand-in game: stands in for Minecraft with Fabric Loader as far as the mod needs them.
// It boots the mods Fabric-style (every fabric.mod.json on the classpath, their `client`
// entrypoints), opens the title screen, then runs one command a line (see run()).
// Ticks run at 20 a second when started from main(); driven through run() they run on `tick`.
// Usage: Game [--dir DIR] [--name NAME]; tests use boot(dir, name, out) and run(line).
package standin;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.InputType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class Game {
    /** The game line this stands in for, reported as the mod "minecraft". */
    public static final String VERSION = "26.2";
    private static final long TICK_NANOS = 50_000_000L;
    /** A line that ends the command loop, put there when input ends. */
    private static final String END = new String("end of input");

    private final Minecraft mc;
    private final PrintStream out;
    private final Path gameDir;
    private final DeltaTracker delta = new DeltaTracker() {
    };
    private boolean paced;
    private long nextTick;
    private boolean running = true;

    private Game(Minecraft mc, Path gameDir, PrintStream out) {
        this.mc = mc;
        this.gameDir = gameDir;
        this.out = out;
    }

    /**
     * Starts the game on this thread, which becomes the game thread: the mods are found and
     * their client entrypoints called, CLIENT_STARTED fires and the title screen opens.
     */
    public static Game boot(Path gameDir, String name, PrintStream out) throws Exception {
        Files.createDirectories(gameDir);
        FabricLoaderImpl.INSTANCE.load(gameDir, VERSION);
        Minecraft mc = new Minecraft(new User(name), new Window(960, 540, 2));
        Game game = new Game(mc, gameDir, out);
        FabricLoaderImpl.INSTANCE.startClient();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        mc.gui.setScreen(new TitleScreen());
        return game;
    }

    /** Options: --dir DIR (default run), --name NAME (default Player). */
    public static void main(String[] args) throws Exception {
        start(args, null);
    }

    /**
     * Boots from the options and runs the lines of standard input in order; those that
     * start with { go to the launcher (dropped when there is none).
     */
    static void start(String[] args, Consumer<String> launcher) throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (IOException e) {
                System.err.println("input: " + e);
            }
            lines.add(END);
        }, "stand-in game input");
        reader.setDaemon(true);
        reader.start();
        Game game = boot(Path.of(option(args, "--dir", "run")), option(args, "--name", "Player"), System.out);
        game.loop(lines, launcher);
        System.exit(0);
    }

    static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }

    /**
     * Runs ticks at 20 a second and the lines as they come, until `quit` or the end of
     * the lines; `tick N` then waits for N ticks. Lines that start with { go to launcher.
     */
    public void loop(BlockingQueue<String> lines, Consumer<String> launcher) throws InterruptedException {
        paced = true;
        nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == END) {
                run("quit");
            } else if (line != null && line.startsWith("{")) {
                if (launcher != null) launcher.accept(line);
            } else if (line != null) {
                run(line);
            }
            if (running && System.nanoTime() >= nextTick) {
                tick();
                nextTick += TICK_NANOS;
            }
        }
    }

    /** Runs one command (lines that start with { are the launcher's, not the game's); called on the game thread. */
    public void run(String line) {
        if (line.startsWith("{")) return;
        String[] words = line.strip().split(" ", 2);
        String rest = words.length > 1 ? words[1].strip() : "";
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "tick" -> ticks(rest.isEmpty() ? 1 : Integer.parseInt(rest));
                case "key" -> key(rest);
                case "type" -> type(rest);
                case "click" -> click(rest);
                case "scroll" -> scroll(rest);
                case "show" -> show();
                case "title" -> mc.gui.setScreen(new TitleScreen());
                case "pause" -> mc.gui.setScreen(new PauseScreen(true));
                case "chat" -> mc.gui.openChatScreen(ChatComponent.ChatMethod.MESSAGE);
                case "inventory" -> mc.gui.setScreen(new InventoryScreen());
                case "dialog" -> mc.gui.setScreen(new DialogScreen(mc.gui.screen(),
                        Component.literal(rest.isEmpty() ? "Dialog" : rest), Component.literal("")));
                case "world" -> world(rest);
                case "server" -> server(rest);
                case "leave", "disconnect" -> leave();
                case "payload" -> payload(rest);
                case "quit" -> quit();
                default -> out.println("unknown command: " + line);
            }
        } catch (RuntimeException e) {
            out.println("error: " + line + ": " + e);
        }
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            if (paced) {
                long wait = nextTick - System.nanoTime();
                if (wait > 0) {
                    try {
                        TimeUnit.NANOSECONDS.sleep(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                nextTick += TICK_NANOS;
            }
            tick();
        }
    }

    /** One client tick: the queued tasks, the open screen's tick, then END_CLIENT_TICK. */
    private void tick() {
        mc.runAllTasks();
        Screen screen = mc.gui.screen();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    /** Presses and releases a key: to the open screen (if Fabric's listeners allow), else to the key mappings. */
    private void key(String spec) {
        int modifiers = 0;
        String name = spec;
        while (true) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.startsWith("ctrl+")) modifiers |= GLFW.GLFW_MOD_CONTROL;
            else if (lower.startsWith("shift+")) modifiers |= GLFW.GLFW_MOD_SHIFT;
            else if (lower.startsWith("alt+")) modifiers |= GLFW.GLFW_MOD_ALT;
            else break;
            name = name.substring(name.indexOf('+') + 1);
        }
        int code = keyCode(name);
        KeyEvent event = new KeyEvent(code, 0, modifiers);
        if (code == GLFW.GLFW_KEY_TAB) mc.setLastInputType(InputType.KEYBOARD_TAB);
        if (code >= GLFW.GLFW_KEY_RIGHT && code <= GLFW.GLFW_KEY_UP) mc.setLastInputType(InputType.KEYBOARD_ARROW);
        mc.getWindow().held.add(code);
        Screen screen = mc.gui.screen();
        if (screen != null) {
            if (ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) {
                screen.keyPressed(event);
            }
        } else {
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(code));
        }
        mc.getWindow().held.remove(code);
        screen = mc.gui.screen();
        if (screen != null) screen.keyReleased(event);
    }

    /** A GLFW key name (F7, ENTER, PAGE_UP, KP_1, A, 1...) or a code of two or more digits. */
    private static int keyCode(String name) {
        if (name.matches("-?\\d{2,}")) return Integer.parseInt(name);
        String saved = name.toLowerCase(Locale.ROOT).replaceFirst("^kp_", "keypad.").replace('_', '.');
        return InputConstants.getKey("key.keyboard." + saved).getValue();
    }

    private void type(String text) {
        text.codePoints().forEach(c -> {
            Screen screen = mc.gui.screen();
            if (screen != null) screen.charTyped(new CharacterEvent(c));
        });
    }

    private void click(String args) {
        String[] a = args.split("\\s+");
        double x = Double.parseDouble(a[0]);
        double y = Double.parseDouble(a[1]);
        int button = a.length > 2 ? Integer.parseInt(a[2]) : 0;
        mc.mouseHandler.moveTo(x, y);
        mc.setLastInputType(InputType.MOUSE);
        Screen screen = mc.gui.screen();
        if (screen == null) return;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) {
            screen.mouseClicked(event, false);
        }
        screen = mc.gui.screen();
        if (screen != null) screen.mouseReleased(event);
    }

    private void scroll(String args) {
        String[] a = args.split("\\s+");
        double x = Double.parseDouble(a[0]);
        double y = Double.parseDouble(a[1]);
        double amount = Double.parseDouble(a[2]);
        mc.mouseHandler.moveTo(x, y);
        Screen screen = mc.gui.screen();
        if (screen != null && ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, x, y, 0, amount)) {
            screen.mouseScrolled(x, y, 0, amount);
        }
    }

    /**
     * One frame: the HUD layers (in a world, as the game draws them), then the open screen
     * between Fabric's before and after listeners; prints each text drawn, then the screen.
     */
    private void show() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        if (mc.level != null && !mc.gui.hud.isHidden()) HudElementRegistry.extractAll(g, delta);
        Screen screen = mc.gui.screen();
        if (screen != null) {
            int x = (int) mc.mouseHandler.getScaledXPos(mc.getWindow());
            int y = (int) mc.mouseHandler.getScaledYPos(mc.getWindow());
            ScreenEvents.beforeExtract(screen).invoker().beforeExtract(screen, g, x, y, 0);
            screen.extractBackground(g, x, y, 0);
            screen.extractRenderState(g, x, y, 0);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, g, x, y, 0);
        }
        for (String text : g.drawnTexts) out.println(text);
        out.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }

    /** Opens a singleplayer world (folder saves/NAME, made when missing) through the game's world opening. */
    private void world(String name) {
        if (name.isEmpty()) throw new IllegalArgumentException("world NAME");
        leave();
        Path folder = gameDir.resolve("saves").resolve(name);
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mc.createWorldOpenFlows().openWorld(name, () -> { });
    }

    /** Joins a server at this address through the game's connect screen. */
    private void server(String address) {
        if (address.isEmpty()) throw new IllegalArgumentException("server HOST:PORT");
        leave();
        ConnectScreen.startConnecting(mc.gui.screen(), mc, ServerAddress.parseString(address),
                new ServerData(address, address, ServerData.Type.OTHER), false, null);
    }

    /** Leaves the world or server, if any, as the game's disconnect does. */
    private void leave() {
        mc.disconnectWithSavingScreen();
    }

    /** The server sends a custom payload: decoded by the registered codec, handed to the receiver. */
    private void payload(String args) {
        String[] a = args.split(" ", 2);
        if (mc.getConnection() == null) {
            out.println("payload: not in a world or on a server");
            return;
        }
        String[] id = a[0].split(":", 2);
        Identifier channel = id.length == 2 ? Identifier.fromNamespaceAndPath(id[0], id[1]) : Identifier.fromNamespaceAndPath("minecraft", id[0]);
        if (!ClientPlayNetworking.receive(channel, a.length > 1 ? a[1] : "", mc)) {
            out.println("payload: nothing listens on " + channel);
        }
    }

    private void quit() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        leave();
        running = false;
    }
}
