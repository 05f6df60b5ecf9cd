package gg.melnonix.overlay.ui.panel;

import gg.melnonix.overlay.compat.Compat;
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

import org.lwjgl.glfw.GLFW;

/**
 * The chat picker for the main panel: one selectable chip per conversation.
 *
 * Chips keep an order of their own, so a new conversation appears at the
 * end instead of reordering the row.
 *
 * The row scrolls once the chips are wider than it.
 */
public final class ChipRow extends PanelWidget {
    /** Opens the context menu for a conversation, from a right-click or
     *  from the keyboard. */
    public interface Menu {
        /**
         * keys is true when the menu is opened from the keyboard and false for a right-click.
         */
        void open(String conversation, PersonMenu.Anchor anchor, boolean keys);
    }

    public static final int HEIGHT = 14;
    private static final int GAP = 4;
    private static final int PAD = 6;
    /** Room for the presence dot on an online friend's chip. */
    private static final int DOT_ROOM = 9;

    /**
     * menu is true only for chips with no sign, so crew and room chats never open the context
     * menu. width is the full chip width: both PADs, the title, the icon or dot room, and the
     * unread pill plus its 4px gap.
     */
    private record Chip(String id, String title, int titleWidth, Icon sign, boolean menu, boolean muted,
                        String unread, int unreadWidth, int width, Presence presence, String heard) {
    }

    private final Consumer<String> onPick;
    private final Menu onMenu;
    /** The chat whose menu is open right now; its chip stays lit. */
    private String menuFor;

    /**
     * Ids in first-seen order; this outlives each snapshot, so update only appends new ids and
     * drops closed ones.
     */
    private final List<String> order = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();
    private final Spring scroll = Spring.snappy(0f);
    private String selected;
    private float contentWidth;
    private long lastFrame;
    private boolean reducedMotion;

    public ChipRow(Consumer<String> onPick) {
        // Without a menu handler, right-clicks and the menu keys do nothing.
        this(onPick, (conversation, anchor, keys) -> {
        });
    }

    public ChipRow(Consumer<String> onPick, Menu onMenu) {
        super(0, 0, 100, HEIGHT, Texts.tr("chats"));
        this.onPick = onPick;
        this.onMenu = onMenu;
    }

    /**
     * Marks the chat whose menu is open, or null when none is.
     */
    public void setMenuFor(String conversation) {
        this.menuFor = conversation;
    }

    /**
     * Where the chip sits on screen, including the current scroll; null if
     * the conversation has no chip.
     */
    public PersonMenu.Anchor anchorOf(String conversation) {
        float x = 0f;
        for (Chip c : chips) {
            if (c.id.equals(conversation)) {
                return new PersonMenu.Anchor(getX() + x - scroll.value(), getY(), c.width, HEIGHT, false);
            }
            x += c.width + GAP;
        }
        return null;
    }

    /** When set, scrolling snaps instead of animating. */
    public void setReducedMotion(boolean value) {
        reducedMotion = value;
    }

    public String selected() {
        return selected;
    }

    public boolean isEmpty() {
        return chips.isEmpty();
    }

