// Stand-in for Mojang's RenderSystem: only the sampler cache (there is no GPU here).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.SamplerCache;

public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}
