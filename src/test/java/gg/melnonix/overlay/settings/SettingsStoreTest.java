/*
 * Checks that SettingsStore writes settings to one file in its folder and reads them back
 * unchanged, and that read recovers from bad input. A file that cannot be parsed gives all the
 * defaults, while a single bad value falls back or is bounded on its own.
 */
package gg.melnonix.overlay.settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SettingsStoreTest {

    @Test
    void aChangeIsSavedWholeAndReadBack(@TempDir Path dir) throws IOException {
        SettingsStore store = new SettingsStore(dir);
        assertEquals(OverlaySettings.DEFAULTS, store.get(), "no file yet");
        // Many fields are changed from their defaults, so the equality check after reloading shows
        // each of them survived the round trip.
        OverlaySettings changed = OverlaySettings.DEFAULTS.withMessageVolume(30)
                .withCorner(OverlaySettings.Corner.TOP_RIGHT).withCards("plan", false).withChatEmojiUsed("🙂")
                .withEmojiUsed("kappa").withDuration(OverlaySettings.Duration.LONG).withInfoToasts(false)
                .withShowMessageText(false).withReduceMotion(true).withCallSound(false).withKeyUsed(true)
                .withFnNeeded(true).withShowKeyHint(false).withShowSpeakers(false);
        store.set(changed);
        store.close();
        // The folder must hold only FILE_NAME after close.
        try (var files = Files.list(dir)) {
            assertEquals(List.of(dir.resolve(SettingsStore.FILE_NAME)), files.toList(), "no temp file left behind");
        }
        assertEquals(changed, new SettingsStore(dir).get());
    }

    @Test
    void aDamagedFileGivesTheDefaultsAndABadValueOnlyItsOwn(@TempDir Path dir) throws IOException {
        Path file = dir.resolve(SettingsStore.FILE_NAME);
        // The JSON is cut off partway, and then the top level is an array; both give all the
        // defaults.
        Files.writeString(file, "{\"toasts\": {\"call\": fals");
        assertEquals(OverlaySettings.DEFAULTS, SettingsStore.read(file));
        Files.writeString(file, "[1, 2]");
        assertEquals(OverlaySettings.DEFAULTS, SettingsStore.read(file));

        // Inside the off list, the number and the unknown name are dropped and "missed" is kept.
        // An unknown corner and a messageVolume given as text fall back to their defaults, and a
        // callVolume of 500 is capped at MAX_VOLUME.
        Files.writeString(file, """
                {"toasts": {"call": false, "off": ["missed", 3, "nope"]}, "corner": "left",
                 "sounds": {"messageVolume": "loud", "callVolume": 500}}""");
        OverlaySettings read = SettingsStore.read(file);
        assertFalse(read.callToasts());
        assertEquals(List.of("missed"), read.cardsOff());
        assertEquals(OverlaySettings.DEFAULTS.corner(), read.corner());
        assertEquals(OverlaySettings.DEFAULTS.messageVolume(), read.messageVolume());
        assertEquals(OverlaySettings.MAX_VOLUME, read.callVolume());
    }
}