    /**
     * Rebuilds from the snapshot. Keeps the chips' order, drops closed
     * conversations and selects the given one.
     */
    public void update(OverlayState state, String select) {
        for (OverlayState.Conversation c : state.conversations()) {
            // New conversations go to the end; existing ids keep their place whatever order the
            // snapshot lists them in.
            if (!order.contains(c.id())) {
                order.add(c.id());
            }
        }
        // This runs after the appends, so every id left has a conversation and
        // state.conversation(id) below is never null.
        order.removeIf(id -> state.conversation(id) == null);
        chips.clear();
        Font ui = Fonts.ui();
        Font small = Fonts.small();
        float x = 0;
        for (String id : order) {
            OverlayState.Conversation c = state.conversation(id);
            /** Titles are cut to fit a chip. */
            String named = c.room() ? Texts.str("room.chip")
                    : c.title().isEmpty() ? Texts.str("toast.someone") : c.title();
            String title = Texts.fit(ui, named, 96);
            int tw = ui.width(title);
            /** The selected chat shows no unread count. */
            boolean showUnread = c.unread() > 0 && !id.equals(select);
            // A count of 150 shows as "99+".
            String unread = showUnread ? (c.unread() > 99 ? "99+" : Integer.toString(c.unread())) : null;
            // The pill is the text plus 7px, which is 3.5px each side, matching the text offset in
            // draw.
            int uw = unread == null ? 0 : small.width(unread) + 7;
            /** Crew and room chats wear an icon instead of a presence dot. */
            Icon sign = c.crew() ? Icon.CREW : c.room() ? Icon.HEADSET : null;
            OverlayState.Friend friend = sign == null ? friendOf(state, id) : null;
            Presence presence = friend == null ? Presence.OFFLINE : friend.presence();
            // For example, a 40px title, an online friend and a one-digit count 5px wide (uw 12)
            // give 6 + 40 + 9 + 16 + 6 = 77.
            int w = PAD + tw + (sign == null ? 0 : 11)
                    + (presence.online() ? DOT_ROOM : 0)
                    + (unread == null ? 0 : uw + 4) + PAD;
            chips.add(new Chip(id, title, tw, sign, sign == null, c.muted(), unread, uw, w, presence,
                    PresenceDot.heard(friend)));
            x += w + GAP;
        }
        // Drops the trailing GAP; with no chips x stays 0 and this is 0.
        contentWidth = Math.max(0, x - GAP);
        selected = select;
        // Rebuilds never animate; the scroll snaps to keep the selected chip visible.
        reveal(select, false);
    }

    /** The friend behind a direct conversation, or null. */
    private static OverlayState.Friend friendOf(OverlayState state, String conversation) {
        String friendId = state.friendOfDirect(conversation);
        return friendId == null ? null : state.friend(friendId);
    }

    private float maxScroll() {
        return Math.max(0, contentWidth - width);
    }

    /** Keeps the given chip inside the viewport. */
    private void reveal(String id, boolean animate) {
        float x = 0;
        for (Chip c : chips) {
            if (c.id.equals(id)) {
                float target = scroll.target();
                // A chip off the left edge is brought in with an 8px margin, and one off the right
                // edge likewise; the clamp below lets the first and last chips sit flush.
                if (x < target) {
                    target = x - 8f;
                } else if (x + c.width > target + width) {
                    target = x + c.width - width + 8f;
                }
                target = Math.max(0, Math.min(maxScroll(), target));
                if (animate && !reducedMotion) {
                    scroll.setTarget(target);
                } else {
                    scroll.snap(target);
                }
                return;
            }
            x += c.width + GAP;
        }
        /** Unknown id: just clamp the scroll to the current content. */
        scroll.snap(Math.max(0, Math.min(maxScroll(), scroll.target())));
    }

    private void pick(String id) {
        // Reselecting the current chat neither scrolls nor calls onPick.
        if (id == null || id.equals(selected)) {
            return;
        }
        selected = id;
        reveal(id, true);
        onPick.accept(id);
    }

