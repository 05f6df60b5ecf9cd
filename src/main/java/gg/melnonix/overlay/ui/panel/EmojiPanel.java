package gg.melnonix.overlay.ui.panel;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import gg.melnonix.overlay.emoji.EmojiCatalog;
import gg.melnonix.overlay.emoji.EmojiFinder;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * The emoji popover: optional tabs, a search field, a scrolling grid of emoji grouped
 * by section, a section rail, and a footer naming the emoji under the pointer or focus.
 *
 * <p>The grid is one concatenated run of cells laid out in {@link #CELL}-px rows, with
 * each section's title placed above its first row. The grid scrolls with a
 * {@link Spring}, is clipped to its rectangle with a scissor, and the glyphs are real
 * font text.
 */
public final class EmojiPanel extends PanelWidget {

	/** What the panel asks of its host when something is chosen or the tab changes. */
	public interface Actions {

		/** An emoji was picked; {@code viaKey} is whether the keyboard picked it. */
		void pick(String emoji, boolean viaKey);

		/** A tab was chosen; {@code viaKey} is whether the keyboard chose it. */
		void tab(int tab, boolean viaKey);

	}

	private static final int PAD = 5;
	private static final int SEARCH_H = 14;
	/**
	 * Side of a grid cell and height of a grid row. The column count is how many of these fit
	 * between the pads, never fewer than 4.
	 */
	static final int CELL = 16;
	private static final int TITLE_H = 11;
	private static final int RAIL_H = 14;
	private static final int RAIL_ICON = 10;
	private static final int NAME_H = 9;
	/** The panel's open time. */
	private static final long OPEN_MS = 150L;
	/** The longest query the search field keeps. */
	private static final int MAX_QUERY = 32;
	/** The most recents shown. */
	public static final int RECENT = 24;

	/** A grid section: its key, rail icon, title and entries. Search results have neither icon nor title. */
	private record Section(String key, Icon icon, String title, List<EmojiCatalog.Entry> entries) {}

	private final Actions actions;

	private final List<Section> sections = new ArrayList<>();
	private final List<EmojiCatalog.Entry> cells = new ArrayList<>();
	private int[] cellRow = new int[0];
	private int[] cellCol = new int[0];
	private final List<Float> rowTop = new ArrayList<>();
	private final List<Float> titleTop = new ArrayList<>();
	/** The cached glyph per catalog entry, dropped when the panel closes. */
	private FormattedCharSequence[] glyphs = new FormattedCharSequence[0];
	private final Map<String, FormattedCharSequence> titles = new HashMap<>();
	private FormattedCharSequence hint;
	private int hintWidth = -1;
	/** When the person last typed or erased a letter, for the caret's freeze on change. */
	private long typedAt;

	private final Spring scroll = Spring.snappy(0f);

	private EmojiCatalog catalog;
	/** Which lead code points the grid may show. */
	private IntPredicate shows = cp -> true;
	private List<String> recent = List.of();
	private String query = "";
	private boolean tabs;
	private boolean reacting;
	private boolean onTabs;
	private int focused;
	private int hovered = -1;

	private int columns = 10;
	private float contentHeight;
	private int laidOutWidth = -1;

	private long openedAt;
	private long lastFrame;
	private boolean reducedMotion;

	/** Whether the locale is Turkish, for the emoji names. */
	private boolean turkish = true;

	/** The emoji whose name is in the footer, cached so it measures once per focus move. */
	private int namedIndex = -2;
	private FormattedCharSequence name;

	public EmojiPanel(Actions actions) {
		super(0, 0, 100, 100, Texts.tr("chat.emoji"));
		this.actions = actions;
	}

	/** Hand over whether reduced motion is on. */
	public void setReducedMotion(boolean value) {
		reducedMotion = value;
	}

	/**
	 * Open onto the palette, ready to lay out. {@code now} is when the open began; a
	 * swap from another panel starts halfway along the open curve.
	 */
	public void open(EmojiCatalog catalog, IntPredicate shows, List<String> recentEmoji,
			boolean tabs, boolean swap, boolean keysOnTabs, long now)
	{
		this.catalog = catalog;
		this.shows = shows;
		// Copied, so later changes to the caller's list leave the recents row alone; List.copyOf
		// also refuses a null element.
		this.recent = List.copyOf(recentEmoji);
		this.tabs = tabs;
		this.turkish = Texts.turkish();
		this.query = "";
		this.onTabs = tabs && keysOnTabs;
		// One slot per catalog entry, indexed by Entry.index(); the slots fill lazily as cells
		// draw.
		this.glyphs = new FormattedCharSequence[catalog.entries().size()];
		this.focused = 0;
		this.hovered = -1;
		this.namedIndex = -2;
		// A swap sets the start 75 ms back, so the fade and rise begin at t = 0.5 instead of 0.
		this.openedAt = swap ? now - OPEN_MS / 2 : now;
		this.scroll.snap(0f);
		// Zero makes the first frame step the spring by dt = 0.
		this.lastFrame = 0L;
		// -1 matches no width, so the next call to layoutGrid lays out again.
		this.laidOutWidth = -1;
		this.visible = true;
		build();
	}

	public void close() {
		visible = false;
		reacting = false;
		query = "";
		// Drop the glyphs as the palette goes: they belong to its entries,
		// so the next open makes fresh ones instead of reading a stale one.
		glyphs = new FormattedCharSequence[0];
		titles.clear();
		hint = null;
		hintWidth = -1;
		cells.clear();
		sections.clear();
		laidOutWidth = -1;
	}

	public boolean isOpen() {
		return visible;
	}

	public void setReacting(boolean value) {
		reacting = value;
	}

	public boolean reacting() {
		return reacting;
	}

	/** Show or hide the tab strip; the keys leave it when it changes. */
	public void setTabs(boolean value) {
		if (tabs != value) {
			tabs = value;
			onTabs = false;
		}
	}

	public boolean hasTabs() {
		return tabs;
	}

	/** The open fade's eased alpha, zero while closed. */
	public float opacity(long now) {
		return visible ? Ease.OUT.at(Math.min(1f, (now - openedAt) / (float) OPEN_MS)) : 0f;
	}

	/** The panel's height; the tab strip adds its row only when shown. */
	public static int height(int width, boolean tabs) {
		// The grid gets a fixed TITLE_H + 80 = 91 px whatever the width:
		// 5+21+14+4+11+80+3+14+2+9+5 = 168 px with tabs, 147 without. When the widget's height
		// comes from here, gridBottom - gridTop is that 91 px.
		return PAD + (tabs ? 21 : 0)
				+ SEARCH_H + 4 + TITLE_H + 80 + 3 + RAIL_H + 2 + NAME_H + PAD;
	}

	/** The emoji the keyboard rests on, or null when the grid is empty. */
	public String focusedEmoji() {
		layoutGrid();
		// focused stays 0 even on an empty grid, so this bounds test is what returns null.
		return focused < 0 || focused >= cells.size() ? null : cells.get(focused).emoji();
	}

	/** A search query, set whole and laid out. */
	public void search(String text) {
		// Text past MAX_QUERY chars is dropped, and the grid rebuilds from the top.
		query = text.length() > MAX_QUERY ? text.substring(0, MAX_QUERY) : text;
		rebuild();
	}

	/** The cells of the grid as it stands. */
	public int count() {
		layoutGrid();
		return cells.size();
	}

	/** Pick the keyboard's cell, as Enter does. @return true if there was one */
	public boolean pickFocused() {
		layoutGrid();
		if (focused < 0 || focused >= cells.size()) return false;
		actions.pick(cells.get(focused).emoji(), true);
		return true;
	}

	/** Rebuild the sections for the current query or palette. */
	private void build() {
		sections.clear();
		if (catalog == null) return;
		// A non-blank query replaces the palette with one untitled, iconless section in
		// EmojiFinder's order, which also hides the rail.
		if (!query.isBlank()) {
			List<EmojiCatalog.Entry> found = new ArrayList<>();
			for (var e : EmojiFinder.search(catalog, query)) if (shown(e)) found.add(e);
			sections.add(new Section("found", null, null, found));
			return;
		}
		List<EmojiCatalog.Entry> recents = new ArrayList<>();
		for (var r : recent) {
			var e = catalog.find(r);
			// Recents skip ids the catalog no longer has, filtered emoji and repeats, and stop at
			// RECENT entries.
			if (e != null && shown(e) && !recents.contains(e) && recents.size() < RECENT) recents.add(e);
		}
		if (!recents.isEmpty()) {
			sections.add(new Section("recent", Icon.RECENT, Texts.str("chat.emoji.recent"), recents));
		}
		for (var group : catalog.groups()) {
			List<EmojiCatalog.Entry> of = new ArrayList<>();
			// Entries keep catalog order inside their group; an empty group gets no section, so no
			// title and no rail icon.
			for (var e : catalog.entries()) if (e.group() == group && shown(e)) of.add(e);
			if (!of.isEmpty()) {
				sections.add(new Section(group.id, iconOf(group), Texts.str("chat.emoji.group." + group.id), of));
			}
		}
	}

	/** Whether the filter lets the lead codepoint through. */
	private boolean shown(EmojiCatalog.Entry e) {
		// Only the first code point is tested, so a multi-code-point emoji is shown or hidden by
		// its lead.
		return shows.test(e.emoji().codePointAt(0));
	}

	private static Icon iconOf(EmojiCatalog.Group group) {
		return switch (group) {
			case SMILEYS -> Icon.SMILEY;
			case PEOPLE -> Icon.WAVE;
			case NATURE -> Icon.PAW;
			case FOOD -> Icon.FOOD;
			case TRAVEL -> Icon.TRAVEL;
			case ACTIVITIES -> Icon.BALL;
			case OBJECTS -> Icon.BULB;
			case SYMBOLS -> Icon.SHAPES;
			case FLAGS -> Icon.REPORT;
		};
	}

	/** Rebuild and start from the top (a keystroke changes what fills it). */
	private void rebuild() {
		build();
		laidOutWidth = -1;
		focused = 0;
		// -2 matches no footer index, so drawName measures the name again.
		namedIndex = -2;
		scroll.snap(0f);
	}

	/** Lay the sections out into rows of {@link #columns} cells, once per width. */
	private void layoutGrid() {
		// Cached by width alone; anything that changes the sections must also set laidOutWidth to
		// -1, as open and rebuild do.
		if (laidOutWidth == width) return;
		laidOutWidth = width;
		// For example, width 170 gives (170 - 10) / 16 = 10 columns; width 50 gives 2, raised to
		// 4.
		columns = Math.max(4, (width - PAD * 2) / CELL);
		cells.clear();
		rowTop.clear();
		titleTop.clear();
		List<Integer> rows = new ArrayList<>();
		List<Integer> cols = new ArrayList<>();
		float y = 0;
		int row = 0;
		for (var s : sections) {
			// Added for every section, titled or not, so titleTop's indices match the indices in
			// sections.
			titleTop.add(y);
			if (s.title != null) y += TITLE_H;
			for (int i = 0; i < s.entries.size(); i++) {
				// Each section starts on a fresh row, so no row ever mixes two sections.
				if (i % columns == 0) {
					rowTop.add(y);
					y += CELL;
					row = rowTop.size() - 1;
				}
				cells.add(s.entries.get(i));
				rows.add(row);
				cols.add(i % columns);
			}
			// 3 px between sections. The last gap is taken back below, and an empty grid stays at
			// 0.
			y += 3;
		}
		this.contentHeight = Math.max(0, y - 3);
		this.cellRow = rows.stream().mapToInt(Integer::intValue).toArray();
		this.cellCol = cols.stream().mapToInt(Integer::intValue).toArray();
		// An empty grid leaves focused at 0, not -1, so readers still test it against
		// cells.size().
		this.focused = Math.max(0, Math.min(focused, cells.size() - 1));
	}

	private float tabsTop() {
		return y + PAD;
	}

	private float searchTop() {
		return tabsTop() + (tabs ? 21 : 0);
	}

	private float gridTop() {
		return searchTop() + SEARCH_H + 4;
	}

	private float nameTop() {
		return y + height - PAD - NAME_H;
	}

	private float railTop() {
		return nameTop() - 2 - RAIL_H;
	}

	private float gridBottom() {
		return railTop() - 3;
	}

	private float maxScroll() {
		return Math.max(0, contentHeight - (gridBottom() - gridTop()));
	}

	private float gridLeft() {
		// Centres the columns in the room left over. For example, width 180 leaves 170 - 10·16 =
		// 10, so a 5 px inset; integer division drops an odd pixel.
		return x + PAD + ((width - PAD * 2) - columns * CELL) / 2;
	}

	private float cellX(int index) {
		return gridLeft() + cellCol[index] * CELL;
	}

	private float cellY(int index) {
		return gridTop() + rowTop.get(cellRow[index]) - scroll.value();
	}

	private int cellAt(double mx, double my) {
		if (my < gridTop() || my >= gridBottom() || mx < gridLeft()) return -1;
		int col = (int) ((mx - gridLeft()) / CELL);
		if (col >= columns) return -1;
		// Panel y turned into content y, the space rowTop is measured in.
		float local = (float) my - gridTop() + scroll.value();
		// A point in a section title, in a gap, or past a short last row finds no cell and gives
		// -1.
		for (int r = 0; r < rowTop.size(); r++) {
			float top = rowTop.get(r);
			if (local < top || local >= top + CELL) continue;
			for (int i = 0; i < cells.size(); i++) if (cellRow[i] == r && cellCol[i] == col) return i;
			return -1;
		}
		return -1;
	}

	/** The section the top of the view is in, so its rail icon reads current. */
	private int sectionInView() {
		// One px of slack, so a section scrolled to its title counts as in view even if the spring
		// stops a hair short.
		float top = scroll.value() + 1;
		int at = 0;
		for (int i = 0; i < titleTop.size(); i++) if (titleTop.get(i) <= top) at = i;
		return at;
	}

	private float railStep() {
		int n = Math.max(1, railCount());
		// Icons spread over the width but never more than 18 px apart; for example, 160 px of room
		// and 10 icons gives 16.
		return Math.min(18f, (width - PAD * 2f) / n);
	}

	private int railCount() {
		int n = 0;
		for (var s : sections) if (s.icon != null) n++;
		return n;
	}

	private int railAt(double mx, double my) {
		// The rail is hidden while searching, so it takes no clicks then either.
		if (my < railTop() || my >= railTop() + RAIL_H || !query.isBlank()) return -1;
		int slot = (int) ((mx - x - PAD) / railStep());
		int n = 0;
		for (int i = 0; i < sections.size(); i++) {
			if (sections.get(i).icon == null) continue;
			// Slots count only sections with an icon, but the section index is what comes back,
			// ready for titleTop and jumpTo.
			if (n == slot) return i;
			n++;
		}
		return -1;
	}

	/** Bring a cell into view, scrolling only by what is off-screen. */
	private void reveal(int index) {
		float top = rowTop.get(cellRow[index]);
		float view = gridBottom() - gridTop();
		float target = scroll.target();
		if (top < target) target = top;
		else if (top + CELL > target + view) target = top + CELL - view;
		// Snaps even without reduced motion; the target is clamped to 0..maxScroll.
		scroll.snap(Math.max(0, Math.min(maxScroll(), target)));
	}

	/** Jump to a section, as a rail click does, and carry keyboard focus to it. */
	private void jumpTo(int section) {
		float target = Math.max(0, Math.min(maxScroll(), titleTop.get(section)));
		if (reducedMotion) scroll.snap(target);
		else scroll.setTarget(target);
		// Focus has to follow into the section, or a scrolled-away focus stays off
		// the view and the next arrow key scrolls instead of moving.
		int at = 0;
		// Cells are the sections concatenated in order, so the sizes of the earlier sections sum
		// to the index of this one's first cell.
		for (int i = 0; i < section; i++) at += sections.get(i).entries.size();
		focused = Math.min(at, Math.max(0, cells.size() - 1));
	}

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		PanelInput.usedMouse();
		layoutGrid();
		if (tabs) {
			int tab = PickerTabs.at(event.x(), event.y(), x + PAD, tabsTop(), width - PAD * 2);
			// Only the stickers tab is passed on. A click on this panel's own tab is swallowed so
			// it can't fall through to the grid.
			if (tab == PickerTabs.STICKERS) {
				actions.tab(tab, false);
				return;
			}
			if (tab >= 0) return;
		}
		int rail = railAt(event.x(), event.y());
		if (rail >= 0) {
			jumpTo(rail);
			return;
		}
		int i = cellAt(event.x(), event.y());
		if (i >= 0) {
			focused = i;
			pressed();
			actions.pick(cells.get(i).emoji(), false);
		}
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (!visible) return false;
		int cp = event.codepoint();
		// Control characters and letters past the cap are swallowed, not passed on; the cap counts
		// code points.
		if (Character.isISOControl(cp) || query.codePointCount(0, query.length()) >= MAX_QUERY) return true;
		// A leading space is ignored.
		if (query.isEmpty() && Character.isWhitespace(cp)) return true;
		PanelInput.usedKeyboard();
		onTabs = false;
		query += new String(Character.toChars(cp));
		typedAt = now();
		rebuild();
		return true;
	}

	/** Backspace edits the query, the arrows move through the tabs and grid, and Enter picks. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!visible) return false;
		layoutGrid();
		if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE) {
			PanelInput.usedKeyboard();
			if (!query.isEmpty()) {
				// Steps back one whole code point, so a surrogate pair is erased together.
				int cut = query.offsetByCodePoints(query.length(), -1);
				query = query.substring(0, cut);
				typedAt = now();
				rebuild();
			}
			return true;
		}
		if (onTabs) {
			if (event.isRight()) {
				PanelInput.usedKeyboard();
				actions.tab(PickerTabs.STICKERS, true);
			} else if (event.isDown()) {
				PanelInput.usedKeyboard();
				onTabs = false;
			} else if (!event.isLeft() && !event.isUp()) {
				return false;
			}
			return true;
		}
		int n = cells.size();
		if (n == 0) {
			// An empty grid: up moves onto the tabs.
			if (event.isUp() && tabs) {
				onTabs = true;
				return true;
			}
			return false;
		}
		int next = focused;
		if (event.isLeft()) next = Math.max(0, focused - 1);
		else if (event.isRight()) next = Math.min(n - 1, focused + 1);
		else if (event.isUp()) {
			// Up from the first row goes onto the tabs if there are any, and is consumed either
			// way.
			if (cellRow[focused] == 0) {
				if (tabs) {
					PanelInput.usedKeyboard();
					onTabs = true;
				}
				return true;
			}
			next = inRow(cellRow[focused] - 1, cellCol[focused]);
		} else if (event.isDown()) next = inRow(Math.min(rowTop.size() - 1, cellRow[focused] + 1), cellCol[focused]);
		else if (event.isConfirmation()) {
			PanelInput.usedKeyboard();
			pressed();
			actions.pick(cells.get(focused).emoji(), true);
			return true;
		} else return false;
		PanelInput.usedKeyboard();
		focused = next;
		reveal(focused);
		return true;
	}

	/** The cell in a row at or nearest a column (last rows can be ragged). */
	private int inRow(int row, int column) {
		// A row with no cells leaves focus where it is. With no cell at or past the column, the
		// row's last cell wins, which covers ragged last rows.
		int best = focused;
		for (int i = 0; i < cells.size(); i++) {
			if (cellRow[i] != row) continue;
			best = i;
			if (cellCol[i] >= column) return i;
		}
		return best;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0) return false;
		// One wheel notch moves two rows, 32 px, and the target stays inside 0..maxScroll.
		float target = Math.max(0, Math.min(maxScroll(), scroll.target() - (float) scrollY * CELL * 2));
		if (reducedMotion) scroll.snap(target);
		else scroll.setTarget(target);
		return true;
	}

	@Override
	protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
		layoutGrid();
		// dt is capped at 50 ms so a stalled frame can't fling the spring; the first frame after
		// open steps 0.
		float dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
		lastFrame = now;
		scroll.step(dt);
		// The list can shrink under the scroll (a keystroke empties a long list),
		// so one clamp keeps it in range.
		if (scroll.value() > maxScroll()) scroll.snap(maxScroll());

		float t = Math.min(1f, (now - openedAt) / (float) OPEN_MS);
		// The panel rises 4 px into place over the open time. Reduced motion keeps it still, but
		// it still fades.
		float rise = reducedMotion ? 0f : (1f - Ease.OUT_EXPO.at(t)) * 4;
		Matrix3x2fStack m = g.pose();
		m.pushMatrix();
		m.translate(0, rise);
		Draw.pushAlpha(Ease.OUT.at(t));

		Draw.frame(g, Frames.POPOVER, x, y, width, height);
		int left = x + PAD;
		if (tabs) {
			PickerTabs.draw(g, left, tabsTop(), width - PAD * 2, PickerTabs.EMOJI, isHovered() ? mouseX : -1, mouseY, onTabs && keyboardFocus());
		}
		drawSearch(g, left, now);

		hovered = isHovered() ? cellAt(mouseX, mouseY) : -1;
		float top = gridTop();
		float bottom = gridBottom();
		// One px beyond the grid each way, the same slack the culling below allows.
		g.enableScissor(x, Math.round(top) - 1, x + width, Math.round(bottom) + 1);
		Font small = Fonts.small();
		Font ui = Fonts.ui();
		for (int s = 0; s < sections.size(); s++) {
			var section = sections.get(s);
			if (section.title == null) continue;
			float ty = top + titleTop.get(s) - scroll.value();
			if (ty + TITLE_H < top - 1 || ty > bottom + 1) continue;
			// Titles are cached by section key and cleared on close.
			Draw.text(g, small, titles.computeIfAbsent(section.key, k -> Texts.visual(section.title)),
					gridLeft() + 1, Fonts.centeredY(Fonts.Face.SMALL, ty + TITLE_H / 2f), 0xFF9B93A3);
		}
		for (int i = 0; i < cells.size(); i++) {
			float cy = cellY(i);
			if (cy + CELL < top - 1 || cy > bottom + 1) continue;
			float cx = cellX(i);
			if (i == hovered) {
				Draw.frame(g, Frames.CELL_HOVER, cx, cy, CELL, CELL);
				g.requestCursor(CursorTypes.POINTING_HAND);
			}
			if (keyboardFocus() && !onTabs && i == focused) {
				Draw.frame(g, Frames.CELL_FOCUS, cx, cy, CELL, CELL);
			}
			var e = cells.get(i);
			var glyph = glyphOf(e);
			float gw = ui.width(glyph);
			Draw.text(g, ui, glyph, Draw.snap(cx + (CELL - gw) / 2f), Fonts.centeredY(Fonts.Face.UI, cy + CELL / 2f), 0xFFFFFFFF);
		}
		// The "none" line shows only for a search; a palette with nothing shown stays blank.
		if (cells.isEmpty() && !query.isBlank()) {
			String none = Texts.str("chat.emoji.none");
			Draw.text(g, small, none, x + (width - small.width(none)) / 2f,
					Fonts.centeredY(Fonts.Face.SMALL, top + Math.min(24, (bottom - top) / 2f)), 0xFF9B93A3);
		}
		g.disableScissor();

		// Each fade is full once 8 px of content lie beyond that edge; 4 px beyond gives alpha
		// 0.5.
		float above = Math.min(1f, scroll.value() / 8f);
		float below = Math.min(1f, (maxScroll() - scroll.value()) / 8f);
		if (above > 0.01f) {
			Draw.pushAlpha(above);
			Draw.column(g, "strip:popover_fade_top", x + 1, top - 1, width - 2, 8);
			Draw.popAlpha();
		}
		if (below > 0.01f) {
			Draw.pushAlpha(below);
			Draw.column(g, "strip:popover_fade_bottom", x + 1, bottom + 1 - 8, width - 2, 8);
			Draw.popAlpha();
		}

		drawRail(g, left, mouseX, mouseY);
		drawName(g, left);

		Draw.popAlpha();
		m.popMatrix();
	}

	/** The field: the hint or the query, and the caret while focused. */
	private void drawSearch(GuiGraphicsExtractor g, int left, long now) {
		float sy = searchTop();
		Draw.frame(g, isFocused() ? Frames.FIELD_HOVER : Frames.FIELD, left, sy, width - PAD * 2, SEARCH_H);
		int glyph = 8;
		Draw.icon(g, Icon.SEARCH, glyph, left + 4, sy + (SEARCH_H - glyph) / 2f, 0xFF9B93A3);

		Font ui = Fonts.ui();
		float tx = left + 4 + glyph + 4;
		float ty = Fonts.centeredY(Fonts.Face.UI, sy + SEARCH_H / 2f);
		// For example, width 200 leaves 200 - 10 - 4 - 8 - 4 - 6 = 168 px for the text, never
		// under 10.
		int room = Math.max(10, width - PAD * 2 - 4 - glyph - 4 - 6);
		if (query.isEmpty()) {
			if (hint == null || hintWidth != room) {
				hint = Texts.visual(Texts.fit(ui, Texts.str("chat.emoji.search"), room));
				hintWidth = room;
			}
			Draw.text(g, ui, hint, tx, ty, 0xFF9B93A3);
		} else {
			String shown = query;
			// A long query shows its tail, dropping leading code points until it fits, so the
			// caret end stays visible.
			while (ui.width(shown) > room && shown.length() > 1) {
				shown = shown.substring(shown.offsetByCodePoints(0, 1));
			}
			Draw.text(g, ui, shown, tx, ty, 0xFFFBF6EC);
			tx += ui.width(shown);
		}
		if (isFocused()) {
			int k = Draw.scale();
			// Half the scale in whole pixels, as a fraction of a GUI unit: scale 1 gives 1, scale
			// 3 gives 1/3, scale 4 gives 0.5.
			float cw = Math.max(1, k / 2) / (float) k;
			// The caret holds steady for 530 ms after each edit, then blinks 530 ms on and 530 ms
			// off.
			if (now - typedAt < 530 || (now / 530) % 2 == 0) {
				// Over an empty field the caret sits 1 px left of where the hint starts.
				Draw.fill(g, tx + (query.isEmpty() ? -1 : 0), sy + 3,
						tx + cw + (query.isEmpty() ? -1 : 0), sy + SEARCH_H - 3, 0xFFF6D58E);
			}
		}
	}

	/** The rail: a hairline, the section icons, the one over the view lit. */
	private void drawRail(GuiGraphicsExtractor g, int left, int mouseX, int mouseY) {
		if (!query.isBlank() || sections.isEmpty()) return;
		float ry = railTop();
		Draw.hairline(g, left, x + width - PAD, ry - 1, Theme.withAlpha(0xffffff, 0.07f));
		float step = railStep();
		int inView = sectionInView();
		int lit = isHovered() ? railAt(mouseX, mouseY) : -1;
		int n = 0;
		for (int i = 0; i < sections.size(); i++) {
			var s = sections.get(i);
			if (s.icon == null) continue;
			float ix = left + n * step + (step - RAIL_ICON) / 2f;
			float iy = ry + (RAIL_H - RAIL_ICON) / 2f;
			int ink = i == inView ? 0xFFFBF6EC : i == lit ? 0xFFF3EBDD : 0xFF9B93A3;
			if (i == lit) g.requestCursor(CursorTypes.POINTING_HAND);
			Draw.icon(g, s.icon, RAIL_ICON, Draw.snap(ix), Draw.snap(iy), ink);
			n++;
		}
	}

	/** The under-cursor emoji's name, or the focused one's, else the footer is blank. */
	private void drawName(GuiGraphicsExtractor g, int left) {
		// The pointer's hover wins; otherwise the keyboard focus names the footer.
		int shown = hovered >= 0 ? hovered : keyboardFocus() && !onTabs ? focused : -1;
		// An index left over from a longer grid is dropped.
		if (shown >= cells.size()) shown = -1;
		if (shown != namedIndex) {
			namedIndex = shown;
			Font small = Fonts.small();
			name = shown < 0 ? null
					: Texts.visual(Texts.fit(small, EmojiCatalog.displayName(cells.get(shown).name(), turkish), width - PAD * 2));
		}
		float ny = nameTop();
		if (name != null) {
			Draw.text(g, Fonts.small(), name, left + 1, Fonts.centeredY(Fonts.Face.SMALL, ny + NAME_H / 2f), 0xFFF3EBDD);
		}
	}

	/** An entry's glyph, made once and cached by catalog position. */
	private FormattedCharSequence glyphOf(EmojiCatalog.Entry e) {
		int i = e.index();
		// An index outside the cache, as after close, makes a glyph on each call without storing
		// it.
		if (i < 0 || i >= glyphs.length) return Texts.visual(e.emoji());
		var made = glyphs[i];
		if (made == null) glyphs[i] = made = Texts.visual(e.emoji());
		return made;
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, Texts.tr(reacting ? "chat.react.more" : "chat.emoji"));
		if (focused >= 0 && focused < cells.size()) {
			output.add(NarratedElementType.HINT, Texts.tr("chat.emoji.label",
					EmojiCatalog.displayName(cells.get(focused).name(), turkish)));
		} else if (!query.isBlank()) {
			output.add(NarratedElementType.HINT, Texts.tr("chat.emoji.none"));
		}
	}

}
