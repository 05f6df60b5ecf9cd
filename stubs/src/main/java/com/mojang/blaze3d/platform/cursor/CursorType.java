// Stand-in for Mojang's CursorType: a mouse pointer shape.
package com.mojang.blaze3d.platform.cursor;

public record CursorType() {
}
