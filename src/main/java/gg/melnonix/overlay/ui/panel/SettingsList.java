package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.lang.Language;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.settings.Defaults;
import gg.melnonix.overlay.settings.OverlaySettings;
import gg.melnonix.overlay.settings.SocialRows;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Sounds;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The settings form: sections, toggles, volume sliders, choice rows, key rows, the blocked list and a
 * Reset row, in one scrolling, keyboard-navigable list.
 */
public final class SettingsList extends PanelWidget {
	/**
	 * Row, section and hint-line heights, and the gap between a label and its control.
	 */
	private static final int ROW_H = 20, SECTION_H = 18, HINT_LINE_H = 10, CONTROL_GAP = 10;
	private static final int TOGGLE_W = 18, TOGGLE_H = 10, SLIDER_W = 60;
	/** How long the Reset row offers its undo. */
	private static final long UNDO_MS = 6000;
	/**
	 * The Reset rule offset, the Reset row height and the note strip height.
	 */
	private static final int RESET_RULE = 6, RESET_H = 32, NOTE_H = 14;

	/** What the settings are read from and written through, plus the shortcut rows. */
	private final Supplier<OverlaySettings> settings;
	private final Consumer<UnaryOperator<OverlaySettings>> apply;
	private final List<Shortcut> shortcuts;
	/** Social state and actions for the friend-notify and blocked rows; null leaves them out. */
	private final People people;

	/**
	 * One row of the list. y and height are set by layout and measured from the top of the
	 * content.
	 */
	private abstract static class Item {
		/** The label, and the label shrunk to the width once laid out. */
		String label, fitted = "";
		/** Hint text, when the row shows one. */
		String hint;
		/** The hint wrapped to the text width once laid out. */
		List<FormattedCharSequence> hintLines = List.of();
		float y;
		int height = ROW_H;

		boolean selectable() { return true; }

		boolean enabled(OverlaySettings s) { return true; }

		Component value(OverlaySettings s) { return Component.empty(); }
	}

	private static final class Section extends Item {
		Section(String label) { this(label, null); }

		Section(String label, String hint) {
			this.label = label;
			this.hint = hint;
			this.height = SECTION_H;
		}

		@Override
		boolean selectable() { return false; }
	}

	/** A full-width line that is not a label/value pair (the empty blocked list). */
	private static final class QuietLine extends Item {
		QuietLine(String label) { this.label = label; }

		@Override
		boolean selectable() { return false; }
	}

	private static final class Toggle extends Item {
		final Predicate<OverlaySettings> get;
		final Function<OverlaySettings, OverlaySettings> flip;
		/** Thumb position: a spring, so a toggled switch glides. */
		final Spring thumb = Spring.snappy(0);
		/** Track colour, eased by a tween. */
		final Tween on = new Tween(0);
		/** When set, the row is disabled while this is false. */
		Predicate<OverlaySettings> enabledIf;
		/** Takes the chosen state instead of flipping it (rows whose change is not a settings edit). */
		Consumer<Boolean> pick;
		/** Whether {@link #thumb} has a live place to glide from, set on the first draw. */
		boolean placed;

		Toggle(String label, Predicate<OverlaySettings> get, Function<OverlaySettings, OverlaySettings> flip) {
			this.label = label;
			this.get = get;
			this.flip = flip;
		}

		@Override
		boolean enabled(OverlaySettings s) { return enabledIf == null || enabledIf.test(s); }

		@Override
		Component value(OverlaySettings s) { return Texts.tr(get.test(s) ? "settings.on" : "settings.off"); }
	}

	private static final class Slider extends Item {
		final Function<OverlaySettings, Integer> get;
		final BiFunction<OverlaySettings, Integer, OverlaySettings> set;
		final Sounds.Cue cue;
		final Predicate<OverlaySettings> enabledIf;
		/** The track's fill fraction, following {@link #get}'s value. */
		final Spring shown = Spring.snappy(0);
		/** Whether {@link #shown} has a live place to glide from, set on the first draw. */
		boolean placed;
		/** The reading cached by the value it shows, so a drag does not format a string per frame. */
		int labelValue = -1;
		String labelText = "";

		Slider(String label, Function<OverlaySettings, Integer> get,
		       BiFunction<OverlaySettings, Integer, OverlaySettings> set, Sounds.Cue cue, Predicate<OverlaySettings> enabledIf) {
			this.label = label;
			this.get = get;
			this.set = set;
			this.cue = cue;
			this.enabledIf = enabledIf;
		}

		@Override
		boolean enabled(OverlaySettings s) { return enabledIf.test(s); }

		@Override
		Component value(OverlaySettings s) { return Component.literal(Texts.percent(get.apply(s))); }
	}

	private static final class Choice extends Item {
		final String[] options;
		final int[] widths;
		final Function<OverlaySettings, Integer> get;
		final BiFunction<OverlaySettings, Integer, OverlaySettings> set;
		/** The plate slides to the chosen option rather than snapping. */
		final Spring plate = Spring.snappy(0);
		/** Takes the chosen option instead of running {@link #set}, for rows whose change is not a settings edit. */
		IntConsumer pick;
		/** When set, the row is disabled while this is false. */
		BooleanSupplier enabledIf;
		/** Whether {@link #plate} has a live place to glide from, set on the first draw. */
		boolean placed;
		/** The widest option plus padding, remeasured when the scale or font changes. */
		float optionWidth;
		private int measuredFor = -1;

		Choice(String label, String[] options, Function<OverlaySettings, Integer> get,
		       BiFunction<OverlaySettings, Integer, OverlaySettings> set) {
			this.label = label;
			this.options = options;
			this.widths = new int[options.length];
			this.get = get;
			this.set = set;
			measure();
		}

		/** Caches option widths for the current scale and font; returns this for chaining. */
		Choice measure() {
			// One key per scale and font pair. The font flag takes the low bit, so scale 2 gives 4
			// with the plain font and 5 with the bundled one, and no two pairs collide.
			int key = Draw.scale() * 2 + (Fonts.bundled() ? 1 : 0);
			if (key != measuredFor) {
				measuredFor = key;
				Font small = Fonts.small();
				int widest = 0;
				for (int i = 0; i < options.length; i++) {
					widths[i] = small.width(options[i]);
					widest = Math.max(widest, widths[i]);
				}
				// Each option cell is the widest option plus 12, so all cells are the same width.
				optionWidth = widest + 12;
			}
			return this;
		}

		@Override
		boolean enabled(OverlaySettings s) { return enabledIf == null || enabledIf.getAsBoolean(); }

		@Override
		Component value(OverlaySettings s) { return Component.literal(options[get.apply(s)]); }
	}

	/** Reads and sets the language. */
	public interface Languages {
		Language current();

		/** Whether the language can be changed now; the row is disabled otherwise. */
		boolean editable();

		void pick(Language language);
	}

	/** Reads and sets the chat emoji preference; a row that is not editable is shown disabled. */
	public interface EmojiSwitch {
		boolean on();

		boolean editable();

		void set(boolean on);
	}

	/** Live social state for the friend-notify and blocked rows, plus the notify and unblock actions. */
	public interface People {
		OverlayState state();

		void setNotify(String key, boolean on);

		void unblock(String id, String name);

