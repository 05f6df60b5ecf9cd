/*
 * Checks TextFocus on real screens. now(mc) looks at the screen currently shown, and
 * typing(screen) looks at the focused child of a given screen. A dialog is laid out at 320 by 240
 * so that its children exist; child 0 is an edit box and child 1 is another control. Focus and
 * visibility are then switched to show that only a visible, focused text box counts.
 */
package gg.melnonix.overlay.keys;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TextFocusTest {

  @Test
  void onlyAVisibleFocusedTextBoxCountsAsTyping() {
    Minecraft mc = new Minecraft(new User("Kira"), new Window(320, 240, 2));
    mc.gui.setScreen(new ChatScreen(""));
    assertTrue(TextFocus.now(mc), "the chat line takes text");
    mc.gui.setScreen(new TitleScreen());
    assertFalse(TextFocus.now(mc));

    DialogScreen dialog = new DialogScreen(new TitleScreen(), Component.literal("Name"), Component.literal("Your name"));
    // init lays out the dialog, which fills the children list read by index below.
    dialog.init(320, 240);
    EditBox box = (EditBox) dialog.children().get(0);
    GuiEventListener done = dialog.children().get(1);
    dialog.setFocused(done);
    assertFalse(TextFocus.typing(dialog), "a focused button is not a text box");
    dialog.setFocused(box);
    assertTrue(TextFocus.typing(dialog));
    box.visible = false;
    assertFalse(TextFocus.typing(dialog), "a hidden box takes no text");
  }
}
