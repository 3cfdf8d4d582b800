/*
 * Picks the texture to draw for a chat theme: a theme-specific variant under
 * textures/themes/<theme id>/ when it exists, otherwise the default texture, otherwise null. A
 * properties file in the mod namespace maps readable paths to stored paths. It is parsed once per
 * resource manager into a forward map and a reverse map. Resolved results are memoized per theme
 * id and default texture and are dropped when the resource manager instance changes. All cache
 * updates run under the class lock, and clearCache resets everything.
 */
package ru.renvovio.customchat.layout;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2960;
import ru.renvovio.customchat.client.config.ChatInputStyle;
import ru.renvovio.customchat.client.config.ConfigHolder;

public final class TextureResolver {
	private static final String MOD_ID = "custom-chat";
	private static final String TEXTURES_PREFIX = "textures/";
	private static final String THEME_TEXTURES_PREFIX = "textures/themes/";
	private static final class_2960 PROTECTED_TEXTURE_MAP = class_2960.method_60655(MOD_ID, "theme-texture-map.properties");

	/**
	 * Resource manager the two path maps were read from; it is compared by identity to detect
	 * reloads.
	 */
	private static volatile net.minecraft.class_3300 cachedResourceManager = null;
	private static volatile java.util.Map<String, String> cachedProtectedPaths = java.util.Collections.emptyMap();
	private static volatile java.util.Map<String, String> cachedOriginalPaths = java.util.Collections.emptyMap();
	private static volatile net.minecraft.class_3300 cachedResolvedResourceManager = null;
	/**
	 * Replaced by a new copy on every insert rather than mutated, so a reference already read
	 * never changes underneath its holder.
	 */
	private static volatile java.util.Map<CacheKey, class_2960> cachedResolvedTextures = java.util.Collections.emptyMap();


	private TextureResolver() {
	}

	public static synchronized void clearCache() {
		cachedResourceManager = null;
		cachedProtectedPaths = java.util.Collections.emptyMap();
		cachedOriginalPaths = java.util.Collections.emptyMap();
		cachedResolvedResourceManager = null;
		cachedResolvedTextures = java.util.Collections.emptyMap();
	}

	public static class_2960 resolveTexture(net.minecraft.class_3300 resourceManager, class_2960 defaultTexture) {
		var settings = ConfigHolder.current();
		return resolveThemeTexture(resourceManager, settings.resolveTheme(), defaultTexture);
	}

	public static class_2960 resolveThemeTexture(net.minecraft.class_3300 resourceManager, ChatInputStyle theme, class_2960 defaultTexture) {
		return resolveCachedTexture(resourceManager, theme, defaultTexture);
	}

	private static synchronized class_2960 resolveCachedTexture(net.minecraft.class_3300 resourceManager, ChatInputStyle theme, class_2960 defaultTexture) {
		// Identity comparison: a new resource manager instance discards every memoized result.
		if (resourceManager != cachedResolvedResourceManager) {
			cachedResolvedResourceManager = resourceManager;
			cachedResolvedTextures = java.util.Collections.emptyMap();
		}

		var cacheKey = new CacheKey(theme.id, defaultTexture);
		var cached = cachedResolvedTextures;
		// containsKey is used rather than a null check on get, because a null result (no texture
		// found) is cached too.
		if (cached.containsKey(cacheKey)) {
			return cached.get(cacheKey);
		}

		var resolved = resolveWithFallback(resourceManager, theme, defaultTexture);
		var next = new java.util.HashMap<>(cached);
		next.put(cacheKey, resolved);
		cachedResolvedTextures = next;
		return resolved;
	}

	private static class_2960 resolveWithFallback(net.minecraft.class_3300 resourceManager, ChatInputStyle theme, class_2960 defaultTexture) {
		class_2960 protectedTexture = resolveProtectedTexture(resourceManager, theme, defaultTexture);
		if (protectedTexture != null && textureExists(resourceManager, protectedTexture)) {
			return protectedTexture;
		}

		// Null when neither the theme variant nor the default exists, or when the resource manager
		// is null.
		return textureExists(resourceManager, defaultTexture) ? defaultTexture : null;
	}

	private static class_2960 resolveProtectedTexture(net.minecraft.class_3300 resourceManager, ChatInputStyle theme, class_2960 texture) {
		boolean customNamespace = MOD_ID.equals(texture.method_12836());
		if (!customNamespace) {
			return null;
		}

		String protectedPath = resolveProtectedPath(resourceManager, texture.method_12832());
		// Example with no mapping lines: custom-chat:textures/chat.png becomes
		// textures/themes/dark/chat.png for theme "dark". Paths outside textures/, or already
		// under textures/themes/, get no variant. With the line "textures/chat.png=x.png", the
		// input x.png is first turned back into textures/chat.png, and the theme path is then
		// mapped forward if it has its own line.
		if (!protectedPath.startsWith(TEXTURES_PREFIX) || protectedPath.startsWith(THEME_TEXTURES_PREFIX)) {
			return null;
		}

		String alternatePath = THEME_TEXTURES_PREFIX + theme.id + "/" + protectedPath.substring(TEXTURES_PREFIX.length());
		return class_2960.method_60655(MOD_ID, resolvePath(resourceManager, alternatePath));
	}

