package gg.melnonix.overlay.toast;

import gg.melnonix.overlay.keys.KeyHint;
import gg.melnonix.overlay.state.OverlayState;
import gg.melnonix.overlay.stickers.StickerArt;
import gg.melnonix.overlay.stickers.StickerSet;
import gg.melnonix.overlay.ui.Face;
import gg.melnonix.overlay.ui.Fonts;
import gg.melnonix.overlay.ui.Marks;
import gg.melnonix.overlay.ui.PlanWhen;
import gg.melnonix.overlay.ui.TagChip;
import gg.melnonix.overlay.ui.Texts;
import gg.melnonix.overlay.ui.Theme;
import gg.melnonix.overlay.ui.draw.Draw;
import gg.melnonix.overlay.ui.draw.Frames;
import gg.melnonix.overlay.ui.draw.Icon;
import gg.melnonix.overlay.ui.draw.PixelSprites;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * One notification's content: its face, tag, name, hint and body, measured to a fixed width and
 * held together for the life of the notification.
 */
public final class ToastCard {
    public enum Kind {
        MESSAGE,
        CALL,
        INVITE,
        INFO,
        TRAVEL,
        WORLD,
        HOST,
        RING,
        SOCIAL
    }

    /** Width of a card. */
    public static final int WIDTH = Frames.TOAST_WIDTH;

    /* Standard card geometry, mirroring the drawing in {@link #draw}. */
    static final int PAD_X = 8;
    static final int PAD_Y = 7;
    static final int FACE = 18;
    static final int TEXT_X = PAD_X + FACE + 7;
    static final int TEXT_W = WIDTH - TEXT_X - PAD_X;
    static final int TITLE_H = 10;
    static final int LINE_H = 10;
    static final int SMALL_H = 9;
    static final int HINT_GAP = 4;
    static final int HINT_H = 10;
    static final int MAX_BODY_LINES = 2;
    /** Side of a sticker drawn beside the body. */
    static final int STICKER = 16;
    /** Gap between the pieces of a hint line, and the padding each side of a keycap's name. */
    static final int KEY_PAD = 3;
    /** Gap between the pieces of a hint line as drawn. */
    static final int HINT_SPACE = 3;
    /** Widest room a key name is given in its keycap. */
    static final int MAX_KEY_NAME = 48;

    /** Narrowest room a key name is given, however crowded the line. */
    static final int MIN_KEY_NAME = 16;

    final Kind kind;
    final String conversation;
    final boolean crewChat;
    final Face face;
    final FormattedCharSequence title;
    final int titleWidth;
    final TagChip chip;
    final List<OverlayState.MarkDef> marks;
    final String countText;
    final int countWidth;
    /** The crew a message came from, already fitted and visually ordered. */
    final FormattedCharSequence crew;
    final List<FormattedCharSequence> body;
    final StickerSet.Sticker sticker;
    final Hint hint;
    final KeyHint.Line line;
    final String hintTemplate;
    final String keyName;
    final boolean sprite;
    final boolean info;
    /** The count, visually ordered once for drawing. */
    private final FormattedCharSequence countLine;
    final float height;
    final Component narration;

    private ToastCard(Builder b) {
        kind = b.kind;
        conversation = b.conversation;
        crewChat = b.crewChat;
        // Crew chat wins over a sign, and a sign over an initial. With none of these the face is
        // null and drawFace paints a plain disc.
        face = b.crewChat
                ? Face.sign(Icon.CREW)
                : b.sign != null
                        ? Face.sign(b.sign)
                        : b.initial != null && !b.initial.isEmpty() ? Face.of(b.initial, b.by) : null;
        title = b.title;
        titleWidth = b.titleWidth;
        chip = b.chip;
        marks = b.marks;
        countText = b.countText;
        countWidth = b.countWidth;
        crew = b.crew;
        body = b.body;
        sticker = b.sticker;
        hint = b.hint;
        line = b.line;
        hintTemplate = b.hintTemplate;
        keyName = b.keyName;
        sprite = b.sprite;
        info = b.info;
        countLine = line(b.countText);
        narration = b.narration;
        if (kind == Kind.TRAVEL) {
            // The face is 18 px tall, so one body line (10 px) still gives 7 + 18 + 7 = 32, and
            // two lines give 7 + 20 + 7 = 34.
            height = PAD_Y + Math.max(FACE, body.size() * LINE_H) + PAD_Y;
        } else {
            // This mirrors the order in which draw advances ty: title, crew line, a 1-pixel gap,
            // body (at least the sticker's 17 px beside it), then the hint. Example: a message
            // with a crew, two body lines and a hint is 7 + 10 + 9 + 1 + 20 + 4 + 10 + 7 = 68. A
            // change here needs the same change in draw.
            float h = PAD_Y + TITLE_H + (crew != null ? SMALL_H : 0)
                    + 1
                    + (sticker != null
                            ? Math.max(STICKER + 1, body.size() * LINE_H)
                            : body.size() * LINE_H);
            if (hint != null) h += HINT_GAP + HINT_H;
            height = h + PAD_Y;
        }
    }

