package gg.melnonix.overlay.ui.panel;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * The panel's text entry: vanilla's {@link EditBox} with the panel's own ink on it.
 *
 * <p>The editing machinery is vanilla's; the text, placeholder, selection fill and caret are repainted in the
 * panel's colors.</p>
 *
 * <p>Key, character and click input also tell {@link PanelInput} which input mode is in use.</p>
 */
public final class ComposerField extends EditBox {
    private static final VarHandle DISPLAY_POS = field("displayPos");
    private static final VarHandle HIGHLIGHT_POS = field("highlightPos");

    /** Caret blink half-period; the caret stays solid for this long after an edit. */
    private static final long BLINK_MS = 530L;

    private String placeholderText = "";
    private boolean editable = true;
    private long lastEdit;

    // The visible substring and the widths derived from it are recomputed only when the value, cursor, display
    // window, highlight or width changes.
    private String seenValue;
    private int seenCursor = -1;
    private int seenDisplay = -1;
    private int seenHighlight = -1;
    private int seenWidth = -1;
    private String shown = "";
    private float caretX;
    private float selectFrom;
    private float selectTo;

    public ComposerField(Component name) {
        super(Fonts.ui(), 0, 0, 100, 12, name);
        setBordered(false);
        setTextShadow(false);
        setTextColor(-264468);
        setTextColorUneditable(-6581341);
    }

    @Override
    public void setEditable(boolean value) {
        // Kept here because the repaint picks the ink and the caret by it.
        this.editable = value;
        super.setEditable(value);
    }

    public void setPlaceholder(Component text) {
        this.placeholderText = text.getString();
        // The hint is passed on as well so the vanilla fallback still shows a placeholder.
        setHint(text);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        PanelInput.usedKeyboard();
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        PanelInput.usedKeyboard();
        return super.charTyped(event);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        PanelInput.usedMouse();
        super.onClick(event, doubleClick);
    }

    // Clicking into the field makes no sound.
    @Override
    public void playDownSound(SoundManager manager) {
    }

    /**
     * Repaints the field with the panel's colors: text, placeholder, selection fill and a thin caret. Falls back to
     * vanilla's rendering when the private fields cannot be reached.
     */
    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Both handles are resolved once; if either lookup failed, every frame uses vanilla's
        // rendering.
        if (DISPLAY_POS == null || HIGHLIGHT_POS == null) {
            super.extractWidgetRenderState(g, mouseX, mouseY, partialTick);
            return;
        }
        if (!isVisible()) return;
        // Milliseconds, matching BLINK_MS and lastEdit.
        long now = System.nanoTime() / 1_000_000L;
        Font font = Fonts.ui();
        measure(font, now);
        int x = getX();
        float textY = Fonts.centeredY(Fonts.Face.UI, getY() + getHeight() / 2f);

        if (seenValue.isEmpty()) {
            if (!placeholderText.isEmpty()) Draw.text(g, font, placeholderText, x, textY, -6581341);
        } else {
            if (selectTo > selectFrom && isFocused()) {
                Draw.fill(g, x + selectFrom, getY() + 1, x + selectTo, getY() + getHeight() - 1,
                    Theme.withAlpha(-1533396, 0.42f));
            }
            Draw.text(g, font, shown, x, textY, editable ? -264468 : -6581341);
        }

        if (isFocused() && editable) {
            long idle = now - lastEdit;
            // The caret is solid for the first 530 ms, stays on through the first odd half-period,
            // and so goes dark first at 1060 ms idle. At 1200 ms, 1200 / 530 = 2 is even, so it is
            // hidden.
            if (idle < BLINK_MS || (idle / BLINK_MS) % 2 == 1) {
                // About one device pixel wide: scale 3 gives 1/3 GUI px, while scale 4 gives 2/4 =
                // 0.5 GUI px, which is two device pixels.
                float width = Math.max(1, Draw.scale() / 2) / (float) Draw.scale();
                float top = getY() + getHeight() / 2f - 5;
                Draw.fill(g, x + caretX, top, x + caretX + width, top + 10f, -600690);
            }
        }
        if (isHovered()) g.requestCursor(editable ? CursorTypes.IBEAM : CursorTypes.NOT_ALLOWED);
    }

    private void measure(Font font, long now) {
        String value = getValue();
        int cursor = getCursorPosition();
        // Clamped to the value's length because the substring calls in measure throw on an index
        // past the end.
        int display = Math.max(0, Math.min(value.length(), (int) DISPLAY_POS.get(this)));
        int highlight = Math.max(0, Math.min(value.length(), (int) HIGHLIGHT_POS.get(this)));
        int width = getInnerWidth();
        if (value.equals(seenValue) && cursor == seenCursor && display == seenDisplay
                && highlight == seenHighlight && width == seenWidth) return;
        // Only edits and caret moves restart the blink; scrolling or changing the selection leaves
        // it running.
        if (!value.equals(seenValue) || cursor != seenCursor) lastEdit = now;
        seenValue = value;
        seenCursor = cursor;
        seenDisplay = display;
        seenHighlight = highlight;
        seenWidth = width;
        shown = font.plainSubstrByWidth(value.substring(display), width);
        int c = Math.max(display, Math.min(value.length(), cursor));
        caretX = font.width(value.substring(display, c));

        int a = Math.max(display, Math.min(cursor, highlight));
        // The selection is clipped to the visible window, so a selection running past either edge
        // fills only the shown part.
        int b = Math.min(display + shown.length(), Math.max(cursor, highlight));
        // A zero-length highlight draws no fill.
        if (b > a && highlight != cursor) {
            selectFrom = font.width(value.substring(display, a));
            selectTo = font.width(value.substring(display, b));
        } else {
            selectFrom = 0f;
            selectTo = 0f;
        }
    }

    /** The vanilla-private fields this repaint slices by. Absent, the field renders exactly as vanilla's would. */
    private static VarHandle field(String name) {
        try {
            return MethodHandles.privateLookupIn(EditBox.class, MethodHandles.lookup())
                .findVarHandle(EditBox.class, name, int.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
