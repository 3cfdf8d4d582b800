/*
 * Rebuilds a chat text so that configured glyphs and the sender's nickname show a rank tooltip on
 * hover. enhance checks the global and per-context config, flattens the text into styled segments,
 * joins them into one plain string, and may match a nickname at its start and map that nickname's
 * colour to a rank. rebuild then walks every code point, layers hovers onto the styles and merges
 * neighbouring pieces whose styles are equal. Each early exit returns method_27661 of the input
 * instead. Debug logging goes through debugOnce, which shares one bounded set of already-logged
 * keys across all calls.
 */
package ru.renvovio.customchat.client.chat

import java.util.Optional

import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_5250
import net.minecraft.class_5348

import org.slf4j.LoggerFactory

import ru.renvovio.customchat.client.config.RankTooltipContextConfig
import ru.renvovio.customchat.client.config.RankTooltipsConfigManager

object RankTooltipEnhancer {
	private val logger = LoggerFactory.getLogger("Custom Chat")
	/**
	 * Keys already logged by debugOnce; insertion order lets the oldest key be evicted first.
	 */
	private val debugMessages = LinkedHashSet<String>()

	/*
	 * Supported chat formats:
	 *
	 * <Nick> <message>
	 * [prefix] Nick: <message>
	 * Nick: <message>
	 * Nick » <message>
	 *
	 * This is a small fallback for plain chat lines.
	 */
	private val NICKNAME_PATTERNS = listOf(
		Regex("""^<([A-Za-z0-9_]{3,16})>\s+"""),
		Regex("""^([A-Za-z0-9_]{3,16})\s+»\s+"""),
		Regex("""^(?:\[[^\]\r\n]{1,32}]\s*)+([A-Za-z0-9_]{3,16}):\s+"""),
		Regex("""^([A-Za-z0-9_]{3,16}):\s+""")
	)

	fun enhance(text: class_2561, contextId: String): class_2561 {
		val config = RankTooltipsConfigManager.config
		if (!config.enabled) {
			return text.method_27661()
		}

		val contextConfig = RankTooltipsConfigManager.contextConfig(contextId)
		if (contextConfig == null || !contextConfig.hasAnyMappings()) {
			debugOnce("missing-context|$contextId") {
				"Rank tooltip scan context='$contextId': no glyph or nickname mappings found."
			}
			return text.method_27661()
		}

		// flatten drops empty strings, so an empty list means there is nothing to decorate.
		val segments = flatten(text)
		if (segments.isEmpty()) {
			return text.method_27661()
		}

		// Offsets in plainText line up with segment offsets because both concatenate the segment
		// texts in the same order; nickname ranges are indices into this string.
		val plainText = segments.joinToString("") { it.text }
		debugOnce("scan|$contextId|${plainText.take(DEBUG_TEXT_CHARS)}") {
			"Rank tooltip scan context='$contextId' text='${sanitizeLogValue(plainText)}'"
		}

		val nicknameTooltip = if (config.showOnPlayerNames) {
			nicknameTooltip(plainText, segments, contextConfig)
		} else {
			null
		}

		return rebuild(segments, contextId, contextConfig, nicknameTooltip)
	}

	private data class StyledSegment(
		val text: String,
		val style: class_2583
	)

	private data class NicknameTooltip(
		val range: IntRange,
		val rankName: String
	)

	/**
	 * Each style and string pair visited by method_27658 becomes one segment, in visiting order;
	 * empty strings are skipped.
	 */
	private fun flatten(text: class_2561): List<StyledSegment> {
		val segments = ArrayList<StyledSegment>()

		text.method_27658(object : class_5348.class_5246<Unit> {
			override fun accept(style: class_2583, value: String): Optional<Unit> {
				if (value.isNotEmpty()) {
					segments += StyledSegment(value, style)
				}
				// Returning Optional.empty() keeps the traversal active.
				return Optional.empty()
			}
		}, class_2583.field_24360)

		return segments
	}

