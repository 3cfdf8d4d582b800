/*
 * Adds hover tooltips that name player ranks to chat text. decorate flattens a component into
 * non-empty styled segments, optionally finds a sender nickname at the start of the line whose
 * colour maps to a rank, and then rebuilds the text one code point at a time. While rebuilding, it
 * adds a hover to each configured glyph and to each code point inside the nickname span, unless
 * that style already has a hover. Adjacent code points with equal styles are merged into runs.
 * Debug output is de-duplicated by key through one static set shared by every call.
 */
package ru.renvovio.customchat.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renvovio.customchat.client.config.ConfigOptions;
import ru.renvovio.customchat.client.config.RankConfig;
import ru.renvovio.customchat.client.config.RankTooltipsConfigManager;

public final class RankTooltips {
	private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");

	/**
	 * Keys of debug messages already logged, kept in insertion order so that eviction removes the
	 * oldest first.
	 */
	private static final LinkedHashSet<String> DEBUG_MESSAGES = new LinkedHashSet<>();
	/**
	 * Used by the second nickname pattern, which matches lines shaped like "Name » text".
	 */
	private static final String SERVER_SEPARATOR = "\u00bb";
	// Each pattern captures the sender nickname in group 1 at the start of the line.
	private static final List<Pattern> NICKNAME_PATTERNS = List.of(
		Pattern.compile("^<([A-Za-z0-9_]{3,16})>\\s+"),
		Pattern.compile("^([A-Za-z0-9_]{3,16})\\s+" + SERVER_SEPARATOR + "\\s+"),
		Pattern.compile("^(?:\\[[^\\]\\r\\n]{1,32}]\\s*)+([A-Za-z0-9_]{3,16}):\\s+"),
		Pattern.compile("^([A-Za-z0-9_]{3,16}):\\s+"));

	/**
	 * Length limit for text written into debug keys and messages.
	 */
	private static final int DEBUG_TEXT_CHARS = 160;
	private static final int MAX_DEBUG_MESSAGES = 256;

	private RankTooltips() {
	}

	public static class_2561 decorate(class_2561 source, String context) {
		ConfigOptions options = RankTooltipsConfigManager.options();

		if (!options.isEnabled()) {
			return source.method_27661();
		}

		RankConfig rankConfig = RankTooltipsConfigManager.rankConfig(context);

		if (rankConfig == null || !rankConfig.isActive()) {
			debugLog("missing-context|" + context, () -> missingContextMessage(context));

			return source.method_27661();
		}

		// The list is empty when every part of the source has empty text, and then there is
		// nothing to decorate.
		List<StyledText> segments = collectSegments(source);

		if (segments.isEmpty()) {
			return source.method_27661();
		}

		StringBuilder plainText = new StringBuilder();

		for (StyledText segment : segments) {
			plainText.append(segment.text);
		}

		String rawText = plainText.toString();
		// The key includes the hash of the text, so each distinct text is logged once per context,
		// apart from hash collisions.
		debugLog("scan|" + context + "|" + Integer.toHexString(rawText.hashCode()),
			() -> "Rank tooltip scan context='" + context + "' textLength=" + rawText.length());

		RankSpan nicknameSpan = options.isNicknameTooltipEnabled()
			? findNicknameRank(rawText, segments, rankConfig)
			: null;

		return buildRankText(segments, context, rankConfig, nicknameSpan, options.isGlyphTooltipEnabled());
	}

	/**
	 * The visitor returns Optional.empty() so the walk continues through every part. Empty strings
	 * are skipped, which keeps the segment offsets aligned with the concatenated plain text.
	 */
	private static List<StyledText> collectSegments(class_2561 source) {
		final List<StyledText> segments = new ArrayList<>();

		source.method_27658((style, value) -> {
			if (!value.isEmpty()) {
				segments.add(new StyledText(value, style));
			}

			return Optional.empty();
		}, class_2583.field_24360);

		return segments;
	}

