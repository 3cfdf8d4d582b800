// Stand-in launcher: the stand-in game client. It calls the mods' client entrypoints, fires client-started, puts the
// player in a world on a server, plays one action a line, and fires client-stopping at the end of input.
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.terraformersmc.modmenu.gui.ModsScreen;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1132;
import net.minecraft.class_156;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_338;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_8824;
import standin.servers.StandInServers;
import com.mojang.serialization.JsonOps;

public final class Driver {
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("enter", 257), Map.entry("escape", 256),
        Map.entry("esc", 256), Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("right", 262),
        Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("pageup", 266),
        Map.entry("pagedown", 267), Map.entry("home", 268), Map.entry("end", 269), Map.entry("space", 32),
        Map.entry("slash", 47));

    private final class_310 client;
    private final PrintStream out;
    private final Path gameDir = FabricLoader.getInstance().getGameDir();
    private final List<JsonObject> mods = new ArrayList<>();
    private int printedHudMessages;
    private int printedTwitchMessages;

    private Driver(PrintStream out) throws Exception {
        this.out = out;
        this.client = new class_310(Integer.getInteger("standin.width", 640), Integer.getInteger("standin.height", 360));
        for (URL url : Collections.list(Driver.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                if (mods.stream().noneMatch(known -> known.get("id").equals(mod.get("id")))) mods.add(mod);
            }
        }
    }

    public static void run(BufferedReader actions, PrintStream out) throws Exception {
        Driver driver = new Driver(out);
        // Only the "client" entrypoints run here, unlike Fabric Loader, which on a client runs the
        // "main" (ModInitializer) entrypoints before them.
        for (Object entrypoint : driver.entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(driver.client);
        driver.joinServer("Stand-in Server", "play.standin.test");
        out.println("started as " + driver.client.field_1724.method_5477().getString());
        String line;
        while ((line = actions.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            driver.act(line);
            driver.tick();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(driver.client);
        out.println("stopped");
    }

    private List<Object> entrypoints(String kind) throws Exception {
        List<Object> result = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                // Each entry is taken as a plain class name and built with its no-argument
                // constructor. Fabric Loader also accepts objects with "value" and "adapter" keys,
                // and Class::member references, and getAsString throws on an object.
                result.add(Class.forName(name.getAsString(), true, Driver.class.getClassLoader()).getDeclaredConstructor().newInstance());
            }
        }
        return result;
    }

    private void joinServer(String name, String address) {
        client.standInJoin(player(), new class_638(), new class_642(name, address), null, new class_634());
    }

    private class_746 player() {
        String name = System.getProperty("standin.player", "Player");
        return new class_746(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
    }

    private void act(String line) throws Exception {
        String[] words = line.split(" +");
        String rest = words.length > 1 ? line.substring(line.indexOf(' ') + 1).strip() : "";
        class_437 screen = client.field_1755;
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "key" -> key(words);
            case "bind" -> class_304.standInBind(words[1], keyCode(words[2]));
            case "type" -> rest.codePoints().forEach(codePoint -> {
                // One character at a time, as typed; the screen may change focus between them.
                if (client.field_1755 != null) client.field_1755.standInType(new String(Character.toChars(codePoint)));
            });
            case "click" -> {
                boolean right = line.contains(" right");
                client.standInModifiers(line.contains(" shift"), line.contains(" ctrl"));
                if (screen != null) {
                    screen.method_25402(new class_11909(Double.parseDouble(words[1]), Double.parseDouble(words[2]), right ? 1 : 0), false);
                }
                client.standInModifiers(false, false);
            }
            case "scroll" -> {
                if (screen != null) {
                    screen.method_25401(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0, Double.parseDouble(words[3]));
                }
            }
            case "chat" -> receiveChat(words[1], class_2561.method_43470(rest.substring(words[1].length()).strip()));
            case "chatjson" -> receiveChat(words[1], parseText(rest.substring(words[1].length()).strip()));
            case "game" -> receiveGame(class_2561.method_43470(rest));
            case "gamejson" -> receiveGame(parseText(rest));
            case "twitch" -> {
                String[] parts = line.split(" +", 5);
                boolean tagged = parts.length == 5 && parts[3].contains("=");
                String message = tagged ? parts[4] : line.split(" +", 4)[3];
                StandInServers.irc().push(parts[1].replaceFirst("^#", ""), tagged ? parts[3] : "", parts[2], message);
            }
            case "servers" -> {
                if (words[1].equals("stop")) StandInServers.stop();
                else StandInServers.start(Path.of(System.getProperty("standin.servers")));
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                    tick();
                }
            }
            case "tick" -> {
                for (int i = 1; i < (words.length > 1 ? Integer.parseInt(words[1]) : 1); i++) tick();
            }
            case "join" -> {
                if (words[1].equals("singleplayer")) {
                    client.standInJoin(player(), new class_638(), null, new class_1132(line.split(" +", 3)[2]), new class_634());
                } else {
                    joinServer(line.split(" +", 4).length > 3 ? line.split(" +", 4)[3] : words[2], words[2]);
                }
                out.println("joined " + rest);
            }
            case "modmenu" -> {
                ModsScreen modList = new ModsScreen(screen);
                client.method_1507(modList);
                for (Object entrypoint : entrypoints("modmenu")) {
                    client.method_1507(((ModMenuApi) entrypoint).getModConfigScreenFactory().create(modList));
                }
            }
            case "dump" -> render(words).drawnText().forEach(text -> out.println("| " + text));
            case "clickrow" -> {
                int[] at = locate(rest, true);
                class_339 control = at == null || screen == null ? null : screen.method_25396().stream()
                    .filter(child -> child instanceof class_339 widget && widget.field_22764 && widget.method_46426() > at[0] + 30
                        && widget.method_46427() <= at[1] + 24 && widget.method_46427() + widget.method_25364() >= at[1] - 4)
                    .map(child -> (class_339) child)
                    .min(java.util.Comparator.comparingInt(widget -> Math.abs(widget.method_46427() - at[1])))
                    .orElse(null);
                if (control == null) {
                    out.println("no control beside: " + rest);
                } else {
                    screen.method_25402(new class_11909(control.method_46426() + control.method_25368() / 2.0,
                        control.method_46427() + control.method_25364() / 2.0, 0), false);
                }
            }
            case "clicktext", "hovertext" -> {
                boolean right = words[1].equals("right");
                boolean shift = words[1].equals("shift") || (words.length > 2 && words[2].equals("shift"));
                String text = line.split(" +", 2 + (right ? 1 : 0) + (shift ? 1 : 0))[1 + (right ? 1 : 0) + (shift ? 1 : 0)];
                int[] at = locate(text, false);
                if (at == null) {
                    out.println("not drawn: " + text);
                } else if (words[0].equals("hovertext")) {
                    render(new String[] {"dump", String.valueOf(at[0]), String.valueOf(at[1])}).drawnText().forEach(drawn -> out.println("| " + drawn));
                } else if (screen != null) {
                    client.standInModifiers(shift, false);
                    screen.method_25402(new class_11909(at[0], at[1], right ? 1 : 0), false);
                    client.standInModifiers(false, false);
                }
            }
            case "png" -> {
                Path file = gameDir.resolve(words[1]);
                Files.createDirectories(file.toAbsolutePath().getParent());
                ImageIO.write(render(words).image(), "png", file.toFile());
                out.println("saved " + file);
            }
            case "screen" -> out.println("screen " + (screen == null ? "none" : screen.getClass().getName()));
            case "input" -> out.println("input " + (screen != null && screen.method_25399() instanceof class_342 field ? field.method_1882() : ""));
            case "opened" -> {
                class_156.class_158.OPENED.forEach(opened -> out.println("opened " + opened));
                class_156.class_158.OPENED.clear();
            }
            case "clipboard" -> out.println("clipboard " + client.field_1774.method_1460());
            default -> out.println("unknown action: " + line);
        }
    }

    /** key NAME [shift] [ctrl]: to the open screen, else to the key bindings and the game's own chat keys. */
    private void key(String[] words) {
        int code = keyCode(words[1]);
        boolean shift = List.of(words).contains("shift");
        boolean ctrl = List.of(words).contains("ctrl");
        client.standInModifiers(shift, ctrl);
        if (client.field_1755 != null) {
            client.field_1755.method_25404(new class_11908(code, 0, (shift ? 1 : 0) | (ctrl ? 2 : 0)));
        } else {
            class_304.standInPress(code);
            // The chat and command screens open here on the fixed codes of T and /, whereas
            // Minecraft opens them through its chat and command key bindings.
            if (code == 'T') client.method_29041(class_338.class_11732.MESSAGE);
            if (code == '/') client.method_29041(class_338.class_11732.COMMAND);
        }
        client.standInModifiers(false, false);
    }

    private static int keyCode(String key) {
        String name = key.toLowerCase(Locale.ROOT);
        return KEYS.containsKey(name) ? KEYS.get(name)
            : name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
    }

    private static class_2561 parseText(String json) {
        return class_8824.field_46597.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result()
            .orElseThrow(() -> new IllegalArgumentException("Not a text component: " + json));
    }

    private void receiveChat(String sender, class_2561 body) {
        class_2561 message = class_2561.method_43470("<" + sender + "> ").method_10852(body);
        client.field_1705.method_1743().method_1812(message);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(sender.getBytes(StandardCharsets.UTF_8)), sender);
        // Only CHAT fires, after the message is already on the chat HUD, with no signed message.
        // Fabric API's client first runs ALLOW_CHAT, which can cancel a message before it is
        // shown, and that is never invoked here.
        ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(message, null, profile,
            new class_2556.class_7602(class_2561.method_43470(sender)), Instant.now());
    }

    private void receiveGame(class_2561 message) {
        client.field_1705.method_1743().method_1812(message);
        // The overlay flag is always false, and ALLOW_GAME and MODIFY_GAME are never invoked. In
        // Fabric API's client, those events can hide or change a game message before it reaches
        // the HUD.
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
    }

    /** One client tick; what the player sent reaches the stand-in server, which echoes chat back to everyone. */
    private void tick() {
        client.standInRunTasks();
        // Only END_CLIENT_TICK fires, whereas with Fabric API, Minecraft fires START_CLIENT_TICK
        // before it on every tick. Ticks also happen only after each action and during wait, not
        // twenty times a second.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        List<class_2561> hudMessages = client.field_1705.method_1743().standInMessages();
        while (printedHudMessages < hudMessages.size()) {
            out.println("hud " + hudMessages.get(printedHudMessages++).getString());
        }
        if (StandInServers.irc() != null) {
            List<String> received = StandInServers.irc().received();
            while (printedTwitchMessages < received.size()) {
                out.println("twitch received " + received.get(printedTwitchMessages++));
            }
        }
        if (client.method_1562() == null) return;
        for (String sent : client.method_1562().standInDrainSent()) {
            out.println("sent " + sent);
            if (!sent.startsWith("/")) receiveChat(client.field_1724.method_5477().getString(), class_2561.method_43470(sent));
        }
    }

    /** The middle of the first character of the first (or last, the topmost) drawn text that contains it, or null. */
    private int[] locate(String text, boolean first) {
        class_332 context = render(new String[] {"dump"});
        int size = context.drawnText().size();
        for (int n = 0; n < size; n++) {
            int i = first ? n : size - 1 - n;
            int index = context.drawnText().get(i).indexOf(text);
            if (index >= 0) {
                int[] start = context.drawnPositions().get(i);
                return new int[] {start[0] + index * 6 + 3, start[1] + 4};
            }
        }
        return null;
    }

    /** dump|png [file] [mouseX mouseY]: the open screen's background and contents. */
    private class_332 render(String[] words) {
        int mouseX = words.length >= 3 ? Integer.parseInt(words[words.length - 2]) : -1;
        int mouseY = words.length >= 3 ? Integer.parseInt(words[words.length - 1]) : -1;
        class_332 context = new class_332(client.standInWidth(), client.standInHeight());
        // The tick-counter argument is null here, where Minecraft passes its render tick counter,
        // so a callback that calls a method on it gets a NullPointerException.
        HudRenderCallback.EVENT.invoker().onHudRender(context, null);
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25420(context, mouseX, mouseY, 0f);
            screen.method_25394(context, mouseX, mouseY, 0f);
        }
        return context;
    }
}
