// Stand-in for Minecraft's Options: the game's defaults, kept in memory for the run.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public String languageCode = "en_us";
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    private final OptionInstance<Double> notificationDisplayTime = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> showSubtitles = new OptionInstance<>(false);

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }

    public OptionInstance<Double> notificationDisplayTime() {
        return notificationDisplayTime;
    }

    public OptionInstance<Boolean> showSubtitles() {
        return showSubtitles;
    }

    /** Binds a key mapping to a key, as the controls screen does, and saves. */
    public void setKey(KeyMapping mapping, InputConstants.Key key) {
        mapping.setKey(key);
        save();
    }

    /** Nothing is written: the stand-in keeps options for the run only and prints that they were saved. */
    public void save() {
        System.out.println("options: saved");
    }
}
