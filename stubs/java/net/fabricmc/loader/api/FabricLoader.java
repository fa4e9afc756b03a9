// Stand-in for Fabric Loader's FabricLoader: the mods found on the class path, their entrypoints
// and the config folder. The stand-in agent (standin.Agent) loads it before the game starts.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<JsonObject> mods = new ArrayList<>();
    private EnvType environment = EnvType.CLIENT;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The game folder is the working directory, as for a launched game.
     */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }

    public boolean isModLoaded(String id) {
        // Counts only ids from the fabric.mod.json files found on the class path; Fabric Loader
        // also counts built-in ids such as minecraft and java.
        return mods.stream().anyMatch(mod -> id.equals(mod.get("id").getAsString()));
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    /**
     * A new instance of every class the mods list under key, in the order they were found.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                try {
                    // Each entry must be a plain class name; Fabric Loader also accepts object
                    // entries naming a language adapter.
                    out.add(type.cast(Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + entry.getAsString(), e);
                }
            }
        }
        return out;
    }

    /**
     * Launch: reads every fabric.mod.json on the class path and returns the mixin configs they name.
     */
    public List<String> load(EnvType environment) throws IOException {
        this.environment = environment;
        List<String> mixinConfigs = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = new JsonParser().parse(reader).getAsJsonObject();
                mods.add(mod);
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        mixinConfigs.add(config.getAsString());
                    }
                }
            }
        }
        return mixinConfigs;
    }
}
