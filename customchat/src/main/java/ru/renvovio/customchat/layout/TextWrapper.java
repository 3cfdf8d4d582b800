/*
 * Wraps styled text into at most maxLines lines of a given width, after cutting it to
 * maxCharacters characters. truncateText rebuilds the text from its styled segments under a
 * character budget. wrapText then hands the result to the font's line splitter and stops the
 * splitter early with a preallocated exception.
 */
package ru.renvovio.customchat.layout;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2477;
import net.minecraft.class_2583;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

public final class TextWrapper {
	private TextWrapper() {
	}

	public static List<class_5481> wrapText(net.minecraft.class_327 font, class_5348 text, int maxWidth, int maxLines, int maxCharacters) {
		// Zero or negative limits give an empty list without touching the font.
		if (maxLines <= 0 || maxCharacters <= 0) {
			return List.of();
		}

		var trimmed = truncateText(text, maxCharacters);
		var lines = new java.util.ArrayList<class_5481>(Math.min(maxLines, 16));
		var manager = class_2477.method_10517();
		try {
			font.method_27527().method_29971(trimmed, Math.max(maxWidth, 1), class_2583.field_24360, (style, width) -> {
				lines.add(manager.method_30934(style));
				// Abort the line splitting once enough lines have been collected
				if (lines.size() >= maxLines) {
					throw StopSignal.INSTANCE;
				}
			});
		} catch (StopSignal ignored) {
		}
		// Holds fewer than maxLines lines when the text runs out first.
		return lines;
	}

	private static class_5348 truncateText(class_5348 text, int maxCharacters) {
		var parts = new java.util.ArrayList<class_5348>();
		int[] remaining = new int[] {maxCharacters};

		text.method_27658((style, array) -> {
			if (remaining[0] <= 0) {
				return class_5348.field_25309;
			}

			// Budget example: with 5 characters and the segments "abc" and "defg", the first
			// segment is kept whole, the second is cut to "de", and the visit then stops.
			int take = Math.min(array.length(), remaining[0]);
			// Do not cut a surrogate pair in half
			if (take > 0 && take < array.length() && Character.isHighSurrogate(array.charAt(take - 1)) && Character.isLowSurrogate(array.charAt(take))) {
				// The unused character stays in the budget, so a later segment may still use it.
				take--;
			}
			if (take > 0) {
				parts.add(class_5348.method_29431(array.substring(0, take), style));
				remaining[0] -= take;
			}
			return remaining[0] <= 0 ? class_5348.field_25309 : Optional.empty();
		}, class_2583.field_24360);

		return class_5348.method_29432(parts);
	}

	private static final class StopSignal extends RuntimeException {
		private static final StopSignal INSTANCE = new StopSignal();

		private StopSignal() {
			// No message, cause, suppression or stack trace, so the single shared instance is
			// cheap to throw.
			super(null, null, false, false);
		}
	}
}