    /** A re-hinted copy: the body and wrapping are unchanged, so the height stays the measured one. */
    private ToastCard(ToastCard original, Hint hint, KeyHint.Line line) {
        kind = original.kind;
        conversation = original.conversation;
        crewChat = original.crewChat;
        face = original.face;
        title = original.title;
        titleWidth = original.titleWidth;
        chip = original.chip;
        marks = original.marks;
        countText = original.countText;
        countWidth = original.countWidth;
        crew = original.crew;
        body = original.body;
        sticker = original.sticker;
        this.hint = hint;
        this.line = line;
        hintTemplate = original.hintTemplate;
        keyName = original.keyName;
        sprite = original.sprite;
        info = original.info;
        countLine = original.countLine;
        height = original.height;
        narration = original.narration;
    }

    /** The text visually ordered for drawing, or null when there is no text. */
    private static FormattedCharSequence line(String text) {
        return text == null || text.isEmpty() ? null : Texts.visual(text);
    }

    /**
     * The room a key name may take, given the room on the line and how wide the rest of the line is,
     * kept between {@link #MIN_KEY_NAME} and {@link #MAX_KEY_NAME}.
     */
    static int keyRoom(int lineWidth, int others) {
        // The floor wins over the ceiling. When the rest of the line leaves less than 16 px, the
        // name still gets 16, so the line can overflow, and hintOf then falls back to the short
        // form. Example: with 100 px left the name gets 48; with 10 px left it gets 16.
        return Math.max(MIN_KEY_NAME, Math.min(MAX_KEY_NAME, lineWidth - others));
    }

    /**
     * A formatted hint split at each {@code \0} into stripped pieces, for {@link Hint#of}. Empty
     * pieces, trailing ones included, are kept.
     */
    static List<String> split(String formatted) {
        List<String> words = new ArrayList<>(3);
        int from = 0;
        // indexOf(int) searches for the char '\0'. Example: "Press \0 to open" gives ["Press", "to
        // open"], and "\0" alone gives ["", ""]. The list always has at least one piece.
        int at = formatted.indexOf(0);
        while (at >= 0) {
            words.add(formatted.substring(from, at).strip());
            from = at + 1;
            at = formatted.indexOf(0, from);
        }
        words.add(formatted.substring(from).strip());
        return words;
    }

    /**
     * The line's width: words and keycaps summed, pieces joined by {@link #KEY_PAD}. An empty word
     * takes no room, while its keycap still does.
     */
    static int lineWidth(int[] words, int[] caps) {
        int width = 0;
        int parts = 0;
        for (int i = 0; i < Math.max(words.length, caps.length); i++) {
            if (i < words.length && words[i] > 0) {
                width += words[i];
                parts++;
            }
            if (i < caps.length) {
                width += caps[i];
                parts++;
            }
        }
        // Empty words add neither width nor a gap. Example: words {30, 0} and caps {20} give 30 +
        // 20 + one gap of 3 = 53.
        return width + Math.max(0, parts - 1) * KEY_PAD;
    }

