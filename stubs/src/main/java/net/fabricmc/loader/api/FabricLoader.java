// Stand-in for Fabric Loader's FabricLoader: the mods found on the classpath and the game directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Path getGameDir();

    Optional<ModContainer> getModContainer(String id);

    boolean isModLoaded(String id);
}
