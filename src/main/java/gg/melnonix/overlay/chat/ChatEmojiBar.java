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
 * The emoji surface on the open chat screen: a 20 px button above the
 * right end of the input line, placed where no other widget sits, the
 * picker above it, and a tooltip naming the emoji key. A length counter
 * shows once the line gets near the cap.
 */
public final class ChatEmojiBar {
	/** The longest chat line accepted. */
	public static final int MAX_LINE = 256;
	/** The counter appears at this length. */
	static final int COUNT_FROM = 200;

	static final int SIZE = 20;
	private static final int SPRITE = 16;
	private static final int MARGIN = 2;
	private static final int TRIES = 4;
	private static final long TIP_DELAY_MS = 250L;
	private static final long TIP_IN_MS = 110L;
	private static final int TIP_H = 14;
	private static final int TIP_PAD = 5;
	private static final int TIP_GAP = 3;
	private static final int KEY_H = 10;
	private static final int KEY_PAD = 3;

	private static final Identifier SPRITE_TEXTURE =
			Identifier.fromNamespaceAndPath("projects_overlay", "textures/gui/emoji_button.png");
	private static final long REQUEST_MS = 1_000;

	private static volatile long pickerRequestedAt;
	/** The bar of the most recently opened chat screen. */
	private static ChatEmojiBar last;
	/** When set, used instead of the session's server host. */
	public static volatile String devHost;

	public static ChatEmojiBar last() {
		return last;
	}

	/** Whether the point lies on the open picker of the bar hung on this screen. */
	public static boolean pickerOver(Screen screen, double mouseX, double mouseY) {
		ChatEmojiBar bar = last;
		return bar != null && bar.screen == screen && bar.picker.isOpen()
				&& bar.picker.contains(mouseX, mouseY);
	}

	/** The button's top on this screen, -1 when no button is shown. */
	public static int buttonTop(Screen screen) {
		ChatEmojiBar bar = last;
		return bar != null && bar.screen == screen && bar.shown ? bar.y : -1;
	}

	private final Host host;
	private final ChatScreen screen;
	private final EditBox input;
	private final EmojiPicker picker = new EmojiPicker();
	private final Tween hover = new Tween(0f);
	private final Tween press = new Tween(0f);

	/** Placement is probed once, on the first frame. */
	private boolean placed;
	/** False hides the button: no free spot was found. */
	private boolean shown;
	private int x;
	private int y;
	private boolean lit;
	private long tipSince;
	private String lastValue;
	private int listVersion = -1;
	private boolean listProjects;
	/** The game font's glyph source the list was built against. */
	private Object listFont;
	private List<Emoji> list = List.of();

	private ChatEmojiBar(Host host, ChatScreen screen, EditBox input) {
		this.host = host;
		this.screen = screen;
		this.input = input;
		lastValue = input.getValue();
	}

	/** Mounts the bar on an open chat screen, no-op on any other screen. */
	public static void attach(Host host, Screen screen) {
		if (!(screen instanceof ChatScreen chat)) {
			return;
		}

		EditBox line = chatLine(chat);

		if (line == null) {
			return;
		}

		ChatEmojiBar bar = new ChatEmojiBar(host, chat, line);
		last = bar;
		ScreenEvents.afterExtract(screen).register(
				(s, g, mx, my, dt) -> bar.draw(g, mx, my));
		ScreenKeyboardEvents.allowKeyPress(screen).register(
				(s, event) -> bar.allowKey(event));
		ScreenMouseEvents.allowMouseClick(screen).register(
				(s, event) -> bar.allowClick(event));
		ScreenMouseEvents.allowMouseScroll(screen).register(
				(s, mx, my, dx, dy) -> bar.allowScroll(mx, my, dy));
	}

	private static EditBox chatLine(ChatScreen chat) {
		for (GuiEventListener child : chat.children()) {
			if (child instanceof EditBox box) {
				return box;
			}
		}

		return null;
	}

