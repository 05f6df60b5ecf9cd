package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.motion.Spring;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.state.Presence;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.PresenceDot;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/**
 * The conversation chip row.
 *
 * <p>
 * One chip per conversation, keyed by conversation rather than by position:
 * new conversations are appended and existing chips keep their order. Crew
 * chips lead with the crew sign, room chips with a headset. The row is one
 * line, scrollable horizontally, keeping the selected chip in view.
 *
 * <p>
 * The selected chip shows no unread count.
 */
public final class ChipRow extends PanelWidget {

    public static final int HEIGHT = 14;
    private static final int GAP = 4;
    private static final int PAD = 6;
    private static final int DOT_ROOM = 9; // the online dot's slot

    /** Opens the context menu for a conversation. */
    public interface Menu {
        void open(String conversation, PersonMenu.Anchor anchor, boolean keyboard);
    }

    private record Chip(String id, String title, int titleWidth, Icon sign, boolean menu,
                        boolean muted, String unread, int unreadWidth, int width, Presence presence,
                        String heard) {}

    private final Consumer<String> onPick;
    private final Menu onMenu;
    private String menuFor;
    private final List<String> order = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();

    private final Spring scroll = Spring.snappy(0);
    private String selected;
    private float contentWidth;
    private long lastFrame;

    private boolean reducedMotion;

    public ChipRow(Consumer<String> onPick) {
        this(onPick, (id, anchor, keyboard) -> { });
    }

    public ChipRow(Consumer<String> onPick, Menu onMenu) {
        super(0, 0, 100, HEIGHT, Texts.tr("chats"));
        this.onPick = onPick;
        this.onMenu = onMenu;
    }

    /** The conversation whose menu is open — its chip stays lit. */
    public void setMenuFor(String conversation) {
        this.menuFor = conversation;
    }

    /** The on-screen rectangle of a conversation's chip, or null when it has none. */
    public PersonMenu.Anchor anchorOf(String conversation) {
        float x = 0;
        for (Chip chip : chips) {
            if (chip.id.equals(conversation))
                return new PersonMenu.Anchor(getX() + x - scroll.value(), getY(), chip.width, HEIGHT, false);
            x += chip.width + GAP;
        }
        return null;
    }

    public void setReducedMotion(boolean reduced) {
        this.reducedMotion = reduced;
    }

    public String selected() {
        return selected;
    }

    public boolean isEmpty() {
        return chips.isEmpty();
    }

    /** Rebuilds the row from one snapshot read, keeping {@code select} scrolled into view. */
    public void update(OverlayState state, String select) {
        // Newcomers append in their order; departures drop out. Existing chips
        // never reorder.
        for (OverlayState.Conversation conv : state.conversations())
            if (!order.contains(conv.id())) order.add(conv.id());
        order.removeIf(id -> state.conversation(id) == null);

        chips.clear();
        Font strong = Fonts.ui(), small = Fonts.small();
        float x = 0;
        for (String id : order) {
            OverlayState.Conversation conv = state.conversation(id);
            String named = conv.room() ? Texts.str("room.chip")
                : conv.title().isEmpty() ? Texts.str("toast.someone") : conv.title();
            String title = Texts.fit(strong, named, 96);
            int titleWidth = strong.width(title);
            boolean showUnread = conv.unread() > 0 && !id.equals(select);
            String unread = showUnread ? (conv.unread() > 99 ? "99+" : Integer.toString(conv.unread())) : null;
            int unreadWidth = unread == null ? 0 : small.width(unread) + 7;
            Icon sign = conv.crew() ? Icon.CREW : conv.room() ? Icon.HEADSET : null;
            // Direct chats show their friend's presence dot; crew and room
            // chips keep their sign alone.
            OverlayState.Friend friend = sign == null ? chatfriend(state, id) : null;
            Presence presence = friend == null ? Presence.OFFLINE : friend.presence();
            int w = PAD + titleWidth + (sign == null ? 0 : 11)
                   + (presence.online() ? DOT_ROOM : 0)
                   + (unread == null ? 0 : unreadWidth + 4) + PAD;
            String heard = PresenceDot.heard(friend);
            chips.add(new Chip(id, title, titleWidth, sign, sign == null, conv.muted(),
                unread, unreadWidth, w, presence, heard));
            x += w + GAP;
        }
        contentWidth = Math.max(0, x - GAP);

        selected = select;
        reveal(select, false);
    }

    private static OverlayState.Friend chatfriend(OverlayState state, String conversation) {
        String friend = state.friendOfDirect(conversation);
        return friend == null ? null : state.friend(friend);
    }

    private float maxScroll() {
        return Math.max(0, contentWidth - getWidth());
    }

    private void reveal(String id, boolean animated) {
        float x = 0;
        for (Chip chip : chips) {
            if (chip.id.equals(id)) {
                float target = scroll.target();
                if (x < target) target = x - 8;
                else if (x + chip.width > target + getWidth()) target = x + chip.width - getWidth() + 8;
                target = Math.max(0, Math.min(maxScroll(), target));
                if (animated && !reducedMotion) scroll.setTarget(target);
                else scroll.snap(target);
                return;
            }
            x += chip.width + GAP;
        }
        scroll.snap(Math.max(0, Math.min(maxScroll(), scroll.target())));
    }

