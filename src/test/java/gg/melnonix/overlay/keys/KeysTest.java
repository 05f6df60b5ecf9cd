/*
 * Tests the key-input helpers without sleeping, because each one takes its clock or flags as plain
 * arguments. TextFocusGuard is stepped through its report, refresh and delayed-loss timing.
 * RecipeSearch is tried on a real inventory screen, clicking inside and then outside its search
 * box. KeyHint's decision functions are pinned case by case, and Laptop scans a temporary
 * power-supply tree built by supply.
 */
package gg.melnonix.overlay.keys;

import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class KeysTest {

  @Test
  void focusIsSaidAtOnceRefreshedSlowlyAndItsLossOnlyAfterTheDelay() {
    TextFocusGuard guard = new TextFocusGuard();
    // Nothing is reported before ask, even though a text box has focus.
    assertNull(guard.look(true, 0), "silent until asked");
    guard.ask();
    assertEquals(Boolean.TRUE, guard.look(true, 0));
    // After the first answer, the same state is repeated only once REFRESH_MS has passed, and that
    // boundary counts as reached.
    assertNull(guard.look(true, TextFocusGuard.REFRESH_MS - 1));
    assertEquals(Boolean.TRUE, guard.look(true, TextFocusGuard.REFRESH_MS));
    long t = TextFocusGuard.REFRESH_MS;
    // Traced with t = REFRESH_MS: a loss at t+10 is undone by focus coming back at t+20, and a new
    // loss at t+30 starts the delay again. So FALSE is due at t+30+OFF_DELAY_MS, not at
    // t+10+OFF_DELAY_MS.
    assertNull(guard.look(false, t + 10));
    assertNull(guard.look(true, t + 20), "a short loss is never said");
    assertNull(guard.look(false, t + 30));
    assertNull(guard.look(false, t + 30 + TextFocusGuard.OFF_DELAY_MS - 1));
    assertEquals(Boolean.FALSE, guard.look(false, t + 30 + TextFocusGuard.OFF_DELAY_MS));
    assertNull(guard.look(false, t + 10_000), "said once");
  }

  @Test
  void theRecipeBookCountsAsTypingOnlyWhileItsSearchBoxHasFocus() {
    Minecraft mc = new Minecraft(new User("Kira"), new Window(320, 240, 2));
    InventoryScreen inventory = new InventoryScreen();
    mc.gui.setScreen(inventory);
    // If the private field cannot be found, typing would have no box to read, so this check comes
    // first.
    assertTrue(RecipeSearch.known(), "the private search box is found");
    assertFalse(RecipeSearch.typing(inventory));
    // This gives x = 2 and y = 52 on the 320 by 240 window.
    int x = 320 / 2 - 160 + 2, y = 240 / 2 - 70 + 2; // inside the search box
    assertTrue(inventory.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), false));
    assertTrue(RecipeSearch.typing(inventory));
    // A click at 300, 10 is away from the box and takes its focus.
    inventory.mouseClicked(new MouseButtonEvent(300, 10, new MouseButtonInfo(0, 0)), false);
    assertFalse(RecipeSearch.typing(inventory));
  }

  @Test
  void theHintAsksForFnOnlyForAFunctionKeyOnALaptop() {
    // Only the six flags' outcomes are pinned here. With the first flag false, no hint is given.
    // Cases that differ only in the sixth flag give KEY when it is clear and FN when it is set,
    // and cases that differ only in the fifth flag give FN when it is clear and KEY when it is
    // set.
    assertEquals(KeyHint.Line.NONE, KeyHint.line(false, true, true, false, false, true));
    assertEquals(KeyHint.Line.KEY, KeyHint.line(true, true, false, true, false, true), "not a laptop");
    assertEquals(KeyHint.Line.KEY, KeyHint.line(true, true, true, false, false, false));
    assertEquals(KeyHint.Line.FN, KeyHint.line(true, true, true, false, false, true), "Fn needed");
    assertEquals(KeyHint.Line.FN, KeyHint.line(true, true, true, true, false, false), "a Mac before the key was used");
    assertEquals(KeyHint.Line.KEY, KeyHint.line(true, true, true, true, true, false));

    // The range counted runs from UNKNOWN and F13 up to F25 inclusive. F25+1 falls outside, an
    // action of 0 is a release, and the third flag set turns the answer off.
    assertTrue(KeyHint.media(KeyHint.UNKNOWN, KeyHint.PRESS, false));
    assertTrue(KeyHint.media(KeyHint.F25, KeyHint.PRESS, false));
    assertFalse(KeyHint.media(KeyHint.F25 + 1, KeyHint.PRESS, false));
    assertFalse(KeyHint.media(KeyHint.F13, 0, false), "a release");
    assertFalse(KeyHint.media(KeyHint.F13, KeyHint.PRESS, true), "not on a Mac");
    assertTrue(KeyHint.macFn(KeyHint.UNKNOWN, KeyHint.MAC_FN, true));
    assertFalse(KeyHint.macFn(KeyHint.UNKNOWN, KeyHint.MAC_FN, false));
    // The window runs from the second argument up to FN_HELD_MS after it, with both ends included.
    // So 1000+FN_HELD_MS passes, one ms later fails, and 999, before the start, fails.
    assertTrue(KeyHint.openedWithFn(true, 1000, 1000 + KeyHint.FN_HELD_MS));
    assertFalse(KeyHint.openedWithFn(true, 1000, 1001 + KeyHint.FN_HELD_MS));
    assertFalse(KeyHint.openedWithFn(true, 1000, 999), "Fn after the key");
  }

  @Test
  void aLinuxMachineIsALaptopWhenASystemBatteryIsListed(@TempDir Path supplies) throws IOException {
    // A folder that does not exist gives false rather than an exception.
    assertFalse(Laptop.linuxBattery(supplies.resolve("missing")));
    supply(supplies, "AC", "Mains", null);
    supply(supplies, "hidpp_battery_0", "Battery", "Device");
    // A Mains supply and a Battery whose scope is Device are not counted, so only BAT0, which has
    // no scope, makes it a laptop.
    assertFalse(Laptop.linuxBattery(supplies), "mains and a mouse's battery");
    supply(supplies, "BAT0", "Battery", null);
    assertTrue(Laptop.linuxBattery(supplies));
  }

  /**
   * Writes each supply as a folder holding a type file and, when scope is given, a scope file,
   * each ending in a newline.
   */
  private static void supply(Path root, String name, String type, String scope) throws IOException {
    Path dir = Files.createDirectories(root.resolve(name));
    Files.writeString(dir.resolve("type"), type + "\n");
    if (scope != null) {
      Files.writeString(dir.resolve("scope"), scope + "\n");
    }
  }
}
