package gg.melnonix.overlay.toast;

import gg.melnonix.overlay.OverlayClient;
import gg.melnonix.overlay.Perf;
import gg.melnonix.overlay.bridge.Protocol;
import gg.melnonix.overlay.chat.ChatEmojiBar;
import gg.melnonix.overlay.compat.Compat;
import gg.melnonix.overlay.keys.KeyHint;
import gg.melnonix.overlay.motion.Ease;
import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.motion.Tween;
import gg.melnonix.overlay.settings.OverlaySettings;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.ui.MarkTip;
import gg.melnonix.overlay.ui.Marks;
import gg.melnonix.overlay.ui.Sounds;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Shapes;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * The HUD's owner of the toast surface: the {@link HudElement} that draws
 * the stack, the anchor placement spring, the ride into an open screen, the
 * hover halo, and the pause-while-away rule — everything a toast does on screen
 * except build a card. {@link ToastStack} underneath is the timing logic.
 *
 * <p>{@code show}/{@code travel}/{@code noteOverScreens}/{@code ring}/{@code endRing}/{@code notice} are the
 * ways something reaches the screen, and they speak the card here rather than
 * each caller repeating it.
 */
public final class ToastLayer implements HudElement {
	/** Screen-margin gap the stack keeps to the screen edges, in GUI px. */
	static final int MARGIN = 8;

	/** Room left above the hotbar row, in px. Toasts stop above it. */
	private static final int ABOVE_HOTBAR = 60;

	/** Room left above the open chat's input line. */
	private static final int ABOVE_CHAT_INPUT = 18;

	/** Gap kept above the open chat's emoji button, so a stacked card never sits on it. */
	private static final int ABOVE_EMOJI_BUTTON = 4;

	/** Room left above the subtitle block when it is on, in px. */
	private static final int ABOVE_SUBTITLES = 82;

	/** Room kept below Vanilla's potion icons so their durations stay readable. */
	private static final int BELOW_EFFECTS = 52;

	/** Minimap HUD mods whose drawn minimap occupies the top-right corner. */
	private static final List<String> MINIMAP_MODS = List.of("xaerominimap", "xaerominimapfair");

	/** The drawn minimap's height as a share of the screen. */
	static final float MINIMAP_SHARE = 0.36f;

	/** Cached {@link #minimapLoaded} — which mods are loaded never changes mid-session. */
	private static Boolean minimap;

	/** Room kept above the title screen's own copyright text so a ride never lands on it. */
	private static final int ABOVE_TITLE_COPYRIGHT = 10;

	/** How long toasts linger, before the player's display-time scaling. */
	private static final long MESSAGE_MS = 5_000;
	/**
	 * Calls, invites, world cards and rings get this longest base, ahead of messages at 5 s and
	 * info at 4 s.
	 */
	private static final long CALL_MS = 8_000;
	private static final long INFO_MS = 4_000;

	/** The hover halo's short ease — it lights and clears inside this. */
	private static final long HOVER_MS = 120;

	/** How recently something must have been drawn for a mouse event to be able to hit it. */
	private static final long DRAWN_RECENTLY_MS = 1_000;

	/** Under this alpha a toast is faded and would not be hit. */
	private static final float PRESSABLE_ALPHA = 0.5f;

	/**
	 * Pause dismissal while the window is not active, so a minimized client
	 * doesn't let every toast fade unseen.
	 */
	public static volatile boolean pauseWhileAway = true;

	/**
	 * The one timing model behind every shown card; this class only turns its tops into screen
	 * positions.
	 */
	private final ToastStack<ToastCard> stack = new ToastStack<>();

	/**
	 * Where the stack's edge sits, sprung toward the {@link #topEdge} or
	 * {@link #bottomEdge} rule — so a change of ground is absorbed as easing
	 * rather than snapping.
	 */
	private final Spring anchor = Spring.snappy(0f);

