// Stand-in for Mojang's RenderPipeline: a drawing setup.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline() {
}