	/**
	 * offset is the char index of the current segment within the concatenated text. start and end
	 * cover one code point, so a surrogate pair at offset 5 gives 5..6. A nickname hover is
	 * applied only when the whole code point lies inside the span.
	 */
	private static class_5250 buildRankText(
		List<StyledText> segments,
		String context,
		RankConfig rankConfig,
		RankSpan nicknameSpan,
		boolean glyphTooltipsEnabled) {
		class_5250 result = class_2561.method_43473();
		List<StyledRun> runs = new ArrayList<>();
		Map<String, String> glyphRanks = rankConfig.glyphRanks();
		int offset = 0;

		for (StyledText segment : segments) {
			for (int index = 0; index < segment.text.length();) {
				int codePoint = segment.text.codePointAt(index);
				String glyph = new String(Character.toChars(codePoint));
				int start = offset + index;
				int end = start + glyph.length() - 1;
				class_2583 style = segment.style;

				// The glyph check runs before the nickname check. If a glyph hover is applied, the
				// nickname step then sees an existing hover in applyHoverStyle and skips.
				String rankByGlyph = glyphTooltipsEnabled ? glyphRanks.get(glyph) : null;

				if (rankByGlyph != null) {
					String rankName = rankByGlyph;
					debugLog("glyph-found|" + context + "|" + glyph + "|" + rankName,
						() -> "Rank tooltip glyph found context='" + context + "' glyph='" + sanitizeForLog(glyph) + "' rank='" + rankName + "'");

					class_2561 hover = class_2561.method_43470(rankName);

					style = applyHoverStyle(
						style,
						hover,
						"glyph-hover|" + context + "|" + glyph + "|" + rankName,
						() -> "Applied rank tooltip context='" + context + "' glyph='" + sanitizeForLog(glyph) + "' rank='" + rankName + "'",
						() -> "Skipped rank tooltip context='" + context + "' glyph='" + sanitizeForLog(glyph) + "' rank='" + rankName
							+ "': existing server HoverEvent is present.");
				}

				if (nicknameSpan != null && start >= nicknameSpan.start && end <= nicknameSpan.endInclusive) {
					class_2561 hover = class_2561.method_43469("text.custom_chat.rank_tooltip.nickname", nicknameSpan.rankName);

					RankSpan span = nicknameSpan;
					style = applyHoverStyle(
						style,
						hover,
						"nickname-hover|" + context + "|" + nicknameSpan.start + ".." + nicknameSpan.endInclusive + "|" + nicknameSpan.rankName,
						() -> "Applied nickname rank tooltip context='" + context + "' rank='" + span.rankName + "'",
						() -> "Skipped nickname rank tooltip context='" + context + "' rank='" + span.rankName
							+ "': existing server HoverEvent is present.");
				}

				appendToLastSegment(runs, glyph, style);
				index += Character.charCount(codePoint);
			}

			offset += segment.text.length();
		}

		// Each merged run becomes one literal child of an initially empty root component.
		for (StyledRun run : runs) {
			result.method_10852(class_2561.method_43470(run.text.toString()).method_10862(run.style));
		}

		return result;
	}

	/**
	 * If the style already has a hover (method_10969 is non-null), the style is returned
	 * unchanged. The "skip-" prefix keeps skipped and applied messages under separate debug keys.
	 */
	private static class_2583 applyHoverStyle(class_2583 style, class_2561 hover, String debugKey, Supplier<String> applied, Supplier<String> skipped) {
		if (style.method_10969() != null) {
			debugLog("skip-" + debugKey, skipped);

			return style;
		}

		debugLog(debugKey, applied);

		return style.method_10949(new class_2568.class_10613(hover));
	}

	/**
	 * Styles are compared with Objects.equals, so consecutive code points with equal styles share
	 * a single run and component.
	 */
	private static void appendToLastSegment(List<StyledRun> runs, String text, class_2583 style) {
		StyledRun last = runs.isEmpty() ? null : runs.get(runs.size() - 1);

		if (last != null && Objects.equals(last.style, style)) {
			last.text.append(text);
		} else {
			runs.add(new StyledRun(text, style));
		}
	}

	/**
	 * Returns null when there are no nickname ranks, no pattern matches, the match overlaps a
	 * server hover, no overlapping segment has a colour, or the "#RRGGBB" colour has no rank.
	 */
	private static RankSpan findNicknameRank(String text, List<StyledText> segments, RankConfig rankConfig) {
		if (rankConfig.nicknameRanks().isEmpty()) {
			return null;
		}

		TextRange range = matchNicknameRange(text);

		if (range == null) {
			return null;
		}

		if (overlapsServerHover(segments, range)) {
			debugLog("nickname-existing-hover|" + truncate(text, DEBUG_TEXT_CHARS) + "|" + range.start + ".." + range.endInclusive,
				() -> "Skipped nickname rank tooltip: nickname already has a server HoverEvent.");

			return null;
		}

		String colorHex = colorHexAt(segments, range);

		if (colorHex == null) {
			return null;
		}

		String rankName = rankConfig.nicknameRanks().get(colorHex);

		return rankName == null ? null : new RankSpan(range.start, range.endInclusive, rankName);
	}