	/** Whether {@link #anchor} has been placed once — it eases, and a first frame must not. */
	private boolean anchorPlaced;

	/** When the stack last drew, for easing its anchor. */
	private long lastFrame;

	/** An extra surface drawn with the toasts until it reports it is finished. */
	private Afterimage afterimage;

	/** The card mid-ride into an open screen, and its alpha and drop tweens. */
	private ToastCard travel;
	private final Tween travelAlpha = new Tween(0f);
	private final Tween travelDrop = new Tween(0f);

	/** When a timed ride ({@link #noteOverScreens}) should end; zero for none. */
	private long travelEndsAt;

	/** Where the stack was last drawn — what a pointer must be inside to be a press. */
	private float drawnX;
	private float drawnBase;
	/**
	 * Starts far in the past so the one-second recency checks fail before the first draw; half of
	 * Long.MIN_VALUE keeps now - drawnAt from overflowing into a negative, which would read as
	 * recent.
	 */
	private long drawnAt = Long.MIN_VALUE / 2;

	/** The card under the pointer — it lights a little, so a press has an address. */
	private String hoverKey;
	private final Tween hover = new Tween(0f);

	/** The hovered card's entry and the pointer position, for the mark tip. */
	private ToastStack.Entry<ToastCard> pointed;
	private double pointerX;
	private double pointerY;

	/** The tip shown while a card's mark is hovered. */
	private final MarkTip markTip = new MarkTip();

	/** A pointer position supplied by an external driver, or null to use the mouse ({@link #pointForDriver}). */
	private float[] driverPointer;

	public ToastLayer() {
	}

	public ToastStack<ToastCard> stack() {
		return stack;
	}

	/** Set or clear the afterimage — {@code null} clears it. */
	public void setAfterimage(Afterimage next) {
		this.afterimage = next;
	}

	/** Anything to draw this frame. */
	public boolean busy() {
		return !stack.isEmpty() || afterimage != null || travel != null;
	}

	/**
	 * Push an incoming toast — sound, narration, and card construction as one.
	 *
	 * @return the card shown, or null when this toast is not shown — for the
	 *         conversation a panel already has open, dropped before any sound
	 *         plays or line is spoken
	 */
	public ToastCard show(OverlayState.ToastRequest request, boolean crewChat, String panelConversation,
			boolean panelOpen, OverlaySettings settings, String keyName,
			KeyHint.Line line, boolean reducedMotion) {
		// A count of zero leaves the coalesce count to the stack.
		return show(request, crewChat, panelConversation, panelOpen, settings, keyName, line, reducedMotion, 0);
	}

	/**
	 * As {@link #show(OverlayState.ToastRequest, boolean, String, boolean, OverlaySettings, String, KeyHint.Line, boolean)},
	 * but with a coalesce count supplied by the caller.
	 */
	public ToastCard show(OverlayState.ToastRequest request, boolean crewChat, String panelConversation,
			boolean panelOpen, OverlaySettings settings, String keyName,
			KeyHint.Line line, boolean reducedMotion, int count) {
		var mc = Minecraft.getInstance();
		// No world, or this kind is switched off.
		if (mc.level == null || !settings.showsKind(request.kind())) {
			return null;
		}
		long now = now();
		// The open-conversation check runs before any sound, so a message for the conversation
		// already on screen makes no noise at all.
		boolean forOpenConversation = request.conversation() != null && request.conversation().equals(panelConversation);
		var kind = ToastCard.kindOf(request.kind());
		if (forOpenConversation) {
			return null;
		}
		// Room chat messages and quiet social kinds play no sound.
		boolean roomChat = Protocol.roomConversation(request.conversation());
		// The cue is chosen and played before the panel and ride checks below, so a toast that is
		// not stacked can still sound.
		Sounds.Cue cue = switch (kind) {
			case CALL, INVITE, WORLD -> Sounds.Cue.CALL;
			case MESSAGE -> roomChat ? null : Sounds.Cue.MESSAGE;
			case SOCIAL -> quietCard(request.kind()) ? null : Sounds.Cue.MESSAGE;
			default -> null;
		};
		if (cue != null) {
			Sounds.play(cue, settings, now);
		}
		// Never stack while the panel is open or a ride is in view.
		if (panelOpen || travel != null && travelAlpha.target() > 0f) {
			return null;
		}
		Shapes.prepare();
		var existing = find(request.key());
		// Mirrors what push will do, so the card is built with its final number: an explicit count
		// wins, otherwise a live key shows its count plus one and a new key shows 1.
		int shown = count > 0 ? count : existing == null ? 1 : existing.count() + 1;
		ToastCard card = ToastCard.of(request, crewChat, shown, settings.showMessageText(), keyName, line);
		// The room must be current before push, because push evicts against it.
		placeStack(mc, settings);
		stack.setReducedMotion(reducedMotion);
		stack.push(request.key(), card, card.height(), duration(kind, settings, mc), now);
		// An explicit count overrides the stack's own coalesce count.
		if (count > 0) {
			// Comes after push, which has already bumped the count of an existing entry.
			stack.setCount(request.key(), count);
		}
		mc.getNarrator().saySystemQueued(card.narration());
		return card;
	}

