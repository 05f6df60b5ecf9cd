// Stand-in for Mojang's GpuSampler: a sampler setting, no GPU object behind it.
package com.mojang.blaze3d.textures;

public record GpuSampler() {
}
