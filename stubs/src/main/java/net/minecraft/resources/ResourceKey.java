// Stand-in for Minecraft's ResourceKey: a key compared by identity, one instance per id.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private ResourceKey() {
    }

    public static <T> ResourceKey<T> create(Identifier location) {
        return new ResourceKey<>();
    }
}