    private int indexOf(String id) {
        for (int i = 0; i < chips.size(); i++) {
            if (chips.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo info) {
        return info.button() == 0 || info.button() == 1;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        // The click x in content coordinates, so it can be compared with the chip offsets.
        float local = (float) event.x() - getX() + scroll.value();
        float x = 0;
        for (Chip c : chips) {
            // Clicks in the GAP between chips hit nothing. A right-click never changes the
            // selection.
            if (local >= x && local < x + c.width) {
                if (event.button() == 1) {
                    if (c.menu) {
                        onMenu.open(c.id, PersonMenu.Anchor.at(event.x(), event.y()), false);
                    }
                } else {
                    pick(c.id);
                }
                return;
            }
            x += c.width + GAP;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY) || maxScroll() <= 0) {
            return false;
        }
        /** Horizontal scroll wins when present; either wheel moves the row. */
        float delta = (float) (scrollX != 0 ? -scrollX : -scrollY) * 30f;
        float target = Math.max(0, Math.min(maxScroll(), scroll.target() + delta));
        if (reducedMotion) {
            scroll.snap(target);
        } else {
            scroll.setTarget(target);
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // With no selected chip, i is -1 and no key is handled.
        int i = indexOf(selected);
        /** The menu key or Shift+F10 opens the selected chat's menu. */
        if (i >= 0 && chips.get(i).menu
                && (event.key() == Compat.KEY_MENU || (event.key() == GLFW.GLFW_KEY_F10 && event.hasShiftDown()))) {
            PanelInput.usedKeyboard();
            onMenu.open(selected, anchorOf(selected), true);
            return true;
        }
        // Arrows stop at either end; there is no wraparound.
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
        // The first frame steps by 0; a 200ms stall steps only 0.05s, so the spring does not jump.
        float dt = lastFrame == 0 ? 0f : Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        scroll.step(dt);

        int x0 = getX();
        int y0 = getY();
        int w = width;
        /** Clip the chips to the row, with a little room for their frames. */
        g.enableScissor(x0 - 2, y0 - 3, x0 + w + 2, y0 + HEIGHT + 3);
        Font ui = Fonts.ui();
        Font small = Fonts.small();
        float x = x0 - scroll.value();
        float textY = Fonts.centeredY(Fonts.Face.UI, y0 + HEIGHT / 2f);
        for (Chip c : chips) {
            // Chips wholly outside the clip are skipped, but x must still advance.
            if (x + c.width < x0 - 2 || x > x0 + w + 2) {
                x += c.width + GAP;
                continue;
            }
            boolean isSelected = c.id.equals(selected);
            /** A chip is lit while hovered or while its menu is open. */
            boolean lit = isHovered() && mouseX >= x && mouseX < x + c.width || c.id.equals(menuFor);
            // The selected frame wins over the lit one.
            Frames frame = isSelected ? Frames.CHIP_SELECTED : lit ? Frames.CHIP_HOVER : Frames.CHIP;
            Draw.frame(g, frame, x, y0, c.width, HEIGHT);
            if (isSelected && keyboardFocus()) {
                Draw.frame(g, Frames.FOCUS_14, x, y0, c.width, HEIGHT);
            }

            float cx = x + PAD;
            // Ink priority is selected, then muted, then lit, then default.
            int ink = isSelected ? 0xFFFBF6EC : c.muted ? 0xFF9B93A3 : lit ? 0xFFF3EBDD : 0xFFBDB6C3;
            if (c.sign != null) {
                Draw.icon(g, c.sign, 8, cx, y0 + (HEIGHT - 8) / 2f, ink);
                cx += 11;
            } else if (c.presence.online()) {
                PresenceDot.dot(g, c.presence, cx + 2.5f, y0 + HEIGHT / 2f);
                cx += DOT_ROOM;
            }
            Draw.text(g, ui, c.title, cx, textY, ink);
            // The 4px matches the uw + 4 reserved in the chip width.
            cx += c.titleWidth + 4;
            if (c.unread != null) {
                // A 9px pill at 2.5px down is centred in the 14px row.
                float py = y0 + 2.5f;
                Draw.frame(g, Frames.PILL_GOLD, cx, py, c.unreadWidth, 9);
                Draw.text(g, small, c.unread, cx + 3.5f, Fonts.centeredY(Fonts.Face.SMALL, py + 4.5f),
                        0xFF1A0F05);
            }
            x += c.width + GAP;
        }
        g.disableScissor();

        /** Edge fades show there are more chips to scroll to. */
        if (scroll.value() > 0.5f) {
            Draw.strip(g, "strip:fade_left", x0 - 2, y0 - 2, 14, HEIGHT + 4);
        }
        if (scroll.value() < maxScroll() - 0.5f) {
            Draw.strip(g, "strip:fade_right", x0 + w + 2 - 14, y0 - 2, 14, HEIGHT + 4);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        int i = indexOf(selected);
        if (i >= 0) {
            Chip c = chips.get(i);
            /** The room chat is narrated without its title. */
            Component said = c.sign == Icon.HEADSET
                    ? Texts.tr("narration.room_chat", i + 1, chips.size())
                    : Texts.tr("narration.chat", Component.literal(c.title), i + 1, chips.size());
            /** The friend's presence is appended when known. */
            output.add(NarratedElementType.TITLE,
                    c.heard == null ? said : Component.empty().append(said).append(", " + c.heard));
        } else {
            // With nothing selected, the row's own title is narrated.
            output.add(NarratedElementType.TITLE, getMessage());
        }
        output.add(NarratedElementType.USAGE, Texts.tr("narration.chat.usage"));
    }
}
