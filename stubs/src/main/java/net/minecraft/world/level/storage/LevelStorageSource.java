// Stand-in for Minecraft's LevelStorageSource: the folder of singleplayer worlds, one folder a world.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public boolean levelExists(String levelId) {
        return Files.isDirectory(baseDir.resolve(levelId));
    }
}