    /**
     * A hint line made of text and keycaps, laid out and measured as pieces. Each keycap is sized to
     * its own name.
     */
    static final class Hint {
        private final FormattedCharSequence[] words;
        private final int[] wordWidths;
        private final FormattedCharSequence[] keys;
        private final int[] capWidths;
        final int width;

        /** Whether a key name had to be cut to fit. */
        boolean cut;

        private Hint(List<String> words, List<String> keys) {
            Font small = Fonts.small();
            this.words = new FormattedCharSequence[words.size()];
            wordWidths = new int[words.size()];
            for (int i = 0; i < words.size(); i++) {
                this.words[i] = line(words.get(i));
                wordWidths[i] = words.get(i).isEmpty() ? 0 : small.width(words.get(i));
            }
            this.keys = new FormattedCharSequence[keys.size()];
            capWidths = new int[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                this.keys[i] = line(keys.get(i));
                // The 6 is KEY_PAD on both sides, and draw places the name KEY_PAD in from the
                // cap's left edge.
                capWidths[i] = small.width(keys.get(i)) + 6; // padding each side of the name
            }
            width = lineWidth(wordWidths, capWidths);
        }

        /**
         * The hint line from a translation and the key names, positional like {@link Texts#str} -
         * {@code \0} for every name, so the line splits where each keycap goes; each name is then cut
         * to whatever room the rest of the line leaves it.
         */
        static Hint of(String template, String... keyNames) {
            Object[] marks = new Object[keyNames.length];
            // Every name slot is filled with '\0', so the translated string marks where each
            // keycap goes. The real names are fitted and measured separately.
            Arrays.fill(marks, "\0");
            List<String> words = split(Texts.str(template, marks));
            // A malformed translation has fewer pieces than keys; pad so the spare key still draws.
            while (words.size() < keyNames.length + 1) words.add("");
            int[] wordWidths = new int[words.size()];
            Font small = Fonts.small();
            for (int i = 0; i < wordWidths.length; i++) {
                wordWidths[i] = words.get(i).isEmpty() ? 0 : small.width(words.get(i));
            }
            int[] caps = new int[keyNames.length];
            for (int i = 0; i < caps.length; i++) caps[i] = small.width(keyNames[i]) + 6;
            int line = lineWidth(wordWidths, caps);
            List<String> names = new ArrayList<>(keyNames.length);
            boolean cut = false;
            for (int i = 0; i < keyNames.length; i++) {
                // Everything on the line except this name's own text.
                int others = line - (caps[i] - 6);
                String name = Texts.fit(small, keyNames[i], keyRoom(TEXT_W, others));
                cut |= !name.equals(keyNames[i]);
                names.add(name);
            }
            // The Hint is built from the fitted names, so its width is measured again. It can
            // still exceed TEXT_W when a name was held at MIN_KEY_NAME.
            Hint hint = new Hint(words, names);
            hint.cut = cut;
            return hint;
        }

        /** A plain line, for the unbound fallback that words itself. */
        static Hint plain(String text) {
            return new Hint(List.of(text), List.of());
        }

        void draw(GuiGraphicsExtractor g, float x, float y) {
            Font small = Fonts.small();
            float textY = Fonts.centeredY(Fonts.Face.SMALL, y + HINT_H / 2.0f);
            float cx = x;
            boolean first = true;
            // Pieces beyond the last keycap are still drawn, after it.
            for (int i = 0; i < Math.max(words.length, keys.length); i++) {
                // line() turns an empty word into null, so empty pieces are skipped here just as
                // lineWidth skips zero widths.
                if (i < words.length && words[i] != null) {
                    // HINT_SPACE must stay equal to KEY_PAD, the gap lineWidth measures with.
                    // Otherwise the drawn line stops matching the width checked against TEXT_W.
                    cx += first ? 0 : HINT_SPACE;
                    Draw.text(g, small, words[i], cx, textY, 0xFFBDB6C3);
                    cx += wordWidths[i];
                    first = false;
                }
                if (i < keys.length) {
                    cx += first ? 0 : HINT_SPACE;
                    Draw.frame(g, Frames.KEYCAP, cx, y, capWidths[i], HINT_H);
                    Draw.text(
                            g, small, keys[i], cx + KEY_PAD, textY, 0xFFF3EBDD);
                    cx += capWidths[i];
                    first = false;
                }
            }
        }
    }

