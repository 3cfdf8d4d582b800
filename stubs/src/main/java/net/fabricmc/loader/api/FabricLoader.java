// Stand-in for Fabric Loader: the game and config directories, and which mods are loaded.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {
    /** The ids of the stand-ins, which stand for mods a real install would have. */
    private static final Set<String> STAND_IN_IDS = Set.of("minecraft", "java", "fabricloader", "fabric-api",
        "fabric-language-kotlin", "modmenu", "yet_another_config_lib_v3");
    private static FabricLoader instance;

    private final Path gameDir;
    private final Set<String> modIds = new HashSet<>(STAND_IN_IDS);

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
        try {
            // Ids come only from the top-level id of each fabric.mod.json this class loader can
            // see. Fabric Loader also counts ids a mod lists under provides, and mods nested
            // inside other jars.
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    modIds.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The game directory is the system property "standin.gameDir", or ./run. */
    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader(Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath());
        }
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        Path configDir = gameDir.resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return configDir;
    }

    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }
}