		/** Builds a People from plain functions. */
		static People of(Supplier<OverlayState> state, BiConsumer<String, Boolean> notify, BiConsumer<String, String> unblock) {
			return new People() {
				@Override
				public OverlayState state() { return state.get(); }

				@Override
				public void setNotify(String key, boolean on) { notify.accept(key, on); }

				@Override
				public void unblock(String id, String name) { unblock.accept(id, name); }
			};
		}
	}

	/** A key binding row: reads and rebinds a key, and takes part in Reset. */
	public interface Shortcut extends Defaults.Key {
		String label();

		/** The bound key for display, or null when none is bound. */
		String name();

		/** Starts a rebind. */
		void change();
	}

	/**
	 * A key binding row. The drawn name is cached, while value() reads the binding fresh for
	 * narration.
	 */
	private static final class KeyRow extends Item {
		final Shortcut shortcut;
		final String changeLabel, noneLabel;
		/** The bound key as drawn, reread at most every half second. */
		String shown;
		boolean bound;
		long checkedAt;

		KeyRow(Shortcut shortcut) {
			this.label = shortcut.label();
			this.shortcut = shortcut;
			this.changeLabel = Texts.str("settings.key.change");
			this.noneLabel = Texts.str("settings.key.none");
		}

		void check(long now) {
			// Reread when never read, or more than 500 ms since the last read.
			if (shown == null || now - checkedAt > 500) {
				String k = shortcut.name();
				bound = k != null;
				shown = k == null ? noneLabel : k;
				checkedAt = now;
			}
		}

		@Override
		Component value(OverlaySettings s) {
			String k = shortcut.name();
			return k == null ? Texts.tr("settings.key.none") : Component.literal(k);
		}
	}

	private static final class BlockedRow extends Item {
		final String id;
		/** The name fitted to the row, in visual order. */
		FormattedCharSequence name = FormattedCharSequence.EMPTY;

		BlockedRow(String id, String name) {
			this.id = id;
			this.label = name;
		}

		@Override
		Component value(OverlaySettings s) { return Texts.tr("settings.unblock"); }
	}

	private static final class ResetRow extends Item {
		ResetRow(String label) {
			this.label = label;
			this.height = RESET_H;
		}
	}

	private final List<Item> items = new ArrayList<>();
	/** Row groups kept across rebuilds, so a rebuild reuses the same row objects. */
	private final List<Item> general = new ArrayList<>();
	private final Section notifications, cardsSection;
	private final Map<String, Toggle> cardToggles = new LinkedHashMap<>();
	private final Toggle infoToggle;
	private final List<Item> look = new ArrayList<>();
	private final Section friendNotify;
	private final Map<String, Toggle> notifyToggles = new HashMap<>();
	private final List<Item> rest = new ArrayList<>();
	private final Section blockedSection;
	private final QuietLine blockedEmpty;
	/** Blocked rows kept across rebuilds while their id and name stay the same. */
	private final Map<String, BlockedRow> blockedRows = new HashMap<>();
	private final ResetRow resetRow;
	private final String unblockLabel;
	private final Spring scroll = Spring.snappy(0);
	private int selected = -1;
	private float contentHeight;
	private boolean reducedMotion;
	private long lastFrame;
	/** The slider being dragged. */
	private Slider dragging;
	/** What the Reset row took, until the deadline passes or the button is pressed again. */
	private Defaults.Undo undo;
	private long undoUntil;
	private String resetLabel = "", resetDone = "", undoLabel = "";
	/** The width, scale and font the last layout was done for. */
	private int laidWidth = -1;
	private int laidScale = -1;
	private boolean laidBundled;
	/** The state revision last seen and the row shape built for it; a revision change only rebuilds when the shape changed. */
	private int seenRevision = Integer.MIN_VALUE;
	private String shape = "";
	/** The person note shown at the foot, faded in and out. */
	private OverlayState.PersonNote note;
	private net.minecraft.util.FormattedCharSequence noteText;
	private float noteWidth;
	private boolean noteError, noteComing;
	private final Tween noteAlpha = new Tween(0);

	public SettingsList(Supplier<OverlaySettings> settings, Consumer<UnaryOperator<OverlaySettings>> apply,
			List<Shortcut> shortcuts, Languages languages) {
		this(settings, apply, shortcuts, languages, null);
	}

	public SettingsList(Supplier<OverlaySettings> settings, Consumer<UnaryOperator<OverlaySettings>> apply,
			List<Shortcut> shortcuts, Languages languages, EmojiSwitch emojis) {
		this(settings, apply, shortcuts, languages, emojis, false);
	}

	public SettingsList(Supplier<OverlaySettings> settings, Consumer<UnaryOperator<OverlaySettings>> apply,
			List<Shortcut> shortcuts, Languages languages, EmojiSwitch emojis, boolean voice) {
		this(settings, apply, shortcuts, languages, emojis, voice, null);
	}