    // Collects a card's parts before the constructor measures them.
    private static final class Builder {
        Kind kind;
        String conversation;
        boolean crewChat;
        String initial;
        Icon sign;
        String by;
        FormattedCharSequence title;
        int titleWidth;
        TagChip chip;
        List<OverlayState.MarkDef> marks = List.of();
        String countText;
        int countWidth;
        FormattedCharSequence crew;
        List<FormattedCharSequence> body;
        StickerSet.Sticker sticker;
        Hint hint;
        KeyHint.Line line = KeyHint.Line.NONE;
        String hintTemplate;
        String keyName;
        boolean sprite;
        boolean info;
        /** What a screen reader speaks - separate from the on-screen strings. */
        Component narration;
    }

    /** The kind arrives as a string; an unknown one is an ordinary message. */
    public static Kind kindOf(String kind) {
        // A null kind throws NullPointerException, as a switch on a String does. TRAVEL, HOST and
        // RING are never produced here; only their own factories create them.
        return switch (kind) {
            case "call" -> Kind.CALL;
            case "invite" -> Kind.INVITE;
            case "info" -> Kind.INFO;
            case "world" -> Kind.WORLD;
            case "request", "friend", "online", "projects",
                    "crew-invite", "crew-ask", "crew-in", "plan", "missed" -> Kind.SOCIAL;
            default -> Kind.MESSAGE;
        };
    }

    /** Capitalize the text's first letter for display. */
    static String capital(String text) {
        // An empty or blank text is returned unchanged, so codePointAt never sees an empty string.
        // offsetByCodePoints keeps a leading surrogate pair whole.
        if (text.isBlank() || Character.isWhitespace(text.codePointAt(0))) return text;
        int first = text.offsetByCodePoints(0, 1);
        return Texts.initial(text) + text.substring(first);
    }

    // The sentence for one social toast.
    static String socialBody(OverlayState.ToastRequest request, long now) {
        String crew =
                request.crew() != null && !request.crew().isEmpty() ? request.crew() : Texts.str("toast.crewmate");
        return switch (request.kind()) {
            case "request" -> Texts.str("toast.request");
            case "friend" -> Texts.str("toast.friend");
            case "online" -> Texts.str("toast.online");
            case "projects" -> Texts.str("toast.projects");
            case "crew-invite" -> Texts.str("toast.crew_invite", crew);
            case "crew-ask" -> Texts.str("toast.crew_ask", crew);
            case "crew-in" -> Texts.str("toast.crew_in");
            case "plan" -> capital(Texts.str(
                            "toast.plan",
                            PlanWhen.of(
                                    request.at(), now, true))); // sentence opener, capitalized for display
            default -> Texts.str("toast.missed"); // missed
        };
    }

