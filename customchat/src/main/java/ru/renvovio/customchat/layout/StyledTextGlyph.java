/*
 * Immutable value describing one glyph's horizontal span from startX to endX, together with a
 * character index and a run index, with value-based equality and a readable toString.
 */
package ru.renvovio.customchat.layout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StyledTextGlyph {

	private final float startX;
	private final float endX;
	private final int charIndex;
	private final int runIndex;

	public StyledTextGlyph(final float startX, final float endX, final int charIndex, final int runIndex) {
		this.startX = startX;
		this.endX = endX;
		this.charIndex = charIndex;
		this.runIndex = runIndex;
	}

	public final float getStartX() {
		return this.startX;
	}

	public final float getEndX() {
		return this.endX;
	}

	public final int getCharIndex() {
		return this.charIndex;
	}

	public final int getRunIndex() {
		return this.runIndex;
	}

	/**
	 * Builds a fresh instance from the arguments alone; none of this instance's fields carry over.
	 */
	public final @NotNull StyledTextGlyph copyWith(final float startX, final float endX, final int charIndex, final int runIndex) {
		return new StyledTextGlyph(startX, endX, charIndex, runIndex);
	}

	@Override
	public @NotNull String toString() {
		return "StyledTextGlyph(startX=" + this.startX + ", endX=" + this.endX + ", charIndex=" + this.charIndex + ", runIndex=" + this.runIndex + ")";
	}

	@Override
	public int hashCode() {
		// Combines the four fields with the usual multiplier of 31; Float.hashCode works from the
		// float's bit pattern, which matches the Float.compare checks in equals.
		return ((Float.hashCode(this.startX) * 31 + Float.hashCode(this.endX)) * 31 + Integer.hashCode(this.charIndex)) * 31 + Integer.hashCode(this.runIndex);
	}

	@Override
	public boolean equals(@Nullable final Object other) {
		if (this == other) {
			return true;
		}

		if (!(other instanceof final StyledTextGlyph next)) {
			return false;
		}

		// Float.compare rather than == makes NaN equal to NaN and 0.0f differ from -0.0f, keeping
		// equals consistent with hashCode.
		if (Float.compare(this.startX, next.startX) != 0) {
			return false;
		}

		if (Float.compare(this.endX, next.endX) != 0) {
			return false;
		}

		if (this.charIndex != next.charIndex) {
			return false;
		}

		return this.runIndex == next.runIndex;
	}

}