	public SettingsList(Supplier<OverlaySettings> settings, Consumer<UnaryOperator<OverlaySettings>> apply,
			List<Shortcut> shortcuts, Languages languages, EmojiSwitch emojis, boolean voice, People people) {
		super(0, 0, 100, 100, Texts.tr("settings.title"));
		this.settings = settings;
		this.apply = apply;
		// A copy, so later changes to the caller's list do not alter the rows or Reset.
		this.shortcuts = List.copyOf(shortcuts);
		this.people = people;
		// The General header appears only when at least one row goes under it.
		if (languages != null || emojis != null) general.add(new Section(Texts.str("settings.general")));
		if (languages != null) {
			Language[] all = Language.values();
			String[] names = new String[all.length];
			for (int i = 0; i < names.length; i++) names[i] = all[i].ownName;
			// set is null because this row changes through pick. choose() never calls set while
			// pick is present, and the ordinal indexes names in the same order as
			// Language.values().
			Choice language = new Choice(Texts.str("settings.language"), names, s -> languages.current().ordinal(), null);
			language.pick = i -> languages.pick(all[i]);
			language.enabledIf = languages::editable;
			general.add(language);
		}
		if (emojis != null) {
			// The flip is a no-op; the change goes through pick, which activate() uses in place of
			// flip.
			Toggle picker = new Toggle(Texts.str("settings.chat_emoji"), s -> emojis.on(), s -> s);
			picker.pick = emojis::set;
			picker.enabledIf = s -> emojis.editable();
			general.add(picker);
		}
		notifications = new Section(Texts.str("settings.notifications"));
		for (String group : SocialRows.CARDS) cardToggles.put(group, new Toggle(Texts.str(SocialRows.words(group)),
		        s -> SocialRows.shows(s, group), s -> SocialRows.show(s, group, !SocialRows.shows(s, group))));
		infoToggle = new Toggle(Texts.str("settings.toasts.info"), OverlaySettings::infoToasts, s -> s.withInfoToasts(!s.infoToasts()));
		cardsSection = new Section(Texts.str("settings.cards"), Texts.str("settings.cards.hint"));
		Toggle text = new Toggle(Texts.str("settings.show_text"), OverlaySettings::showMessageText,
				s -> s.withShowMessageText(!s.showMessageText()));
		text.enabledIf = OverlaySettings::messageToasts;
		look.add(text);
		look.add(new Toggle(Texts.str("settings.key_hint"), OverlaySettings::showKeyHint,
				s -> s.withShowKeyHint(!s.showKeyHint())));
		look.add(new Choice(Texts.str("settings.duration"), new String[] {
				Texts.str("settings.duration.short"), Texts.str("settings.duration.normal"), Texts.str("settings.duration.long")
		}, s -> s.duration().ordinal(), (s, i) -> s.withDuration(OverlaySettings.Duration.values()[i])));
		look.add(new Choice(Texts.str("settings.corner"), new String[] {
				Texts.str("settings.corner.bottom"), Texts.str("settings.corner.top")
		}, s -> s.corner().ordinal(), (s, i) -> s.withCorner(OverlaySettings.Corner.values()[i])));
		friendNotify = new Section(Texts.str("settings.friend_notify"), Texts.str("settings.friend_notify.hint"));
		// Notify toggles are only made when people is given. Later rebuilds pick a subset of them
		// by the state.
		if (people != null) for (SocialRows.Notify n : SocialRows.notify(true, true)) {
			// Reads the social prefs, not the settings argument, since this preference lives in
			// the overlay state.
			Toggle t = new Toggle(Texts.str(n.words()), s -> SocialRows.on(prefsNow(), n.key()), s -> s);
			t.pick = on -> people.setNotify(n.key(), on);
			notifyToggles.put(n.key(), t);
		}
		if (voice) {
			rest.add(new Section(Texts.str("voice.title")));
			rest.add(new Toggle(Texts.str("settings.voice.speakers"), OverlaySettings::showSpeakers,
					s -> s.withShowSpeakers(!s.showSpeakers())));
		}
		rest.add(new Section(Texts.str("settings.sound")));
		rest.add(new Toggle(Texts.str("settings.sound.message"), OverlaySettings::messageSound,
				s -> s.withMessageSound(!s.messageSound())));
		rest.add(new Slider(Texts.str("settings.sound.volume"), OverlaySettings::messageVolume,
				OverlaySettings::withMessageVolume, Sounds.Cue.MESSAGE, OverlaySettings::messageSound));
		rest.add(new Toggle(Texts.str("settings.sound.call"), OverlaySettings::callSound,
				s -> s.withCallSound(!s.callSound())));
		rest.add(new Slider(Texts.str("settings.sound.volume"), OverlaySettings::callVolume,
				OverlaySettings::withCallVolume, Sounds.Cue.CALL, OverlaySettings::callSound));
		rest.add(new Section(Texts.str("settings.motion")));
		Toggle motion = new Toggle(Texts.str("settings.reduce_motion"), OverlaySettings::reduceMotion,
				s -> s.withReduceMotion(!s.reduceMotion()));
		motion.hint = Texts.str("settings.reduce_motion.hint");
		rest.add(motion);
		if (!this.shortcuts.isEmpty()) {
			rest.add(new Section(Texts.str("settings.key")));
			for (Shortcut shortcut : this.shortcuts) rest.add(new KeyRow(shortcut));
		}
		blockedSection = new Section(Texts.str("settings.blocked"));
		blockedEmpty = new QuietLine(Texts.str("settings.blocked.empty"));
		unblockLabel = Texts.str("settings.unblock");
		resetLabel = Texts.str("settings.reset");
		resetRow = new ResetRow(resetLabel);
		resetDone = Texts.str("settings.reset.done");
		undoLabel = Texts.str("settings.reset.undo");
		OverlayState st = people == null ? null : people.state();
		// Seeding the revision and shape here means the first follow() does not rebuild the rows
		// just built.
		if (st != null) { seenRevision = st.revision(); shape = shapeOf(st); }
		rebuild(st);
	}

	public void setReducedMotion(boolean value) { reducedMotion = value; }

	/** Selects the language row and reveals it, so a caller (the driver) can point at it. False when this form has no language row. */
	public boolean chooseLanguageRow() {
		for (int i = 0; i < items.size(); i++) {
			// Only the language row sets pick on a Choice, so the first such Choice is taken as
			// the language row.
			if (items.get(i) instanceof Choice c && c.pick != null) { selected = i; reveal(); return true; }
		}
		return false;
	}

	/** The screen point of option {@code index} on the language row, or null when there is no language row. */
	public float[] languageOption(int index) {
		for (Item item : items) if (item instanceof Choice c && c.pick != null) {
			c.measure();
			// The well is optionWidth times the option count plus 4, flush with the right edge.
			// Option i's center is wellX + 2 + (i + 0.5) * optionWidth, e.g. optionWidth 40 puts
			// option 1's center at wellX + 62.
			float wellX = getX() + getWidth() - (c.optionWidth * c.options.length + 4);
			return new float[] {wellX + 2 + (index + 0.5f) * c.optionWidth,
					getY() + c.y - scroll.value() + c.height / 2f};
		}
		return null;
	}

	/** Lays the rows out and scrolls to the end. */
	public void scrollToEnd() {
		follow();
		layout();
		scroll.snap(maxScroll());
	}

	/** Lays the rows out and scrolls the section with this title to the top; false when there is none. */
	public boolean scrollToSectionForDriver(String title) {
		follow();
		layout();
		for (Item item : items) if (item instanceof Section && item.label.equals(title)) {
			scroll.snap(Math.max(0, Math.min(maxScroll(), item.y)));
			return true;
		}
		return false;
	}

	/** The Reset button's center, or null when this view draws none. */
	public float[] resetButton() {
		for (Item item : items) if (item instanceof ResetRow) {
			float[] span = resetSpan(now());
			// The button's horizontal center is its x plus half its width.
			return new float[] {span[0] + span[1] / 2, resetMid(getY() + item.y - scroll.value(), item)};
		}
		return null;
	}

	/** Whether the Reset row is live, since a disabled button ignores a press. */
	public boolean resetAvailable() { return resetAvailable(settings.get(), now()); }

	/** Takes over the selection and scroll of a previous list with the same number of rows. */
	public void carry(SettingsList from) {
		// The selection is an index, so it only carries over when the row counts match.
		if (from == null || from.items.size() != items.size()) return;
		selected = from.selected;
		// The target, not the current value, so a scroll still in flight lands where the old list
		// was heading.
		scroll.snap(from.scroll.target());
	}

	private OverlayState.Prefs prefsNow() { OverlayState st = people == null ? null : people.state(); return st == null ? null : st.prefs(); }

	/** The shape fingerprint: which parts of the state are present, and who is blocked. Only these inputs decide which rows exist. */
	private static String shapeOf(OverlayState st) {
		StringBuilder b = new StringBuilder(64);
		b.append(st.cards2() ? 'c' : '-').append(st.prefs() != null ? 'p' : '-')
				.append(st.crews2() ? 'w' : '-').append(st.has("chat") ? 'h' : '-')
				.append(st.people5() ? 'b' : '-');
		// Every blocked id and name goes into the shape, so a rename or an unblock changes the
		// shape and causes a rebuild.
		if (st.people5()) for (OverlayState.Request r : st.blocked()) b.append('\n').append(r.id()).append('\t').append(r.name());
		return b.toString();
	}

	/** Rebuilds the rows when the state's revision moved and its shape changed. */
	private void follow() {
		OverlayState st = people == null ? null : people.state();
		// A null state never rebuilds, and neither does a revision seen before.
		if (st == null || st.revision() == seenRevision) return;
		seenRevision = st.revision();
		String next = shapeOf(st);
		// A new revision with the same shape keeps the rows and only records the revision.
		if (next.equals(shape)) return;
		shape = next;
		rebuild(st);
	}

