// Stand-in HTTPS server, chosen by the Host header: the 7TV API (v3 emote sets, users by Twitch id) and image host
// from standin/7tv.json, Twitch's token validation (the stand-in IRC server's tokens) and Helix users by login from the
// same channels, the MyMemory API and a LibreTranslate-compatible endpoint from the word list standin/words.tsv.
// A LibreTranslate path starting with /slow answers after 5 s; -Dstandin.libretranslate.apiKey makes a key required.
package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public final class StandInHttps {
    private final HttpsServer server;
    private final JsonObject sevenTv;
    private final Map<String, Map<String, String>> dictionaries = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    StandInHttps(Path keyStore, int port) throws Exception {
        sevenTv = JsonParser.parseReader(resource("standin/7tv.json")).getAsJsonObject();
        loadWords();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInTwitchIrc.sslContext(keyStore)));
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in HTTPS");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Request lines seen so far, as "host path". */
    public synchronized List<String> requests() {
        return List.copyOf(requests);
    }

    void stop() {
        server.stop(0);
    }

    private static InputStreamReader resource(String name) {
        InputStream in = StandInHttps.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("Missing stand-in data " + name);
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private void loadWords() throws IOException {
        try (var reader = new java.io.BufferedReader(resource("standin/words.tsv"))) {
            reader.lines().filter(line -> !line.isBlank() && !line.startsWith("#")).forEach(line -> {
                String[] columns = line.split("\t");
                dictionaries.computeIfAbsent(columns[0] + "|" + columns[1], pair -> new HashMap<>())
                    .put(columns[2].toLowerCase(Locale.ROOT), columns[3]);
            });
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(host + " " + path);
        }
        try {
            switch (host) {
                case "7tv.io" -> sevenTvApi(exchange, path);
                case "cdn.7tv.app" -> emoteImage(exchange, path);
                case "id.twitch.tv", "api.twitch.tv" -> twitchApi(exchange, path);
                case "api.mymemory.translated.net" -> myMemory(exchange);
                // Every unknown host and any path reach the LibreTranslate handler, whereas
                // LibreTranslate itself translates only at /translate.
                default -> libreTranslate(exchange, path);
            }
        } catch (RuntimeException exception) {
            json(exchange, 500, "{\"error\":\"" + exception.getClass().getSimpleName() + "\"}");
        }
    }

    private void sevenTvApi(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/v3/emote-sets/global")) {
            json(exchange, 200, emoteSet(sevenTv.getAsJsonObject("global")).toString());
            return;
        }
        if (path.startsWith("/v3/users/twitch/")) {
            String twitchId = path.substring("/v3/users/twitch/".length());
            String login = sevenTv.getAsJsonObject("channels").entrySet().stream()
                .filter(entry -> entry.getValue().getAsJsonObject().get("twitchId").getAsString().equals(twitchId))
                .map(Map.Entry::getKey).findFirst().orElse(null);
            if (login == null) {
                json(exchange, 404, "{\"status_code\":404,\"error\":\"Unknown User\",\"error_code\":70440}");
                return;
            }
            JsonObject user = new JsonObject();
            // The user has only id, username and emote_set, where the 7TV v3 API returns more
            // fields.
            user.addProperty("id", "user-" + login);
            user.addProperty("username", login);
            user.add("emote_set", emoteSet(sevenTv.getAsJsonObject("channels").getAsJsonObject(login)));
            json(exchange, 200, user.toString());
            return;
        }
        json(exchange, 404, "{\"status_code\":404,\"error\":\"Not Found\"}");
    }

    /**
     * /oauth2/validate answers an accepted "OAuth token" with a client id made from the token; /helix/users?login=
     * takes that token as "Bearer" with its client id and lists the channel of that login (none for an unknown one).
     * Anything else is refused with 401.
     */
    private void twitchApi(HttpExchange exchange, String path) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.substring(authorization.indexOf(' ') + 1);
        String clientId = "standin-client-" + token;
        boolean accepted = StandInTwitchIrc.acceptedTokens().contains(token);
        JsonObject response = new JsonObject();
        if (accepted && path.equals("/oauth2/validate") && authorization.startsWith("OAuth ")) {
            // Only client_id and an empty scopes list come back; Twitch's validate endpoint also
            // gives login, user_id and expires_in.
            response.addProperty("client_id", clientId);
            response.add("scopes", new JsonArray());
        } else if (accepted && path.equals("/helix/users") && authorization.startsWith("Bearer ")
            && clientId.equals(exchange.getRequestHeaders().getFirst("Client-Id"))) {
            String login = query(exchange.getRequestURI().getRawQuery()).getOrDefault("login", "").toLowerCase(Locale.ROOT);
            JsonObject channel = sevenTv.getAsJsonObject("channels").getAsJsonObject(login);
            JsonArray data = new JsonArray();
            if (channel != null) {
                JsonObject user = new JsonObject();
                // Each user has only id and login; Twitch's Helix users also carry display_name
                // and further fields.
                user.addProperty("id", channel.get("twitchId").getAsString());
                user.addProperty("login", login);
                data.add(user);
            }
            response.add("data", data);
        } else {
            json(exchange, 401, "{\"status\":401,\"message\":\"invalid access token\"}");
            return;
        }
        json(exchange, 200, response.toString());
    }

    private static JsonObject emoteSet(JsonObject data) {
        JsonObject set = new JsonObject();
        set.addProperty("id", data.get("id").getAsString());
        set.addProperty("name", data.get("name").getAsString());
        JsonArray emotes = new JsonArray();
        for (var element : data.getAsJsonArray("emotes")) {
            JsonObject source = element.getAsJsonObject();
            String id = source.get("id").getAsString();
            int width = source.get("width").getAsInt();
            int height = source.get("height").getAsInt();
            JsonArray files = new JsonArray();
            // Only 1x files are listed, a WEBP plus a PNG (a static one for animated emotes); 7TV
            // lists sizes 1x to 4x.
            for (String name : source.get("animated").getAsBoolean() ? List.of("1x.webp", "1x_static.png") : List.of("1x.webp", "1x.png")) {
                JsonObject file = new JsonObject();
                file.addProperty("name", name);
                file.addProperty("width", width);
                file.addProperty("height", height);
                file.addProperty("format", name.endsWith(".png") ? "PNG" : "WEBP");
                files.add(file);
            }
            JsonObject hostObject = new JsonObject();
            hostObject.addProperty("url", "//cdn.7tv.app/emote/" + id);
            hostObject.add("files", files);
            JsonObject emoteData = new JsonObject();
            emoteData.addProperty("id", id);
            emoteData.addProperty("name", source.get("name").getAsString());
            emoteData.addProperty("animated", source.get("animated").getAsBoolean());
            emoteData.add("host", hostObject);
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("name", source.get("name").getAsString());
            entry.add("data", emoteData);
            emotes.add(entry);
        }
        set.add("emotes", emotes);
        return set;
    }

    /** A blank placeholder image in the emote's colour; an emote listed without a colour has no image. */
    private void emoteImage(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        JsonObject emote = findEmote(parts.length > 2 ? parts[2] : "");
        // Only .png names are served; the WEBP files listed in the emote set get 404 here, while
        // the 7TV CDN serves them.
        if (emote == null || !emote.has("color") || !parts[parts.length - 1].endsWith(".png")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(emote.get("width").getAsInt(), emote.get("height").getAsInt(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(emote.get("color").getAsString()));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    private JsonObject findEmote(String id) {
        List<JsonObject> sets = new ArrayList<>();
        sets.add(sevenTv.getAsJsonObject("global"));
        sevenTv.getAsJsonObject("channels").entrySet().forEach(entry -> sets.add(entry.getValue().getAsJsonObject()));
        for (JsonObject set : sets) {
            for (var emote : set.getAsJsonArray("emotes")) {
                if (emote.getAsJsonObject().get("id").getAsString().equals(id)) return emote.getAsJsonObject();
            }
        }
        return null;
    }

    private void myMemory(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] pair = query.getOrDefault("langpair", "").split("\\|");
        String text = query.getOrDefault("q", "");
        String from = pair.length > 0 ? pair[0] : "";
        String to = pair.length > 1 ? pair[1] : "";
        String translated = translate(text, from, to);
        JsonObject data = new JsonObject();
        JsonObject response = new JsonObject();
        if (translated == null) {
            String details = "'" + to.toUpperCase(Locale.ROOT) + "' IS AN INVALID TARGET LANGUAGE . EXAMPLE: LANGPAIR=EN|IT";
            data.addProperty("translatedText", details);
            data.addProperty("match", 0);
            response.add("responseData", data);
            response.addProperty("responseDetails", details);
            response.addProperty("responseStatus", 403);
        } else {
            // No matches array is added, which the MyMemory API returns alongside responseData.
            data.addProperty("translatedText", translated);
            data.addProperty("match", 1);
            response.add("responseData", data);
            response.addProperty("responseDetails", "");
            response.addProperty("responseStatus", 200);
        }
        json(exchange, 200, response.toString());
    }

    private void libreTranslate(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/slow")) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            json(exchange, 405, "{\"error\":\"Method Not Allowed\"}");
            return;
        }
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String requiredKey = System.getProperty("standin.libretranslate.apiKey", "");
        String key = request.has("api_key") ? request.get("api_key").getAsString() : "";
        if (!requiredKey.isEmpty() && !requiredKey.equals(key)) {
            json(exchange, 403, "{\"error\":\"Invalid API key\"}");
            return;
        }
        String translated = translate(request.get("q").getAsString(), request.get("source").getAsString(), request.get("target").getAsString());
        if (translated == null) {
            json(exchange, 400, "{\"error\":\"" + request.get("target").getAsString() + " is not supported\"}");
            return;
        }
        JsonObject response = new JsonObject();
        // No detectedLanguage is given for an auto source, unlike LibreTranslate, which reports
        // the language it found.
        response.addProperty("translatedText", translated);
        json(exchange, 200, response.toString());
    }

    /** Word by word from the word list; unknown words stay. Null for a pair the list does not hold. */
    private String translate(String text, String from, String to) {
        Map<String, String> words = null;
        // Rather than detecting a language, auto takes the pair into the target whose list knows
        // most words of the text; on a tie the first pair met in the map's order stays.
        if (from.equals("auto") || from.equals("autodetect") || from.isEmpty()) {
            int best = -1;
            for (Map.Entry<String, Map<String, String>> entry : dictionaries.entrySet()) {
                if (!entry.getKey().endsWith("|" + to)) continue;
                int known = (int) text.toLowerCase(Locale.ROOT).chars().count() == 0 ? 0 : countKnown(text, entry.getValue());
                if (known > best) {
                    best = known;
                    words = entry.getValue();
                }
            }
        } else {
            words = dictionaries.get(from + "|" + to);
        }
        if (words == null) return null;
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[\\p{L}']+").matcher(text);
        int last = 0;
        while (matcher.find()) {
            out.append(text, last, matcher.start());
            String word = matcher.group();
            out.append(words.getOrDefault(word.toLowerCase(Locale.ROOT), word));
            last = matcher.end();
        }
        return out.append(text.substring(last)).toString();
    }

    private static int countKnown(String text, Map<String, String> words) {
        int known = 0;
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}']+")) {
            if (words.containsKey(word)) known++;
        }
        return known;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String part : raw.split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(part.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
