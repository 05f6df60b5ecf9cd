// Stand-in for Minecraft's FormattedCharSequence: styled text handed out one code point at a time.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);
}
