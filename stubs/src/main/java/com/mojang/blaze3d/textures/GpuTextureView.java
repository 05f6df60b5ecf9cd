// Stand-in for Mojang's GpuTextureView: a view of a texture that can be closed.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
