/*
 * Immutable pair of a prefix and a body string; null arguments become empty strings, so neither
 * field is ever null and equals and hashCode compare two plain strings.
 */
package ru.renvovio.customchat.layout;

import java.util.Objects;

public final class PrefixedText {
	public final String prefix;
	public final String body;

	public PrefixedText(String prefix, String body) {
		this.prefix = prefix == null ? "" : prefix;
		this.body = body == null ? "" : body;
	}

	public String getPrefix() {
		return this.prefix;
	}

	public String getBody() {
		return this.body;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof PrefixedText)) {
			return false;
		}
		var text = (PrefixedText)other;
		return Objects.equals(this.prefix, text.prefix) && Objects.equals(this.body, text.body);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.prefix, this.body);
	}
}
