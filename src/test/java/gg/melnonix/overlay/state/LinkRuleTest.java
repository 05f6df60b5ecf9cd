package gg.melnonix.overlay.state;

import org.junit.jupiter.api.Test;

import java.net.URI;

import static org.junit.jupiter.api.Assertions.*;

class LinkRuleTest {
    @Test
    void httpAndHttpsOpenAndNameTheirDomain() {
        assertEquals(URI.create("http://example.com/a?b=1"), LinkRule.uri("http://example.com/a?b=1"));
        assertTrue(LinkRule.safe("HTTPS://www.Example.com/x"));
        assertEquals("example.com", LinkRule.domain(LinkRule.host("HTTPS://www.Example.com/x")));
    }

    @Test
    void otherSchemesAndLinksWithoutAHostAreRefused() {
        assertFalse(LinkRule.safe("javascript:alert(1)"));
        assertNull(LinkRule.uri("javascript:alert(1)"));
        assertFalse(LinkRule.safe("https:///path"));
        assertFalse(LinkRule.safe("https://user@example.com/"));
        assertFalse(LinkRule.safe("https://example.com/\u202e"));
        // A link with no host gives an empty domain rather than null.
        assertEquals("", LinkRule.domain(LinkRule.host("https:///path")));
    }
}
