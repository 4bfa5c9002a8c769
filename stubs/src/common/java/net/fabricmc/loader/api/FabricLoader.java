// Stand-in for Fabric Loader, which no registry here serves: it reads each fabric.mod.json on the class path and
// hands out the game folder, the mods' mixin configs and their entrypoints. Loaded by the application class loader,
// like the launcher, so that the game's classes and the launcher share it.
package net.fabricmc.loader.api;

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
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final List<JsonObject> mods = new ArrayList<>();
    private Path gameDir;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public void load(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public List<String> getModIds() {
        return mods.stream().map(mod -> mod.get("id").getAsString()).toList();
    }

    public List<String> getMixinConfigs() {
        return strings(null, "mixins");
    }

    /** Creates each entrypoint of that kind with the game's class loader, the thread's context loader. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> entrypoints = new ArrayList<>();
        for (String name : strings("entrypoints", key)) {
            Class<?> entrypoint = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
            entrypoints.add(type.cast(entrypoint.getConstructor().newInstance()));
        }
        return entrypoints;
    }

    private List<String> strings(String section, String key) {
        List<String> values = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject holder = section == null ? mod : mod.getAsJsonObject(section);
            if (holder != null && holder.has(key)) {
                for (JsonElement value : holder.getAsJsonArray(key)) {
                    values.add(value.getAsString());
                }
            }
        }
        return values;
    }
}