    /**
     * Build the card from a toast request: title, face, marks, count, body, key hint and the spoken
     * form of it all.
     */
    public static ToastCard of(
            OverlayState.ToastRequest request, boolean crewChat, int count, boolean showText, String keyName, KeyHint.Line line) {
        Builder b = new Builder();
        b.kind = kindOf(request.kind());
        b.conversation = request.conversation();
        b.crewChat = crewChat;
        Font strong = Fonts.strong();
        Font small = Fonts.small();

        String someone = Texts.str("toast.someone");
        // request.title() and request.body() must be non-null, since isEmpty is called on both.
        String name =
                !request.title().isEmpty()
                        ? request.title()
                        : request.kind().equals("crew-in")
                                        && request.crew() != null
                                        && !request.crew().isEmpty()
                                ? request.crew()
                                : request.kind().equals("plan")
                                        ? Texts.str("toast.crewmate")
                                        : request.kind().equals("call") ? Texts.str("toast.call_title") : someone;
        String bodyText =
                switch (b.kind) {
                    case MESSAGE ->
                        showText && !request.body().isEmpty() ? request.body() : Texts.str("toast.new_message");
                    // An empty body names "someone" as the caller.
                    case CALL -> Texts.str("toast.call", request.body().isEmpty() ? someone : request.body());
                    case INVITE -> Texts.str("toast.invite");
                    case INFO, TRAVEL, HOST, RING -> request.body();
                    case WORLD -> Texts.str("toast.world");
                    case SOCIAL -> socialBody(request, System.currentTimeMillis());
                };
        // A plan with a note: the time line says when, the note says what.
        if (b.kind == Kind.SOCIAL
                && request.kind().equals("plan")
                && showText
                && !request.body().isEmpty()) {
            // The plan note is shown only when text display is on, like a message body.
            bodyText = Texts.str("toast.plan_note", bodyText, request.body());
        }

        if (count > 1 && b.kind != Kind.SOCIAL) {
            // The pill is the text plus 4 px on each side, matching the px + 4 text offset in
            // draw.
            b.countText = count > 99 ? "99+" : Integer.toString(count);
            b.countWidth = small.width(b.countText) + 8;
        }
        if (b.kind == Kind.MESSAGE) b.chip = TagChip.of(request.badge(), 9);
        // Marks default to an empty list, so the marks passed on from here are never null.
        if (b.kind == Kind.MESSAGE || b.kind == Kind.INVITE || b.kind == Kind.WORLD || b.kind == Kind.SOCIAL)
            b.marks = request.marks() != null ? request.marks() : List.of();

        // The count, tag and mark widths are taken off before the title is fitted.
        int titleRoom = Math.round(TEXT_W
                - (b.countText == null ? 0 : b.countWidth + 4)
                - TagChip.room(b.chip)
                - Marks.room(b.marks));
        String titleText = Texts.fit(strong, name, titleRoom);
        b.title = Texts.visual(titleText);
        b.titleWidth = strong.width(titleText);

        b.initial = Texts.initial(name);
        b.by = request.by();
        // With no title and no sender, the face is a sign for the kind.
        if (request.title().isEmpty() && b.by == null) {
            b.sign = switch (b.kind) {
                case MESSAGE -> Icon.MESSAGE;
                case CALL -> Icon.CALL;
                case INVITE -> Icon.PLAY_INVITE;
                case WORLD -> Icon.WORLD_INVITE;
                case SOCIAL -> request.kind().equals("plan") ? Icon.CLOCK : null;
                default -> null;
            };
        }
        String crewName = request.crew() != null && !request.crew().isEmpty() ? request.crew() : null;
        // A message in a "v:" conversation without a crew is labelled with the room's title.
        if (b.kind == Kind.MESSAGE && crewName == null && request.conversation() != null
                && request.conversation().startsWith("v:")) {
            crewName = Texts.str("room.title");
        }
        if (b.kind == Kind.MESSAGE && crewName != null)
            b.crew = Texts.visual(Texts.fit(small, crewName, TEXT_W));
        // find may return null; the body then wraps as plain text below.
        if (b.kind == Kind.MESSAGE && showText && request.sticker() != null) {
            b.sticker = StickerSet.get().find(request.sticker());
        }

        if (b.sticker != null) {
            StickerArt.prepare(STICKER);
            // The body gets one line beside the sticker. STICKER + 5 is the same offset draw uses
            // for that text.
            b.body = Texts.wrap(Fonts.ui(), bodyText, TEXT_W - STICKER - 5, 1);
        } else {
            b.body = Texts.wrap(Fonts.ui(), bodyText, TEXT_W, MAX_BODY_LINES);
        }
        b.sprite = b.kind == Kind.WORLD;
        // An info notice carries no key hint.
        if (b.kind != Kind.INFO)
            hint(
                    b,
                    b.kind == Kind.CALL ? "toast.hint.call" : b.kind == Kind.WORLD ? "toast.hint.join" : "toast.hint.open",
                    keyName,
                    line);
        // The spoken name carries the marks, and the badge when there is one, as words.
        String marked = Marks.spoken(name, b.marks, Texts.current());
        String spokenName = b.chip == null ? marked : Texts.str("row.badge", marked, b.chip.badge.tag());
        b.narration = switch (b.kind) {
            case MESSAGE ->
                crewName != null
                        ? Texts.tr("toast.narration.crew", spokenName, crewName, bodyText)
                        : Texts.tr("toast.narration.message", spokenName, bodyText);
            // A call never has marks, because they are set only for message, invite, world and
            // social, so the plain name is spoken.
            case CALL -> Texts.tr("toast.narration.notice", name, bodyText);
            case INVITE, WORLD, SOCIAL -> Texts.tr("toast.narration.notice", marked, bodyText);
            case INFO, TRAVEL, HOST, RING -> Component.literal(name + ". " + bodyText);
        };
        return new ToastCard(b);
    }