	/** Toggles the picker as a button click would. */
	public void pressForDriver() {
		toggle(false);
	}

	/** Toggles the picker as the emoji key would. */
	public void shortcutForDriver() {
		toggle(true);
	}

	/** Asks for the picker to open with the next chat screen. */
	public static void openPickerOnNextChat() {
		pickerRequestedAt = now();
	}

	public static boolean pickerRequested() {
		return pickerRequestedAt != 0;
	}

	/** Writes the emoji with this code into the line, false if the list lacks it. */
	public boolean pickForDriver(String code, boolean keepOpen) {
		for (Emoji emoji : list) {
			if (emoji.code().equals(code)) {
				write(emoji, keepOpen);
				return true;
			}
		}

		return false;
	}

	/** Pushes a key through the bar, then the screen. true = consumed. */
	public boolean keyForDriver(KeyEvent event) {
		return !allowKey(event) || screen.keyPressed(event);
	}

	public boolean pickerOpen() {
		return picker.isOpen();
	}

	/** The current box of the square showing this code. */
	public float[] emojiBox(String code) {
		return picker.boxOf(code);
	}

	/** Scrolls the open grid, pointing just inside its first square. */
	public void scrollForDriver(double amount) {
		float[] box = picker.isOpen() ? picker.boxOf(list.isEmpty() ? "" : list.get(0).code()) : null;
		if (box != null) {
			picker.scrolled(box[0] + 1f, box[1] + 1f, amount);
		}
	}

	public String lineForDriver() {
		return input.getValue();
	}

	/** Sets the line's text directly. */
	public void typeForDriver(String value) {
		input.setValue(value);
	}

	/** The button's rectangle {x, y, w, h}, or null while no button is shown. */
	public int[] buttonBox() {
		return shown ? new int[] {x, y, SIZE, SIZE} : null;
	}

	/** Emojis are switched on and there is something to show. */
	private boolean active() {
		return host.emojis().on() && !list().isEmpty();
	}

	/** Whether the key may continue to the screen. */
	private boolean allowKey(KeyEvent event) {
		if (!host.emojis().on()) {
			return true;
		}

		if (host.emojiKey().pressed(event)) {
			if (!picker.isOpen() && !active()) {
				return true;
			}

			toggle(true);

			return false;
		}

		if (!picker.isOpen()) {
			return true;
		}

		return switch (picker.key(event)) {
			case CLOSE -> {
				picker.close();

				yield false;
			}
			case PICK -> {
				Emoji emoji = picker.focusedEmoji();

				if (emoji != null) {
					write(emoji, event.hasShiftDown());
				}

				yield false;
			}
			case TAKEN -> false;
			default -> {
				if (event.isConfirmation() || event.isCycleFocus()) {
					picker.close();
				}

				yield true;
			}
		};
	}

	private boolean allowClick(MouseButtonEvent event) {
		double mx = event.x();
		double my = event.y();
		boolean left = event.button() == 0;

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
			Emoji emoji = picker.emojiAt(mx, my);

			if (emoji != null && left) {
				write(emoji, event.hasShiftDown());
			}

			return false;
		}

		picker.close();

