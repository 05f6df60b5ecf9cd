package gg.melnonix.overlay.ui;

import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * A face the overlay draws: a player's initial on a disc, or their picture once one is loaded. One type so a card never branches on which face it wears.
 */
public final class Face {
    private final String letter;
    private final FormattedCharSequence line;
    /** A registry icon for the sign faces, or null for a letter face. */
    private final Icon icon;
    private final String id;
    /** The letter's advance at the scale it was measured for, so it is centred without remeasuring every frame. */
    private float width;
    private int widthScale;

    private Face(String letter, Icon icon, String id) {
        this.letter = letter;
        this.line = letter == null ? null : Texts.visual(letter);
        this.icon = icon;
        // An empty id is kept as null, so it never asks for a picture and matches a face made
        // without an id.
        this.id = id == null || id.isEmpty() ? null : id;
    }

    /** The face of a player known only by their name. */
    public static Face of(String name) {
        return new Face(Texts.initial(name), null, null);
    }

    /** The face of a player with an id: their picture when one is in hand, else the letter disc. */
    public static Face of(String name, String id) {
        return new Face(Texts.initial(name), null, id);
    }

    /**
     * A sign face: a registry icon standing for a kind of player rather than one person, on the same disc as a letter face.
     */
    public static Face sign(Icon sign) {
        return new Face(null, sign, null);
    }

    public String letter() {
        return letter;
    }

    public String id() {
        return id;
    }

    /** Whether this face is drawn for that player, by the name and identity a row or card reports. */
    public boolean is(String name, String id) {
        // The same normalising as the constructor, so an empty id and a null id count as the same
        // player.
        String want = id == null || id.isEmpty() ? null : id;
        return Texts.initial(name).equals(letter) && Objects.equals(want, this.id);
    }

    /**
     * Draws the face as a {@code size × size} disc centred on ({@code cx}, {@code cy}): the player's picture when one is in hand, else the letter disc, which also backs the picture while it fades in.
     */
    public void draw(GuiGraphicsExtractor g, int size, float cx, float cy) {
        float x = Draw.snap(cx - size / 2.0f);
        float y = Draw.snap(cy - size / 2.0f);
        // The picture is asked for in real pixels, not GUI pixels: a 16 disc at GUI scale 3 asks
        // for 48.
        Identifier avatar = id == null ? null : Avatars.picture(id, size * Draw.scale());
        if (avatar == null) {
            letter(g, size, x, y);
            return;
        }
        // While the picture fades in, the letter disc stays underneath it.
        float fade = Avatars.fade();
        // The letter disc is drawn before the alpha is pushed, so it stays opaque beneath the
        // fading picture.
        if (fade < 1.0f) {
            letter(g, size, x, y);
            Draw.pushAlpha(fade);
        }
        int texels = Avatars.size();
        // The whole square texture, Avatars.size() texels a side, is squeezed into the disc.
        Draw.texture(g, avatar, x, y, size, size, 0.0f, 0.0f, texels, texels, texels, texels, -1);
        Draw.frame(g, Frames.FACE_RING, x, y, size, size);
        // The pop must keep the same test as the push so the alpha stack stays balanced.
        if (fade < 1.0f) {
            Draw.popAlpha();
        }
    }

    private void letter(GuiGraphicsExtractor g, int size, float x, float y) {
        Draw.frame(g, Frames.FACE, x, y, size, size);
        if (line != null) {
            // The measured width is kept per GUI scale and font regime.
            Font font = Fonts.face();
            // The key folds GUI scale and font regime into one int: scale 3 gives 7 with the
            // bundled fonts and 6 with the game font. It starts at 0, which no scale of 1 or more
            // produces, so the first draw always measures.
            int scale = Draw.scale() * 2 + (Fonts.bundled() ? 1 : 0);
            if (scale != widthScale) {
                width = font.width(line);
                widthScale = scale;
            }
            Draw.text(g, font, line, x + (size - width) / 2.0f,
                Fonts.centeredY(Fonts.Face.FACE, y + size / 2.0f), 0xFFFAE5B3);
        } else if (icon != null) {
            // A sign face draws its icon at a fixed 10 pixels, centred on the disc.
            Draw.icon(g, icon, 10, x + (size - 10) / 2.0f, y + (size - 10) / 2.0f, 0xFFFAE5B3);
        }
    }
}
