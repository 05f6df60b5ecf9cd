// Stand-in for Minecraft's UUIDUtil: the profile of a player who is not signed in, its id made from the name.
package net.minecraft.core;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UUIDUtil {
    private UUIDUtil() {
    }

    public static GameProfile createOfflineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
