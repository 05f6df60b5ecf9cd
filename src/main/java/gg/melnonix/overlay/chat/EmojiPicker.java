/*
 * Lays out and draws a popover grid of emoji cells grouped into titled sections, and turns
 * pointer, wheel and key input into hover, focus, scroll and pick results for its caller. open,
 * refresh and place all feed build, which turns the emoji list and recent codes into Item and
 * Title records in content coordinates, sized against the width that place last set. place then
 * derives the box height and its screen position. Hit tests, boxOf and draw all add x0, y0 and the
 * scroll spring to those records, so they agree on where a cell is. A single name line under the
 * grid shows an active note first, then the hovered cell, then the keyboard focus, and otherwise a
 * title.
 */
package gg.melnonix.overlay.chat;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import gg.melnonix.overlay.emoji.Emoji;
import gg.melnonix.overlay.emoji.EmojiKind;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The emoji picker popover: open state, box layout, the scrolling grid, the name line under it
 * and the keyboard focus.
 */
final class EmojiPicker {

	/**
	 * Layout metrics in GUI pixels: the grid is the box width minus PAD on each side, and under
	 * the grid come CHIP_PAD and a FOOTER_H name line.
	 */
	static final int PAD = 5;
	static final int TILE = 16;
	static final int GAP = 2;
	static final int CHIP_PAD = 4;
	static final int TITLE_H = 11;
	static final int SECTION_GAP = 4;
	static final int SHORTCUT_H = 14;
	static final int FOOTER_H = 14;
	static final int MAX_W = 180;
	static final int MAX_CONTENT_H = 150;

	/**
	 * OPEN_MS is the length of the open fade and rise; NOTE_MS is how long the line-full note
	 * stays in the name line.
	 */
	static final long OPEN_MS = 150;
	static final long NOTE_MS = 2200;

	/**
	 * Declaration order is display order, and build uses each ordinal as the index of that
	 * section's bucket, so reordering the constants reorders the popover.
	 */
	enum Section {
		RECENT("chat_emoji.recent"),
		SYMBOLS("chat_emoji.symbols"),
		PACK("chat_emoji.pack"),
		TEXT("chat_emoji.text"),
		SHORTCUTS("chat_emoji.shortcuts");

		final String key;

		Section(String key) {
			this.key = key;
		}
	}

	/**
	 * PICK is returned for a confirmation key only while the keyboard owns a focus; CLOSE is
	 * returned for escape.
	 */
	enum KeyResult { PASS, TAKEN, PICK, CLOSE }

	/** One rendered entry. Shortcut rows use x=0 and the full content width and draw their own two columns. */
	record Item(Emoji emoji, Section section, float x, float y, int w, int h, Component preview, int previewWidth, boolean picture) {
	}

	/**
	 * A section heading whose y is in content coordinates like Item.y, before the grid top and the
	 * scroll offset are applied.
	 */
	private record Title(FormattedCharSequence text, float y) {
	}

	/**
	 * Scroll offset in content pixels, kept between 0 and maxScroll; the wheel moves its target,
	 * while reveal and the clamps snap it.
	 */
	private final Spring scroll = Spring.snappy(0f);
	private final List<Item> items = new ArrayList<>();
	private final List<Title> titles = new ArrayList<>();

	private boolean open;
	private long openedAt;
	private long lastFrame;

	/**
	 * When set, the name line shows code, rank and servers instead of the emoji's name.
	 */
	private boolean projects;
	/**
	 * Total height of the laid-out sections; it drives the box height and maxScroll.
	 */
	private float contentHeight;

	/**
	 * Screen position and size of the box as set by place; width also drives the layout in build.
	 */
	private int x0;
	private int y0;
	private int width;
	private int height;

	// -1 = nothing. Opening from the keyboard focuses the first item; otherwise nothing is selected.
	private int hovered = -1;
	private int focused = -1;
	/**
	 * True while the keyboard owns the selection: it shows the focus frame and lets a confirmation
	 * key pick.
	 */
	private boolean keyboard;
	/**
	 * Widest shortcut code in the default font, so each shortcut row starts its meaning column at
	 * the same x.
	 */
	private int shortcutCodeWidth;

	private FormattedCharSequence note;
	private long noteUntil;

	boolean isOpen() {
		return open;
	}

	/**
	 * Once the mouse takes the selection over, a confirmation key passes through to the caller.
	 */
	boolean keyboardPicked() {
		return open && keyboard && focused >= 0;
	}

