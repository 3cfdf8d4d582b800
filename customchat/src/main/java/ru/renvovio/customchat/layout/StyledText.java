/*
 * Immutable run of chat text with one int color and a bold flag, used as a message segment. Its
 * text component is built on first request and cached, and withText makes copies with the same
 * style for the pieces that layout splits off. The cached component takes no part in equals or
 * hashCode.
 */
package ru.renvovio.customchat.layout;

import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_5251;

public final class StyledText implements MessageSegment {
	public final String text;
	public final int color;
	public final boolean bold;
	private class_2561 cachedText;

	public StyledText(String text, int color) {
		this(text, color, false);
	}

	public StyledText(String text, int color, boolean bold) {
		// Null text becomes empty, so regex matching and equals never meet a null.
		this.text = text == null ? "" : text;
		this.color = color;
		this.bold = bold;
	}

	public String getText() {
		return text;
	}

	public int getColor() {
		return color;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isBoldEnabled() {
		return bold;
	}

	public class_2561 toComponent() {
		class_2561 component = cachedText;
		if (component == null) {
			// The mask drops the top byte, keeping only the low 24 color bits for the style.
			component = class_2561.method_43470(text)
				.method_27694(style -> style.method_27703(class_5251.method_27717(color & 0xFFFFFF)).method_10982(bold));
			cachedText = component;
		}
		return component;
	}

	/**
	 * Returns a new object with no cached component, so each piece builds its own.
	 */
	public StyledText withText(String value) {
		return new StyledText(value, color, bold);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof StyledText other)) {
			return false;
		}
		return color == other.color
			&& bold == other.bold
			&& Objects.equals(text, other.text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, color, bold);
	}
}
