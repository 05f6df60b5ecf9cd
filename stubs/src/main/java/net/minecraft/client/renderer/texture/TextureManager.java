// Stand-in for Minecraft's TextureManager: textures by identifier; registering over or releasing one closes the old one.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byId = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) old.close();
    }
}
