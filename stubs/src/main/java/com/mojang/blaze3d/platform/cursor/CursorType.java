// Stand-in for Mojang's CursorType: a named mouse pointer shape.
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {
}
