package gg.melnonix.overlay.chat;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import gg.melnonix.overlay.EmojiKey;
import gg.melnonix.overlay.emoji.Emoji;
import gg.melnonix.overlay.emoji.EmojiState;
import gg.melnonix.overlay.emoji.Insertion;
import gg.melnonix.overlay.emoji.UnicodeSet;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.settings.OverlaySettings;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.panel.PanelInput;

import java.util.List;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The chat window's emoji button + picker.
 *
 * One instance per open {@link ChatScreen}. Pure chat UI — it only inserts
 * text into the edit box.
 */
public final class ChatEmojiBar {

    /** The chat line's length limit. */
    public static final int MAX_LINE = 256;

    /* ------------------------------- geometry -------------------------------- */

    /** The button's width and height. */
    static final int SIZE = 20;
    /** The emoji sprite inside the button. */
    private static final int SPRITE = 16;
    /** Inset from the screen edge and the chat line. */
    private static final int MARGIN = 2;
    /**
     * Up to this many spots are tried, stepping left from the screen's right edge by SIZE + 2 *
     * MARGIN = 24 px. On a 427 px wide screen that gives x = 405, 381, 357, 333.
     */
    private static final int TRIES = 4;
    /**
     * The hover hint waits this long after the pointer lands on the button, then fades in over
     * TIP_IN_MS.
     */
    private static final long TIP_DELAY_MS = 250L;
    private static final long TIP_IN_MS = 110L;
    private static final int TIP_H = 14;
    private static final int TIP_PAD = 5;
    private static final int TIP_GAP = 3;
    private static final int KEY_H = 10;
    private static final int KEY_PAD = 3;

    /** The line's length counter: hidden until this many chars. */
    static final int COUNT_FROM = 200;

    /** The button's sprite. */
    private static final Identifier SPRITE_TEXTURE =
            Identifier.fromNamespaceAndPath("projects_overlay", "textures/gui/emoji_button.png");

    /* -------------------------- standing rendezvous -------------------------- */

    /**
     * An ask for the picker that may outlive the screen that made it; the next
     * chat screen claims it on its first frame if it is still fresh. Monotonic ms.
     */
    private static final long REQUEST_MS = 1000L;
    /**
     * Zero means no ask is pending. A non-zero value is the monotonic ms of the ask, read and
     * cleared by whichever bar draws next.
     */
    private static volatile long pickerRequestedAt;

    /** The most recently attached chat's bar. */
    private static ChatEmojiBar last;

    /** When set, used instead of the host's server name. */
    public static volatile String devHost;

    /* ------------------------------- settings -------------------------------- */

    /** Everything the bar needs to talk to the outside. */
    public interface Host {
        EmojiState emojis();

        OverlaySettings settings();

        void updateSettings(UnaryOperator<OverlaySettings> change);

        boolean reducedMotion();

        /** The connected host's name, or null in single-player. */
        String serverHost();

        EmojiKey emojiKey();
    }

    /* -------------------------------- state ---------------------------------- */

    private final Host host;
    private final ChatScreen screen;
    private final EditBox input;
    private final EmojiPicker picker = new EmojiPicker();

    private final Tween hover = new Tween(0f);
    private final Tween press = new Tween(0f);

    /**
     * Placement runs once per bar even when no spot is found. After that, `shown` alone says
     * whether the button exists.
     */
    private boolean placed;
    private boolean shown;
    /** Top-left of the button. */
    private int x;
    private int y;

    /**
     * The hover tween's current target. The tween is only restarted when this flips, so it is not
     * reset on every frame.
     */
    private boolean lit;
    /** When the pointer started hovering the button (0 = it isn't). */
    private long tipSince;

    /** The line we last saw — any change closes the picker. */
    private String lastValue;

    /** Cached source of the picker page, rebuilt on catalog/host/glyphs change. */
    private int listVersion = -1;
    private boolean listProjects;
    /**
     * Compared by identity, so any new object from Fonts.gameGlyphs() forces a rebuild.
     */
    private Object listFont;
    private List<Emoji> list = List.of();

    /* ---------------------------- construction ------------------------------- */

    private ChatEmojiBar(Host host, ChatScreen screen, EditBox input) {
        this.host = host;
        this.screen = screen;
        this.input = input;
        // Start from the current text, so a line that already has text does not count as a change
        // and close the picker on the first frame.
        this.lastValue = input.getValue();
    }

    /** The last attached chat's bar, or null. */
    public static ChatEmojiBar last() {
        return last;
    }