	/**
	 * Code points are iterated so that a surrogate pair is looked up as one glyph key, while
	 * offset counts UTF-16 chars to match the regex ranges. For example, with segments "ab" and
	 * "🙂x", the emoji gets start 2 and endExclusive 4.
	 */
	private fun rebuild(
		segments: List<StyledSegment>,
		contextId: String,
		contextConfig: RankTooltipContextConfig,
		nicknameTooltip: NicknameTooltip?
	): class_5250 {
		val root = class_2561.method_43473()
		val pieces = ArrayList<Piece>()
		var offset = 0

		segments.forEach { segment ->
			var index = 0
			while (index < segment.text.length) {
				val codePoint = segment.text.codePointAt(index)
				val glyph = String(Character.toChars(codePoint))
				val start = offset + index
				val endExclusive = start + glyph.length
				var style: class_2583 = segment.style

				val glyphRankName = if (RankTooltipsConfigManager.config.showOnGlyphs) {
					contextConfig.glyphTooltips[glyph]
				} else {
					null
				}
				// The glyph hover is applied first, so a mapped glyph inside the nickname keeps
				// its own tooltip and withLocalRankHover skips the nickname hover there.
				if (glyphRankName != null) {
					debugOnce("glyph-found|$contextId|$glyph|$glyphRankName") {
						"Rank tooltip glyph found context='$contextId' glyph='${sanitizeLogValue(glyph)}' rank='$glyphRankName'"
					}
					style = withLocalRankHover(
						style = style,
						hoverText = class_2561.method_43470(glyphRankName),
						debugKey = "glyph-hover|$contextId|$glyph|$glyphRankName",
						debugMessage = {
							"Applied rank tooltip context='$contextId' glyph='${sanitizeLogValue(glyph)}' rank='$glyphRankName'"
						},
						skipDebugMessage = {
							"Skipped rank tooltip context='$contextId' glyph='${sanitizeLogValue(glyph)}' rank='$glyphRankName': existing server HoverEvent is present."
						}
					)
				}

				// The whole glyph must fall inside the inclusive nickname range; endExclusive - 1
				// is its last char index.
				if (nicknameTooltip != null && start >= nicknameTooltip.range.first && endExclusive - 1 <= nicknameTooltip.range.last) {
					style = withLocalRankHover(
						style = style,
						hoverText = class_2561.method_43470("Rank: ${nicknameTooltip.rankName}"),
						debugKey = "nickname-hover|$contextId|${nicknameTooltip.range}|${nicknameTooltip.rankName}",
						debugMessage = {
							"Applied nickname rank tooltip context='$contextId' rank='${nicknameTooltip.rankName}'"
						},
						skipDebugMessage = {
							"Skipped nickname rank tooltip context='$contextId' rank='${nicknameTooltip.rankName}': existing server HoverEvent is present."
						}
					)
				}

				addPiece(pieces, glyph, style)
				index += Character.charCount(codePoint)
			}
			offset += segment.text.length
		}

		pieces.forEach { piece ->
			root.method_10852(class_2561.method_43470(piece.text).method_10862(piece.style))
		}
		return root
	}

	/**
	 * A style with a non-null method_10969 counts as already having a hover, and it is returned
	 * unchanged so that hover is never replaced.
	 */
	private fun withLocalRankHover(
		style: class_2583,
		hoverText: class_2561,
		debugKey: String,
		debugMessage: () -> String,
		skipDebugMessage: () -> String
	): class_2583 {
		if (style.method_10969() != null) {
			debugOnce("skip-$debugKey", skipDebugMessage)
			return style
		}

		debugOnce(debugKey, debugMessage)
		return style.method_10949(class_2568.class_10613(hoverText))
	}

	private data class Piece(
		val text: String,
		val style: class_2583
	)

	/**
	 * Merging depends on style equality. Glyphs "a" and "b" with equal styles become the piece
	 * "ab", and adding a hover to one glyph splits the run.
	 */
	private fun addPiece(pieces: MutableList<Piece>, text: String, style: class_2583) {
		val previous = pieces.lastOrNull()
		if (previous != null && previous.style == style) {
			pieces[pieces.lastIndex] = previous.copy(text = previous.text + text)
			return
		}
		pieces += Piece(text, style)
	}