	/**
	 * Send a card on the ride into an open screen. Replaces any ride in flight.
	 */
	public void travel(ToastCard card, boolean reducedMotion) {
		long now = now();
		// One presentation at a time — a stacked toast must not sit under the ride.
		stack.clear(now);
		// The stack is faded out first so no stacked toast sits under the ride.
		travel = card;
		// Cleared so the deadline of an earlier timed ride cannot end this one; noteOverScreens
		// sets its own after this.
		travelEndsAt = 0L;
		travelAlpha.snap(0f);
		travelAlpha.animateTo(1f, now, 220, Ease.OUT_EXPO);
		// The card drops in from 10 px above its seat, or without the drop under reduced motion.
		travelDrop.snap(reducedMotion ? 0f : -10f);
		travelDrop.animateTo(0f, now, 300, Ease.OUT_EXPO);
		Minecraft.getInstance().getNarrator().saySystemQueued(card.narration());
	}

	/**
	 * Show a card as a ride for {@code ms}, after which it ends itself.
	 */
	public void noteOverScreens(ToastCard card, long ms, boolean reducedMotion) {
		travel(card, reducedMotion);
		// Set after travel(), which zeroes it.
		travelEndsAt = now() + ms;
	}

	/** Fade the ride out; it clears itself once the fade is done. */
	public void endTravel() {
		// Acts only on a ride that is showing or fading in, so calling it twice does not restart
		// the fade-out.
		if (travel != null && travelAlpha.target() > 0f) {
			travelAlpha.animateTo(0f, now(), 170, Ease.OUT);
		}
	}

	/**
	 * Put a pinned card on the stack until {@link #endRing}. Sounds are the
	 * caller's to play; the card is narrated only when it is new.
	 *
	 * @return whether the card took — false for a non-positive {@code ms} or while
	 *         a ride is in view
	 */
	public boolean ring(ToastCard card, String key, long ms, OverlaySettings settings, boolean reducedMotion) {
		if (ms <= 0L || travel != null && travelAlpha.target() > 0f) {
			return false;
		}
		Shapes.prepare();
		// Checked before pin, which would otherwise create the entry and make every ring look like
		// a refresh.
		boolean fresh = find(key) == null;
		placeStack(Minecraft.getInstance(), settings);
		stack.setReducedMotion(reducedMotion);
		stack.pin(key, card, card.height(), ms, now());
		if (fresh) {
			// only a new card speaks — a refresh is the same card, already out loud
			Minecraft.getInstance().getNarrator().saySystemQueued(card.narration());
		}
		return true;
	}