	void open(boolean projects, List<Emoji> list, List<String> recent, boolean byKeyboard, long now) {
		this.projects = projects;
		build(list, recent);
		open = true;
		// A keyboard open starts with the open animation already finished.
		openedAt = byKeyboard ? now - OPEN_MS : now;
		// Zero makes the first draw use a zero time step.
		lastFrame = 0;
		scroll.snap(0f);
		hovered = -1;
		keyboard = byKeyboard;
		// Forgetting the pointer position means the first draw only records it, so a still mouse
		// over a cell cannot take the keyboard focus.
		lastMouseX = Integer.MIN_VALUE;
		focused = byKeyboard && !items.isEmpty() ? 0 : -1;
		note = null;
	}

	void close() {
		// Items, focus and scroll are kept; open rebuilds and resets them.
		open = false;
		hovered = -1;
	}

	void refresh(boolean projects, List<Emoji> list, List<String> recent) {
		if (!open) {
			return;
		}
		this.projects = projects;
		build(list, recent);
		scroll.snap(0f);
		focused = keyboard && !items.isEmpty() ? 0 : -1;
	}

	/** Shows the "line full" note in the name line for a moment. */
	void lineFull(long now) {
		note = Texts.visual(Texts.str("chat_emoji.full"));
		noteUntil = now + NOTE_MS;
	}

	/**
	 * Fills items and titles against the current width; while width is still 0 the grid is one
	 * tile wide, until place sets a width and rebuilds.
	 */
	private void build(List<Emoji> list, List<String> recent) {
		items.clear();
		titles.clear();
		Font font = Minecraft.getInstance().font;
		int contentWidth = Math.max(TILE, width - PAD * 2);

		var sections = new ArrayList<List<Emoji>>();
		for (int i = 0; i < Section.values().length; i++) {
			sections.add(new ArrayList<Emoji>());
		}
		// Recent follows the order of the recent codes; a code with no emoji in the list is
		// dropped, and the emoji also stays in its own section.
		for (String code : recent) {
			for (Emoji e : list) {
				if (e.code().equals(code)) {
					sections.get(Section.RECENT.ordinal()).add(e);
					break;
				}
			}
		}

		for (Emoji e : list) {
			// Every kind other than TEXT, PACK and SHORTCUT lands in SYMBOLS.
			Section s = switch (e.kind()) {
				case TEXT -> Section.TEXT;
				case PACK -> Section.PACK;
				case SHORTCUT -> Section.SHORTCUTS;
				default -> Section.SYMBOLS;
			};
			sections.get(s.ordinal()).add(e);
		}

		// Titles appear only when more than one section has entries; cutting RECENT to one row
		// later never empties it, since firstRow always keeps its first cell.
		int shown = 0;
		for (List<Emoji> s : sections) {
			shown += s.isEmpty() ? 0 : 1;
		}

		shortcutCodeWidth = 0;
		for (Emoji e : sections.get(Section.SHORTCUTS.ordinal())) {
			shortcutCodeWidth = Math.max(shortcutCodeWidth, font.width(e.code()));
		}

		Font small = Fonts.small();
		float y = 0;
		for (Section section : Section.values()) {
			var entries = sections.get(section.ordinal());
			// Recent is cut to what fits on a single row.
			if (section == Section.RECENT) {
				entries = firstRow(entries, contentWidth, font);
			}
			if (entries.isEmpty()) {
				continue;
			}
			// The gap goes between sections, never above the first.
			if (!items.isEmpty() || !titles.isEmpty()) {
				y += SECTION_GAP;
			}
			if (shown > 1) {
				titles.add(new Title(Texts.visual(Texts.fit(small, Texts.str(section.key), contentWidth)), y));
				y += TITLE_H;
			}

			float x = 0;
			float rowTop = y;
			for (Emoji e : entries) {
				// Shortcut rows stack one per line at full width; three shortcuts take 3 * 14 = 42
				// pixels.
				if (section == Section.SHORTCUTS) {
					items.add(new Item(e, section, 0, rowTop, contentWidth, SHORTCUT_H, Component.literal(e.code()),
						font.width(e.code()), false));
					rowTop += SHORTCUT_H;
					continue;
				}
				Component preview = cellPreview(e);
				boolean picture = Previews.picture(e);
				int previewWidth = font.width(preview);
				int w = cellWidth(e, previewWidth, picture, contentWidth);
				// Wrap when the cell would overrun the row, but never for a row's first cell; each
				// new row sits 16 + 2 = 18 pixels lower.
				if (x > 0 && x + w > contentWidth) {
					x = 0;
					rowTop += TILE + GAP;
				}
				items.add(new Item(e, section, x, rowTop, w, TILE, preview, previewWidth, picture));
				x += w + GAP;
			}
			// A grid section ends a tile below its last row top, while shortcut rows have already
			// moved rowTop past their last row; a titled grid section starting at 0 with two rows
			// ends at 11 + 18 + 16 = 45.
			y = section == Section.SHORTCUTS ? rowTop : rowTop + TILE;
		}
		contentHeight = y;
	}

