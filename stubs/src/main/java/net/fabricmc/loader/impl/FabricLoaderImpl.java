// Stand-in for Fabric Loader's loader: reads every fabric.mod.json on the classpath, plus the
// game itself as the mod "minecraft", and starts the mods' `client` entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Unlike Fabric Loader, no dependencies are checked, and a fabric.mod.json whose id repeats an
 * earlier one, the game's "minecraft" included, replaces it silently instead of failing the
 * launch.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private Path gameDir;

    private record Mod(String version, List<String> clientEntrypoints) implements ModContainer, ModMetadata, Version {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }
    }

    private FabricLoaderImpl() {
    }

    /** Finds the mods; gameVersion is what the game itself reports as the mod "minecraft". */
    public void load(Path gameDir, String gameVersion) throws IOException {
        this.gameDir = gameDir;
        mods.clear();
        mods.put("minecraft", new Mod(gameVersion, List.of()));
        Enumeration<URL> found = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            try (Reader in = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                List<String> client = new ArrayList<>();
                JsonObject entrypoints = json.getAsJsonObject("entrypoints");
                if (entrypoints != null && entrypoints.has("client")) {
                    for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                        // Only the class name is taken: an adapter field is ignored, and Fabric's
                        // Class::member form is not understood, because startClient builds the
                        // named class through its no-argument constructor.
                        client.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                    }
                }
                String id = json.get("id").getAsString();
                mods.put(id, new Mod(json.get("version").getAsString(), client));
            }
        }
    }

    /** Makes each mod's `client` entrypoints and calls onInitializeClient, mod by mod. */
    public void startClient() throws ReflectiveOperationException {
        for (Mod mod : mods.values()) {
            for (String name : mod.clientEntrypoints()) {
                ClientModInitializer entrypoint = (ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance();
                entrypoint.onInitializeClient();
            }
        }
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }
}