	private static boolean textureExists(net.minecraft.class_3300 resourceManager, class_2960 texture) {
		if (resourceManager == null) {
			return false;
		}

		try {
			// Any exception from the lookup counts as a missing texture.
			return resourceManager.method_14486(texture).isPresent();
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Reverse lookup turns a stored path back into its readable key; unmapped paths pass through
	 * unchanged.
	 */
	private static String resolveProtectedPath(net.minecraft.class_3300 resourceManager, String originalPath) {
		return originalPaths(resourceManager).getOrDefault(originalPath, originalPath);
	}

	/**
	 * Forward lookup from readable key to stored path; unmapped paths pass through unchanged.
	 */
	private static String resolvePath(net.minecraft.class_3300 resourceManager, String protectedPath) {
		return protectedPaths(resourceManager).getOrDefault(protectedPath, protectedPath);
	}

	private static java.util.Map<String, String> protectedPaths(net.minecraft.class_3300 resourceManager) {
		loadMappings(resourceManager);
		return cachedProtectedPaths;
	}

	private static java.util.Map<String, String> originalPaths(net.minecraft.class_3300 resourceManager) {
		loadMappings(resourceManager);
		return cachedOriginalPaths;
	}

	// Reloads the path mappings (and their reverse) whenever the resource manager changes
	private static synchronized void loadMappings(net.minecraft.class_3300 resourceManager) {
		if (resourceManager == cachedResourceManager) {
			return;
		}

		var protectedPaths = readMappings(resourceManager);
		var originalPaths = new java.util.LinkedHashMap<String, String>();
		// When two keys map to the same value, the later line in the file wins in the reverse map.
		for (var entry : protectedPaths.entrySet()) {
			originalPaths.put(entry.getValue(), entry.getKey());
		}

		cachedResourceManager = resourceManager;
		cachedProtectedPaths = protectedPaths;
		cachedOriginalPaths = originalPaths;
	}

	private static java.util.Map<String, String> readMappings(net.minecraft.class_3300 resourceManager) {
		if (resourceManager == null) {
			return java.util.Collections.emptyMap();
		}

		var resource = resourceManager.method_14486(PROTECTED_TEXTURE_MAP);
		if (resource.isEmpty()) {
			return java.util.Collections.emptyMap();
		}

		try (var input = resource.get().method_14482(); var reader = new java.io.InputStreamReader(input, StandardCharsets.UTF_8)) {
			var mappings = new java.util.LinkedHashMap<String, String>();
			var line = new StringBuilder();
			int value;
			// Splits on '\n' and drops every '\r', so both LF and CRLF files parse; a last line
			// without a newline is handled after the loop.
			while ((value = reader.read()) >= 0) {
				char character = (char)value;
				if (character == '\n') {
					parseLine(line.toString(), mappings);
					line.setLength(0);
				} else if (character != '\r') {
					line.append(character);
				}
			}

			if (!line.isEmpty()) {
				parseLine(line.toString(), mappings);
			}
			return mappings;
		} catch (Exception ignored) {
			return java.util.Collections.emptyMap();
		}
	}

	// Parses a "key=value" line; blank lines and '#' comments are skipped
	private static void parseLine(String line, java.util.Map<String, String> mappings) {
		var trimmed = line.trim();
		if (trimmed.isEmpty() || trimmed.startsWith("#")) {
			return;
		}

		int separator = trimmed.indexOf('=');
		// Rejects a line with no '=', an empty key ("=x") or an empty value ("x="). Key and value
		// are not trimmed separately, so "a = b" maps "a " to " b".
		if (separator <= 0 || separator == trimmed.length() - 1) {
			return;
		}

		mappings.put(trimmed.substring(0, separator), trimmed.substring(separator + 1));
	}

	/**
	 * Memo key made of theme id and default texture, compared by value.
	 */
	private static final class CacheKey {
		private final String themeId;
		private final class_2960 defaultTexture;

		private CacheKey(String themeId, class_2960 defaultTexture) {
			this.themeId = themeId;
			this.defaultTexture = defaultTexture;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof CacheKey)) {
				return false;
			}
			var key = (CacheKey)other;
			return java.util.Objects.equals(this.themeId, key.themeId) && java.util.Objects.equals(this.defaultTexture, key.defaultTexture);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(this.themeId, this.defaultTexture);
		}
	}
}