	private static Component cellPreview(Emoji e) {
		return e.kind() == EmojiKind.SHORTCUT ? Component.literal(e.code()) : Previews.of(e);
	}

	private static int cellWidth(Emoji e, int previewWidth, boolean picture, int contentWidth) {
		// Pictures, symbols and narrow previews get a square tile; wider text gets a chip.
		boolean square = picture || e.kind() == EmojiKind.SYMBOL || previewWidth <= 12;
		// A 20-wide text preview becomes a 20 + 8 = 28 chip and a 10-wide one a max(16, 14) = 16
		// square; the result stays between one tile and the grid width.
		int w = square ? Math.max(TILE, previewWidth + CHIP_PAD) : previewWidth + CHIP_PAD * 2;
		return Math.min(contentWidth, Math.max(TILE, w));
	}

	/**
	 * Uses the same wrapping rule as build, stopping at the first cell that would start a second
	 * row.
	 */
	private static List<Emoji> firstRow(List<Emoji> recent, int contentWidth, Font font) {
		var row = new ArrayList<Emoji>();
		float x = 0;
		for (Emoji e : recent) {
			Component preview = cellPreview(e);
			int w = cellWidth(e, font.width(preview), Previews.picture(e), contentWidth);
			if (x > 0 && x + w > contentWidth) {
				break;
			}
			row.add(e);
			x += w + GAP;
		}
		return row;
	}

	/** Places the box with its right edge at {@code right} and its bottom at {@code bottom}. */
	void place(int right, int bottom, int screenWidth, List<Emoji> list, List<String> recent) {
		// Box width is the screen width minus 8, capped at 180 and at least 74 (four tiles plus
		// padding): a 300 screen gives 180, a 60 screen gives 74.
		int w = Math.max(PAD * 2 + TILE * 4, Math.min(MAX_W, screenWidth - 8));
		// The layout depends on the width, so a change rebuilds it and resets the focus to the
		// first item if the keyboard owns it.
		if (w != width) {
			width = w;
			if (open) {
				build(list, recent);
				focused = keyboard && !items.isEmpty() ? 0 : -1;
			}
		}
		int available = Math.max(TILE * 2, bottom - 4);
		int content = (int) Math.ceil(Math.min(contentHeight, MAX_CONTENT_H));
		// Content 200 gives a box of 5 + 150 + 4 + 14 = 173, capped by the room above bottom.
		height = Math.min(available, PAD + content + CHIP_PAD + FOOTER_H);

		// Keeps at least 4 pixels from the left screen edge.
		x0 = Math.max(4, right - width);
		y0 = bottom - height;
		// A box that shrank can leave the old offset past the new end, so it is clamped at once.
		if (scroll.value() > maxScroll()) {
			scroll.snap(maxScroll());
		}
	}

	boolean contains(double mx, double my) {
		return open && mx >= x0 && mx < x0 + width && my >= y0 && my < y0 + height;
	}

	private float gridTop() {
		return y0 + PAD;
	}

	private float gridBottom() {
		return y0 + height - FOOTER_H - CHIP_PAD;
	}

	private float maxScroll() {
		// The view is height minus 23; content 200 in a 173 box gives a 150 view and a scroll
		// range of 50.
		return Math.max(0f, contentHeight - (gridBottom() - gridTop()));
	}

	private float itemX(Item i) {
		return x0 + PAD + i.x();
	}

	private float itemY(Item i) {
		return gridTop() + i.y() - scroll.value();
	}

