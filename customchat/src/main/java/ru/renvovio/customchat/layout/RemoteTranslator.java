/*
 * Returns an already completed future holding TranslationResult.disabled(), ignoring the text and
 * both languages, so callers never block.
 */
package ru.renvovio.customchat.layout;

import java.util.concurrent.CompletableFuture;

public final class RemoteTranslator {
    private RemoteTranslator() {
    }

    public static CompletableFuture<TranslationResult> translate(String text, String sourceLanguage, String targetLanguage) {
        return CompletableFuture.completedFuture(TranslationResult.disabled());
    }
}