    private void pick(String id) {
        if (id == null || id.equals(selected)) return;
        selected = id;
        reveal(id, true);
        onPick.accept(id);
    }

    private int indexOf(String id) {
        for (int i = 0; i < chips.size(); i++) if (chips.get(i).id.equals(id)) return i;
        return -1;
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo button) {
        return button.button() == 1 || button.button() == 3;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        float local = (float) event.x() - getX() + scroll.value();
        float x = 0;
        for (Chip chip : chips) {
            if (local >= x && local < x + chip.width) {
                if (event.button() == 3) {
                    if (chip.menu) onMenu.open(chip.id, PersonMenu.Anchor.at(event.x(), event.y()), false);
                } else pick(chip.id);
                return;
            }
            x += chip.width + GAP;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0) return false;
        float delta = (float) (scrollX != 0 ? -scrollX : -scrollY) * 30f;
        float target = Math.max(0, Math.min(maxScroll(), scroll.target() + delta));
        if (reducedMotion) scroll.snap(target);
        else scroll.setTarget(target);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int i = indexOf(selected);
        // The menu keys open the selected chip's context menu.
        if (i >= 0 && chips.get(i).menu && (event.key() == 101
                || (event.key() == 67 && event.hasShiftDown()))) {
            PanelInput.usedKeyboard();
            onMenu.open(selected, anchorOf(selected), true);
            return true;
        }
        if (event.isLeft() && i > 0) {
            PanelInput.usedKeyboard();
            pick(chips.get(i - 1).id);
            return true;
        }
        if (event.isRight() && i >= 0 && i < chips.size() - 1) {
            PanelInput.usedKeyboard();
            pick(chips.get(i + 1).id);
            return true;
        }
        return false;
    }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, long now) {
        float dt = lastFrame == 0 ? 0 : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        scroll.step(dt);

        int x0 = getX(), y0 = getY(), w = getWidth();
        g.enableScissor(x0 - 2, y0 - 3, x0 + w + 2, y0 + HEIGHT + 3);

        Font strong = Fonts.ui(), small = Fonts.small();
        float x = x0 - scroll.value();
        float textY = Fonts.centeredY(Fonts.Face.UI, y0 + HEIGHT / 2f);
        for (Chip chip : chips) {
            if (x + chip.width >= x0 - 2 && x <= x0 + w + 2) {
                boolean active = chip.id.equals(selected);
                // The chip whose menu is open stays lit like a hovered one.
                boolean hover = (isHovered() && mouseX >= x && mouseX < x + chip.width)
                        || chip.id.equals(menuFor);
                Frames frame = active ? Frames.CHIP_SELECTED : hover ? Frames.CHIP_HOVER : Frames.CHIP;
                Draw.frame(g, frame, x, y0, chip.width, HEIGHT);
                if (active && keyboardFocus())
                    Draw.frame(g, Frames.FOCUS_14, x, y0, chip.width, HEIGHT);

                float cx = x + PAD;
                int ink = active ? -264468 : chip.muted ? -6581341
                    : hover ? -791587 : -4344125;
                if (chip.sign != null) {
                    Draw.icon(g, chip.sign, 8, cx, y0 + (HEIGHT - 8) / 2f, ink);
                    cx += 8 + 3;
                } else if (chip.presence.online()) {
                    // The dot keeps its presence colour regardless of selection or mute.
                    PresenceDot.dot(g, chip.presence, cx + 2.5f, y0 + HEIGHT / 2f);
                    cx += DOT_ROOM;
                }
                Draw.text(g, strong, chip.title, cx, textY, ink);
                cx += chip.titleWidth + GAP;

                if (chip.unread != null) {
                    float py = y0 + (HEIGHT - 9) / 2f;
                    Draw.frame(g, Frames.PILL_GOLD, cx, py, chip.unreadWidth, 9);
                    Draw.text(g, small, chip.unread, cx + 3.5f,
                        Fonts.centeredY(Fonts.Face.SMALL, py + 9 / 2f), -15069435);
                }
            }
            x += chip.width + GAP;
        }
        g.disableScissor();

        // Edge fades show there is more to scroll to.
        if (scroll.value() > 0.5f) Draw.strip(g, "strip:fade_left", x0 - 2, y0 - 2, 14, HEIGHT + 4);
        if (scroll.value() < maxScroll() - 0.5f) Draw.strip(g, "strip:fade_right", x0 + w + 2 - 14, y0 - 2, 14, HEIGHT + 4);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        int i = indexOf(selected);
        if (i >= 0) {
            Chip chip = chips.get(i);
            Component said = chip.sign == Icon.HEADSET
                ? Texts.tr("narration.room_chat", i + 1, chips.size())
                : Texts.tr("narration.chat", Component.literal(chip.title), i + 1, chips.size());
            output.add(NarratedElementType.TITLE,
                chip.heard == null ? said : Component.empty().append(said).append(", " + chip.heard));
        } else output.add(NarratedElementType.TITLE, getMessage());
        output.add(NarratedElementType.USAGE, Texts.tr("narration.chat.usage"));
    }
}
