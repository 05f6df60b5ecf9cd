// Stand-in for Minecraft's AbstractTexture: a texture with the sampler it is read through.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

    /**
     * Frees nothing here; Minecraft's releases the GPU texture.
     */
    @Override
    public void close() {
    }
}
