// Stand-in for Mojang's GpuTextureView: a view of a texture that tells whether it is closed.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private GpuTexture texture;
    private boolean closed;

    /**
     * Never set, so null here, unlike a real view.
     */
    public GpuTexture texture() {
        return texture;
    }

    public boolean isClosed() {
        return closed;
    }
}