    private static void hint(Builder b, String template, String keyName, KeyHint.Line line) {
        b.hintTemplate = template;
        b.keyName = keyName;
        b.line = line;
        b.hint = hintOf(template, keyName, line);
    }

    /**
     * The key hint for a template, falling back to the short form when the full one cuts a key name
     * or does not fit the text width.
     */
    static Hint hintOf(String template, String keyName, KeyHint.Line line) {
        // With no hint, the measured height leaves out the hint row.
        if (line == KeyHint.Line.NONE) return null;
        // An unbound key gives a plain line. Because keyName is null, keyHint() then reports false
        // and rehinted leaves the card unchanged.
        if (keyName == null) return Hint.plain(Texts.str("toast.hint.unbound"));
        // An Fn line adds an Fn keycap and uses the template's .fn form.
        boolean fn = line == KeyHint.Line.FN;
        // The Fn cap comes before the key, matching the order of the '\0' slots in the .fn
        // template.
        String[] caps = fn ? new String[] {"Fn", keyName} : new String[] {keyName};
        Hint full = Hint.of(fn ? template + FN_FORM : template, caps);
        // The short form is returned even if it also cuts a name or overflows; hintFits reports
        // that case.
        boolean ok = !full.cut && full.width <= TEXT_W;
        return ok ? full : Hint.of(fn ? SHORT_HINT + FN_FORM : SHORT_HINT, caps);
    }

    static final String SHORT_HINT = "toast.hint.short";
    static final String FN = "Fn";
    static final String FN_FORM = ".fn";

    /**
     * A copy with the key hint rebuilt for another input line; the body and height carry over.
     * Returns this card when there is no key hint or the line is unchanged or none.
     */
    public ToastCard rehinted(KeyHint.Line next) {
        if (hint == null || keyName == null || hintTemplate == null) return this;
        // A line already in use keeps this card. NONE also keeps it, because the copy keeps the
        // measured height, which reserves a hint row that a null hint would leave empty.
        if (next == line || next == KeyHint.Line.NONE) return this;
        // The rebuilt hint is never null here, since NONE was turned away above, so the hint gap
        // and row that the carried-over height includes are still drawn.
        return new ToastCard(this, hintOf(hintTemplate, keyName, next), next);
    }

    public boolean keyHint() {
        return hint != null && keyName != null;
    }

    public KeyHint.Line line() {
        return line;
    }

    public int hintWidth() {
        return hint == null ? 0 : hint.width;
    }

    /** Does the action hint fit the card, whatever it is bound to? */
    public boolean hintFits() {
        return hint == null || hint.width <= TEXT_W;
    }

    /** A host toast: a title, an optional body, an optional key hint and optionally the sprite face. */
    public static ToastCard host(String title, String body, boolean sprite, String hintKey, String keyName, KeyHint.Line line) {
        Builder b = new Builder();
        b.kind = Kind.HOST;
        b.sprite = sprite;
        Font strong = Fonts.strong();
        String titleText = Texts.fit(strong, title, TEXT_W);
        b.title = Texts.visual(titleText);
        b.titleWidth = strong.width(titleText);
        b.initial = Texts.initial(title);
        b.body =
                body != null && !body.isEmpty()
                        ? Texts.wrap(Fonts.ui(), body, TEXT_W, MAX_BODY_LINES)
                        : List.of();
        // With a hintKey but no keyName, the card gets the unbound line, unless the line is NONE.
        if (hintKey != null) hint(b, hintKey, keyName, line);
        b.narration = Component.literal(body != null && !body.isEmpty() ? title + ". " + body : title);
        return new ToastCard(b);
    }

