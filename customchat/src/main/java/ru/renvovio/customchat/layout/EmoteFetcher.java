package ru.renvovio.customchat.layout;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads emote sets from the 7TV API (v3): the global set from /emote-sets/global, and a Twitch
 * channel's active set from /users/twitch/{id}, keyed by the Twitch account's user id. The callers
 * pass the channel login, which Twitch's Helix API turns into that id with the user's OAuth token.
 * Each emote's static 1x image on the 7TV image host is the one drawn.
 */
final class EmoteFetcher {
    private static final String API_BASE = "https://7tv.io/v3";
    private static final String TWITCH_VALIDATE = "https://id.twitch.tv/oauth2/validate";
    private static final String TWITCH_USERS = "https://api.twitch.tv/helix/users?login=";
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;

    private EmoteFetcher() {
    }

    static EmoteSet fetchGlobalEmoteSet(long expiresAtMillis) throws Exception {
        JsonObject set = get(API_BASE + "/emote-sets/global");
        if (set == null) {
            throw new IllegalStateException("7TV global emote set not found");
        }
        return toEmoteSet(set, SetType.GLOBAL, expiresAtMillis, "7tv:global");
    }

    /**
     * Null when Twitch has no user for the channel, or 7TV has none for its id (it answers 404).
     */
    static EmoteSet fetchChannelEmoteSet(String channelLogin, long expiresAtMillis) throws Exception {
        String userId = twitchUserId(channelLogin);
        JsonObject user = userId == null ? null : get(API_BASE + "/users/twitch/" + URLEncoder.encode(userId, StandardCharsets.UTF_8));
        if (user == null) {
            return null;
        }
        JsonElement set = user.get("emote_set");
        if (set == null || !set.isJsonObject()) {
            return EmoteSet.createEmptyWithSource(SetType.CHANNEL, "7tv:channel:" + channelLogin);
        }
        return toEmoteSet(set.getAsJsonObject(), SetType.CHANNEL, expiresAtMillis, "7tv:channel:" + channelLogin);
    }

    /**
     * The token's client id comes from Twitch's validate endpoint; a refused token (401) throws.
     * Null when Twitch knows no user by that login.
     */
    private static String twitchUserId(String channelLogin) throws Exception {
        String token = TwitchSettings.normalizeOauthToken(ChatConfigAccess.getSharedConfig().oauthToken);
        JsonObject validation = get(TWITCH_VALIDATE, "Authorization", "OAuth " + token);
        JsonObject users = get(TWITCH_USERS + URLEncoder.encode(channelLogin, StandardCharsets.UTF_8),
            "Authorization", "Bearer " + token, "Client-Id", string(validation, "client_id"));
        JsonArray data = users != null && users.has("data") ? users.getAsJsonArray("data") : new JsonArray();
        return data.isEmpty() ? null : string(data.get(0).getAsJsonObject(), "id");
    }

    /** Headers are name, value pairs. */
    private static JsonObject get(String url, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).header("Accept", "application/json");
        for (int i = 0; i + 1 < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        HttpFetcher.HttpResult response = HttpFetcher.fetchAsync(HTTP_CLIENT, builder.GET().build(), TIMEOUT, MAX_RESPONSE_BYTES).join();
        if (response.statusCode() == 404) {
            return null;
        }
        if (response.statusCode() != 200) {
            throw new IllegalStateException(URI.create(url).getHost() + " answered HTTP " + response.statusCode());
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static EmoteSet toEmoteSet(JsonObject set, SetType type, long expiresAtMillis, String source) {
        Map<String, Emote> emotes = new LinkedHashMap<>();
        JsonArray list = set.has("emotes") && set.get("emotes").isJsonArray() ? set.getAsJsonArray("emotes") : new JsonArray();
        for (JsonElement element : list) {
            Emote emote = toEmote(element.getAsJsonObject());
            if (emote != null) {
                emotes.putIfAbsent(emote.name, emote);
            }
        }
        return new EmoteSet(string(set, "id"), string(set, "name"), type, emotes, System.currentTimeMillis(), expiresAtMillis, source);
    }

    /**
     * The active name may differ from the emote's own name; the image is the static 1x PNG
     * (1x_static.png for an animated emote), or the first file listed.
     */
    private static Emote toEmote(JsonObject entry) {
        JsonObject data = entry.has("data") && entry.get("data").isJsonObject() ? entry.getAsJsonObject("data") : entry;
        JsonObject host = data.has("host") && data.get("host").isJsonObject() ? data.getAsJsonObject("host") : null;
        String name = string(entry, "name").isBlank() ? string(data, "name") : string(entry, "name");
        if (host == null || name.isBlank()) {
            return null;
        }
        boolean animated = data.has("animated") && data.get("animated").getAsBoolean();
        String baseUrl = string(host, "url");
        JsonObject chosen = null;
        for (JsonElement file : host.has("files") ? host.getAsJsonArray("files") : new JsonArray()) {
            JsonObject fileObject = file.getAsJsonObject();
            if (chosen == null || string(fileObject, "name").equals(animated ? "1x_static.png" : "1x.png")) {
                chosen = fileObject;
            }
        }
        if (chosen == null) {
            return null;
        }
        String url = (baseUrl.startsWith("//") ? "https:" : "") + baseUrl + "/" + string(chosen, "name");
        return new Emote(string(data, "id"), name, chosen.get("width").getAsInt(), chosen.get("height").getAsInt(), animated, url);
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }
}