		return true;
	}

	private boolean allowScroll(double mx, double my, double amount) {
		return !picker.isOpen() || !picker.scrolled(mx, my, amount);
	}

	private boolean inButton(double mx, double my) {
		return mx >= x && mx < x + SIZE && my >= y && my < y + SIZE;
	}

	private void toggle(boolean keyed) {
		long now = now();
		press.snap(1f);
		press.animateTo(0f, now, 140L, Ease.OUT);

		if (picker.isOpen()) {
			picker.close();

			return;
		}

		if (!active()) {
			return;
		}

		picker.open(listProjects, list, host.settings().recentEmojis(), keyed, now);
		tipSince = 0;
	}

	private void write(Emoji emoji, boolean keepOpen) {
		String before = input.getValue();
		int caret = input.getCursorPosition();
		String marked = input.getHighlighted();
		int from = caret;
		int to = caret;

		if (!marked.isEmpty()) {
			if (before.startsWith(marked, caret)) {
				to = caret + marked.length();
			} else {
				from = Math.max(0, caret - marked.length());
			}
		}

		String next = Insertion.around(before, from, to, emoji.code(), MAX_LINE);

		if (next == null) {
			picker.lineFull(now()); // no room left under the cap.

			return;
		}

		screen.insertText(next, false);
		lastValue = input.getValue();
		String code = emoji.code();
		host.updateSettings((s) -> s.withEmojiUsed(code));

		if (!keepOpen) {
			picker.close();
		}
	}

	/**
	 * The set to show, rebuilt only when the emoji state's version, the
	 * kind of server, or the game font changes: the projects set on a
	 * server it applies to, otherwise the Unicode emojis the font draws.
	 */
	private List<Emoji> list() {
		EmojiState state = host.emojis();
		String serverHost = devHost != null ? devHost : host.serverHost();
		boolean projects = state.projects().appliesTo(serverHost);
		Object font = Fonts.gameGlyphs();

		if (state.version() != listVersion || projects != listProjects || font != listFont) {
			listVersion = state.version();
			listProjects = projects;
			listFont = font;
			list = projects ? state.projects().emojis() : UnicodeSet.drawable(GameFont::draws);
			picker.refresh(projects, list, host.settings().recentEmojis());
		}

		return list;
	}

	/** First frame: the rightmost free spot above the input line. */
	private void placeOnce() {
		if (placed) {
			return;
		}

		placed = true;

		int y0 = input.getY() - MARGIN - MARGIN - SIZE;
		List<AbstractWidget> others = Screens.getWidgets(screen);

		for (int i = 0; i < TRIES; i++) {
			int x0 = screen.width - MARGIN - SIZE - i * (SIZE + 4);

			if (x0 < MARGIN) { // too narrow for the button.
				break;
			}

			if (free(others, x0, y0)) {
				x = x0;
				y = y0;
				shown = true;

				return;
			}
		}
		// no free spot: the button stays hidden.
	}

	private static boolean free(List<AbstractWidget> others, int bx, int by) {
		for (AbstractWidget o : others) {
			if (o.visible
					&& o.getX() < bx + SIZE + 3 && o.getX() + o.getWidth() > bx - 3
					&& o.getY() < by + SIZE + 3 && o.getY() + o.getHeight() > by - 3) {
				return false;
			}
		}

		return true;
	}

	private void draw(GuiGraphicsExtractor g, int realMouseX, int realMouseY) {
		placeOnce();

		long requested = pickerRequestedAt;

		if (requested != 0) {
			pickerRequestedAt = 0;

			if (now() - requested < REQUEST_MS && !picker.isOpen()) {
				toggle(true);
			}
		}

		int mouseX = PanelInput.pointerSet() ? PanelInput.pointerX() : realMouseX;
		int mouseY = PanelInput.pointerSet() ? PanelInput.pointerY() : realMouseY;
		long now = now();
		String value = input.getValue();

		if (!value.equals(lastValue)) {
			lastValue = value; // the line changed under the picker.
			picker.close();
		}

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
			int pickerRight = shown ? x + SIZE : screen.width - MARGIN;
			int pickerBottom = (shown ? y : input.getY() - MARGIN) - TIP_GAP;
			picker.place(pickerRight, pickerBottom, screen.width, list, host.settings().recentEmojis());
			Draw.stratum(g);
			picker.draw(g, mouseX, mouseY, now, host.reducedMotion(), Texts.turkish());
		} else if (shown && active) {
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

		// The base plate, with the hover plate faded in over it.
		Draw.frame(g, Frames.PAUSE_BUTTON, x, y, SIZE, SIZE);
		float h = hover.value(now);

		if (h > 0f) {
			Draw.pushAlpha(h);
			Draw.frame(g, Frames.PAUSE_BUTTON_HOVER, x, y, SIZE, SIZE);
			Draw.popAlpha();
		}

		float press = this.press.value(now) * 0.5f;
		float inset = (SIZE - SPRITE) / 2f;
		Draw.texture(g, SPRITE_TEXTURE, x + inset, y + inset + press, SPRITE, SPRITE,
				0, 0, SPRITE, SPRITE, SPRITE, SPRITE, 0xFFFFFFFF);

		if (!over) {
			tipSince = 0;
		} else if (tipSince == 0) {
			tipSince = now;
		}
	}

	private void drawTip(GuiGraphicsExtractor g, long now) {
		if (tipSince == 0) {
			return;
		}

		long shownFor = now - tipSince - TIP_DELAY_MS;

		if (shownFor < 0) {
			return;
		}

		Font small = Fonts.small();
		String text = Texts.str("chat_emoji.button");
		String key = host.emojiKey().keyName();
		float textW = small.width(text);
		float keyW = key == null ? 0f : small.width(key) + KEY_PAD * 2;
		float w = TIP_PAD + textW + (key == null ? 0f : 4f + keyW) + TIP_PAD;
		float tx = Draw.snap(Math.max(MARGIN, Math.min(screen.width - MARGIN - w, x + SIZE - w)));
		float ty = Draw.snap(y - TIP_GAP - TIP_H);

		// The tooltip eases in after the hover delay.
		Draw.pushAlpha(Ease.OUT.at(Math.min(1f, shownFor / (float) TIP_IN_MS)));
		Draw.frame(g, Frames.TOOLTIP, tx, ty, w, TIP_H);
		float textY = Fonts.centeredY(Fonts.Face.SMALL, ty + TIP_H / 2f);
		Draw.text(g, small, Texts.visual(text), tx + TIP_PAD, textY, -791587);

		if (key != null) {
			float kx = tx + TIP_PAD + textW + 4f;
			float ky = ty + (TIP_H - KEY_H) / 2f;
			Draw.frame(g, Frames.KEYCAP, kx, ky, keyW, KEY_H);
			Draw.text(g, small, Texts.visual(key), kx + KEY_PAD, Fonts.centeredY(Fonts.Face.SMALL, ky + KEY_H / 2f) - 0.5f, -791587);
		}

		Draw.popAlpha();
	}

	/** The key name the tooltip shows, null while no key is bound. */
	public String tipKeyForDriver() {
		return host.emojiKey().keyName();
	}

	private void drawLength(GuiGraphicsExtractor g, String value) {
		int count = value.length();

		if (count < COUNT_FROM) {
			return;
		}

		Font small = Fonts.small();
		String text = count + "/" + MAX_LINE;
		float w = small.width(text) + KEY_PAD * 2 + MARGIN;
		float right = shown && active() ? x - 4 : screen.width - MARGIN;
		float bottom = shown ? y + SIZE : input.getY() - MARGIN - MARGIN;
		float px = Draw.snap(right - w);
		float py = Draw.snap(bottom - TIP_H);
		Draw.frame(g, Frames.TOOLTIP, px, py, w, TIP_H);
		FormattedCharSequence visual = Texts.visual(text);
		// The count turns to the warning color once the line is full.
		Draw.text(g, small, visual, px + KEY_PAD + 1, Fonts.centeredY(Fonts.Face.SMALL, py + TIP_H / 2f),
				count >= MAX_LINE ? -621713 : -4344125);
	}

	private static long now() {
		return System.nanoTime() / 1_000_000L;
	}

	/** On connect and disconnect: forgets what the game font was found to draw. */
	public static void serverChanged() {
		GameFont.forget();
	}

	/** What the bar borrows from the rest of the overlay. */
	public interface Host {
		EmojiState emojis();

		OverlaySettings settings();

		void updateSettings(UnaryOperator<OverlaySettings> change);

		boolean reducedMotion();

		/** The current session's server host. */
		String serverHost();

		EmojiKey emojiKey();
	}
}