    /** An incoming-call toast: the caller's face, their name with the ringing verb, and the call's room. */
    public static ToastCard ring(String name, String from, String others, String keyName, KeyHint.Line line) {
        Builder b = new Builder();
        b.kind = Kind.RING;
        Font strong = Fonts.strong();
        String who = name != null && !name.isEmpty() ? name : Texts.str("voice.someone");
        // The title is the caller's name, fitted around the ringing verb that follows it.
        String verb = Texts.str("voice.ring.verb");
        int verbRoom = strong.width(" " + verb);
        // The name is always given at least 24 px, so a wide verb can push the title past TEXT_W.
        // Example: with a 40-px verb and 200 px of room, the name gets 160.
        String titleText = Texts.fit(strong, who, Math.max(24, TEXT_W - verbRoom)) + " " + verb;
        b.title = Texts.visual(titleText);
        b.titleWidth = strong.width(titleText);
        b.initial = Texts.initial(who);
        b.by = from;
        String room = others != null && !others.isEmpty() ? Texts.str("voice.ring.others", others) : Texts.str("voice.title");
        b.body = Texts.wrap(Fonts.ui(), room, TEXT_W, 1);
        hint(b, "toast.hint.call", keyName, line);
        b.narration = Component.literal(Texts.str("voice.ring.calling", who) + ". " + room);
        return new ToastCard(b);
    }

    /** A quiet notice: the travel layout with an info face. */
    public static ToastCard note(String text) {
        Builder b = new Builder();
        b.kind = Kind.TRAVEL;
        b.info = true;
        // An empty initial leaves the face null. drawFace picks the travel disc from info instead.
        b.initial = "";
        b.body = Texts.wrap(Fonts.ui(), text, TEXT_W, MAX_BODY_LINES);
        b.narration = Component.literal(text);
        return new ToastCard(b);
    }

    /** The travel notice: a single centred face and one or two body lines. */
    public static ToastCard travel(String text) {
        Builder b = new Builder();
        b.kind = Kind.TRAVEL;
        b.initial = "";
        b.body = Texts.wrap(Fonts.ui(), text, TEXT_W, MAX_BODY_LINES);
        b.narration = Component.literal(text);
        return new ToastCard(b);
    }

    public float height() {
        return height;
    }

    public Component narration() {
        return narration;
    }

    public String conversation() {
        return conversation;
    }

    public Kind kind() {
        return kind;
    }

    /** The title's marks. */
    public List<OverlayState.MarkDef> marks() {
        return marks;
    }

    /** Where the drawn name ends, in the card's own coordinates. */
    float nameEnd() {
        // This is the same x at which draw ends the name: chip room plus the title's measured
        // width.
        return TEXT_X + TagChip.room(chip) + titleWidth;
    }

    /** The title line's vertical middle. */
    static float titleMid() {
        return PAD_Y + TITLE_H / 2f;
    }

    // ── draw (paints the card in its own coordinates) ────────

