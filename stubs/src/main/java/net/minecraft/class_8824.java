// Stand-in for Minecraft's TextCodecs (intermediary class_8824): Text to and from JSON (text, translate/with, color,
// bold, insertion, click and hover events, extra).
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
public final class class_8824 {
    /** CODEC: only the JSON form (JsonOps) is supported. */
    public static final Codec<class_2561> field_46597 = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2561 input) {
            // The ops are ignored and a Gson tree is always returned, while Minecraft's codec
            // encodes through whatever DynamicOps it is given, NBT included.
            return DataResult.success((T) write(input));
        }

        @Override
        public <T> DataResult<class_2561> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(read((JsonElement) input));
            } catch (RuntimeException exception) {
                return DataResult.error(String.valueOf(exception.getMessage()));
            }
        }
    };

    private static final Map<String, Integer> COLORS = Map.ofEntries(Map.entry("black", 0x000000),
        Map.entry("dark_blue", 0x0000AA), Map.entry("dark_green", 0x00AA00), Map.entry("dark_aqua", 0x00AAAA),
        Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA), Map.entry("gold", 0xFFAA00),
        Map.entry("gray", 0xAAAAAA), Map.entry("dark_gray", 0x555555), Map.entry("blue", 0x5555FF),
        Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF), Map.entry("red", 0xFF5555),
        Map.entry("light_purple", 0xFF55FF), Map.entry("yellow", 0xFFFF55), Map.entry("white", 0xFFFFFF));

    private class_8824() {
    }

    private static JsonElement write(class_2561 text) {
        JsonObject object = new JsonObject();
        class_5250.Content content = ((class_5250) text).content();
        if (content instanceof class_5250.Translatable translatable) {
            object.addProperty("translate", translatable.key());
            JsonArray with = new JsonArray();
            translatable.args().forEach(arg -> with.add(arg instanceof class_2561 argText ? write(argText) : new JsonPrimitive(String.valueOf(arg))));
            object.add("with", with);
        } else {
            object.addProperty("text", content.resolve());
        }
        class_2583 style = text.method_10866();
        // Colours are always written as hex, so "red" read back in comes out as "#FF5555", while
        // Minecraft writes a named colour by its name.
        if (style.method_10973() != null) object.addProperty("color", style.method_10973().toString());
        if (style.method_10984()) object.addProperty("bold", true);
        if (style.method_10955() != null) object.addProperty("insertion", style.method_10955());
        if (style.method_10970() != null) object.add("click_event", writeClick(style.method_10970()));
        if (style.method_10969() instanceof class_2568.class_10613 showText) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", "show_text");
            hover.add("value", write(showText.value()));
            object.add("hover_event", hover);
        }
        if (!text.method_10855().isEmpty()) {
            JsonArray extra = new JsonArray();
            text.method_10855().forEach(sibling -> extra.add(write(sibling)));
            object.add("extra", extra);
        }
        return object;
    }

    private static JsonObject writeClick(class_2558 click) {
        JsonObject object = new JsonObject();
        object.addProperty("action", click.method_10845().method_15434());
        if (click instanceof class_2558.class_10609 run) object.addProperty("command", run.comp_3506());
        if (click instanceof class_2558.class_10610 suggest) object.addProperty("command", suggest.comp_3507());
        if (click instanceof class_2558.class_10608 url) object.addProperty("url", url.comp_3505().toString());
        if (click instanceof class_2558.class_10607 file) object.addProperty("path", file.comp_3504());
        if (click instanceof class_2558.class_10606 copy) object.addProperty("value", copy.comp_3503());
        if (click instanceof class_2558.class_10605 page) object.addProperty("page", page.comp_3502());
        if (click instanceof class_2558.class_11506 custom) object.addProperty("id", custom.comp_4378().toString());
        if (click instanceof class_2558.class_11507 dialog) object.addProperty("dialog", String.valueOf(dialog.comp_4380()));
        return object;
    }

    private static class_5250 read(JsonElement element) {
        if (element.isJsonPrimitive()) return class_2561.method_43470(element.getAsString());
        if (element.isJsonArray()) {
            class_5250 text = class_2561.method_43473();
            element.getAsJsonArray().forEach(part -> text.method_10852(read(part)));
            return text;
        }
        JsonObject object = element.getAsJsonObject();
        class_5250 text;
        if (object.has("translate")) {
            JsonArray with = object.has("with") ? object.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = read(with.get(i));
            text = class_2561.method_43469(object.get("translate").getAsString(), args);
        } else {
            text = class_2561.method_43470(object.has("text") ? object.get("text").getAsString() : "");
        }
        class_2583 style = class_2583.field_24360;
        if (object.has("color")) {
            String color = object.get("color").getAsString();
            style = style.method_36139(color.startsWith("#") ? Integer.parseInt(color.substring(1), 16) : COLORS.get(color));
        }
        if (object.has("bold")) style = style.method_10982(object.get("bold").getAsBoolean());
        if (object.has("insertion")) style = style.method_10975(object.get("insertion").getAsString());
        JsonObject click = object.has("click_event") ? object.getAsJsonObject("click_event") : object.getAsJsonObject("clickEvent");
        if (click != null) style = style.method_10958(clickEvent(click));
        JsonObject hover = object.has("hover_event") ? object.getAsJsonObject("hover_event") : object.getAsJsonObject("hoverEvent");
        if (hover != null && "show_text".equals(hover.get("action").getAsString())) {
            style = style.method_10949(new class_2568.class_10613(read(hover.has("value") ? hover.get("value") : hover.get("contents"))));
        }
        text.method_10862(style);
        if (object.has("extra")) object.getAsJsonArray("extra").forEach(part -> text.method_10852(read(part)));
        return text;
    }

    private static class_2558 clickEvent(JsonObject click) {
        String action = click.get("action").getAsString();
        String value = firstString(click, "value", "command", "url", "path", "page", "id", "dialog");
        return switch (action) {
            case "run_command" -> new class_2558.class_10609(value);
            case "suggest_command" -> new class_2558.class_10610(value);
            case "open_url" -> new class_2558.class_10608(URI.create(value));
            case "open_file" -> new class_2558.class_10607(value);
            case "copy_to_clipboard" -> new class_2558.class_10606(value);
            case "change_page" -> new class_2558.class_10605(Integer.parseInt(value));
            // Any payload in the JSON is dropped here, while Minecraft's custom click event keeps
            // it.
            case "custom" -> new class_2558.class_11506(idOf(value), Optional.empty());
            // Any action not listed, an unknown one included, falls to class_11507 with the first
            // value found, while Minecraft's codec fails on an unknown action.
            default -> new class_2558.class_11507(value);
        };
    }

    private static class_2960 idOf(String value) {
        int colon = value.indexOf(':');
        return colon < 0 ? class_2960.method_60655("minecraft", value)
            : class_2960.method_60655(value.substring(0, colon), value.substring(colon + 1));
    }

    private static String firstString(JsonObject object, String... names) {
        for (String name : names) {
            if (object.has(name)) return object.get(name).getAsString();
        }
        return "";
    }
}
