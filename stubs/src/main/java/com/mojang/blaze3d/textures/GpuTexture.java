// Stand-in for Mojang's GpuTexture: a texture that tells whether it is closed.
package com.mojang.blaze3d.textures;

public class GpuTexture {
    private boolean closed;

    /**
     * Nothing sets closed, so always false, unlike a real texture.
     */
    public boolean isClosed() {
        return closed;
    }
}