	private int itemAt(double mx, double my) {
		// Points in the padding or footer miss even inside the box, so emojiAt returns null there.
		if (!contains(mx, my) || my < gridTop() || my >= gridBottom()) {
			return -1;
		}
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			float x = itemX(item);
			float y = itemY(item);
			if (mx >= x && mx < x + item.w() && my >= y && my < y + item.h()) {
				return i;
			}
		}
		return -1;
	}

	/** x, y, w, h of a code's cell, or null when no cell has that code. */
	float[] boxOf(String code) {
		// The first match wins, so an emoji that is also in Recent reports its Recent cell.
		for (Item i : items) {
			if (i.emoji().code().equals(code)) {
				return new float[] {itemX(i), itemY(i), i.w(), i.h()};
			}
		}
		return null;
	}

	Emoji emojiAt(double mx, double my) {
		int i = itemAt(mx, my);
		return i < 0 ? null : items.get(i).emoji();
	}

	Emoji focusedEmoji() {
		return focused >= 0 && focused < items.size() ? items.get(focused).emoji() : null;
	}

	/** false when the pointer is outside the box. */
	boolean scrolled(double mx, double my, double amount) {
		if (!contains(mx, my)) {
			return false;
		}
		if (maxScroll() > 0) {
			// One wheel notch moves the target 16 * 1.125 = 18 pixels, one row of tiles; a
			// positive amount scrolls up.
			scroll.setTarget(Math.max(0f, Math.min(maxScroll(), scroll.target() - (float) amount * TILE * 1.125f)));
		}
		// Inside the box the wheel is consumed even when nothing scrolls.
		return true;
	}

	KeyResult key(KeyEvent event) {
		if (event.isEscape()) {
			return KeyResult.CLOSE;
		}
		int n = items.size();
		// Confirmation is checked before the empty-list case and picks only a focus the keyboard
		// owns.
		if (event.isConfirmation()) {
			return keyboardPicked() ? KeyResult.PICK : KeyResult.PASS;
		}
		// With no focus yet, each arrow and paging key lands on the first item.
		int next;
		if (event.isLeft()) {
			next = focused < 0 ? 0 : Math.max(0, focused - 1);
		} else if (event.isRight()) {
			next = focused < 0 ? 0 : Math.min(n - 1, focused + 1);
		} else if (event.isUp()) {
			next = focused < 0 ? 0 : vertical(-1);
		} else if (event.isDown()) {
			next = focused < 0 ? 0 : vertical(1);
		} else if (event.key() == GLFW.GLFW_KEY_HOME) {
			next = 0;
		} else if (event.key() == GLFW.GLFW_KEY_END) {
			next = n - 1;
		} else if (event.key() == GLFW.GLFW_KEY_PAGE_UP || event.key() == GLFW.GLFW_KEY_PAGE_DOWN) {
			next = focused < 0 ? 0 : page(event.key() == GLFW.GLFW_KEY_PAGE_UP ? -1 : 1);
		} else {
			return KeyResult.PASS;
		}
		// Recognised keys are consumed even with no items, before End's index of -1 is ever used.
		if (n == 0) {
			return KeyResult.TAKEN;
		}
		// Any navigation hands the selection to the keyboard and forgets the pointer position, so
		// only a later mouse move takes it back.
		keyboard = true;
		lastMouseX = Integer.MIN_VALUE;
		focused = Math.max(0, Math.min(n - 1, next));
		reveal(items.get(focused));
		return KeyResult.TAKEN;
	}

	/**
	 * Rows are found by equal y, which works because build adds items row by row; each shortcut is
	 * a row of its own.
	 */
	private int vertical(int dir) {
		Item from = items.get(focused);
		float middle = from.x() + from.w() / 2f;
		float rowY = from.y();
		// The first row that exists past this one, at whatever distance it is.
		float target = Float.NaN;
		for (int i = dir > 0 ? focused + 1 : focused - 1; i >= 0 && i < items.size(); i += dir) {
			float y = items.get(i).y();
			if (y != rowY) {
				target = y;
				break;
			}
		}
		if (Float.isNaN(target)) {
			return focused;
		}
		// Picks the cell in that row whose centre is nearest the current centre; ties go to the
		// earlier item.
		int best = focused;
		float bestDistance = Float.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item.y() != target) {
				continue;
			}
			float d = Math.abs(item.x() + item.w() / 2f - middle);
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Picks the item whose y is nearest one view height away: from y 40 with a 150 view going down
	 * it seeks y 190, ties going to the earlier item.
	 */
	private int page(int dir) {
		float view = gridBottom() - gridTop();
		float wanted = items.get(focused).y() + dir * view;
		int best = focused;
		float bestDistance = Float.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			float d = Math.abs(items.get(i).y() - wanted);
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Scrolls the least distance that shows the whole item, snapping so the focus is visible at
	 * once.
	 */
	private void reveal(Item item) {
		float view = gridBottom() - gridTop();
		float target = scroll.target();
		float top = item.y();
		for (Title t : titles) {
			// Keep a section title in view together with the row right under it.
			if (t.y() <= item.y() && item.y() - t.y() <= TITLE_H + 0.5f) {
				top = t.y();
			}
		}
		// Scroll up to the row top or its title, or else down until the cell's bottom meets the
		// view's bottom.
		if (top < target) {
			target = top;
		} else if (item.y() + item.h() > target + view) {
			target = item.y() + item.h() - view;
		}
		scroll.snap(Math.max(0f, Math.min(maxScroll(), target)));
	}

	void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now, boolean reducedMotion, boolean turkish) {
		if (!open) {
			return;
		}
		// Step in seconds: 0 on the first frame after opening and capped at 0.05 so a stall cannot
		// jump the spring.
		float dt = lastFrame == 0 ? 0f : Math.min(0.05f, (now - lastFrame) / 1000f);
		lastFrame = now;
		if (reducedMotion) {
			scroll.snap(scroll.target());
		} else {
			scroll.step(dt);
		}
		// The spring may overshoot the end, so the drawn offset is clamped every frame.
		if (scroll.value() > maxScroll()) {
			scroll.snap(maxScroll());
		}

		hovered = itemAt(mouseX, mouseY);
		// Only an actual mouse move takes the focus back from the keyboard.
		if (hovered >= 0 && keyboard && mouseMovedSinceKeys(mouseX, mouseY)) {
			keyboard = false;
		}

		// t runs from 0 to 1 over 150 ms; the box starts 4 pixels low and rises while it fades in,
		// and with reduced motion only the fade plays.
		float t = Math.min(1f, (now - openedAt) / (float) OPEN_MS);
		float rise = reducedMotion ? 0f : (1f - Ease.OUT_EXPO.at(t)) * 4f;
		Matrix3x2fStack m = g.pose();
		m.pushMatrix();
		m.translate(0f, rise);
		Draw.pushAlpha(Ease.OUT.at(t));

		Draw.frame(g, Frames.POPOVER, x0, y0, width, height);

		float top = gridTop();
		float bottom = gridBottom();
		boolean scrolls = maxScroll() > 0;
		// The clip reaches one pixel past the grid at each end so edge frames are not cut; titles
		// and cells wholly outside are skipped.
		g.enableScissor(x0, Math.round(top) - 1, x0 + width, Math.round(bottom) + 1);
		Font small = Fonts.small();
		for (Title title : titles) {
			float ty = top + title.y() - scroll.value();
			if (ty + TITLE_H < top - 1f || ty > bottom + 1f) {
				continue;
			}
			Draw.text(g, small, title.text(), x0 + PAD + 1,
				Fonts.centeredY(Fonts.Face.SMALL, ty + TITLE_H * 0.5f), -6581341);
		}
		var font = Minecraft.getInstance().font;
		// The name line follows the hovered cell first, then the focus while the keyboard owns it.
		int shownIndex = hovered >= 0 ? hovered : keyboard ? focused : -1;

		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			float x = itemX(item);
			float y = itemY(item);
			if (y + item.h() < top - 1f || y > bottom + 1f) {
				continue;
			}
			if (i == hovered) {
				Draw.frame(g, Frames.CELL_HOVER, x, y, item.w(), item.h());
				g.requestCursor(CursorTypes.POINTING_HAND);
			}
			if (keyboard && i == focused) {
				Draw.frame(g, Frames.CELL_FOCUS, x, y, item.w(), item.h());
			}

			if (item.section() == Section.SHORTCUTS) {
				drawShortcut(g, font, small, item, x, y, turkish);
				continue;
			}
			// The preview is centred across its cell and set 5 pixels down for pictures, 4 for
			// text.
			float px = Draw.snap(x + (item.w() - item.previewWidth()) / 2f);
			float py = Draw.snap(y + (item.picture() ? 5f : 4f));
			Draw.text(g, font, item.preview().getVisualOrderText(), px, py, -791587);
		}
		g.disableScissor();

		// Fades at the edges hint at content scrolled past the top or bottom.
		if (scrolls) {
			// Each fade reaches full strength once 8 pixels of content lie past that edge.
			float above = Math.min(1f, scroll.value() / 8f);
			float below = Math.min(1f, (maxScroll() - scroll.value()) / 8f);
			if (above > 0.01f) {
				Draw.pushAlpha(above);
				Draw.column(g, "strip:popover_fade_top", x0 + 1, top - 1f, width - 2, 8);
				Draw.popAlpha();
			}
			if (below > 0.01f) {
				Draw.pushAlpha(below);
				Draw.column(g, "strip:popover_fade_bottom", x0 + 1, bottom + 1f - 8f, width - 2, 8);
				Draw.popAlpha();
			}
		}

		drawNameLine(g, small, shownIndex, now, turkish);

		Draw.popAlpha();
		m.popMatrix();
	}

	private int lastMouseX = Integer.MIN_VALUE;
	private int lastMouseY = Integer.MIN_VALUE;

	private boolean mouseMovedSinceKeys(int mouseX, int mouseY) {
		// Returns false on the first call after a reset, which only records the position.
		boolean moved = lastMouseX != Integer.MIN_VALUE && (mouseX != lastMouseX || mouseY != lastMouseY);
		lastMouseX = mouseX;
		lastMouseY = mouseY;
		return moved;
	}

	private void drawShortcut(GuiGraphicsExtractor g, Font font, Font small, Item item, float x, float y, boolean turkish) {
		float codeY = Draw.snap(y + 3f);
		Draw.text(g, font, item.preview().getVisualOrderText(), Draw.snap(x + 3f), codeY, -791587);
		String meaning = item.emoji().name(turkish);
		if (meaning == null) {
			return;
		}
		// The meaning column starts 8 pixels past the widest code so it lines up across rows, and
		// it is drawn only when more than 12 pixels remain.
		float mx = x + 3f + shortcutCodeWidth + 8f;
		int room = Math.round(x + item.w() - 3f - mx);
		if (room > 12) {
			Draw.text(g, small, Texts.visual(Texts.fit(small, meaning, room)), mx,
				Fonts.centeredY(Fonts.Face.SMALL, y + item.h() / 2f), -4344125);
		}
	}

	private void drawNameLine(GuiGraphicsExtractor g, Font small, int shownIndex, long now, boolean turkish) {
		// The hairline sits 2 pixels above the footer, and the text is centred in the footer below
		// it.
		float lineY = y0 + height - FOOTER_H - 2;
		Draw.hairline(g, x0 + PAD, x0 + width - PAD, lineY, Theme.withAlpha(0xFFFFFF, 0.07f));

		float textY = Fonts.centeredY(Fonts.Face.SMALL, lineY + 1f + FOOTER_H * 0.5f);
		float left = x0 + PAD + 1;
		float right = x0 + width - PAD - 1;

		// An active note wins over any cell name.
		if (note != null && now < noteUntil) {
			Draw.text(g, small, note, left, textY, -621713);
			return;
		}
		if (shownIndex >= 0 && shownIndex < items.size()) {
			Emoji e = items.get(shownIndex).emoji();
			// Without projects: the name for the chosen language, or the code when the emoji has
			// none.
			if (!projects) {
				String name = e.name(turkish);
				Draw.text(g, small, Texts.visual(Texts.fit(small, name == null ? e.code() : name,
					Math.round(right - left))), left, textY, -791587);
				return;
			}
			// A rank takes the right edge; the code and any server restriction fit into what is left.
			float rankWidth = 0f;
			if (e.rank() != null) {
				rankWidth = small.width(e.rank());
				Draw.text(g, small, Texts.visual(e.rank()), right - rankWidth, textY, -600690);
				// Leaves a 6-pixel gap between the code and the rank.
				rankWidth += 6f;
			}
			int room = Math.round(right - rankWidth - left);
			String code = Texts.fit(small, e.code(), room);
			Draw.text(g, small, Texts.visual(code), left, textY, -791587);
			if (!e.servers().isEmpty()) {
				float sx = left + small.width(code) + 6f;
				int rest = Math.round(right - rankWidth - sx);
				// The server list appears only when more than 16 pixels remain beside the code.
				if (rest > 16) {
					String where = Texts.str("chat_emoji.only", String.join(", ", e.servers()));
					Draw.text(g, small, Texts.visual(Texts.fit(small, where, rest)), sx, textY, -6581341);
				}
			}
			return;
		}
		// Nothing hovered or focused, so the picker's title is shown.
		Draw.text(g, small, Texts.visual(Texts.str("chat_emoji.title")), left, textY, -6581341);
	}
}
