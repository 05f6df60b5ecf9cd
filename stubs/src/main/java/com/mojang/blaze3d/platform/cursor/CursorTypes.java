// Stand-in for Mojang's CursorTypes: the pointer shapes the overlay asks for.
package com.mojang.blaze3d.platform.cursor;

public final class CursorTypes {
    public static final CursorType IBEAM = new CursorType();
    public static final CursorType NOT_ALLOWED = new CursorType();
    public static final CursorType POINTING_HAND = new CursorType();

    private CursorTypes() {
    }
}
