// Stand-in launcher: reads a chat component in JSON (text, translate/with, color, bold, insertion, click and hover
// events, extra) into a stand-in Text, so the launcher can deliver styled server messages.
package standin.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

final class TextJson {
    private static final Map<String, Integer> COLORS = Map.ofEntries(Map.entry("black", 0x000000),
        Map.entry("dark_blue", 0x0000AA), Map.entry("dark_green", 0x00AA00), Map.entry("dark_aqua", 0x00AAAA),
        Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA), Map.entry("gold", 0xFFAA00),
        Map.entry("gray", 0xAAAAAA), Map.entry("dark_gray", 0x555555), Map.entry("blue", 0x5555FF),
        Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF), Map.entry("red", 0xFF5555),
        Map.entry("light_purple", 0xFF55FF), Map.entry("yellow", 0xFFFF55), Map.entry("white", 0xFFFFFF));

    private TextJson() {
    }

    static class_2561 parse(String json) {
        return read(JsonParser.parseString(json));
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
        String value = firstString(click, "value", "command", "url", "path", "page", "id");
        return switch (action) {
            case "run_command" -> new class_2558.class_10609(value);
            case "suggest_command" -> new class_2558.class_10610(value);
            case "open_url" -> new class_2558.class_10608(URI.create(value));
            case "open_file" -> new class_2558.class_10607(value);
            case "copy_to_clipboard" -> new class_2558.class_10606(value);
            case "change_page" -> new class_2558.class_10605(Integer.parseInt(value));
            case "custom" -> new class_2558.class_11506(idOf(value), Optional.empty());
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
