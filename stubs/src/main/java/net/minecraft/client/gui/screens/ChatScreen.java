// Stand-in for Minecraft's ChatScreen: the chat input line at the bottom of the screen. The stand-in has no chat to send
// to, so Enter only closes it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (event.isConfirmation()) {
            minecraft.gui.setScreen(null);
            return true;
        }
        return false;
    }

    /** Puts text into the input line: in place of its text when {@code override}, else at the caret. */
    public void insertText(String text, boolean override) {
        if (override) {
            input.setValue(text);
        } else {
            input.insertText(text);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