	/**
	 * Patterns are tried in list order and the first match at index 0 wins. For "[VIP] Steve: hi",
	 * the third pattern matches and group 1 gives the range 6..10, with an inclusive end hence
	 * end(1) - 1.
	 */
	private static TextRange matchNicknameRange(String text) {
		for (Pattern pattern : NICKNAME_PATTERNS) {
			Matcher matcher = pattern.matcher(text);

			if (matcher.find() && matcher.start() == 0 && matcher.start(1) >= 0) {
				return new TextRange(matcher.start(1), matcher.end(1) - 1);
			}
		}

		return null;
	}

	/**
	 * True if any segment touching the range carries a hover, even when it covers only part of the
	 * nickname.
	 */
	private static boolean overlapsServerHover(List<StyledText> segments, TextRange range) {
		int offset = 0;

		for (StyledText segment : segments) {
			TextRange segmentRange = new TextRange(offset, offset + segment.text.length() - 1);

			if (rangesOverlap(segmentRange, range) && segment.style.method_10969() != null) {
				return true;
			}

			offset += segment.text.length();
		}

		return false;
	}

	/**
	 * Uses the first segment that overlaps the range and has a colour, so uncoloured leading parts
	 * are skipped. The value is masked to 24 bits and formatted upper-case, so 0xFF5555 gives
	 * "#FF5555".
	 */
	private static String colorHexAt(List<StyledText> segments, TextRange range) {
		int offset = 0;

		for (StyledText segment : segments) {
			TextRange segmentRange = new TextRange(offset, offset + segment.text.length() - 1);
			class_5251 color = segment.style.method_10973();

			if (rangesOverlap(segmentRange, range) && color != null) {
				return String.format("#%06X", color.method_27716() & 0xFFFFFF);
			}

			offset += segment.text.length();
		}

		return null;
	}

	/**
	 * Both ranges have inclusive ends. For example, 0..4 and 4..9 overlap, while 0..3 and 4..9 do
	 * not.
	 */
	private static boolean rangesOverlap(TextRange first, TextRange second) {
		return first.start <= second.endInclusive && second.start <= first.endInclusive;
	}

	/**
	 * The message supplier runs only when debug logging is on and the key is new.
	 */
	private static void debugLog(String key, Supplier<String> message) {
		if (!RankTooltipsConfigManager.options().isDebugLogging()) {
			return;
		}

		// Each key is logged once; the oldest keys are evicted past the limit.
		if (DEBUG_MESSAGES.add(key)) {
			// Removes keys from the front of the set, oldest first, until the set holds at most
			// MAX_DEBUG_MESSAGES. The key just added is last, so it is kept.
			while (DEBUG_MESSAGES.size() > MAX_DEBUG_MESSAGES) {
				Iterator<String> iterator = DEBUG_MESSAGES.iterator();

				if (!iterator.hasNext()) {
					break;
				}

				iterator.next();
				iterator.remove();
			}
			LOGGER.info(message.get());
		}
	}

	/**
	 * Line breaks become spaces so that each debug message stays on one log line.
	 */
	private static String sanitizeForLog(String value) {
		return truncate(value.replace('\n', ' ').replace('\r', ' '), DEBUG_TEXT_CHARS);
	}

	/**
	 * Cuts by UTF-16 chars and returns shorter strings unchanged.
	 */
	private static String truncate(String value, int limit) {
		if (value.length() <= limit) {
			return value;
		}

		return value.substring(0, limit);
	}

	private static String missingContextMessage(String context) {
		return "Rank tooltip scan context='" + context + "': no glyph or nickname mappings found.";
	}

	private static final class StyledText {
		private final String text;
		private final class_2583 style;

		private StyledText(String text, class_2583 style) {
			this.text = text;
			this.style = style;
		}
	}

	/**
	 * Inclusive char indices into the concatenated plain text, plus the rank shown in the nickname
	 * hover.
	 */
	private static final class RankSpan {
		private final int start;
		private final int endInclusive;
		private final String rankName;

		private RankSpan(int start, int endInclusive, String rankName) {
			this.start = start;
			this.endInclusive = endInclusive;
			this.rankName = rankName;
		}
	}

	/**
	 * A mutable buffer, so appendToLastSegment can extend the last run in place.
	 */
	private static final class StyledRun {
		private final StringBuilder text;
		private final class_2583 style;

		private StyledRun(String text, class_2583 style) {
			this.text = new StringBuilder(text);
			this.style = style;
		}
	}

	private static final class TextRange {
		private final int start;
		private final int endInclusive;

		private TextRange(int start, int endInclusive) {
			this.start = start;
			this.endInclusive = endInclusive;
		}
	}
}
