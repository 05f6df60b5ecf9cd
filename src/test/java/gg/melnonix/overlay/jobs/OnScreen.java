package gg.melnonix.overlay.jobs;

import gg.melnonix.overlay.ModHarness;

import static org.junit.jupiter.api.Assertions.fail;

/** What the open screen draws, read as its player reads it: texts and where they stand. */
final class OnScreen {
	private OnScreen() {
	}

	/** What the screen shows once its animations settled (two renders 40 ms apart agree). */
	static String settled(ModHarness mod) throws Exception {
		String before = "";
		for (int i = 0; i < 50; i++) {
			Thread.sleep(40);
			String now = mod.show();
			if (now.equals(before)) return now;
			before = now;
		}
		return before;
	}

	/** Where the first text drawn equal to {@code text} starts. */
	static int[] at(ModHarness mod, String text) throws Exception {
		for (String line : settled(mod).split("\n")) {
			String[] p = line.split(" ", 3);
			if (p.length == 3 && p[2].equals(text)) return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
		}
		return fail(text + " is not on screen");
	}

	/** Clicks the text drawn on screen with {@code button} 0 (left) or 1 (right); returns what that printed. */
	static String click(ModHarness mod, String text, int button) throws Exception {
		int[] p = at(mod, text);
		return mod.run("click " + (p[0] + 2) + " " + (p[1] + 2) + " " + button, "tick 2");
	}
}
