// Stand-in for Minecraft's TextRenderable: a laid-out glyph and the texture it draws from.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.textures.GpuTextureView;

public interface TextRenderable {
    GpuTextureView textureView();

    interface Styled extends TextRenderable {
    }
}
