/*
 * Sends each text as an asynchronous GET and maps every outcome onto a TranslationResult,
 * including transport failures and malformed bodies, instead of failing the future. translate
 * builds the request and classifies errors; parseResponse interprets the JSON body. The timeout
 * and debug logging are fixed per instance.
 */
package ru.renvovio.customchat.layout;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeoutException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates through the MyMemory API: GET /get?q=TEXT&amp;langpair=FROM|TO, answered with
 * responseData.translatedText and a responseStatus. An "auto" source asks MyMemory to detect it.
 */
final class MyMemoryTranslator implements Translator {
	private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");
	private static final String ENDPOINT = "https://api.mymemory.translated.net/get";
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
	/**
	 * The body size cap handed to HttpFetcher: 512 * 1024 = 524288 bytes.
	 */
	private static final int MAX_RESPONSE_BYTES = 512 * 1024;

	private final int timeoutSeconds;
	private final boolean debug;

	MyMemoryTranslator(int timeoutSeconds, boolean debug) {
		this.timeoutSeconds = timeoutSeconds;
		this.debug = debug;
	}

	@Override
	public CompletableFuture<TranslationResult> translate(String text, String fromLanguage, String toLanguage) {
		// Blank input returns at once without sending any request.
		if (text == null || text.isBlank()) {
			return CompletableFuture.completedFuture(TranslationResult.emptyResult());
		}
		// A missing, blank or "auto" source becomes "autodetect"; a missing target defaults to
		// "ru".
		String from = fromLanguage == null || fromLanguage.isBlank() || fromLanguage.equalsIgnoreCase("auto") ? "autodetect" : fromLanguage;
		String to = toLanguage == null || toLanguage.isBlank() ? "ru" : toLanguage;
		// A zero or negative setting is raised to one second.
		Duration timeout = Duration.ofSeconds(Math.max(timeoutSeconds, 1));
		// The pair is encoded as one value, so "en|de" becomes "en%7Cde" in the query.
		URI uri = URI.create(ENDPOINT + "?q=" + URLEncoder.encode(text, StandardCharsets.UTF_8)
			+ "&langpair=" + URLEncoder.encode(from + "|" + to, StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder(uri).timeout(timeout).header("Accept", "application/json").GET().build();
		return HttpFetcher.fetchAsync(HTTP_CLIENT, request, timeout, MAX_RESPONSE_BYTES).handle((response, error) -> {
			if (error != null) {
				// Async stages wrap the real failure in CompletionException; unwrapping it lets
				// the timeout check see the actual exception type.
				Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
				if (debug) {
					LOGGER.warn("Custom Chat MyMemory request failed: {}", cause.getClass().getSimpleName());
				}
				return cause instanceof TimeoutException || cause instanceof java.net.http.HttpTimeoutException
					? TranslationResult.timeout()
					: TranslationResult.serviceUnavailable();
			}
			// The caller's original source language, not the normalized "autodetect", goes to the
			// same-message check.
			return parseResponse(response.statusCode(), response.body(), text, fromLanguage, to);
		});
	}

	private TranslationResult parseResponse(int httpStatus, String body, String original, String from, String to) {
		try {
			JsonElement element = JsonParser.parseString(body);
			if (!element.isJsonObject()) {
				return TranslationResult.invalidResponse();
			}
			JsonObject json = element.getAsJsonObject();
			// The JSON's own status wins when present, so a 200 reply carrying responseStatus 403
			// still counts as a failure.
			int status = json.has("responseStatus") ? json.get("responseStatus").getAsInt() : httpStatus;
			String details = json.has("responseDetails") && json.get("responseDetails").isJsonPrimitive()
				? json.get("responseDetails").getAsString() : "";
			// A 429 status or details mentioning free translations mean the quota is spent; this
			// is checked before the general status check.
			if (httpStatus == 429 || status == 429 || details.toLowerCase(Locale.ROOT).contains("free translations")) {
				return TranslationResult.rateLimited();
			}
			if (status != 200 || !json.has("responseData") || !json.get("responseData").isJsonObject()) {
				if (debug) {
					LOGGER.warn("Custom Chat MyMemory answered {}: {}", status, details);
				}
				return TranslationResult.serviceUnavailable();
			}
			JsonElement translated = json.getAsJsonObject("responseData").get("translatedText");
			String text = translated == null || !translated.isJsonPrimitive() ? "" : translated.getAsString().trim();
			if (text.isBlank()) {
				return TranslationResult.emptyResult();
			}
			// When the service echoes the input back, the result is reported as unchanged.
			if (ChatText.isSameMessage(original, text, from, to)) {
				return TranslationResult.unchangedResult();
			}
			return TranslationResult.ofText(text);
		} catch (RuntimeException exception) {
			if (debug) {
				LOGGER.warn("Failed to parse MyMemory response: {}", exception.getClass().getSimpleName());
			}
			return TranslationResult.invalidResponse();
		}
	}
}