	/** Rebuilds the row list for the given state, keeping the selection and the scroll position of a visible row. */
	private void rebuild(OverlayState st) {
		// The anchor and its offset are taken before the rows are cleared, because inView and
		// firstInView read the old layout's y values. Restoring anchor.y - anchorTop after layout
		// keeps that row at the same place on screen, e.g. a row at y 200 with scroll 150 sits 50
		// down before and after.
		Item was = selected >= 0 && selected < items.size() ? items.get(selected) : null;
		int wasIndex = selected;
		Item anchor = was != null && inView(was) ? was : firstInView();
		float anchorTop = anchor == null ? 0 : anchor.y - scroll.target();
		items.clear();
		items.addAll(general);
		if (st != null && st.cards2()) {
			items.add(cardsSection);
			items.addAll(cardToggles.values());
			items.add(notifications);
			items.add(infoToggle);
		} else {
			items.add(notifications);
			// Without cards2 only these three card groups are listed, and each of these keys must
			// be in SocialRows.CARDS.
			items.add(cardToggles.get("message"));
			items.add(cardToggles.get("call"));
			items.add(cardToggles.get("invite"));
			items.add(infoToggle);
		}
		items.addAll(look);
		if (st != null && st.prefs() != null && !notifyToggles.isEmpty()) {
			items.add(friendNotify);
			// The toggles were built from notify(true, true), so every key asked for here must be
			// among them, or a null row is added.
			for (SocialRows.Notify n : SocialRows.notify(st.crews2(), st.has("chat"))) items.add(notifyToggles.get(n.key()));
		}
		items.addAll(rest);
		Map<String, BlockedRow> kept = new HashMap<>();
		if (st != null && st.people5()) {
			items.add(blockedSection);
			List<OverlayState.Request> blocked = st.blocked();
			// An empty blocked list shows a quiet line; a changed name replaces its row rather than patching it in place.
			if (blocked.isEmpty()) items.add(blockedEmpty);
			for (OverlayState.Request r : blocked) {
				BlockedRow row = blockedRows.get(r.id());
				if (row == null || !row.label.equals(r.name())) row = new BlockedRow(r.id(), r.name());
				// A duplicate id in the blocked list gets only its first row.
				if (kept.putIfAbsent(r.id(), row) == null) items.add(row);
			}
		}
		// Only rows placed in this rebuild survive, so ids no longer blocked let go of their rows.
		blockedRows.clear();
		blockedRows.putAll(kept);
		// Reset always comes last.
		items.add(resetRow);
		if (was != null) {
			int i = items.indexOf(was);
			selected = i >= 0 ? i : settle(wasIndex, was);
		}
		// Forces the layout below even at the same width, since the row set changed.
		laidWidth = -1;
		layout();
		if (anchor != null && items.contains(anchor)) scroll.snap(Math.max(0, Math.min(maxScroll(), anchor.y - anchorTop)));
	}

	/** Where the selection goes when its row is gone: the same index if that row is of the same kind, else the nearest selectable row above, else below. */
	private int settle(int index, Item was) {
		int i = Math.min(index, items.size() - 1);
		if (i < 0) return -1;
		// A row at the same index and of the same kind takes the selection, such as a renamed
		// blocked row that replaced the old one.
		if (items.get(i).selectable() && items.get(i).getClass() == was.getClass()) return i;
		for (int j = i - 1; j >= 0; j--) if (items.get(j).selectable()) return j;
		for (int j = i; j < items.size(); j++) if (items.get(j).selectable()) return j;
		return -1;
	}

	private boolean inView(Item item) {
		float top = scroll.target();
		// Any overlap with the view at the scroll target counts, even a single pixel.
		return item.y + item.height > top && item.y < top + getHeight();
	}

	private Item firstInView() {
		for (Item item : items) if (inView(item)) return item;
		return null;
	}

	/** Fits labels and hints to the width and stacks the rows; skipped while width, scale and font are unchanged. */
	private void layout() {
		int width = getWidth();
		int scale = Draw.scale();
		boolean bundled = Fonts.bundled();
		if (width == laidWidth && scale == laidScale && bundled == laidBundled) return;
		laidWidth = width;
		laidScale = scale;
		laidBundled = bundled;
		Font ui = Fonts.ui(), small = Fonts.small();
		float y = 0;
		for (Item item : items) {
			if (item instanceof Section) {
				if (item.hint != null) {
					// Hints never wrap narrower than 60, however narrow the pane.
					item.hintLines = balanced(small, Component.literal(item.hint), Math.max(60, width));
					// Section height grows by 10 per hint line plus 1, so two lines give 18 + 20 +
					// 1 = 39.
					item.height = SECTION_H + item.hintLines.size() * HINT_LINE_H + 1;
				}
			} else if (item instanceof QuietLine) {
				item.fitted = Texts.fit(small, item.label, Math.max(24, width));
			} else if (!(item instanceof ResetRow)) {
				if (item instanceof KeyRow k) k.check(now());
				// The label gets the width left beside the control and a gap.
				int room = Math.max(24, width - controlWidth(item, small) - CONTROL_GAP);
				if (item instanceof BlockedRow b) b.name = Texts.visual(Texts.fit(ui, b.label, room));
				else item.fitted = Texts.fit(ui, item.label, room);
				if (item.hint != null) {
					item.hintLines = balanced(small, Component.literal(item.hint), Math.max(60, room));
					// Row height grows by 10 per hint line minus 1, so one line gives 20 + 10 - 1
					// = 29.
					item.height = ROW_H + item.hintLines.size() * HINT_LINE_H - 1;
				}
			}
			item.y = y;
			y += item.height;
		}
		// Four units of space below the last row.
		contentHeight = y + 4;
		// Content can shrink on relayout; pull the scroll back so it does not rest past the end.
		if (scroll.target() > maxScroll()) scroll.snap(maxScroll());
	}

	/** Wraps a hint into the fewest lines, each as even as it can be (36+16 rather than 47+5), cutting at a clause boundary when one gives two fitting lines. */
	private static List<FormattedCharSequence> balanced(Font font, Component text, int room) {
		List<FormattedCharSequence> lines = font.split(text, room);
		// A single line (or none) needs no balancing.
		if (lines.size() < 2) return lines;
		if (lines.size() == 2) {
			List<FormattedCharSequence> clauses = atClause(font, text.getString(), room);
			if (clauses != null) return clauses;
		}
		// Binary-search the narrowest width that still wraps to the same number of lines.
		int lo = room / 2, hi = room;
		while (lo < hi) {
			// The unsigned shift halves lo + hi even if the sum passes Integer.MAX_VALUE.
			int mid = (lo + hi) >>> 1;
			if (font.split(text, mid).size() <= lines.size()) hi = mid; else lo = mid + 1;
		}
		return font.split(text, hi);
	}

