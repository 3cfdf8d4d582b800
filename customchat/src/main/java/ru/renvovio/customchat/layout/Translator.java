/*
 * Asynchronous translation contract: given text and source and target languages, the returned
 * future yields a TranslationResult.
 */
package ru.renvovio.customchat.layout;

import java.util.concurrent.CompletableFuture;

public interface Translator {
	CompletableFuture<TranslationResult> translate(String text, String fromLanguage, String toLanguage);
}
