/*
 * Immutable outcome of a translation request: translated text, a disabled flag, a failed flag and
 * an optional message key for display. Factory methods build the success case and each named
 * failure. Only a result with non-blank text, neither flag set and no key counts as a success.
 */
package ru.renvovio.customchat.layout;

import java.util.Objects;

public final class TranslationResult {
	public final String translatedText;
	public final boolean disabled;
	public final boolean failed;
	public final String messageKey;

	/**
	 * The no-argument result has empty text and is therefore not a success.
	 */
	public TranslationResult() {
		this("", false, false, null);
	}

	public TranslationResult(String translatedText, boolean disabled, boolean failed, String messageKey) {
		// Null text becomes "", so isSuccess can call isBlank without a null check; messageKey
		// stays nullable.
		this.translatedText = translatedText == null ? "" : translatedText;
		this.disabled = disabled;
		this.failed = failed;
		this.messageKey = messageKey;
	}

	public String getTranslatedText() {
		return this.translatedText;
	}

	public boolean isDisabled() {
		return this.disabled;
	}

	/**
	 * Returns the same field as isDisabled, just as isFailedFlag mirrors isFailed.
	 */
	public boolean isDisabledFlag() {
		return this.disabled;
	}

	public boolean isFailed() {
		return this.failed;
	}

	public boolean isFailedFlag() {
		return this.failed;
	}

	public String getMessageKey() {
		return this.messageKey;
	}

	public boolean isSuccess() {
		// Example: ofText("  ") sets no flags and no key, yet it is not a success because its text
		// is blank.
		return !this.disabled && !this.failed && this.messageKey == null && !this.translatedText.isBlank();
	}

	public static TranslationResult ofText(String text) {
		return new TranslationResult(text, false, false, null);
	}

	public static TranslationResult disabled() {
		// The only factory that sets disabled; every factory below sets failed and differs only in
		// its message key.
		return new TranslationResult("", true, false, "screen.custom_chat.translation.disabled");
	}

	public static TranslationResult failed() {
		return new TranslationResult("", false, true, "screen.custom_chat.translation.failed");
	}

	public static TranslationResult notConfigured() {
		return new TranslationResult("", false, true, "screen.custom_chat.translation.not_configured");
	}

	public static TranslationResult endpointMissing() {
		return new TranslationResult("", false, true, "screen.custom_chat.translation.endpoint_missing");
	}

	public static TranslationResult serviceUnavailable() {
		return new TranslationResult("", false, true, "screen.custom_chat.translation.service_unavailable");
	}

	public static TranslationResult invalidResponse() {
		return new TranslationResult("", false, true, "screen.custom_chat.translation.invalid_response");
	}

	public static TranslationResult emptyResult() {
		return new TranslationResult("", false, true, "screen.custom_chat.translation.empty_result");
	}

	public static TranslationResult unchangedResult() {
		return new TranslationResult("", false, true, "screen.custom_chat.translation.unchanged_result");
	}

	public static TranslationResult rateLimited() {
		return new TranslationResult("", false, true, "screen.custom_chat.translation.rate_limited");
	}

	public static TranslationResult timeout() {
		return new TranslationResult("", false, true, "screen.custom_chat.translation.timeout");
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof TranslationResult)) {
			return false;
		}
		var result = (TranslationResult) other;
		// All four fields take part, so two failures with different message keys are unequal.
		return this.disabled == result.disabled && this.failed == result.failed && Objects.equals(this.translatedText, result.translatedText) && Objects.equals(this.messageKey, result.messageKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.translatedText, this.disabled, this.failed, this.messageKey);
	}
}
