// Stand-in for Minecraft's Style: colour and the bold/italic/underlined/strikethrough flags; unset values come from the parent.
package net.minecraft.network.chat;

/**
 * Unlike Minecraft's Style, styles here have no value equality, and each with-call builds a new
 * instance even when the value is unchanged.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough);
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough);
    }

    public Style withStrikethrough(Boolean value) {
        return new Style(color, bold, italic, underlined, value);
    }

    /** This style over {@code parent}: what this one leaves unset comes from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
            italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
            strikethrough != null ? strikethrough : parent.strikethrough);
    }
}