    /** Whether a pointer at (x, y) is on this screen's open picker. */
    public static boolean pickerOver(Screen screen, double x, double y) {
        // Read the static once, so every check below uses the same bar.
        ChatEmojiBar bar = last;
        return bar != null && bar.screen == screen && bar.picker.isOpen()
                && bar.picker.contains(x, y);
    }

    /** Where the emoji button's top sits, or -1 when the chat has none. */
    public static int buttonTop(Screen screen) {
        ChatEmojiBar bar = last;
        return bar != null && bar.screen == screen && bar.shown ? bar.y : -1;
    }

    /** Attaches a bar to a chat screen that has an edit box; other screens are ignored. */
    public static void attach(Host host, Screen screen) {
        if (!(screen instanceof ChatScreen chat)) {
            return;
        }
        EditBox line = chatLine(chat);
        if (line == null) {
            return; // no edit box: nothing to insert into
        }
        ChatEmojiBar bar = new ChatEmojiBar(host, chat, line);
        // Only the newest bar is reachable through `last`. Older bars stay registered on their own
        // screens.
        last = bar;
        // Draw after the chat contents.
        ScreenEvents.afterExtract(screen).register((s, g, mx, my, td) -> bar.draw(g, mx, my));
        // The picker key wins everything; then the picker's own keys.
        ScreenKeyboardEvents.allowKeyPress(screen).register((s, e) -> bar.allowKey(e));
        ScreenMouseEvents.allowMouseClick(screen).register((s, e) -> bar.allowClick(e));
        // Only the vertical wheel amount reaches the picker. Horizontal scrolling is ignored.
        ScreenMouseEvents.allowMouseScroll(screen).register((s, x, y, h, v) -> bar.allowScroll(x, y, v));
    }

    private static EditBox chatLine(ChatScreen chat) {
        // The first EditBox among the screen's children is taken as the chat line.
        for (GuiEventListener child : chat.children()) {
            if (child instanceof EditBox box) {
                return box;
            }
        }
        return null;
    }

    /* -------------------------------- asks ----------------------------------- */

    /** Asks for the picker on the next chat screen, if one opens soon. */
    public static void openPickerOnNextChat() {
        pickerRequestedAt = now();
    }

    /** Whether someone asked for the picker and no chat claimed it yet. */
    public static boolean pickerRequested() {
        return pickerRequestedAt != 0;
    }

    // Driver hooks: a user's act on the live screen, spelled by a test.

    public void pressForDriver() {
        toggle(false);
    }

    public void shortcutForDriver() {
        toggle(true);
    }

    /** Pick the catalog entry with this code, without drawing first. */
    public boolean pickForDriver(String code, boolean keepOpen) {
        // Searches the cached list, which stays empty until list() has run at least once.
        for (Emoji e : list) {
            if (e.code().equals(code)) {
                write(e, keepOpen);
                return true;
            }
        }
        return false;
    }

    /** Deliver a key to the bar and, if the bar lets it through, to the screen. */
    public boolean keyForDriver(KeyEvent event) {
        if (!allowKey(event)) {
            // The bar swallowed the key, so it counts as handled and the screen never sees it.
            return true;
        }
        return screen.keyPressed(event);
    }

    /** Whether the picker page is up. */
    public boolean pickerOpen() {
        return picker.isOpen();
    }

    /** Where the page says a code's face is. */
    public float[] emojiBox(String code) {
        return picker.boxOf(code);
    }

    /** Scroll the picker as the wheel would over its first cell. */
    public void scrollForDriver(double amount) {
        // The scroll point is 1 px inside the first cell. An empty catalog asks for "", and a null
        // box means nothing scrolls.
        float[] box = picker.isOpen() ? picker.boxOf(list.isEmpty() ? "" : list.get(0).code()) : null;
        if (box != null) {
            picker.scrolled(box[0] + 1, box[1] + 1, amount);
        }
    }

    /** The line, as the player sees it. */
    public String lineForDriver() {
        return input.getValue();
    }

    /** Retype the line. */
    public void typeForDriver(String value) {
        input.setValue(value);
    }

    /** Where the button sits ([x, y, size, size]), or null when the chat has none. */
    public int[] buttonBox() {
        return shown ? new int[] {x, y, SIZE, SIZE} : null;
    }

    /* -------------------------------- input ---------------------------------- */

    /** The emoji path: emojis on, a catalog to pick from. */
    private boolean active() {
        return host.emojis().on() && !list().isEmpty();
    }

