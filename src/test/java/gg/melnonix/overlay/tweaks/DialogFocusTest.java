/*
 * Tests the tweak list and the dialog-focus tweak: parse turns a comma list into lower-case ids,
 * dropping malformed ones; start installs each id found in the given map, reports any that throws
 * to the callback and returns only those that came on. With dialog-focus on, a dialog opens on its
 * first text box and refocuses the rebuilt box after a resize.
 */
package gg.melnonix.overlay.tweaks;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DialogFocusTest {

    @Test
    void theTweakListKeepsWellShapedIdsAndSkipsOnesThisBuildLacks() {
        Set<String> on = ClientTweaks.parse(" Dialog-Focus ,no-such-tweak,,bad id!,-dash");
        // Dialog-Focus is trimmed and lower-cased, while the empty item, "bad id!" and "-dash" are
        // dropped; no-such-tweak is well shaped, so parse keeps it.
        assertEquals(Set.of("dialog-focus", "no-such-tweak"), on);
        assertTrue(ClientTweaks.parse(null).isEmpty());
        List<String> reported = new ArrayList<>();
        Map<String, Supplier<ClientTweak>> broken = Map.of("dialog-focus", () -> {
            throw new IllegalStateException("boom");
        });
        assertEquals(List.of(), ClientTweaks.start(on, broken, (id, e) -> reported.add(id)),
                "a tweak that throws while installing is not on");
        assertEquals(List.of("dialog-focus"), reported);
    }

    @Test
    void aDialogOpensOnItsFirstTextBoxAndKeepsItAcrossAResize() {
        Minecraft mc = new Minecraft(new User("Kira"), new Window(320, 240, 2));
        // The callback fails the test, so no-such-tweak, which has no entry in tweaks(), is
        // skipped without being reported.
        assertEquals(List.of("dialog-focus"),
                ClientTweaks.start(ClientTweaks.parse("dialog-focus,no-such-tweak"), ClientTweaks.tweaks(), (id, e) -> fail(e)));

        DialogScreen dialog = new DialogScreen(new TitleScreen(), Component.literal("Name"), Component.literal("Your name"));
        mc.gui.setScreen(dialog);
        EditBox box = assertInstanceOf(EditBox.class, dialog.getFocused());
        assertTrue(box.isFocused());

        dialog.resize(400, 300);
        EditBox rebuilt = assertInstanceOf(EditBox.class, dialog.getFocused(), "the rebuilt box has focus again");
        assertNotSame(box, rebuilt);

        // A box whose first line is off the window is left unfocused.
        DialogScreen low = new DialogScreen(new TitleScreen(), Component.literal("Name"), Component.literal("Your name"));
        low.init(320, 12);
        assertNull(low.getFocused());
    }
}
