// Stand-in for Minecraft's EditBox: a one-line text field that holds, edits and reports its text, with a caret, a selection and a scroll position.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Misses several parts of Minecraft's text field, among them the input filter and any drawing
 * besides the text itself.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    /** The first character shown: the text scrolls so the caret stays in view. */
    private int displayPos;
    private int cursorPos;
    /** The other end of the selection; equal to the cursor when nothing is selected. */
    private int highlightPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /**
     * With no filter to check, every value is taken; Minecraft's field leaves the text unchanged
     * when its filter rejects the new one.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        changed();
    }

    /** Replaces the selection (or inserts at the caret) with the text, cut to the room left under the length limit. */
    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos);
        int to = Math.max(cursorPos, highlightPos);
        StringBuilder kept = new StringBuilder();
        // Control characters and DEL are dropped, but unlike Minecraft's filter the section sign
        // is kept.
        text.codePoints().filter(cp -> cp >= 32 && cp != 127).forEach(kept::appendCodePoint);
        String add = kept.toString();
        int room = maxLength - value.length() + (to - from);
        if (add.length() > room) add = add.substring(0, Math.max(0, room));
        value = value.substring(0, from) + add + value.substring(to);
        moveCursorTo(from + add.length(), false);
        changed();
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
        moveCursorTo(Math.min(cursorPos, value.length()), false);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public void setTextShadow(boolean shadow) {
        this.textShadow = shadow;
    }

    public boolean isVisible() {
        return visible;
    }

    private boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    /** Backspace, Delete, Left/Right (Shift selects), Home/End, Ctrl+A. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        boolean select = event.hasShiftDown();
        // Clipboard keys fall to the default and return false, and Ctrl with the arrows or
        // Backspace still acts on one character, unlike Minecraft's field, which copies, pastes,
        // cuts and moves or deletes by word.
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(select || cursorPos == highlightPos
                ? Math.max(0, cursorPos - 1) : Math.min(cursorPos, highlightPos), select);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(select || cursorPos == highlightPos
                ? Math.min(value.length(), cursorPos + 1) : Math.max(cursorPos, highlightPos), select);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0, select);
            case GLFW.GLFW_KEY_END -> moveCursorTo(value.length(), select);
            case GLFW.GLFW_KEY_A -> {
                if (!event.hasControlDown()) return false;
                moveCursorTo(value.length(), false);
                highlightPos = 0;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Deletes the selection, or one character before (-1) or after (1) the caret. */
    private void deleteChars(int direction) {
        if (cursorPos == highlightPos) {
            int to = cursorPos + direction;
            if (to < 0 || to > value.length()) return;
            highlightPos = to;
        }
        insertText("");
    }

    /** Puts the caret in the text clicked. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int from = (int) event.x() - getX() - (bordered ? 4 : 0);
        moveCursorTo(displayPos + font.plainSubstrByWidth(value.substring(displayPos), Math.max(0, from)).length(), false);
    }

    private void moveCursorTo(int pos, boolean extendSelection) {
        cursorPos = pos;
        if (!extendSelection) highlightPos = pos;
        if (displayPos > value.length()) displayPos = value.length();
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > getInnerWidth()) displayPos++;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** The shown part of the text, or the hint while empty and unfocused. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Only text is recorded; the border, caret and selection box that Minecraft's field draws
        // are left out.
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (getHeight() - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.text(font, hint.getString(), textX, textY, textColorUneditable, textShadow);
        } else if (!value.isEmpty()) {
            g.text(font, font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth()), textX, textY,
                isEditable ? textColor : textColorUneditable, textShadow);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