    private boolean allowKey(KeyEvent event) {
        // With emojis off, every key passes through, including the picker key.
        if (!host.emojis().on()) {
            return true;
        }
        // The picker key, from anywhere in the open chat.
        if (host.emojiKey().pressed(event)) {
            // An open picker can always be closed by the key, even after the catalog has emptied.
            if (picker.isOpen() || active()) {
                toggle(true);
                return false;
            }
            return true; // no emoji path: let the key through
        }
        if (!picker.isOpen()) {
            return true;
        }
        // Returning false keeps the key from the chat screen.
        return switch (picker.key(event)) {
            case CLOSE -> {
                picker.close();
                yield false;
            }
            case PICK -> {
                Emoji e = picker.focusedEmoji();
                if (e != null) {
                    write(e, event.hasShiftDown());
                }
                yield false;
            }
            case TAKEN -> false;
            default -> {
                // Enter and Tab close the picker but still reach the chat, so Enter still sends
                // the line.
                if (event.isConfirmation() || event.isCycleFocus()) {
                    picker.close(); // the key still travels on to the chat
                }
                yield true;
            }
        };
    }

    private boolean allowClick(MouseButtonEvent event) {
        double mx = event.x();
        double my = event.y();
        boolean left = event.button() == 0;
        // Any button pressed on the emoji button is swallowed. Only the left button toggles the
        // picker.
        if (shown && inButton(mx, my)) {
            if (left) {
                toggle(false);
            }
            return false;
        }
        if (!picker.isOpen()) {
            return true;
        }
        if (picker.contains(mx, my)) {
            Emoji e = picker.emojiAt(mx, my);
            if (e != null && left) {
                write(e, event.hasShiftDown());
            }
            return false; // no click-through
        }
        // A click outside the picker closes it and still goes through to the screen.
        picker.close();
        return true;
    }

    private boolean allowScroll(double mx, double my, double amount) {
        // A scroll is only swallowed when the picker is open and actually used it.
        return !picker.isOpen() || !picker.scrolled(mx, my, amount);
    }

    private boolean inButton(double mx, double my) {
        // Half-open box: x to x + SIZE - 1 counts as inside.
        return mx >= x && mx < x + SIZE && my >= y && my < y + SIZE;
    }

    /* ------------------------------- actions --------------------------------- */

    private void toggle(boolean byKeyboard) {
        long now = now();
        // The press always kicks, even when nothing opens. It eases from 1 to 0 over 140 ms and
        // nudges the sprite down by up to 0.5 px.
        press.snap(1f);
        press.animateTo(0f, now, 140L, Ease.OUT);
        if (picker.isOpen()) {
            picker.close();
            return;
        }
        if (!active()) {
            return;
        }
        picker.open(listProjects, list, host.settings().recentEmojis(), byKeyboard, now);
        // Resetting the hover start means the hint's delay starts over after the page closes.
        tipSince = 0;
    }

    /**
     * Insert an emoji at the line's cursor, replacing its selection when it has
     * one. When the line would pass the length limit, the picker announces a
     * full line instead.
     */
    private void write(Emoji emoji, boolean keepOpen) {
        String value = input.getValue();
        int cursor = input.getCursorPosition();
        String selected = input.getHighlighted();
        int start = cursor;
        int end = cursor;
        // The cursor sits at one end of the selection. If the text after the cursor begins with
        // the selected text, the selection is taken to run rightward; otherwise it ends at the
        // cursor.
        if (!selected.isEmpty()) {
            if (value.startsWith(selected, cursor)) {
                end = cursor + selected.length(); // selection runs rightward from the cursor
            } else {
                start = Math.max(0, cursor - selected.length());
            }
        }
        String text = Insertion.around(value, start, end, emoji.code(), MAX_LINE);
        // A null result means the line would pass MAX_LINE, so nothing is inserted.
        if (text == null) {
            picker.lineFull(now());
            return;
        }
        screen.insertText(text, false);
        // Record our own edit right away, so the next frame does not read it as an outside change
        // and close the picker.
        lastValue = input.getValue();
        String used = emoji.code();
        host.updateSettings(s -> s.withEmojiUsed(used));
        if (!keepOpen) {
            picker.close();
        }
    }

    /* -------------------------------- state ---------------------------------- */

    /** This host's emoji source, cached until the catalog, host or glyphs change. */
    private List<Emoji> list() {
        EmojiState state = host.emojis();
        // devHost, when set, overrides the host's server name for the Projects! check.
        String server = devHost != null ? devHost : host.serverHost();
        boolean projects = state.projects().appliesTo(server);
        Object font = Fonts.gameGlyphs();
        // The cache key is the catalog version, whether Projects! applies, and the glyph font's
        // identity. A change in any of them rebuilds the list and refreshes the picker.
        if (state.version() != listVersion || projects != listProjects || font != listFont) {
            listVersion = state.version();
            listProjects = projects;
            listFont = font;
            // The Projects! set where it applies to this server, else the drawable unicode emojis.
            list = projects ? state.projects().emojis() : UnicodeSet.drawable(GameFont::draws);
            picker.refresh(projects, list, host.settings().recentEmojis());
        }
        return list;
    }

