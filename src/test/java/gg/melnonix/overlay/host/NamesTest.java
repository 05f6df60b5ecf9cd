package gg.melnonix.overlay.host;

import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

class NamesTest {
    @Test
    void aPlayerNameIsThreeToSixteenWordCharacters() {
        assertTrue(Names.valid("Kira_07"));
        assertFalse(Names.valid(null));
        assertFalse(Names.valid("ab"));
        assertFalse(Names.valid("a".repeat(17)));
        assertFalse(Names.valid("Kıra"));
        assertFalse(Names.valid("two words"));
    }

    @Test
    void namesCompareWithoutCaseEvenUnderATurkishLocale() {
        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            assertEquals("kira", Names.key("KIRA"));
            assertTrue(Names.same("KIRA", "kira"));
        } finally {
            Locale.setDefault(was);
        }
        assertFalse(Names.same("kira", "kiraa"));
        assertFalse(Names.same("kira", null));
        // Two nulls do not count as the same name.
        assertFalse(Names.same(null, null));
    }
}
