// Stand-in for Minecraft's Util: the millisecond clock, and the platform, whose opening of a
// link prints it.
package net.minecraft.util;

import java.net.URI;
import java.util.Locale;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        // Solaris gives UNKNOWN; Minecraft's has SOLARIS.
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        public void openUri(URI uri) {
            System.out.println("open: " + uri);
        }
    }
}