    /** Once, on the first frame: claim a free spot above the chat line. */
    private void placeOnce() {
        // Runs on the first frame rather than at attach, when the screen's widgets are in place.
        if (placed) {
            return;
        }
        placed = true;
        int top = input.getY() - MARGIN;
        // The button's bottom sits 2 * MARGIN above the line. With the input at y = 300, top = 298
        // and y0 = 276.
        int y0 = top - MARGIN - SIZE; // just above the line
        List<AbstractWidget> others = Screens.getWidgets(screen);
        for (int i = 0; i < TRIES; i++) {
            int x0 = screen.width - MARGIN - SIZE - i * (SIZE + MARGIN * 2);
            if (x0 < MARGIN) {
                break;
            }
            if (free(others, x0, y0)) {
                x = x0;
                y = y0;
                shown = true;
                return;
            }
        }
        // No free spot: no button this time.
    }

    private static boolean free(List<AbstractWidget> others, int x, int y) {
        for (AbstractWidget o : others) {
            // A spot is taken unless a visible widget comes within 3 px of the button. Hidden
            // widgets never block.
            if (o.visible && o.getX() < x + SIZE + 3 && o.getX() + o.getWidth() > x - 3
                    && o.getY() < y + SIZE + 3 && o.getY() + o.getHeight() > y - 3) {
                return false;
            }
        }
        return true;
    }

    /* -------------------------------- draw ----------------------------------- */

    private void draw(GuiGraphicsExtractor g, int realX, int realY) {
        placeOnce();
        // Claim a still-fresh ask for the picker, drop a stale one.
        long requested = pickerRequestedAt;
        // Any pending ask is cleared here. It only opens the picker if it is under REQUEST_MS old
        // and the picker is closed.
        if (requested != 0) {
            pickerRequestedAt = 0;
            if (now() - requested < REQUEST_MS && !picker.isOpen()) {
                toggle(true);
            }
        }

        int mouseX = PanelInput.pointerSet() ? PanelInput.pointerX() : realX;
        int mouseY = PanelInput.pointerSet() ? PanelInput.pointerY() : realY;
        long now = now();

        // The line changed under us — close rather than insert into something else.
        String value = input.getValue();
        // Any change to the line, typing included, closes the picker. This stops a pick from
        // landing in text the player has since edited.
        if (!value.equals(lastValue)) {
            lastValue = value;
            picker.close();
        }
        // The catalog emptied mid-open — close.
        boolean active = active();
        if (!active && picker.isOpen()) {
            picker.close();
        }

        Draw.stratum(g);

        drawLength(g, value);

        if (shown && active) {
            drawButton(g, mouseX, mouseY, now);
        }
        if (picker.isOpen()) {
            // The page's right edge lines up with the button's right edge and its bottom sits 3 px
            // above the button. With no button, it aligns to the screen's right margin and sits
            // above the line.
            int right = shown ? x + SIZE : screen.width - MARGIN;
            int bottom = (shown ? y : input.getY() - MARGIN) - 3;
            picker.place(right, bottom, screen.width, list, host.settings().recentEmojis());
            Draw.stratum(g);
            picker.draw(g, mouseX, mouseY, now, host.reducedMotion(), Texts.turkish());
        } else if (shown && active) {
            // An open page and a hover hint never show together.
            drawTip(g, now);
        }
    }

    private void drawButton(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        boolean over = inButton(mouseX, mouseY);
        boolean on = over || picker.isOpen();
        if (on != lit) {
            lit = on;
            hover.animateTo(on ? 1f : 0f, now, 120L, Ease.OUT);
        }
        if (over) {
            g.requestCursor(CursorTypes.POINTING_HAND);
        }

        Draw.frame(g, Frames.PAUSE_BUTTON, x, y, SIZE, SIZE);
        float h = hover.value(now);
        if (h > 0f) {
            Draw.pushAlpha(h);
            Draw.frame(g, Frames.PAUSE_BUTTON_HOVER, x, y, SIZE, SIZE);
            Draw.popAlpha();
        }
        // At most half a pixel of push-down, right after a toggle.
        float dy = press.value(now) * 0.5f;
        // (20 - 16) / 2 = 2 px of inset on each side.
        float inset = (SIZE - SPRITE) / 2f;
        Draw.texture(g, SPRITE_TEXTURE, x + inset, y + inset + dy, SPRITE, SPRITE,
                0f, 0f, SPRITE, SPRITE, SPRITE, SPRITE, -1);

        // Only runs while the button is drawn, so tipSince marks the hover start; 0 means not
        // hovering.
        if (!over) {
            tipSince = 0;
        } else if (tipSince == 0) {
            tipSince = now;
        }
    }