	/** Whether a card may be put — false while a ride is in view ({@link #ring}'s contract). */
	public boolean ringable() {
		// The same test ring, voiceNote and host use to refuse a card.
		return travel == null || travelAlpha.target() <= 0f;
	}

	/** Pull a pinned card off the stack, decaying out. */
	public void endRing(String key) {
		stack.dismiss(key, now());
	}

	/**
	 * Show a card for the info duration, shifting and fading like any other.
	 */
	public void notice(ToastCard card, OverlaySettings settings, boolean reducedMotion) {
		var mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		Shapes.prepare();
		placeStack(mc, settings);
		stack.setReducedMotion(reducedMotion);
		// A fixed key, so a second notice refreshes the first in place rather than adding a card.
		stack.push("overlay-notice", card, card.height(),
			duration(ToastCard.Kind.INFO, settings, mc), now());
		mc.getNarrator().saySystemQueued(card.narration());
	}

	/**
	 * Show a voice-note card for the info duration. All such cards share one key,
	 * so a second note replaces the first instead of doubling up.
	 */
	public void voiceNote(ToastCard card, OverlaySettings settings, boolean reducedMotion) {
		if (travel != null && travelAlpha.target() > 0f) {
			return;
		}
		var mc = Minecraft.getInstance();
		Shapes.prepare();
		placeStack(mc, settings);
		stack.setReducedMotion(reducedMotion);
		stack.push("overlay-voice-note", card, card.height(),
			duration(ToastCard.Kind.INFO, settings, mc), now());
		mc.getNarrator().saySystemQueued(card.narration());
	}

	/**
	 * A host lifecycle card, gated by the {@code infoToasts} switch and keyed by
	 * {@code key}, on the host duration.
	 *
	 * @return whether the card was shown
	 */
	public boolean host(ToastCard card, String key, OverlaySettings settings, boolean reducedMotion) {
		var mc = Minecraft.getInstance();
		if (mc.level == null || !settings.infoToasts() || travel != null && travelAlpha.target() > 0f) {
			return false;
		}
		Shapes.prepare();
		placeStack(mc, settings);
		stack.setReducedMotion(reducedMotion);
		stack.push(key, card, card.height(),
			duration(ToastCard.Kind.HOST, settings, mc), now());
		mc.getNarrator().saySystemQueued(card.narration());
		return true;
	}

	/**
	 * The card under a screen-space pointer, or null — measured against where the
	 * stack drew last.
	 */
	public ToastCard cardAt(double x, double y) {
		var mc = Minecraft.getInstance();
		long now = now();
		// Geometry older than a second, or a pointer outside an open chat, can hit nothing.
		if (now - drawnAt > DRAWN_RECENTLY_MS || !pointerFree(mc, x, y)) {
			return null;
		}
		var entry = entryAt(x, y, now);
		return entry == null ? null : entry.content();
	}

	/** Whether a card is under the pointer. */
	public boolean pointing(double x, double y) {
		return cardAt(x, y) != null;
	}

	/** Feed the pointer from an external driver; null returns to the mouse. */
	public void pointForDriver(float[] at) {
		driverPointer = at;
	}

	/**
	 * Where the stack last drew a live card's box for this conversation, as
	 * {@code {x, y, w, h}}. Null when no such card is on the stack.
	 */
	public float[] boxForDriver(String conversation) {
		for (var e : stack.entries()) {
			if (!e.leaving() && conversation.equals(e.content().conversation())) {
				// The first live match is the newest card for the conversation.
				return new float[] { drawnX, drawnBase + e.y(), ToastCard.WIDTH, e.content().height() };
			}
		}
		return null;
	}

	/** Whether the pointer is over an open chat and not over its emoji picker. */
	private static boolean pointerFree(Minecraft mc, double x, double y) {
		// Presses only count while a chat screen is open, and never through the emoji picker.
		return Compat.screen(mc) instanceof ChatScreen chat && !ChatEmojiBar.pickerOver(chat, x, y);
	}

