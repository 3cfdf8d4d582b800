/*
 * Translates chat text through a configured provider and caches successful results. translate
 * normalizes the input, splits off a prefix and resolves the provider and languages from settings.
 * It answers configuration errors and cache hits at once, and otherwise asks a provider. The
 * returned future turns unchanged or exceptional outcomes into failed results and re-attaches the
 * prefix. The cache is a shared LinkedHashMap guarded by its own monitor, and its keys hold hashes
 * of the text and of the LibreTranslate credentials rather than the raw values.
 */
package ru.renvovio.customchat.layout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.renvovio.customchat.client.config.ChatSettings;
import ru.renvovio.customchat.client.config.ConfigHolder;

public final class TranslationService {
	private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");
	private static final int MAX_TEXT_CHARS = 4096;
	// Access-ordered LRU cache bounded by the configured cache size
	private static final java.util.Map<String, TranslationResult> CACHE = new java.util.LinkedHashMap<String, TranslationResult>(16, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry<String, TranslationResult> entry) {
			// The limit is read from the live config at every insert.
			return size() > ConfigHolder.current().clampedTranslationCacheSize();
		}
	};

	private TranslationService() {
	}

	public static void clearCache() {
		synchronized (CACHE) {
			CACHE.clear();
		}
	}

	public static CompletableFuture<TranslationResult> translate(String text, String defaultFromLanguage, String defaultToLanguage) {
		var settings = ConfigHolder.settings();
		// Strips the same two-character sequence that buildCacheKey puts between endpoint and API
		// key.
		var original = text == null ? "" : text.replace("\uFFFD\uFFFD", "");
		var normalizedOriginal = truncate(original, MAX_TEXT_CHARS);
		if (!settings.translationEnabled) {
			return RemoteTranslator.translate(normalizedOriginal, defaultFromLanguage, defaultToLanguage);
		}
		// Only the body is translated; withPrefix adds the prefix back after a translation or a
		// cache hit.
		var prefixed = ChatText.parsePrefix(normalizedOriginal);
		var body = truncate(prefixed.body, MAX_TEXT_CHARS);
		if (body.isBlank()) {
			return CompletableFuture.completedFuture(TranslationResult.emptyResult());
		}
		var provider = resolveProvider(settings);
		// Source fallback: the caller's language is used only in advanced mode, otherwise "auto".
		// A blank value falls back to the configured source language and then to "auto", and the
		// result is finally passed with the body to ChatText.resolveLanguage.
		var from = settings.translationAdvancedSettings
			? ChatSettings.normalizeLanguage(defaultFromLanguage)
			: "auto";
		if (from.isBlank()) {
			from = ChatSettings.normalizeLanguage(settings.translationSourceLanguage);
		}
		if (from.isBlank()) {
			from = "auto";
		}
		from = ChatText.resolveLanguage(from, body);
		// Target fallback: the caller's language, then the configured target, then "ru".
		var to = ChatSettings.normalizeLanguage(defaultToLanguage);
		if (to.isBlank()) {
			to = ChatSettings.normalizeLanguage(settings.translationTargetLanguage);
		}
		if (to.isBlank()) {
			to = "ru";
		}
		var preflight = checkProviderError(settings, provider);
		if (preflight != null) {
			return CompletableFuture.completedFuture(preflight);
		}
		// These copies exist because from and to are reassigned above, and the lambdas below need
		// effectively final variables.
		var effectiveFrom = from;
		var effectiveTo = to;
		var cacheKey = buildCacheKey(provider, settings, effectiveFrom, effectiveTo, body);
		if (settings.translationCache) {
			synchronized (CACHE) {
				var cached = CACHE.get(cacheKey);
				if (cached != null) {
					if (settings.debugTranslation) {
						LOGGER.info("Custom Chat translation cache hit provider={} source={} target={}", provider, effectiveFrom, effectiveTo);
					}
					// Cached entries hold the body's translation without a prefix, so one entry
					// serves any prefix.
					return CompletableFuture.completedFuture(withPrefix(cached, prefixed.prefix));
				}
			}
		}
		CompletableFuture<TranslationResult> future;
		try {
			future = requestTranslation(provider, settings, body, effectiveFrom, effectiveTo);
		} catch (Exception ex) {
			if (settings.debugTranslation) {
				LOGGER.warn("Custom Chat translation provider failed before starting: {}", ex.getClass().getSimpleName());
			}
			// A provider that throws while starting yields a failed result instead of an
			// exceptional future.
			future = CompletableFuture.completedFuture(TranslationResult.failed());
		}
		return future.thenApply(result -> {
			var normalized = markUnchanged(result, body, effectiveFrom, effectiveTo);
			// Only successes are cached, so failures and unchanged results are retried on the next
			// call.
			if (normalized.isSuccess() && settings.translationCache) {
				synchronized (CACHE) {
					CACHE.put(cacheKey, normalized);
				}
			}
			return withPrefix(normalized, prefixed.prefix);
		}).exceptionally(ex -> {
			if (settings.debugTranslation) {
				LOGGER.warn("Custom Chat translation failed unexpectedly: {}", ex.getClass().getSimpleName());
			}
			return TranslationResult.failed();
		});
	}

	/**
	 * Returns the message key explaining why translation is unavailable, or null when it can be
	 * used; unlike checkProviderError, it also checks translationEnabled.
	 */
	public static String getDisabledReason(ChatSettings settings) {
		var provider = resolveProvider(settings);
		if (!settings.translationEnabled) {
			return "screen.custom_chat.translation.disabled";
		}
		if (provider.equals("disabled")) {
			return "screen.custom_chat.translation.disabled";
		}
		if (provider.equals("libretranslate_compatible") && !LibreTranslateTranslator.isEndpointConfigured(settings.translationLibreTranslateEndpoint)) {
			return "screen.custom_chat.translation.endpoint_missing";
		}
		return null;
	}

	private static TranslationResult markUnchanged(TranslationResult result, String original, String from, String to) {
		if (!result.isSuccess()) {
			return result;
		}
		// A reply that ChatText.isSameMessage judges equal to the input becomes unchangedResult,
		// which counts as a failure.
		return ChatText.isSameMessage(original, result.translatedText, from, to)
			? TranslationResult.unchangedResult()
			: result;
	}

	private static TranslationResult withPrefix(TranslationResult result, String prefix) {
		if (!result.isSuccess() || prefix.isEmpty()) {
			return result;
		}
		return TranslationResult.ofText(prefix + result.translatedText);
	}

	private static CompletableFuture<TranslationResult> requestTranslation(String provider, ChatSettings settings, String text, String from, String to) {
		return switch (provider) {
			case "mymemory" -> new MyMemoryTranslator(settings.clampedTranslationTimeoutSeconds(), settings.debugTranslation)
				.translate(text, from, to);
			case "libretranslate_compatible" -> new LibreTranslateTranslator(settings.translationLibreTranslateEndpoint, settings.translationLibreTranslateApiKey, settings.clampedTranslationTimeoutSeconds(), settings.debugTranslation)
				.translate(text, from, to);
			default -> RemoteTranslator.translate(text, from, to);
		};
	}

	private static String resolveProvider(ChatSettings settings) {
		// Outside advanced mode the provider is always "mymemory".
		return settings.translationAdvancedSettings
			? ChatSettings.normalizeTranslationProvider(settings.translationProvider)
			: "mymemory";
	}

	private static TranslationResult checkProviderError(ChatSettings settings, String provider) {
		if (provider.equals("disabled")) {
			return TranslationResult.disabled();
		}
		if (provider.equals("libretranslate_compatible") && !LibreTranslateTranslator.isEndpointConfigured(settings.translationLibreTranslateEndpoint)) {
			return TranslationResult.endpointMissing();
		}
		return null;
	}

	// The LibreTranslate key includes a hash of endpoint and API key so the secret is never stored in clear
	static String buildCacheKey(String provider, ChatSettings settings, String from, String to, String body) {
		var providerKey = provider;
		if (provider.equals("libretranslate_compatible")) {
			var endpoint = settings.translationLibreTranslateEndpoint == null ? "" : settings.translationLibreTranslateEndpoint.trim();
			var keySource = endpoint + "\uFFFD\uFFFD" + (settings.translationLibreTranslateApiKey == null ? "" : settings.translationLibreTranslateApiKey);
			providerKey = providerKey + ":" + sha256Hex(keySource);
		}
		// Example: provider "mymemory" translating from "auto" to "ru" gives "mymemory|auto|ru|"
		// followed by the 64 hex digits of the body's SHA-256.
		return String.join("|", providerKey, from, to, sha256Hex(body));
	}

	private static String sha256Hex(String value) {
		try {
			var digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			var builder = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking with 255 keeps negative bytes from sign-extending, so each byte prints
				// as exactly two lowercase hex digits.
				builder.append(String.format("%02x", b & 255));
			}
			return builder.toString();
		} catch (Exception ignored) {
			// If SHA-256 cannot be obtained, the hex of String.hashCode is used instead, which is
			// far shorter.
			return Integer.toHexString(value.hashCode());
		}
	}

	private static String truncate(String text, int maxChars) {
		return text.length() <= maxChars ? text : text.substring(0, maxChars);
	}
}
