/*
 * Converts chat text to and from JSON strings with the codec class_8824.field_46597, using ops
 * from registryOps. Every failure returns null instead of throwing: null or blank input, a codec
 * error, any exception, or JSON over the size cap.
 */
package ru.renvovio.customchat.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5455;
import net.minecraft.class_8824;

final class TextJsonCodec {
    /**
     * The cap is 262,144 characters, compared against String.length(), which counts UTF-16 units.
     */
    private static final int MAX_JSON_CHARS = 256 * 1024;

    private TextJsonCodec() {
    }

    static String toJson(class_2561 text, class_310 client) {
        if (text == null) {
            return null;
        }
        try {
            JsonElement json = class_8824.field_46597.encodeStart(registryOps(client), text).result().orElse(null);
            if (json == null) {
                return null;
            }
            String serialized = json.toString();
            // Oversized output becomes null rather than being truncated, since truncated JSON
            // could not be parsed.
            return serialized.length() <= MAX_JSON_CHARS ? serialized : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static class_2561 fromJson(String json, class_310 client) {
        if (json == null || json.isBlank() || json.length() > MAX_JSON_CHARS) {
            return null;
        }
        try {
            // Malformed JSON makes JsonParser throw, and the catch below turns that into null.
            JsonElement element = JsonParser.parseString(json);
            return class_8824.field_46597.parse(registryOps(client), element).result().orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String removeReplacementChars(String value) {
        if (value == null) {
            return null;
        }
        // Only two U+FFFD characters in a row are removed: "a" plus two of them plus "b" becomes
        // "ab", while a single U+FFFD stays.
        String cleaned = value.replace("\uFFFD\uFFFD", "");
        return cleaned.length() <= MAX_JSON_CHARS ? cleaned : null;
    }

    // Uses the connected server's registries when available, otherwise the empty ones
    private static DynamicOps<JsonElement> registryOps(class_310 client) {
        class_5455 registryManager = client != null && client.method_1562() != null
                ? client.method_1562().method_29091()
                : class_5455.field_40585;
        return registryManager.method_57093(JsonOps.INSTANCE);
    }
}
