package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;
import gg.melnonix.overlay.compat.Compat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

/** What the open screen draws, read as its player reads it: texts and where they stand. */
final class OnScreen {
	private OnScreen() {
	}

	/** What the screen shows once its animations settled (three renders 40 ms apart agree, so a held start is waited out). */
	static String settled(ModHarness mod) throws Exception {
		String before = "";
		// At most 50 renders, about 2 s. If they never agree, the last render is returned, not a
		// failure.
		for (int i = 0, same = 0; i < 50; i++) {
			Thread.sleep(40);
			String now = mod.show();
			// same counts equal renders in a row, so 2 means three alike.
			same = now.equals(before) ? same + 1 : 0;
			if (same == 2) return now;
			before = now;
		}
		return before;
	}

	/** Renders until {@code text} is drawn no more (a fading part is drawn until it is gone), {@code ms} at the most; returns the last render. */
	static String gone(ModHarness mod, String text, long ms) throws Exception {
		String now = mod.show();
		// The text must be a whole drawn line (" text\n"), so a longer text holding it does not
		// count.
		for (long end = System.currentTimeMillis() + ms; now.contains(" " + text + "\n") && System.currentTimeMillis() < end; now = mod.show())
			Thread.sleep(20);
		return now;
	}

	/** Where the first text drawn equal to {@code text} starts, once the screen settled; ticks while it is not drawn yet. */
	static int[] at(ModHarness mod, String text) throws Exception {
		for (int i = 0; i < 20; i++) {
			for (String line : settled(mod).split("\n")) {
				// A drawn line reads "x y text". The limit of 3 keeps spaces inside the text, and
				// lines such as "screen: X" fail the digit checks.
				String[] p = line.split(" ", 3);
				if (p.length == 3 && p[2].equals(text) && p[0].matches("\\d+") && p[1].matches("\\d+"))
					return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
			}
			// Up to 20 ticks for the text to appear before the test fails.
			mod.run("tick");
		}
		return fail(text + " is not on screen");
	}

	/** Where {@code text} is drawn on the row of {@code of}, {@code dy} below its top give or take 2; null when it is not. */
	static int[] beside(ModHarness mod, String of, String text, int dy) throws Exception {
		int[] row = at(mod, of);
		for (String line : mod.show().split("\n")) {
			String[] p = line.split(" ", 3);
			if (p.length == 3 && p[2].equals(text) && Math.abs(Integer.parseInt(p[1]) - row[1] - dy) <= 2)
				return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
		}
		return null;
	}

	/** Clicks the text drawn on screen with {@code button} 0 (left) or 1 (right); returns what that printed. */
	static String click(ModHarness mod, String text, int button) throws Exception {
		int[] p = at(mod, text);
		// Clicks 3 px right of and below where the text starts. Returns what the click and the two
		// ticks printed.
		return mod.run("click " + (p[0] + 3) + " " + (p[1] + 3) + " " + button, "tick 2");
	}

	static String click(ModHarness mod, String text) throws Exception {
		return click(mod, text, 0);
	}

	/** The open screen's visible widget labelled {@code label} (an icon's label is not drawn); null when there is none. */
	static AbstractWidget widget(String label) {
		for (var c : Compat.screen(Minecraft.getInstance()).children())
			if (c instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label)) return w;
		return null;
	}

	/** Clicks the middle of the visible widget labelled {@code label}; returns what that printed. */
	static String press(ModHarness mod, String label) {
		// Renders once first, so the widgets stand where a drawn frame put them.
		mod.show();
		AbstractWidget w = widget(label);
		assertNotNull(w, label);
		return mod.run("click " + (w.getX() + w.getWidth() / 2) + " " + (w.getY() + w.getHeight() / 2), "tick 2");
	}
}
