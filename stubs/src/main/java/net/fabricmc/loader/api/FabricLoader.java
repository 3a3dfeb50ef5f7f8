// Small working replacement for the Fabric loader's FabricLoader: config dir, loaded mods, side, mod metadata.
package net.fabricmc.loader.api;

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
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;

/**
 * In Fabric Loader, FabricLoader is an interface; here it is a final class whose one instance
 * reads each fabric.mod.json on the class path, plus fixed minecraft and java entries.
 */
public final class FabricLoader {
    /** System property naming the config folder; `./config` when unset. */
    public static final String CONFIG_DIR_PROPERTY = "runeforged.configDir";
    /** System property naming the side, `client` or `server` (the launcher and agent set it). */
    public static final String SIDE_PROPERTY = "runeforged.side";
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
        mods.put("minecraft", new ModContainer(new JsonObject(), "minecraft", "1.21.11"));
        mods.put("java", new ModContainer(new JsonObject(), "java", System.getProperty("java.specification.version")));
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    mods.put(id, new ModContainer(json, id, json.has("version") ? json.get("version").getAsString() : ""));
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read fabric.mod.json", exception);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        // Fabric Loader uses the config folder in the game directory; this reads the property
        // instead.
        return Path.of(System.getProperty(CONFIG_DIR_PROPERTY, "config")).toAbsolutePath();
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public EnvType getEnvironmentType() {
        return "client".equals(System.getProperty(SIDE_PROPERTY)) ? EnvType.CLIENT : EnvType.SERVER;
    }

    /** The entrypoints of one key, created in mod order; each names a class with a public no-argument constructor. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            for (String className : mod.entrypoints(key)) {
                try {
                    // Each call builds new instances, where Fabric Loader reuses one per
                    // entrypoint; entries are read only as class-name strings.
                    result.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not create entrypoint " + className, exception);
                }
            }
        }
        return result;
    }

    /** The mixin configs every mod names, for the agent. */
    public List<String> mixinConfigs(EnvType side) {
        List<String> result = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            if (!mod.json.has("mixins")) {
                continue;
            }
            mod.json.getAsJsonArray("mixins").forEach(entry -> {
                if (entry.isJsonPrimitive()) {
                    result.add(entry.getAsString());
                } else if (!entry.getAsJsonObject().has("environment")
                        || entry.getAsJsonObject().get("environment").getAsString().equalsIgnoreCase(side.name())) {
                    result.add(entry.getAsJsonObject().get("config").getAsString());
                }
            });
        }
        return result;
    }

    public static final class ModContainer {
        private final JsonObject json;
        private final ModMetadata metadata;

        ModContainer(JsonObject json, String id, String version) {
            this.json = json;
            this.metadata = new ModMetadata(id, new Version(version));
        }

        public ModMetadata getMetadata() {
            return metadata;
        }

        List<String> entrypoints(String key) {
            if (!json.has("entrypoints") || !json.getAsJsonObject("entrypoints").has(key)) {
                return Collections.emptyList();
            }
            List<String> result = new ArrayList<>();
            json.getAsJsonObject("entrypoints").getAsJsonArray(key).forEach(entry -> result.add(entry.getAsString()));
            return result;
        }
    }

    public record ModMetadata(String getId, Version getVersion) {
    }

    public record Version(String getFriendlyString) {
    }
}
