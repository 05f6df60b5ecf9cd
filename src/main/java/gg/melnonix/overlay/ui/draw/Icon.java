package gg.melnonix.overlay.ui.draw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Every icon the interface draws, as an enum so call sites get a compile error
 * rather than a blank space when one is missing or misspelled.
 *
 * <p>Each value names the Phosphor glyph it draws by its {@link #phosphorName}.
 * When the interface wants a different icon the line below changes; the call
 * sites do not.
 *
 * <p>The vector data is read from {@code /assets/projects_overlay/icons/phosphor.txt}
 * and {@code /assets/projects_overlay/icons/brands.txt}.
 */
public enum Icon {
    GEAR("GearSix"),
    BACK("CaretLeft"),
    NEXT("CaretRight"),
    DOWN("CaretDown"),
    SEND("PaperPlaneRight"),
    CLOSE("X"),
    CHECK("Check"),
    CLOCK("Clock"),
    WARNING("WarningCircle"),
    CREW("UsersThree"),
    CALL("MegaphoneSimple"),
    CHATS("ChatsCircle"),
    INVITE("GameController"),
    INFO("Info"),
    BELL("Bell"),
    SOUND("SpeakerHigh"),
    KEYBOARD("Keyboard"),
    RESET("ArrowCounterClockwise"),
    UNPLUGGED("Plugs"),
    JOIN("SignIn"),
    SMILEY("Smiley"),
    REPLY("ArrowBendUpLeft"),
    STICKER("Sticker"),
    GLOBE("Globe"),
    OPEN("ArrowSquareOut"),
    /** The show-more ellipsis. */
    DOTS("DotsThree"),
    MESSAGE("ChatCircle"),
    PLAY_INVITE("PaperPlaneTilt"),
    WORLD_INVITE("DoorOpen"),
    SEND_OFF("SignOut"),
    UNFRIEND("UserMinus"),
    BLOCK("Prohibit"),
    REPORT("Flag"),
    RADIO_OFF("Circle"),
    RADIO_ON("RadioButton"),
    WAVE("HandWaving"),
    DISCORD("DiscordMark"),
    USER_PLUS("UserPlus"),
    /**
     * Shares UserMinus with UNFRIEND; read() stores the same path under both.
     */
    USER_MINUS("UserMinus"),
    LOCK("LockSimple"),
    STAR("Star"),
    STAR_FILL("StarFill"),
    BELL_FILL("BellFill"),
    FOLDER("FolderSimple"),
    USER_CHECK("UserCheck"),
    SHIELD_STAR("ShieldStar"),
    CROWN("Crown"),
    FOLDER_PLUS("FolderSimplePlus"),
    HEADSET("Headset"),
    MIC("Microphone"),
    MIC_OFF("MicrophoneSlash"),
    HEADPHONES("Headphones"),
    /** Headphones struck through: deafened. */
    DEAF("Headphones", true),
    MUTE_FOR_ME("SpeakerSimpleSlash"),
    PHONE("Phone"),
    PHONE_PLUS("PhonePlus"),
    PHONE_X("PhoneX"),
    PHONE_OFF("PhoneDisconnect"),
    PLUS("Plus"),
    SEARCH("MagnifyingGlass"),
    RECENT("ClockCounterClockwise"),
    PAW("PawPrint"),
    FOOD("Hamburger"),
    TRAVEL("AirplaneTilt"),
    BALL("SoccerBall"),
    BULB("Lightbulb"),
    SHAPES("Shapes"),
    SCREENCAST("Screencast");

    /** The pixel sizes whose cache keys are built ahead of time. */
    public static final int[] SIZES = { 8, 10, 12 };

    /** Every glyph is drawn in a square this many units on a side. */
    static final float VIEW_BOX = 256f;

    /** Where the outline data lives: tab-separated lines whose first field is
     *  the Phosphor name and whose third is the outline path. */
    private static final String[] RESOURCES = {
            "/assets/projects_overlay/icons/phosphor.txt",
            "/assets/projects_overlay/icons/brands.txt",
    };

    /** The Phosphor icon this value draws. */
    public final String phosphorName;

    /** Drawn with a diagonal through it. */
    public final boolean slashed;

    /** Cache keys, one per size, built on first use. */
    private String[] keys;

    Icon(String phosphorName) { this(phosphorName, false); }

    Icon(String phosphorName, boolean slashed) {
        this.phosphorName = phosphorName;
        this.slashed = slashed;
    }

    /**
     * The cache key for this icon at {@code size}. Keys for the entries of
     * {@link #SIZES} are built once and reused; any other size gets a fresh one.
     */
    public String key(int size) {
        // Built on the first call at any size, not only a size from SIZES. After that, key(10) on
        // GEAR returns the stored "icon:GEAR:10".
        String[] made = keys;
        if (made == null) {
            made = new String[SIZES.length];
            for (int i = 0; i < SIZES.length; i++) {
                made[i] = "icon:" + name() + ":" + SIZES[i];
            }
            keys = made;
        }
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i] == size) return made[i];
        }
        // Any size outside SIZES, such as 16, gets a new but equal string on each call.
        return "icon:" + name() + ":" + size;
    }

    /**
     * Every outline path in the shipped files, keyed by the icon that uses it.
     * Both files are read into this one map.
     */
    public static Map<Icon, String> loadPaths() throws IOException {
        Map<Icon, String> paths = new EnumMap<>(Icon.class);
        // Files are read in RESOURCES order and put() replaces. A name found again, later in the
        // same file or in brands.txt, wins over the earlier line.
        for (String resource : RESOURCES) read(resource, paths);
        // An icon with no outline would draw nothing, and nothing would say so.
        for (Icon icon : values()) {
            // Checked only after both files are read, so an icon may come from either. The message
            // gives phosphorName, so DEAF fails as Headphones.
            if (!paths.containsKey(icon)) {
                throw new IOException("no outline for " + icon.phosphorName);
            }
        }
        return paths;
    }

    private static void read(String resource, Map<Icon, String> paths) throws IOException {
        // The path is absolute from the classpath root. getResourceAsStream returns null, not an
        // exception, when nothing is there.
        try (InputStream in = Icon.class.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("missing " + resource);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with # are skipped.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Limit 3 keeps any further tabs inside the path, and the second field is never
                // read. A line with fewer than three fields is skipped without error.
                String[] parts = line.split("\t", 3);
                if (parts.length < 3) continue;
                // Every icon is checked against each line, so a name shared by two icons fills
                // both, and a name no icon uses is dropped.
                for (Icon icon : values()) {
                    if (icon.phosphorName.equals(parts[0])) paths.put(icon, parts[2]);
                }
            }
        }
    }

    /**
     * The outline at {@code pixels} on a side as closed polylines in box
     * units, {@code 0..VIEW_BOX}.
     */
    static List<float[]> contours(String path, float pixels) {
        // One pixel is VIEW_BOX / pixels box units, and the curve may stray
        // from the true line by a twentieth of one.
        float tolerance = VIEW_BOX / Math.max(1f, pixels) / 20f;
        // At 8 pixels one pixel is 256 / 8 = 32 units, so tolerance is 1.6; at 12 it is about
        // 1.07. Pixels below 1, including 0, count as 1, which caps tolerance at 12.8 and avoids
        // dividing by zero.
        return SvgPath.parse(path, tolerance).contours();
    }
}