	/** Splits at the comma that balances two lines best, or null when no comma makes two fitting lines. */
	private static List<FormattedCharSequence> atClause(Font font, String text, int room) {
		List<FormattedCharSequence> best = null;
		int bestWidth = Integer.MAX_VALUE;
		// i > 0 skips a comma at the very start. The first line keeps the comma and the second
		// drops ", ", so "a, b" becomes "a," and "b".
		for (int i = text.indexOf(", "); i > 0; i = text.indexOf(", ", i + 1)) {
			String first = text.substring(0, i + 1), rest = text.substring(i + 2);
			int widest = Math.max(font.width(first), font.width(rest));
			// Strictly narrower wins, so among equally balanced splits the earliest comma is kept.
			if (widest <= room && widest < bestWidth) {
				bestWidth = widest;
				best = List.of(Component.literal(first).getVisualOrderText(), Component.literal(rest).getVisualOrderText());
			}
		}
		return best;
	}

	/** The width of the control at the right of a row. */
	private float controlWidthFloat(Item item, Font small) {
		if (item instanceof Toggle) return TOGGLE_W;
		// Room is always kept for the 100 reading, so the label width does not shift as the volume
		// changes.
		if (item instanceof Slider) return SLIDER_W + 6 + small.width(Texts.percent(100));
		if (item instanceof Choice c) return c.measure().optionWidth * c.options.length + 4;
		// Change chip, a gap of 6, the shown key or the none label, then 6 more.
		if (item instanceof KeyRow k) return changeWidth(k) + 6 + small.width(k.shown != null ? k.shown : k.noneLabel) + 6;
		if (item instanceof BlockedRow) return unblockWidth();
		return 0;
	}

	private int controlWidth(Item item, Font small) {
		return (int) Math.ceil(controlWidthFloat(item, small));
	}

	/** Applies a choice row's option: through the row's picker when the change is not a settings edit (the language row), dropping any pending undo first, else as a settings edit. */
	private void choose(Choice c, int option) {
		if (c.pick != null) {
			// Dropping the undo deadline stops Reset from offering its undo once something else
			// has changed.
			undoUntil = 0;
			c.pick.accept(option);
		} else change(s -> c.set.apply(s, option));
	}

	private float maxScroll() { return Math.max(0, contentHeight - getHeight()); }

	/** Applies a settings edit; any pending undo of Reset is dropped. */
	private void change(UnaryOperator<OverlaySettings> op) {
		undoUntil = 0;
		apply.accept(op);
	}

	private boolean enabled(Item item, OverlaySettings s, long now) {
		if (item instanceof ResetRow) return resetAvailable(s, now);
		if (item instanceof BlockedRow b) {
			// A blocked row is disabled while its unblock is pending.
			OverlayState st = people == null ? null : people.state();
			// With no state a blocked row is disabled.
			return st != null && !st.pressing("unblock", b.id);
		}
		return item.enabled(s);
	}

	/** Reset is live while an undo is offered or anything differs from the defaults. */
	private boolean resetAvailable(OverlaySettings s, long now) {
		// Reset is disabled only when there is no undo and settings and keys already match the
		// defaults.
		return undoing(now) || !Defaults.all(s, shortcuts);
	}

	/**
	 * An undo needs both an unexpired deadline and something taken to restore.
	 */
	private boolean undoing(long now) { return undoUntil > now && undo != null; }

	private void activate(Item item, int direction) {
		OverlaySettings s = settings.get();
		// A disabled row ignores keys and clicks.
		if (!enabled(item, s, now())) return;
		if (item instanceof Toggle t) {
			// Right turns the toggle on, left turns it off; a toggle already in the asked state ignores the key.
			boolean on = t.get.test(s);
			// Right on an already-on toggle, or left on an off one, does nothing.
			if (direction != 0 && (direction > 0) == on) return;
			if (t.pick != null) { undoUntil = 0; t.pick.accept(!on); } else change(t.flip::apply);
		} else if (item instanceof Choice c) {
			int current = c.get.apply(s);
			// A press cycles and wraps, e.g. from the last of 3 options back to 0. Arrows step and
			// stop at either end.
			int next = direction == 0 ? (current + 1) % c.options.length
					: Math.max(0, Math.min(c.options.length - 1, current + direction));
			if (next != current) choose(c, next);
		} else if (item instanceof Slider sl) {
			// Arrows step the volume by 5.
			if (direction != 0) {
				// clampVolume keeps the stepped value in range at either end, and the preview
				// plays the value actually written.
				int next = OverlaySettings.clampVolume(sl.get.apply(s) + direction * 5);
				change(x -> sl.set.apply(x, next));
				Sounds.preview(sl.cue, next);
			}
		} else if (item instanceof KeyRow k) {
			if (direction == 0) k.shortcut.change();
		} else if (item instanceof BlockedRow b) {
			// Only a press unblocks; left and right do nothing here.
			if (direction == 0) people.unblock(b.id, b.label);
		} else if (item instanceof ResetRow && direction == 0) {
			reset();
		}
	}

	/** Undoes the last Reset while its undo is offered; otherwise resets everything and offers an undo. */
	private void reset() {
		long now = now();
		// Clearing undo before restoring means the next press resets again instead of undoing
		// twice.
		if (undoing(now)) {
			Defaults.Undo back = undo;
			undo = null;
			undoUntil = 0;
			Defaults.undo(back, apply, shortcuts);
			keysChanged();
			return;
		}
		Defaults.Undo taken = Defaults.reset(settings.get(), apply, shortcuts);
		// With nothing taken by the reset, no undo is offered.
		if (taken == null) return;
		keysChanged();
		undo = taken;
		// The undo is offered for UNDO_MS, six seconds.
		undoUntil = now + UNDO_MS;
	}

	/** A key binding moved under the form (reset wrote it, undo restored it): the key rows reread it next paint instead of holding a stale label. */
	private void keysChanged() {
		for (Item item : items) if (item instanceof KeyRow k) k.shown = null;
		// Forces layout, since the label room beside a key row depends on the key text's width.
		laidWidth = -1;
	}

	private void moveSelection(int direction) {
		int i = selected;
		// Skips non-selectable rows. Running off either end keeps the current selection, and with
		// no selection the first selectable row is taken.
		do i += direction; while (i >= 0 && i < items.size() && !items.get(i).selectable());
		if (i >= 0 && i < items.size()) selected = i;
		else if (selected < 0) for (int j = 0; j < items.size(); j++) if (items.get(j).selectable()) { selected = j; break; }
		reveal();
	}

	/** Scrolls just far enough to show the selected row, taking the non-selectable rows right above it (its section header) along when scrolling up. */
	private void reveal() {
		if (selected < 0) return;
		Item item = items.get(selected);
		float target = scroll.target();
		// A row within 2 of the top counts as hidden above. The walk upward takes in the
		// non-selectable rows above it, and the max keeps the row's own bottom in view when header
		// and row together are taller than the pane.
		if (item.y < target + 2) {
			float top = item.y - 4;
			for (int j = selected - 1; j >= 0 && !items.get(j).selectable(); j--) {
				top = items.get(j).y;
			}
			target = Math.max(top, item.y + item.height - getHeight() + 4);
		} else if (item.y + item.height > target + getHeight()) {
			target = item.y + item.height - getHeight() + 4;
		}
		target = Math.max(0, Math.min(maxScroll(), target));
		if (reducedMotion) scroll.snap(target); else scroll.setTarget(target);
	}

	@Override
	public void setFocused(boolean focused) {
		super.setFocused(focused);
		// Gaining focus with nothing selected selects the first selectable row.
		if (focused && selected < 0) moveSelection(1);
	}