    void draw(GuiGraphicsExtractor g, float x, float y, float refresh) {
        if (kind == Kind.TRAVEL) {
            drawTravel(g, x, y);
            return;
        }
        Draw.frame(
                g,
                kind == Kind.CALL || kind == Kind.RING ? Frames.TOAST_CALL : Frames.TOAST,
                x,
                y,
                WIDTH,
                height);
        float avatarY = y + PAD_Y + FACE / 2f;
        drawFace(g, x + PAD_X + FACE / 2f, avatarY);

        float tx = x + TEXT_X;
        float ty = y + PAD_Y;
        if (chip != null) chip.draw(g, tx, ty + TITLE_H / 2f);
        float nameX = tx + TagChip.room(chip);
        Draw.text(
                g,
                Fonts.strong(),
                title,
                nameX,
                Fonts.centeredY(Fonts.Face.STRONG, ty + TITLE_H / 2f),
                0xFFFBF6EC);
        Marks.draw(g, marks, nameX + titleWidth, ty + TITLE_H / 2f);
        if (countText != null) {
            float px = nameX + titleWidth + Marks.room(marks) + 4;
            float py = ty + 0.5f;
            // The pill is 9 px tall, set half a pixel below the title top.
            Draw.frame(g, Frames.PILL, px, py, countWidth, 9);
            Draw.text(
                    g,
                    Fonts.small(),
                    countLine,
                    px + 4,
                    Fonts.centeredY(Fonts.Face.SMALL, py + 9 / 2f),
                    0xFFF3EBDD);
        }
        // Each advance of ty matches a term of the height computed in the constructor.
        ty += TITLE_H;
        if (crew != null) {
            Draw.text(
                    g,
                    Fonts.small(),
                    crew,
                    tx,
                    Fonts.centeredY(Fonts.Face.SMALL, ty + SMALL_H / 2f - 0.5f),
                    0xFFBDB6C3);
            ty += SMALL_H;
        }
        ty += 1;
        // The body fades in with refresh.
        Draw.pushAlpha(0.45f + 0.55f * refresh);
        if (sticker != null) {
            if (!StickerArt.draw(g, sticker, STICKER, Draw.snap(tx), Draw.snap(ty))) {
                Draw.frame(g, Frames.STICKER_TILE, tx, ty, STICKER, STICKER);
            }
            for (var line : body)
                Draw.text(
                        g,
                        Fonts.ui(),
                        line,
                        tx + STICKER + 5,
                        Fonts.centeredY(Fonts.Face.UI, ty + STICKER / 2f),
                        Theme.BONE_300);
            ty += Math.max(STICKER + 1, body.size() * LINE_H);
        } else {
            for (var line : body) {
                Draw.text(g, Fonts.ui(), line, tx, Fonts.centeredY(Fonts.Face.UI, ty + LINE_H / 2f), Theme.BONE_300);
                ty += LINE_H;
            }
        }
        Draw.popAlpha();
        if (hint != null) {
            hint.draw(g, tx, ty + HINT_GAP);
        }
    }

    private void drawTravel(GuiGraphicsExtractor g, float x, float y) {
        Draw.frame(g, Frames.TOAST, x, y, WIDTH, height);
        float mid = y + height / 2f;
        drawFace(g, x + PAD_X + FACE / 2f, mid);
        // This centres the body block on the card's middle; two lines start 10 px above it.
        float ty = mid - (body.size() * LINE_H) / 2f;
        for (var line : body) {
            Draw.text(
                    g,
                    Fonts.ui(),
                    line,
                    x + TEXT_X,
                    Fonts.centeredY(Fonts.Face.UI, ty + LINE_H / 2f),
                    0xFFF3EBDD);
            ty += LINE_H;
        }
    }

    private void drawFace(GuiGraphicsExtractor g, float cx, float cy) {
        // The sprite face takes precedence over every kind.
        if (sprite) { PixelSprites.draw(g, PixelSprites.Sprite.WORLD, cx - 8, cy - 8); return; }
        switch (kind) {
            case MESSAGE, INVITE, WORLD, HOST, RING, SOCIAL -> {
                if (face != null) face.draw(g, FACE, cx, cy);
                else Draw.disc(g, FACE, cx, cy, 0xFF3A3340);
            }
            case CALL -> {
                Draw.disc(g, FACE, cx, cy, Theme.withAlpha(0xFFE89A2C, 0.20f));
                // Icons are 10 px, so offsetting by 5 centres them on the face.
                Draw.icon(g, Icon.CALL, 10, cx - 5, cy - 5, 0xFFF6D58E);
            }
            case INFO -> {
                Draw.disc(g, FACE, cx, cy, 0xFF27222C);
                Draw.icon(g, Icon.INFO, 10, cx - 5, cy - 5, 0xFFBDB6C3);
            }
            case TRAVEL -> {
                if (info) {
                    Draw.disc(g, FACE, cx, cy, 0xFF27222C);
                    Draw.icon(g, Icon.INFO, 10, cx - 5, cy - 5, 0xFFBDB6C3);
                } else {
                    Draw.disc(g, FACE, cx, cy, Theme.withAlpha(0xFFE89A2C, 0.20f));
                    Draw.icon(g, Icon.JOIN, 10, cx - 5, cy - 5, 0xFFF6D58E);
                }
            }
        }
    }
}
