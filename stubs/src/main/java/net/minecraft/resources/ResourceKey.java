// Stand-in for Minecraft's ResourceKey: a key compared by identity, one instance per id.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final Identifier location;

    private ResourceKey(Identifier location) {
        this.location = location;
    }

    public static <T> ResourceKey<T> create(Identifier location) {
        return new ResourceKey<>(location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + location + "]";
    }
}
