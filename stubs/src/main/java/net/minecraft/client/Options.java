// Stand-in for Minecraft's Options: the game's defaults, kept in memory for the run.
package net.minecraft.client;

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

    /** Nothing is written: the stand-in keeps options for the run only. */
    public void save() {
    }
}
