/*
 * Breaks a list of message segments (styled text and emotes) into lines no wider than a given
 * width, then draws those lines. layout feeds whitespace and non-whitespace text runs, and emote
 * images or fallback text, into a LineBuilder that starts a new line when the next segment would
 * overflow. draw walks the finished lines top to bottom, centering each segment vertically within
 * its line. The layout classes copy their lists into unmodifiable ones, so a TextLayout can be
 * built once and drawn many times.
 */
package ru.renvovio.customchat.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class MessageLayout {
	/**
	 * The two alternatives cover every character, so "hi  there" splits into "hi", "  ", "there";
	 * whitespace runs become their own segments, giving width between words and letting
	 * LineBuilder drop them at line starts.
	 */
	private static final Pattern TEXT_PART_REGEX = Pattern.compile("\\s+|\\S+");
	private static final int LINE_GAP = 1;
	private static final int MIN_EMOTE_HEIGHT = 8;
	private static final int MAX_EMOTE_HEIGHT = 28;
	/**
	 * Every bit is set here; toComponent keeps only the low 24 bits, so fallback text gets color
	 * 0xFFFFFF.
	 */
	private static final int FALLBACK_TEXT_COLOR = -1;

	private MessageLayout() {
	}

	public static TextLayout layout(
		List<MessageSegment> segments,
		int maxWidth,
		class_327 textRenderer,
		TwitchSettings config
	) {
		// The width is forced to at least 1, so zero or negative widths still give a usable limit
		// instead of a line per segment with no bound.
		LineBuilder builder = new LineBuilder(textRenderer, Math.max(maxWidth, 1));
		Consumer<LayoutSegment> append = builder::append;
		Runnable flushLine = builder::flushLine;
		for (MessageSegment segment : segments) {
			if (segment instanceof StyledText styledText) {
				// Word breaking uses the builder's clamped width, so both wrapping checks agree on
				// the limit.
				addTextParts(styledText, builder.safeWidth, textRenderer, append, flushLine);
			} else if (segment instanceof EmoteEntry emoteEntry) {
				addEmote(emoteEntry, textRenderer, config, append);
			}
		}
		// An empty segment list still yields one empty line of font height, so a layout never has
		// zero lines.
		if (!builder.current.isEmpty() || builder.lines.isEmpty()) {
			builder.flushLine();
		}
		return new TextLayout(builder.lines);
	}

	public static void draw(
		class_332 drawContext,
		class_327 textRenderer,
		TextLayout layout,
		int startX,
		int startY,
		int maxY
	) {
		int y = startY;
		for (LayoutLine line : layout.lines) {
			// A line that would cross maxY is not drawn at all, and every line after it is skipped
			// too.
			if (y + line.height > maxY) {
				break;
			}
			int x = startX;
			for (LayoutSegment segment : line.segments) {
				if (segment instanceof TextSegment textSegment) {
					// Text is centered in the line: with a 20-pixel line from an emote and a
					// 9-pixel font, the offset is (20 - 9) / 2 = 5 after integer division.
					drawContext.method_27535(
						textRenderer,
						textSegment.text.toComponent(),
						x,
						y + (line.height - textRenderer.field_2000) / 2,
						textSegment.text.color
					);
				} else if (segment instanceof EmoteSegment emoteSegment) {
					// u and v start at 0 and the texture size is passed as both region and texture
					// size, so the whole image is scaled into the emote's width by height.
					drawContext.method_25302(
						class_10799.field_56883,
						emoteSegment.identifier,
						x,
						y + (line.height - emoteSegment.height) / 2,
						0.0F,
						0.0F,
						emoteSegment.width,
						emoteSegment.height,
						emoteSegment.textureWidth,
						emoteSegment.textureHeight,
						emoteSegment.textureWidth,
						emoteSegment.textureHeight
					);
				}
				// Segments are placed back to back; the gaps between words come from the
				// whitespace segments themselves.
				x += segment.getWidth();
			}
			// The gap added here must match the one counted in getTotalHeight, or callers would
			// reserve the wrong height.
			y += line.height + LINE_GAP;
		}
	}

	private static void addTextParts(
		StyledText styledText,
		int maxWidth,
		class_327 textRenderer,
		Consumer<LayoutSegment> append,
		Runnable flushLine
	) {
		Matcher matcher = TEXT_PART_REGEX.matcher(styledText.text);
		while (matcher.find()) {
			String part = matcher.group();
			StyledText segmentText = styledText.withText(part);
			TextSegment segment = new TextSegment(
				segmentText,
				measureWidth(segmentText, textRenderer),
				textRenderer.field_2000
			);
			// A run that fits the full width is handed over whole; LineBuilder alone decides
			// whether it starts a new line.
			if (segment.width <= maxWidth) {
				append.accept(segment);
				continue;
			}
			// Words wider than a line are broken up by code point.
			part.codePoints().forEach(codePoint -> {
				// Character.toChars keeps a surrogate pair together as one string, so characters
				// outside the basic plane are not split in half.
				StyledText codePointText = styledText.withText(new String(Character.toChars(codePoint)));
				TextSegment codePointSegment = new TextSegment(
					codePointText,
					measureWidth(codePointText, textRenderer),
					textRenderer.field_2000
				);
				append.accept(codePointSegment);
				// A single code point that fills or exceeds the width closes its line, so the next
				// one starts fresh.
				if (codePointSegment.width >= maxWidth) {
					flushLine.run();
				}
			});
		}
	}

	private static void addEmote(
		EmoteEntry emoteEntry,
		class_327 textRenderer,
		TwitchSettings config,
		Consumer<LayoutSegment> append
	) {
		// Emote height follows the font: a 9-pixel font with scale 1.5 gives 13.5, rounded to 14,
		// then kept between 8 and 28.
		int height = clamp(
			(int) Math.round(textRenderer.field_2000 * config.getSevenTvEmoteScale()),
			MIN_EMOTE_HEIGHT,
			MAX_EMOTE_HEIGHT
		);
		// Width keeps the emote's aspect ratio: a 112 by 32 emote at height 14 gives 3.5 * 14 =
		// 49; the height divisor is at least 1 and the width is at least 1.
		int width = Math.max(
			1,
			(int) Math.round(
				((double) emoteEntry.emote.width / Math.max(emoteEntry.emote.height, 1)) * height
			)
		);
		// Pending and failed images both get fallback text so the layout still completes; only the
		// failed case logs, and any other state appends nothing.
		ImageState imageState = SevenTvImageCache.requestImage(emoteEntry.emote);
		if (imageState instanceof ImageState.LoadedState loadedState) {
			append.accept(new EmoteSegment(loadedState.identifier, width, height, loadedState.width, loadedState.height));
		} else if (imageState instanceof ImageState.FailedState) {
			SevenTvImageCache.logFallbackOnce(emoteEntry.emote);
			append.accept(createFallbackSegment(emoteEntry, textRenderer, config));
		} else if (imageState instanceof ImageState.PendingState) {
			append.accept(createFallbackSegment(emoteEntry, textRenderer, config));
		}
	}

	private static TextSegment createFallbackSegment(EmoteEntry emoteEntry, class_327 textRenderer, TwitchSettings config) {
		// With fallback text turned off the segment still exists, carrying empty text.
		String text = config.sevenTvFallbackText ? emoteEntry.code : "";
		StyledText fallback = new StyledText(text, FALLBACK_TEXT_COLOR);
		return new TextSegment(fallback, measureWidth(fallback, textRenderer), textRenderer.field_2000);
	}

	private static int measureWidth(StyledText text, class_327 textRenderer) {
		// Negative measured widths are floored to 0 so line widths never shrink.
		return Math.max(textRenderer.method_27525(text.toComponent()), 0);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Collects segments into the current line and closes it into lines; layout reads lines and
	 * current directly after feeding it.
	 */
	private static final class LineBuilder {
		private final class_327 textRenderer;
		private final int safeWidth;
		private final List<LayoutLine> lines = new ArrayList<>();
		private final List<LayoutSegment> current = new ArrayList<>();
		private int currentWidth = 0;
		/**
		 * Starts at the font height so no line is shorter than a text line, even one holding only
		 * small emotes.
		 */
		private int currentHeight;

		private LineBuilder(class_327 textRenderer, int safeWidth) {
			this.textRenderer = textRenderer;
			this.safeWidth = safeWidth;
			this.currentHeight = textRenderer.field_2000;
		}

		private void flushLine() {
			// The current list is copied before it is cleared, so the stored line keeps its
			// segments.
			lines.add(new LayoutLine(new ArrayList<>(current), Math.max(currentHeight, textRenderer.field_2000)));
			current.clear();
			currentWidth = 0;
			currentHeight = textRenderer.field_2000;
		}

		private void append(LayoutSegment segment) {
			// The overflow check only runs when the line has content, so a segment wider than
			// safeWidth still lands alone on its own line instead of being pushed forward forever.
			if (!current.isEmpty() && currentWidth + segment.getWidth() > safeWidth) {
				flushLine();
			}
			// Leading whitespace is dropped at the start of a line.
			if (segment instanceof TextSegment textSegment && current.isEmpty() && textSegment.text.text.isBlank()) {
				return;
			}
			current.add(segment);
			currentWidth += segment.getWidth();
			currentHeight = Math.max(currentHeight, segment.getHeight());
		}
	}

	public static final class TextLayout {
		public final List<LayoutLine> lines;

		public TextLayout(List<LayoutLine> lines) {
			this.lines = List.copyOf(lines);
		}

		public List<LayoutLine> getLines() {
			return lines;
		}

		/**
		 * Sums line heights plus one gap between each pair: three 9-pixel lines give 27 + 2 = 29,
		 * and no lines give 0.
		 */
		public int getTotalHeight() {
			int total = 0;
			for (LayoutLine line : lines) {
				total += line.height;
			}
			return total + Math.max(0, lines.size() - 1) * LINE_GAP;
		}
	}

	public static final class LayoutLine {
		public final List<LayoutSegment> segments;
		public final int height;

		public LayoutLine(List<LayoutSegment> segments, int height) {
			this.segments = List.copyOf(segments);
			this.height = height;
		}

		public List<LayoutSegment> getSegments() {
			return segments;
		}

		public int getHeight() {
			return height;
		}
	}

	public interface LayoutSegment {
		int getWidth();

		int getHeight();
	}

	public static final class TextSegment implements LayoutSegment {
		public final StyledText text;
		public final int width;
		public final int height;

		public TextSegment(StyledText text, int width, int height) {
			this.text = text;
			this.width = width;
			this.height = height;
		}

		public StyledText getTimestamp() {
			return text;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}
	}

	public static final class EmoteSegment implements LayoutSegment {
		public final class_2960 identifier;
		public final int width;
		public final int height;
		public final int textureWidth;
		public final int textureHeight;

		public EmoteSegment(class_2960 identifier, int width, int height, int textureWidth, int textureHeight) {
			this.identifier = identifier;
			this.width = width;
			this.height = height;
			this.textureWidth = textureWidth;
			this.textureHeight = textureHeight;
		}

		public class_2960 getDirectionValue() {
			return identifier;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		public int getTextureWidth() {
			return textureWidth;
		}

		public int getTextureHeight() {
			return textureHeight;
		}
	}
}
