package gg.melnonix.overlay.keys;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;

/**
 * Whether this machine counts as a laptop: every Mac does; on Windows and Linux, a machine with a system battery
 * does.
 */
public final class Laptop {
  /** SYSTEM_POWER_STATUS.BatteryFlag's "no system battery" value. */
  static final int NO_BATTERY = 0x80;

  /** BatteryFlag's "status unknown" value. */
  static final int UNKNOWN = 0xFF;

  private Laptop() {}

  /** Probes the machine once; anything unreadable answers false. */
  public static boolean detect() {
    try {
      String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

      if (os.startsWith("mac")) {
        return true;
      }

      if (os.startsWith("windows")) {
        return windowsBattery();
      }

      if (!os.startsWith("linux")) {
        return false;
      }

      return linuxBattery(Path.of("/sys/class/power_supply"));
    } catch (Throwable ignored) {
      return false;
    }
  }

  static boolean hasBattery(int batteryFlag) {
    // Both "no system battery" and "status unknown" count as no battery.
    return batteryFlag != NO_BATTERY && batteryFlag != UNKNOWN;
  }

  /**
   * A Linux machine is a laptop when the kernel lists a battery power supply. "Device" scoped batteries belong to
   * peripherals and don't count.
   */
  static boolean linuxBattery(Path supplies) throws IOException {
    if (!Files.isDirectory(supplies)) {
      return false;
    }

    try (DirectoryStream<Path> all = Files.newDirectoryStream(supplies)) {
      for (Path supply : all) {
        // An unreadable file reads as null and fails the literal equals, so the entry is skipped.
        // A missing scope file counts as a system battery.
        if (!"Battery".equals(read(supply.resolve("type")))) {
          continue;
        }

        if ("Device".equals(read(supply.resolve("scope")))) {
          continue;
        }

        return true;
      }
    }

    return false;
  }

  private static String read(Path file) {
    try {
      return Files.readString(file).strip();
    } catch (IOException e) {
      return null;
    }
  }

  private static boolean windowsBattery() {
    // The block is cleared before the call. If the call fails, && short-circuits and the byte is
    // never read.
    Memory status = new Memory(12); // SYSTEM_POWER_STATUS; BatteryFlag is the second byte
    status.clear();

    // & 0xFF turns the signed byte into 0..255, so the flag reads as 128, not -128.
    return Kernel32.INSTANCE.GetSystemPowerStatus(status) && hasBattery(status.getByte(1) & 0xFF);
  }

  interface Kernel32 extends Library {
    Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

    boolean GetSystemPowerStatus(Pointer status);
  }
}