	public boolean keyPressed(KeyEvent event) {
		if (event.isUp()) { PanelInput.usedKeyboard(); moveSelection(-1); return true; }
		if (event.isDown()) { PanelInput.usedKeyboard(); moveSelection(1); return true; }
		if (selected >= 0 && (event.isLeft() || event.isRight())) {
			PanelInput.usedKeyboard();
			activate(items.get(selected), event.isLeft() ? -1 : 1);
			return true;
		}
		if (selected >= 0 && (event.isSelection() || event.isConfirmation())) {
			PanelInput.usedKeyboard();
			activate(items.get(selected), 0);
			return true;
		}
		if (event.key() == com.mojang.blaze3d.platform.InputConstants.KEY_HOME || event.key() == com.mojang.blaze3d.platform.InputConstants.KEY_END) {
			PanelInput.usedKeyboard();
			selected = -1;
			// Home starts from -1 and moves down to the first selectable row; End starts past the
			// last row and moves up to the last selectable one.
			if (event.key() == com.mojang.blaze3d.platform.InputConstants.KEY_HOME) moveSelection(1); else { selected = items.size(); moveSelection(-1); }
			return true;
		}
		return false;
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0) return false;
		// Each wheel step moves 24, clamped to the content.
		float target = Math.max(0, Math.min(maxScroll(), scroll.target() - (float) scrollY * 24));
		if (reducedMotion) scroll.snap(target); else scroll.setTarget(target);
		return true;
	}

	private int itemAt(double mouseY) {
		// Screen y to content y: undo the pane top and add the scroll.
		float cy = (float) mouseY - getY() + scroll.value();
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item.selectable() && cy >= item.y && cy < item.y + item.height) return i;
		}
		return -1;
	}

	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		PanelInput.usedMouse();
		int i = itemAt(event.y());
		if (i < 0) return;
		selected = i;
		Item item = items.get(i);
		OverlaySettings s = settings.get();
		// A disabled row still takes the selection but ignores the click.
		if (!enabled(item, s, now())) return;
		float right = getX() + getWidth();
		if (item instanceof Choice c) {
			c.measure();
			float start = right - c.optionWidth * c.options.length - 2;
			int option = (int) ((event.x() - start - 2) / c.optionWidth);
			// Clicking the option already chosen does nothing.
			if (option >= 0 && option < c.options.length && option != c.get.apply(s)) choose(c, option);
		} else if (item instanceof Slider sl) {
			// A press grabs the slider; onDrag keeps it following the cursor.
			dragging = sl;
			dragTo(sl, event.x());
		} else if (item instanceof KeyRow k) {
			// Only the Change chip at the right end starts a rebind.
			if (event.x() >= right - changeWidth(k)) k.shortcut.change();
		} else if (item instanceof BlockedRow b) {
			// Only the Unblock chip at the right end unblocks.
			if (event.x() >= right - unblockWidth()) people.unblock(b.id, b.label);
		} else if (item instanceof ResetRow) {
			if (onResetButton(item, event.x(), event.y())) reset();
		} else {
			activate(item, 0);
		}
	}

	protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
		if (dragging != null) dragTo(dragging, event.x());
	}

	/** Releasing a volume drag previews the new level once. */
	public void onRelease(MouseButtonEvent event) {
		if (dragging != null) {
			// Plays the stored level once on release, rather than on every drag step.
			Sounds.preview(dragging.cue, dragging.get.apply(settings.get()));
			dragging = null;
		}
	}

	private void dragTo(Slider sl, double mouseX) {
		float trackX = getX() + getWidth() - SLIDER_W;
		// The cursor's fraction of the track times 100, clamped; 45 into the 60-wide track gives
		// 75.
		int next = OverlaySettings.clampVolume(Math.round((float) ((mouseX - trackX) / SLIDER_W) * 100));
		// Writes only when the percent changes, so small moves within one step apply nothing.
		if (next != sl.get.apply(settings.get())) apply.accept(s -> sl.set.apply(s, next));
	}

	private static float changeWidth(KeyRow k) { return Fonts.small().width(k.changeLabel) + 12; }

	private float unblockWidth() { return Fonts.small().width(unblockLabel) + 12; }

	@Override
	protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
		// dt is 0 on the first frame and capped at 0.05 s, so a stalled frame cannot throw the
		// springs far.
		float dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
		lastFrame = now;
		follow();
		layout();
		scroll.step(dt);
		OverlaySettings s = settings.get();
		int x0 = getX(), y0 = getY(), w = getWidth(), h = getHeight();
		float right = x0 + w;
		Font ui = Fonts.ui(), small = Fonts.small();
		// The clip reaches 4 past each side so the row stripe, drawn from x0 - 4 at w + 8 wide, is
		// not cut.
		g.enableScissor(x0 - 4, y0, x0 + w + 4, y0 + h);
		float top = scroll.value();
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			float y = y0 + item.y - top;
			// Rows wholly outside the pane are not drawn, but toggles still settle.
			if (y > y0 + h || y + item.height < y0) {
				stepHidden(item, s, dt);
				continue;
			}
			if (item instanceof Section) {
				drawSection(g, item, small, x0, right, y);
				continue;
			}
			if (item instanceof QuietLine) {
				Draw.text(g, small, item.fitted, x0, Fonts.centeredY(Fonts.Face.SMALL, y + ROW_H / 2f), -6581341);
				continue;
			}
			boolean enabled = enabled(item, s, now);
			boolean lit = isHovered() && mouseY >= y && mouseY < y + item.height;
			// The selection look shows only under keyboard focus; mouse hover alone gives the
			// dimmer stripe.
			boolean chosen = i == selected && keyboardFocus();
			// The Reset row draws no row stripe; its button shows hover and focus itself.
			if (!(item instanceof ResetRow) && (chosen || (lit && enabled)))
				Draw.frame(g, Frames.ROW_HOVER, x0 - 4, y + 1, w + 8, item.height - 2, chosen ? 0xFFFFFFFF : 0x99FFFFFF);
			// Disabled rows draw at 45% opacity.
			Draw.pushAlpha(enabled ? 1 : 0.45f);
			float mid = y + item.height / 2f;
			// Rows with a hint put the label on the first line; others center it.
			if (!(item instanceof ResetRow)) {
				// A row with hint lines keeps its label centered on the first ROW_H instead of the
				// whole row.
				float labelMid = item.hintLines.isEmpty() ? mid : y + ROW_H / 2f;
				if (item instanceof BlockedRow b)
					Draw.text(g, ui, b.name, x0, Fonts.centeredY(Fonts.Face.UI, labelMid), -791587);
				else
					Draw.text(g, ui, item.fitted, x0, Fonts.centeredY(Fonts.Face.UI, labelMid), -791587);
				drawHint(g, item, small, x0, y);
			}
			if (item instanceof Toggle t) drawToggle(g, t, s, right - TOGGLE_W, mid - TOGGLE_H / 2f, now, dt, chosen);
			else if (item instanceof Slider sl) drawSlider(g, sl, s, right - SLIDER_W, mid, dt, small);
			else if (item instanceof Choice c) drawChoice(g, c, s, right, mid, dt, small, mouseX, lit);
			else if (item instanceof KeyRow k) {
				// The binding can change elsewhere: reread it, and lay out again when the shown text changed, since the label room depends on its width.
				String was = k.shown;
				k.check(now);
				// Different key text changes the control width, so layout runs again next frame.
				if (!k.shown.equals(was)) laidWidth = -1;
				drawKey(g, k, right, mid, small, mouseX, lit);
			} else if (item instanceof BlockedRow) drawUnblock(g, right, mid, small, enabled && lit && mouseX >= right - unblockWidth());
			else if (item instanceof ResetRow) {
				boolean over = enabled && isHovered() && onResetButton(item, mouseX, mouseY);
				drawReset(g, (ResetRow) item, y, now, small, over, chosen);
			}
			Draw.popAlpha();
		}
		g.disableScissor();
		if (people != null) {
			OverlayState st = people.state();
			// The note is asked for every frame; setNote ignores the same note object.
			setNote(st == null ? null : st.personNote(System.currentTimeMillis()), now);
			drawNote(g, now);
		}
	}

	private static void drawSection(GuiGraphicsExtractor g, Item item, Font small, float x0, float right, float y) {
		// The title sits 2 below the section's middle, with the hairline running from its end to
		// the right edge.
		float titleMid = y + SECTION_H / 2f + 2;
		Draw.text(g, small, item.label, x0, Fonts.centeredY(Fonts.Face.SMALL, titleMid), -6581341);
		Draw.hairline(g, x0 + small.width(item.label) + 6, right, y + SECTION_H / 2f + 1.5f, Theme.withAlpha(0xFFFFFF, 0.07f));
		float lineMid = titleMid + HINT_LINE_H;
		for (FormattedCharSequence line : item.hintLines) {
			Draw.text(g, small, line, x0, Fonts.centeredY(Fonts.Face.SMALL, lineMid), -6581341);
			lineMid += HINT_LINE_H;
		}
	}

	/** A toggle scrolled out of view snaps its thumb to its state, so scrolling back shows it already in place. */
	private void stepHidden(Item item, OverlaySettings s, float dt) {
		if (item instanceof Toggle t) {
			t.thumb.snap(t.get.test(s) ? 1 : 0);
			t.placed = true;
		}
	}

	private static void drawHint(GuiGraphicsExtractor g, Item item, Font small, float x0, float y) {
		// Hint lines start at y + 20, one line under the label centered at y + 10.
		float lineMid = y + HINT_LINE_H + HINT_LINE_H;
		for (FormattedCharSequence line : item.hintLines) {
			Draw.text(g, small, line, x0, Fonts.centeredY(Fonts.Face.SMALL, lineMid), -6581341);
			lineMid += HINT_LINE_H;
		}
	}

	private void drawToggle(GuiGraphicsExtractor g, Toggle t, OverlaySettings s, float x, float y, long now, float dt,
	                        boolean chosen) {
		boolean on = t.get.test(s);
		float target = on ? 1 : 0;
		// The first draw or reduce-motion snaps the thumb and track instead of animating from 0.
		if (!t.placed || reducedMotion) {
			// First sight, or reduce-motion: elements arrive in their place instead of travelling.
			t.thumb.snap(target);
			t.on.snap(target);
			t.placed = true;
		} else {
			t.thumb.setTarget(target);
			t.thumb.step(dt);
			t.on.animateTo(target, now, 150, Ease.OUT);
		}
		float lit = t.on.value(now);
		Draw.frame(g, Frames.TOGGLE_OFF, x, y, TOGGLE_W, TOGGLE_H);
		if (lit > 0) {
			Draw.pushAlpha(lit);
			Draw.frame(g, Frames.TOGGLE_ON, x, y, TOGGLE_W, TOGGLE_H);
			Draw.popAlpha();
		}
		if (chosen) Draw.frame(g, Frames.FOCUS_10, x, y, TOGGLE_W, TOGGLE_H);
		// The thumb travels between the track's ends.
		float travel = TOGGLE_W - TOGGLE_H;
		// Travel is 18 - 10 = 8, so the thumb center runs from x + 5 when off to x + 13 when on.
		float cx = x + TOGGLE_H / 2f + travel * t.thumb.value();
		Draw.disc(g, TOGGLE_H - 2, cx, y + TOGGLE_H / 2f, Theme.mix(-4344125, -264468, lit));
	}

	private void drawSlider(GuiGraphicsExtractor g, Slider sl, OverlaySettings s, float x, float mid, float dt,
	                        Font small) {
		int value = sl.get.apply(s);
		float target = value / 100f;
		// Snapping while dragged keeps the knob under the cursor.
		if (!sl.placed || reducedMotion || dragging == sl) {
			// While dragged the fill snaps to the cursor instead of chasing it.
			sl.shown.snap(target);
			sl.placed = true;
		} else {
			sl.shown.setTarget(target);
			sl.shown.step(dt);
		}
		// The fill and knob use the shown value clamped to 0..1, so they stay on the track
		// whatever the spring reads.
		float v = Math.max(0, Math.min(1, sl.shown.value()));
		float ty = mid - 1.5f;
		Draw.frame(g, Frames.SLIDER_TRACK, x, ty, SLIDER_W, 3);
		// At least 3 wide, so some fill shows even at zero.
		float fill = Math.max(3, SLIDER_W * v);
		Draw.frame(g, Frames.SLIDER_FILL, x, ty, fill, 3);
		Draw.disc(g, 8, x + v * SLIDER_W, mid, -264468);
		// The percent string is only rebuilt when the value changes.
		if (value != sl.labelValue) {
			sl.labelValue = value;
			sl.labelText = Texts.percent(value);
		}
		Draw.text(g, small, sl.labelText, x - 6 - small.width(sl.labelText), Fonts.centeredY(Fonts.Face.SMALL, mid),
				-4344125);
	}

	private void drawChoice(GuiGraphicsExtractor g, Choice c, OverlaySettings s, float right, float mid,
	                        float dt, Font small, int mouseX, boolean lit) {
		int chosen = c.get.apply(s);
		c.measure();
		float wellW = c.optionWidth * c.options.length + 4;
		float wx = right - wellW, wy = mid - 7;
		float target = chosen * c.optionWidth;
		// The first draw or reduce-motion puts the plate on the chosen option directly.
		if (!c.placed || reducedMotion) {
			c.plate.snap(target);
			c.placed = true;
		} else {
			c.plate.setTarget(target);
			c.plate.step(dt);
		}
		Draw.frame(g, Frames.CHIP, wx, wy, wellW, 14);
		float px = wx + 2 + c.plate.value();
		Draw.frame(g, Frames.CHIP_SELECTED, px, wy, c.optionWidth, 14);
		for (int i = 0; i < c.options.length; i++) {
			float ox = wx + 2 + i * c.optionWidth;
			// How much of option i's cell the sliding plate covers, from 0 to 1. The ink blends
			// toward the chosen colour by that amount as the plate passes.
			float overlap = Math.max(0, Math.min(ox + c.optionWidth, px + c.optionWidth) - Math.max(ox, px)) / c.optionWidth;
			boolean over = lit && mouseX >= ox && mouseX < ox + c.optionWidth;
			int ink = Theme.mix(over ? -791587 : -6581341, -264468, overlap);
			Draw.text(g, small, c.options[i], ox + (c.optionWidth - c.widths[i]) / 2f, Fonts.centeredY(Fonts.Face.SMALL, mid), ink);
		}
	}

	private void drawKey(GuiGraphicsExtractor g, KeyRow k, float right, float mid, Font small, int mouseX, boolean lit) {
		float bw = changeWidth(k), bx = right - bw;
		boolean over = lit && mouseX >= bx;
		Draw.frame(g, over ? Frames.CHIP_HOVER : Frames.CHIP, bx, mid - 7, bw, 14);
		Draw.text(g, small, k.changeLabel, bx + 6, Fonts.centeredY(Fonts.Face.SMALL, mid),
				over ? -264468 : -791587);
		// A bound key sits in a keycap frame.
		float kw = small.width(k.shown) + 6, kx = bx - 6 - kw;
		if (k.bound) {
			Draw.frame(g, Frames.KEYCAP, kx, mid - 5, kw, 10);
			Draw.text(g, small, k.shown, kx + 3, Fonts.centeredY(Fonts.Face.SMALL, mid) - 0.5f, -791587);
		} else {
			// No binding: the none state stands bare instead of wearing a frame.
			Draw.text(g, small, k.shown, kx + 3, Fonts.centeredY(Fonts.Face.SMALL, mid), -6581341);
		}
	}

	private void drawUnblock(GuiGraphicsExtractor g, float right, float mid, Font small, boolean over) {
		float bw = unblockWidth(), bx = right - bw;
		Draw.frame(g, over ? Frames.CHIP_HOVER : Frames.CHIP, bx, mid - 7, bw, 14);
		Draw.text(g, small, unblockLabel, bx + 6, Fonts.centeredY(Fonts.Face.SMALL, mid),
				over ? -264468 : -791587);
	}

	/** The Reset row: a dim rule to split it from the groups above, then its button. */
	private void drawReset(GuiGraphicsExtractor g, ResetRow r, float y, long now, Font small, boolean lit, boolean focused) {
		Draw.hairline(g, getX(), getX() + getWidth(), y + RESET_RULE, Theme.withAlpha(0xFFFFFF, 0.07f));
		float mid = resetMid(y, r);
		boolean undoing = undoing(now);
		float[] span = resetSpan(now);
		// The done note is drawn only while undo is offered, at the x resetSpan gives it.
		if (undoing) Draw.text(g, small, resetDone, span[2], Fonts.centeredY(Fonts.Face.SMALL, mid), -4344125);
		drawResetButton(g, undoing ? undoLabel : resetLabel, span[0], mid, span[1], small, lit || focused, focused);
	}

	/**
	 * The button centers in the space below the rule: with RESET_RULE 6 and height 32 that is y +
	 * 19.
	 */
	private static float resetMid(float y, Item row) { return y + RESET_RULE + (row.height - RESET_RULE) / 2f; }

	/**
	 * The button's x and width and, while undo is offered, the x of the done note (0 otherwise). Hit-testing, painting and
	 * {@link #resetButton()} all read this one measurement.
	 */
	private float[] resetSpan(long now) {
		Font small = Fonts.small();
		boolean undoing = undoing(now);
		// 22 covers the icon and padding: the icon at x + 6 and the label at x + 17.
		float lw = small.width(undoing ? undoLabel : resetLabel) + 22;
		if (undoing) {
			float dw = small.width(resetDone);
			// While undo is offered the done note, an 8 gap and the button are centered as one
			// group. Width 200 with note 50 and button 60 starts the note at x + 41 and the button
			// at x + 99.
			float sx = Draw.snap(getX() + (getWidth() - (dw + 8 + lw)) / 2);
			return new float[] {sx + dw + 8, lw, sx};
		}
		return new float[] {Draw.snap(getX() + (getWidth() - lw) / 2), lw, 0};
	}

	private boolean onResetButton(Item row, double mouseX, double mouseY) {
		float mid = resetMid(getY() + row.y - scroll.value(), row);
		float[] span = resetSpan(now());
		// The button's hit box matches its 14-high frame around the middle.
		return mouseX >= span[0] && mouseX < span[0] + span[1] && mouseY >= mid - 7 && mouseY < mid + 7;
	}

	private void drawResetButton(GuiGraphicsExtractor g, String label, float x, float mid, float w, Font small, boolean lit, boolean focused) {
		Draw.frame(g, lit ? Frames.CHIP_HOVER : Frames.CHIP, x, mid - 7, w, 14);
		Draw.icon(g, Icon.RESET, 8, x + 6, mid - 4, lit ? -264468 : -4344125);
		Draw.text(g, small, label, x + 17, Fonts.centeredY(Fonts.Face.SMALL, mid), lit ? -264468 : -791587);
		if (focused) Draw.frame(g, Frames.FOCUS_14, x, mid - 7, w, 14);
	}

	/** Takes a new person note and fades the strip in, or out when the note is gone. */
	private void setNote(OverlayState.PersonNote next, long now) {
		// Compared by identity, so the same note object does not restart the fade.
		if (next == note) return;
		note = next;
		if (next != null) {
			// Text room is the pane width less 12 of padding, never under 40.
			String fitted = Texts.fit(Fonts.small(), FriendList.noteWords(next), Math.max(40, getWidth() - 12));
			noteText = Texts.visual(fitted);
			noteWidth = Fonts.small().width(fitted) + 12;
			noteError = next.error();
			// The rise is only used when the strip was mostly faded out, so swapping one visible
			// note for another does not bounce it.
			noteComing = noteAlpha.value(now) < 0.5f;
			noteAlpha.animateTo(1, now, 160, Ease.OUT);
		} else {
			noteComing = false;
			noteAlpha.animateTo(0, now, 110, Ease.OUT);
		}
	}

	/** The note strip floats at the pane's foot over the rows, drawn after the scissor is lifted. */
	private void drawNote(GuiGraphicsExtractor g, long now) {
		float a = noteAlpha.value(now);
		// Nothing is drawn once the strip is practically faded or no note was ever set.
		if (a <= 0.01f || noteText == null) return;
		// A fading-in strip rises 3 into place, unless motion is reduced.
		float rise = noteComing && !reducedMotion ? (1 - a) * 3 : 0;
		float x = getX(), y = getY() + getHeight() - NOTE_H - 2 + rise;
		Draw.pushAlpha(a);
		Draw.frame(g, Frames.POPOVER, x, y, noteWidth, NOTE_H);
		Draw.text(g, Fonts.small(), noteText, x + 6, Fonts.centeredY(Fonts.Face.SMALL, y + NOTE_H / 2f),
				noteError ? -621713 : -791587);
		Draw.popAlpha();
	}

	protected void updateWidgetNarration(NarrationElementOutput output) {
		// The title is always narrated; the row reading only when a row is selected.
		output.add(NarratedElementType.TITLE, getMessage());
		if (selected >= 0 && selected < items.size()) {
			Item item = items.get(selected);
			Component value = item.value(settings.get());
			String hint = item.hint;
			// A value row under a section reads the section's note too, or it is narrated without the sentence the screen shows.
			if (hint == null && selected > 0 && items.get(selected - 1) instanceof Section sec) hint = sec.hint;
			output.add(NarratedElementType.HINT,
					hint == null
							? Texts.tr("narration.setting", item.label, value)
							: Texts.tr("narration.setting.hint", item.label, value, hint));
			output.add(NarratedElementType.USAGE, Texts.tr("narration.settings.usage"));
		}
	}

}