	/** The live, pressable card under the pointer. */
	private ToastStack.Entry<ToastCard> entryAt(double x, double y, long now) {
		// Every card shares one x span, so a pointer outside it misses them all.
		if (x < drawnX || x >= drawnX + ToastCard.WIDTH) {
			return null;
		}
		// Walks newest first, the same card drawn on top, so overlapping slots hit the visible
		// one.
		for (var e : stack.entries()) {
			// Leaving cards and cards under half alpha are skipped.
			if (e.leaving() || e.alpha(now) < PRESSABLE_ALPHA) {
				continue;
			}
			float top = drawnBase + e.y();
			if (y >= top && y < top + e.content().height()) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Resolve which card is under the pointer once per frame, for the hover halo
	 * and the mark tip. Uses the driver's pointer when one is set.
	 */
	private void trackHover(Minecraft mc, long now) {
		String under = null;
		pointed = null;
		if (Compat.screen(mc) instanceof ChatScreen) {
			double x;
			double y;
			if (driverPointer != null) {
				x = driverPointer[0];
				y = driverPointer[1];
			} else {
				x = mc.mouseHandler.getScaledXPos(mc.getWindow());
				y = mc.mouseHandler.getScaledYPos(mc.getWindow());
			}
			var hit = pointerFree(mc, x, y) ? entryAt(x, y, now) : null;
			under = hit == null ? null : hit.key;
			pointed = hit;
			pointerX = x;
			pointerY = y;
		}
		// A new card restarts the halo from 0. When the pointer leaves, the halo fades, but
		// hoverKey stays set until the fade is done so the halo keeps drawing on that card.
		if (under != null && !under.equals(hoverKey)) {
			hoverKey = under;
			hover.snap(0f);
			hover.animateTo(1f, now, HOVER_MS, Ease.OUT);
		} else if (under == null && hoverKey != null && hover.target() > 0f) {
			hover.animateTo(0f, now, HOVER_MS, Ease.OUT);
		}
		if (hoverKey != null && hover.target() <= 0f && hover.done(now)) {
			hoverKey = null;
		}
	}

	/**
	 * Drive the mark tip from where the hovered card's mark was drawn.
	 */
	private void trackMark(long now, float x, float base) {
		var entry = pointed;
		if (entry == null || entry.content().marks().isEmpty()) {
			markTip.track(null, null, 0f, 0f, now);
			return;
		}
		var card = entry.content();
		// The mark sits right after the card's name, on the title line, at the card's current
		// spring position.
		float mx = Marks.left(x + card.nameEnd());
		float my = Marks.top(base + entry.y() + ToastCard.titleMid());
		if (Marks.over(pointerX, pointerY, mx, my)) {
			markTip.track(entry.key, card.marks(), mx, my, now);
			return;
		}
		markTip.track(null, null, 0f, 0f, now);
	}

	/** Whether a recently drawn live card shows a key hint. */
	public boolean keyHintShowing() {
		if (now() - drawnAt > DRAWN_RECENTLY_MS) {
			return false;
		}
		for (var e : stack.entries()) {
			if (!e.leaving() && e.content().keyHint()) {
				return true;
			}
		}
		return false;
	}

	/** Swap the hint line on every card on the stack. */
	public void rehint(KeyHint.Line line) {
		stack.replaceAll(card -> card.rehinted(line));
	}

	/** Dismiss all toasts on the stack. */
	public void clear() {
		long now = now();
		stack.clear(now);
		hoverKey = null;
		markTip.track(null, null, 0f, 0f, now);
	}

	/** Drop the stack outright — no decay. */
	public void reset() {
		stack.reset();
		// The next draw then snaps the anchor instead of easing it from a stale value.
		anchorPlaced = false;
		hoverKey = null;
		markTip.track(null, null, 0f, 0f, now());
	}

	/** The live (not decaying out) entry for a key, if any. */
	private ToastStack.Entry<ToastCard> find(String key) {
		for (var e : stack.entries()) {
			if (!e.leaving() && e.key.equals(key)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Social-channel kinds that play no sound: {@code online}, {@code projects},
	 * {@code friend} and {@code crew-in}.
	 */
	static boolean quietCard(String kind) {
		return switch (kind) {
			case "online", "projects", "friend", "crew-in" -> true;
			default -> false;
		};
	}

	private static long duration(ToastCard.Kind kind, OverlaySettings settings, Minecraft mc) {
		long base = switch (kind) {
			// An exhaustive enum switch with no default: a new Kind fails to compile until it is
			// given a duration here.
			case CALL, INVITE, WORLD, RING -> CALL_MS;
			case INFO, TRAVEL -> INFO_MS;
			case MESSAGE, HOST, SOCIAL -> MESSAGE_MS;
		};
		// Vanilla's notification-display-time accessibility option scales the duration.
		double accessibility = mc.options.notificationDisplayTime().get();
		// Worked example: a message at 5,000 ms with a factor of 1.5 and an accessibility value of
		// 2.0 gives 15,000 ms.
		return Math.round(base * settings.duration().factor * accessibility);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
		// The same test as busy().
		if (stack.isEmpty() && afterimage == null && travel == null) {
			return;
		}
		long started = Perf.start();
		Draw.stratum(g);
		var mc = Minecraft.getInstance();
		long now = now();

		// The afterimage drops itself the first frame its draw returns false.
		if (afterimage != null && !afterimage.draw(g, now)) {
			afterimage = null;
		}

		// The HUD path draws the ride only with no screen open and the HUD shown; over a screen,
		// extractOverScreen draws it instead.
		if (travel != null && Compat.screen(mc) == null && !Compat.hudHidden(mc)) {
			drawTravel(g, mc, now, false);
		}

		if (stack.isEmpty()) {
			Perf.toast(started);
			return;
		}
		drawStack(g, mc, now, false);
		Perf.toast(started);
	}

	/**
	 * Draw the live stack, on the HUD or over a screen. Over a screen the anchor
	 * sits at the margin instead of Vanilla's HUD edges.
	 */
	private void drawStack(GuiGraphicsExtractor g, Minecraft mc, long now, boolean overScreen) {
		var settings = OverlayClient.get().settings();
		boolean reduced = OverlayClient.get().reducedMotion();
		boolean top = settings.corner() == OverlaySettings.Corner.TOP_RIGHT;
		stack.setAnchoredAtTop(top);
		// A hovered card holds the stack still until the pointer leaves.
		boolean held = hoverKey != null && hover.target() > 0f;
		// Parsed as (pauseWhileAway && window inactive) || held. Pinned entries keep their
		// deadline either way.
		stack.update(now, pauseWhileAway && !mc.isWindowActive() || held, reduced);
		if (stack.isEmpty()) {
			hoverKey = null;
			markTip.track(null, null, 0f, 0f, now);
			// Marks the geometry stale so cardAt and keyHintShowing find nothing.
			drawnAt = Long.MIN_VALUE / 2;
			return;
		}
		// With the HUD hidden the stack still advances its timers above, but draws nothing and
		// cannot be hit.
		if (!overScreen && Compat.hudHidden(mc)) {
			hoverKey = null;
			markTip.track(null, null, 0f, 0f, now);
			drawnAt = Long.MIN_VALUE / 2;
			return;
		}
		Shapes.prepare();

		int width = g.guiWidth();
		int height = g.guiHeight();
		float x = width - MARGIN - ToastCard.WIDTH; // right-aligned
		float target = overScreen
				? top ? MARGIN : height - MARGIN
				: top ? topEdge(mc)
				: bottomEdge(mc, width, height, x);
		// First placement and reduced motion snap; every other frame eases the anchor toward the
		// new edge.
		if (!anchorPlaced || reduced) {
			anchor.snap(target);
			anchorPlaced = true;
		} else {
			anchor.setTarget(target);
			// dt is clamped to 0..50 ms, so after a 2 s stall the spring steps by only 0.05 s
			// instead of jumping.
			anchor.step(Math.min(0.050f, Math.max(0, now - lastFrame) / 1000f));
		}
		lastFrame = now;
		float base = anchor.value();
		drawnX = x;
		drawnBase = base;
		drawnAt = now;

		trackHover(mc, now);

		// drawn back-to-front, from the last entry to the first
		for (int i = stack.entries().size() - 1; i >= 0; i--) {
			var e = stack.entries().get(i);
			float a = e.alpha(now);
			// Skips entries that are effectively invisible, including staged arrivals whose fade
			// has not begun.
			if (a <= 0.004f) {
				continue; // fully faded
			}
			Draw.pushAlpha(a);
			// The refresh pulse value is passed through so a re-pushed card can flash.
			e.content().draw(g, x, base + e.y(), e.refresh(now));
			// The hover halo is framed over the hovered card.
			if (e.key.equals(hoverKey)) {
				float lit = hover.value(now);
				if (lit > 0.004f) {
					Draw.pushAlpha(lit);
					Draw.frame(g, Frames.TOAST_HOVER, x, base + e.y(), ToastCard.WIDTH, e.content().height());
					Draw.popAlpha();
				}
			}
			Draw.popAlpha();
		}
		// Runs after trackHover, so it reads this frame's pointed entry.
		trackMark(now, x, base);

		markTip.draw(g, now, MARGIN, MARGIN, width - MARGIN);
	}

	/**
	 * Draw the ride, and the stack when no world is loaded, over an open screen.
	 */
	public void extractOverScreen(GuiGraphicsExtractor g) {
		var mc = Minecraft.getInstance();
		// With a world loaded, the stack belongs to the HUD path; only the world-less stack is
		// drawn over screens.
		boolean stackOver = mc.level == null && !stack.isEmpty();
		if (travel == null && !stackOver) {
			return;
		}
		long started = Perf.start();
		Draw.stratum(g);
		if (travel != null) {
			drawTravel(g, mc, now(), true);
		}
		if (stackOver) {
			drawStack(g, mc, now(), true);
		}
		Perf.toast(started);
	}

	/** Shared ride geometry for both paths — easing is clock-driven, never frame-driven. */
	private void drawTravel(GuiGraphicsExtractor g, Minecraft mc, long now, boolean overScreen) {
		// A timed ride ends only when it is drawn, so it can outlast its time while nothing draws
		// it.
		if (travelEndsAt > 0L && now >= travelEndsAt) {
			travelEndsAt = 0L;
			endTravel();
		}
		// A target of 0 means the ride is fading out; the field clears once that fade is finished.
		if (travelAlpha.target() <= 0f && travelAlpha.done(now)) {
			travel = null;
			return;
		}
		Shapes.prepare();

		int width = g.guiWidth();
		int height = g.guiHeight();
		float x = width - MARGIN - ToastCard.WIDTH;
		var settings = OverlayClient.get().settings();
		float y;
		if (settings.corner() == OverlaySettings.Corner.TOP_RIGHT) {
			y = overScreen ? MARGIN : topEdge(mc);
		} else {
			// Bottom corner: the card's top is its edge minus its own height.
			y = (overScreen ? height - MARGIN : bottomEdge(mc, width, height, x)) - travel.height();
			if (overScreen && Compat.screen(mc) instanceof TitleScreen) {
				y -= ABOVE_TITLE_COPYRIGHT;
			}
		}
		Draw.pushAlpha(travelAlpha.value(now));
		travel.draw(g, x, y + travelDrop.value(now), 1.0f);
		Draw.popAlpha();
	}

	/**
	 * The lowest edge the bottom stack may reach: above the hotbar row when the
	 * stack reaches it, above the subtitle block while it is on, and — with a chat
	 * open — above the input line and the emoji button.
	 */
	private static float bottomEdge(Minecraft mc, int width, int height, float x) {
		float bottom = height - MARGIN;
		// The hotbar row only matters when the stack's left edge is within its extent.
		int hotbarRight = width / 2 + 91 + 29 + 6; // hotbar half-width + offhand slot + gap
		// Worked example: a GUI width of 400 gives 200 + 91 + 29 + 6 = 326, so the hotbar limit
		// applies only when the stack's left edge is under 326.
		if (x < hotbarRight) {
			bottom = Math.min(bottom, height - ABOVE_HOTBAR);
		}
		if (mc.options.showSubtitles().get()) {
			bottom = Math.min(bottom, height - ABOVE_SUBTITLES);
		}
		if (Compat.screen(mc) instanceof ChatScreen chat) {
			bottom = Math.min(bottom, height - ABOVE_CHAT_INPUT);
			int button = ChatEmojiBar.buttonTop(chat);
			// A non-positive top is taken as no button to avoid.
			if (button > 0) {
				bottom = Math.min(bottom, button - ABOVE_EMOJI_BUTTON);
			}
		}
		return bottom;
	}

	/**
	 * Tell the stack which corner it is anchored at and how much room it has.
	 */
	private void placeStack(Minecraft mc, OverlaySettings settings) {
		boolean top = settings.corner() == OverlaySettings.Corner.TOP_RIGHT;
		stack.setAnchoredAtTop(top);
		// Worked example for the room: at a GUI height of 240 with a minimap, belowMinimap is 8 +
		// ceil(86.4) = 95. A bottom edge of 180 then leaves 85 px; without a minimap it leaves
		// 172.
		int width = mc.getWindow().getGuiScaledWidth();
		int height = mc.getWindow().getGuiScaledHeight();
		float x = width - MARGIN - ToastCard.WIDTH;
		// A top stack has the room down to the bottom margin; a bottom stack the room up to below the minimap.
		stack.setRoom(top
				? height - MARGIN - topEdge(mc)
				: bottomEdge(mc, width, height, x) - belowMinimap(height, minimapLoaded()));
	}

	/**
	 * Where a top stack starts: below the potion icons when any effect is active,
	 * and below the drawn minimap while a minimap mod is loaded.
	 */
	private static float topEdge(Minecraft mc) {
		boolean effects = mc.player != null && !mc.player.getActiveEffects().isEmpty();
		float edge = MARGIN + (effects ? BELOW_EFFECTS : 0);
		// Whichever reaches lower wins. With a minimap at height 240 that is 95 even with effects
		// on, since 8 + 52 = 60.
		return Math.max(edge, belowMinimap(mc.getWindow().getGuiScaledHeight(), minimapLoaded()));
	}

	/**
	 * The edge just below the drawn minimap while a minimap mod runs, or the margin.
	 */
	static float belowMinimap(int guiHeight, boolean shown) {
		// ceil rounds the share up, so a fractional pixel of minimap is still cleared.
		return shown ? MARGIN + (float) Math.ceil(guiHeight * MINIMAP_SHARE) : MARGIN;
	}

	private static boolean minimapLoaded() {
		// Computed once per session; the result is kept in the boxed field afterwards.
		if (minimap == null) {
			var loader = FabricLoader.getInstance();
			minimap = MINIMAP_MODS.stream().anyMatch(loader::isModLoaded);
		}
		return minimap;
	}

	// ---- time ----

	/** The toast system's clock: monotonic millis. */
	static long now() {
		// nanoTime is monotonic, so wall-clock changes never shift deadlines or tweens.
		return System.nanoTime() / 1_000_000;
	}

	/**
	 * A surface the layer draws along with its toasts.
	 */
	public interface Afterimage {
		/** @return whether to keep the afterimage — false clears it */
		boolean draw(GuiGraphicsExtractor g, long now);
	}
}