    /** The hover hint: shows after a short delay, then fades in. */
    private void drawTip(GuiGraphicsExtractor g, long now) {
        if (tipSince == 0 || now - tipSince - TIP_DELAY_MS < 0) {
            return;
        }
        Font small = Fonts.small();
        String words = Texts.str("chat_emoji.button");
        String key = host.emojiKey().keyName();
        float wordsW = small.width(words);
        float keyW = key == null ? 0 : small.width(key) + KEY_PAD * 2f;
        // 4 px between the words and the keycap.
        float w = TIP_PAD + wordsW
                + (key == null ? 0 : 4 + keyW)
                + TIP_PAD;
        // Right-aligned to the button, kept on screen either way.
        float tx = Draw.snap(Math.max(MARGIN, Math.min(screen.width - MARGIN - w, x + SIZE - w)));
        float ty = Draw.snap(y - TIP_GAP - TIP_H);
        // The fade-in spans 0 to 1 over TIP_IN_MS after the delay. At 305 ms of hover, (305 - 250)
        // / 110 = 0.5 before easing.
        Draw.pushAlpha(Ease.OUT.at(Math.min(1f, (now - tipSince - TIP_DELAY_MS) / (float) TIP_IN_MS)));
        Draw.frame(g, Frames.TOOLTIP, tx, ty, w, TIP_H);
        float textY = Fonts.centeredY(Fonts.Face.SMALL, ty + TIP_H / 2f);
        Draw.text(g, small, Texts.visual(words),
                tx + TIP_PAD, textY, 0xFFF3EBDD);
        if (key != null) {
            float kx = tx + TIP_PAD + wordsW + 4;
            // The keycap is centred vertically in the hint: (14 - 10) / 2 = 2 px from the top.
            float ky = ty + (TIP_H - KEY_H) / 2f;
            Draw.frame(g, Frames.KEYCAP, kx, ky, keyW, KEY_H);
            Draw.text(g, small, Texts.visual(key), kx + KEY_PAD,
                    Fonts.centeredY(Fonts.Face.SMALL, ky + KEY_H / 2f) - 0.5f,
                    0xFFF3EBDD);
        }
        Draw.popAlpha();
    }

    /** The tip's key as the hint speaks it, or null when it has no name. */
    public String tipKeyForDriver() {
        return host.emojiKey().keyName();
    }

    /**
     * The line's length counter, shown from {@link #COUNT_FROM} chars: beside
     * the button when it shows, else above the line.
     */
    private void drawLength(GuiGraphicsExtractor g, String value) {
        int len = value.length();
        if (len < COUNT_FROM) {
            return;
        }
        Font small = Fonts.small();
        String text = len + "/" + MAX_LINE;
        float w = small.width(text) + KEY_PAD * 2 + MARGIN;
        // With the button drawn, the counter sits left of it with a 4 px gap. Otherwise it sits at
        // the screen's right margin.
        float right = (shown && active()) ? x - MARGIN * 2 : screen.width - MARGIN;
        // The counter's bottom lines up with the button's bottom when placed, else sits 2 * MARGIN
        // above the line.
        float bottom = shown ? y + SIZE : input.getY() - MARGIN - MARGIN;
        float px = Draw.snap(right - w);
        float py = Draw.snap(bottom - TIP_H);
        Draw.frame(g, Frames.TOOLTIP, px, py, w, TIP_H);
        FormattedCharSequence line = Texts.visual(text);
        Draw.text(g, small, line, px + KEY_PAD + 1, Fonts.centeredY(Fonts.Face.SMALL,
                py + TIP_H / 2f), len >= MAX_LINE ? 0xFFF6836F : 0xFFBDB6C3);
    }

    /** A new server may bring new glyphs, so the drawable set is re-derived. */
    public static void serverChanged() {
        GameFont.forget();
    }

    private static long now() {
        // Monotonic milliseconds, not wall-clock time, so the ages and animations here are
        // unaffected by clock changes.
        return System.nanoTime() / 1_000_000L;
    }
}
