// Stand-in for Mojang's RenderPipeline: a named drawing setup.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