	/**
	 * Returns null when no colours are mapped, no pattern matches, a hover already overlaps the
	 * nickname, no overlapping segment has a colour, or that colour has no rank.
	 */
	private fun nicknameTooltip(
		plainText: String,
		segments: List<StyledSegment>,
		contextConfig: RankTooltipContextConfig
	): NicknameTooltip? {
		if (contextConfig.nicknameColorTooltips.isEmpty()) {
			return null
		}

		val nicknameRange = findNicknameRange(plainText) ?: return null
		if (hasHoverInRange(segments, nicknameRange)) {
			debugOnce("nickname-existing-hover|${plainText.take(DEBUG_TEXT_CHARS)}|$nicknameRange") {
				"Skipped nickname rank tooltip: nickname already has a server HoverEvent."
			}
			return null
		}

		val colorKey = firstColorInRange(segments, nicknameRange) ?: return null
		val rankName = contextConfig.nicknameColorTooltips[colorKey] ?: return null
		return NicknameTooltip(nicknameRange, rankName)
	}

	/**
	 * Patterns are tried in list order and the first match wins. For "[VIP] Bob: hi" the third
	 * pattern matches and group 1 spans 6..8; the last pattern alone would fail on the bracket.
	 */
	private fun findNicknameRange(plainText: String): IntRange? {
		NICKNAME_PATTERNS.forEach { pattern ->
			val match = pattern.find(plainText) ?: return@forEach
			if (match.range.first != 0) {
				return@forEach
			}
			val group = match.groups[1] ?: return@forEach
			return group.range
		}
		return null
	}

	/**
	 * Any segment that overlaps the range and carries a hover is enough to return true.
	 */
	private fun hasHoverInRange(segments: List<StyledSegment>, range: IntRange): Boolean {
		var offset = 0
		segments.forEach { segment ->
			val segmentRange = offset until offset + segment.text.length
			if (rangesOverlap(segmentRange, range) && segment.style.method_10969() != null) {
				return true
			}
			offset += segment.text.length
		}
		return false
	}

	/**
	 * Only the first overlapping coloured segment counts. Its value is masked to 24 bits and
	 * formatted as uppercase hex, so 0xFFAA00 gives "#FFAA00"; config keys must use this form to
	 * match.
	 */
	private fun firstColorInRange(segments: List<StyledSegment>, range: IntRange): String? {
		var offset = 0
		segments.forEach { segment ->
			val segmentRange = offset until offset + segment.text.length
			val color = segment.style.method_10973()
			if (rangesOverlap(segmentRange, range) && color != null) {
				return "#%06X".format(color.method_27716() and 0xFFFFFF)
			}
			offset += segment.text.length
		}
		return null
	}

	/**
	 * Both ranges are inclusive, and segment ranges are never empty because flatten drops empty
	 * strings.
	 */
	private fun rangesOverlap(first: IntRange, second: IntRange): Boolean {
		return first.first <= second.last && second.first <= first.last
	}

	/**
	 * The flag is checked first so message lambdas are never evaluated when debugging is off. Past
	 * 256 keys the oldest are evicted, so an evicted key will log again.
	 */
	private fun debugOnce(key: String, message: () -> String) {
		if (!RankTooltipsConfigManager.config.debugRankTooltips) {
			return
		}

		if (debugMessages.add(key)) {
			while (debugMessages.size > MAX_DEBUG_MESSAGES) {
				val oldest = debugMessages.firstOrNull() ?: break
				debugMessages.remove(oldest)
			}
			logger.info(message())
		}
	}

	/**
	 * Line breaks become spaces so each entry stays on one log line, and the value is cut to 160
	 * chars.
	 */
	private fun sanitizeLogValue(value: String): String {
		return value
			.replace('\n', ' ')
			.replace('\r', ' ')
			.take(DEBUG_TEXT_CHARS)
	}

	private const val DEBUG_TEXT_CHARS = 160
	private const val MAX_DEBUG_MESSAGES = 256
}
