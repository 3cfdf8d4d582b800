// Stand-in for Minecraft's Language (intermediary class_2477): the en_us language files of every mod on the class path.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class class_2477 {
    private static class_2477 instance;

    public static class_2477 method_10517() {
        // The translations are read once and kept, whereas Minecraft replaces the language
        // instance on each resource reload.
        if (instance == null) {
            Map<String, String> translations = load();
            instance = new class_2477() {
                @Override
                public String method_4679(String key) {
                    return translations.getOrDefault(key, key);
                }
            };
        }
        return instance;
    }

    /** get: the translation of key, or the key itself when there is none. */
    public abstract String method_4679(String key);

    /** reorder: the text's styled code points in display order (left to right here). */
    public class_5481 method_30934(class_5348 text) {
        return class_327.ordered(class_327.styledCodePoints(text, class_2583.field_24360));
    }

    private static Map<String, String> load() {
        Map<String, String> translations = new HashMap<>();
        ClassLoader loader = class_2477.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                String id;
                try (InputStream in = url.openStream()) {
                    id = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString();
                }
                // Only the lang file in the namespace named by the mod's id is read. Minecraft
                // instead reads the chosen language on top of en_us from every namespace of every
                // resource pack.
                try (InputStream lang = loader.getResourceAsStream("assets/" + id + "/lang/en_us.json")) {
                    if (lang == null) continue;
                    JsonObject object = JsonParser.parseReader(new InputStreamReader(lang, StandardCharsets.UTF_8)).getAsJsonObject();
                    object.entrySet().forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read language files", exception);
        }
        return translations;
    }
}
