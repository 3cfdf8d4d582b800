/*
 * Splits a chat line into a sender prefix and body, picks a language code for message text, and
 * decides whether a translation is effectively unchanged from its source. isSameMessage normalizes
 * both texts, accepts an exact match, and otherwise scores longer texts by Levenshtein distance.
 * All members are static, and the class holds no mutable state.
 */
package ru.renvovio.customchat.layout;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.renvovio.customchat.client.config.ChatSettings;

public final class ChatText {
  private static final Pattern WHITESPACE = Pattern.compile("\\s+");
  private static final int MIN_SIMILARITY_LENGTH = 8;
  private static final int MAX_COMPARISON_CHARS = 512;
  private static final double UNCHANGED_SIMILARITY_THRESHOLD = 0.92D;
  private static final String SERVER_SEPARATOR = "»";
  /**
   * The patterns are tried in order, and the first match with a non-blank body wins. "<Steve>
   * hello" gives prefix "<Steve> " and body "hello". "[VIP] Alex » hi" fails the first pattern and
   * gives prefix "[VIP] Alex » " and body "hi" under the second.
   */
  private static final Pattern[] PREFIX_PATTERNS = {
      Pattern.compile("^(\\s*<[^>\\r\\n]{1,64}>\\s+)(.+)$"),
      Pattern.compile("^(\\s*(?:\\[[^\\]\\r\\n]{1,64}]\\s*)?[^\\s:»>\\r\\n][^:»>\\r\\n]{0,80}?\\s*(?:»|>>|:)\\s+)(.+)$")
  };
  private static final Set<String> GERMAN_WORDS = Set.of(
      "ich", "nicht", "der", "die", "das", "wegen", "oder", "aber", "wenn", "ehrlich");
  private static final Set<String> SPANISH_WORDS = Set.of(
      "que", "pero", "porque");
  private static final Set<String> FRENCH_WORDS = Set.of(
      "je", "pas", "avec");
  private static final String GERMAN_MARKERS = "äöüßÄÖÜẞ";
  private static final String SPANISH_MARKERS = "ñÑ¿¡";
  private static final String FRENCH_MARKERS = "éèêàçÉÈÊÀÇ";

  private ChatText() {
  }

  public static PrefixedText parsePrefix(String message) {
    for (Pattern pattern : PREFIX_PATTERNS) {
      Matcher matcher = pattern.matcher(message);
      if (matcher.matches()) {
        String prefix = matcher.group(1);
        String body = matcher.group(2);
        // A match whose body is only whitespace is skipped, so the next pattern or the fallback
        // applies. The fallback returns an empty prefix and the whole message as body.
        if (!body.isBlank()) {
          return new PrefixedText(prefix, body);
        }
      }
    }
    return new PrefixedText("", message);
  }

  public static String resolveLanguage(String rawLanguageCode, String messageText) {
    String normalized = ChatSettings.normalizeLanguage(rawLanguageCode);
    if (normalized.isBlank()) {
      normalized = "auto";
    }
    if (normalized.equalsIgnoreCase("auto")) {
      return detectLanguage(messageText);
    }
    return normalized;
  }

  /**
   * The first hit wins: Cyrillic gives "ru", CJK ideographs give "zh-CN", then German, Spanish and
   * French by marker letters or whole words, else "en". A French line containing "que" and no
   * accented letters therefore returns "es".
   */
  public static String detectLanguage(String text) {
    String lower = text.toLowerCase(Locale.ROOT);
    if (containsCharInRange(text, '\u0400', '\u04FF')) {
      return "ru";
    }
    if (containsCharInRange(text, '\u4E00', '\u9FFF')) {
      return "zh-CN";
    }
    if (containsAnyChar(text, GERMAN_MARKERS) || containsWord(lower, GERMAN_WORDS)) {
      return "de";
    }
    if (containsAnyChar(text, SPANISH_MARKERS) || containsWord(lower, SPANISH_WORDS)) {
      return "es";
    }
    if (containsAnyChar(text, FRENCH_MARKERS) || containsWord(lower, FRENCH_WORDS)) {
      return "fr";
    }
    return "en";
  }

  // True when the translation is (almost) the same text as the source.
  public static boolean isSameMessage(String source, String translation, String sourceLanguage, String targetLanguage) {
    String resolvedSource = ChatSettings.normalizeLanguage(sourceLanguage);
    if (resolvedSource.isBlank()) {
      detectLanguage(source);
    }
    String normalizedTarget = ChatSettings.normalizeLanguage(targetLanguage);
    if (normalizedTarget.isBlank()) {
      return false;
    }
    String normalizedSource = normalize(source);
    String normalizedTranslation = normalize(translation);
    if (normalizedSource.isBlank() || normalizedTranslation.isBlank()) {
      return false;
    }
    if (normalizedSource.equals(normalizedTranslation)) {
      return true;
    }
    if (Math.min(normalizedSource.length(), normalizedTranslation.length()) < MIN_SIMILARITY_LENGTH) {
      return false;
    }
    // With the 0.92 threshold, a single edit passes only when the longer text has at least 13
    // characters: 1 - 1/13 ≈ 0.923, but 1 - 1/12 ≈ 0.917.
    return similarity(normalizedSource, normalizedTranslation) >= UNCHANGED_SIMILARITY_THRESHOLD;
  }

  /**
   * Lowercases, turns every char that is neither letter nor digit into a space, then collapses
   * runs of spaces, so "Hello,  World!!" becomes "hello world". The cap of 512 chars bounds the
   * quadratic distance cost.
   */
  private static String normalize(String value) {
    String lower = value.toLowerCase(Locale.ROOT);
    StringBuilder out = new StringBuilder(lower.length());
    for (int i = 0; i < lower.length(); i++) {
      char ch = lower.charAt(i);
      out.append(Character.isLetterOrDigit(ch) ? ch : ' ');
    }
    String collapsed = WHITESPACE.matcher(out.toString().trim()).replaceAll(" ");
    if (collapsed.length() <= MAX_COMPARISON_CHARS) {
      return collapsed;
    }
    return collapsed.substring(0, MAX_COMPARISON_CHARS);
  }

  private static double similarity(String a, String b) {
    int maxLength = Math.max(a.length(), b.length());
    if (maxLength == 0) {
      return 1.0D;
    }
    return 1.0D - ((double) levenshteinDistance(a, b) / maxLength);
  }

  private static int levenshteinDistance(String a, String b) {
    if (a.equals(b)) {
      return 0;
    }
    if (a.isEmpty()) {
      return b.length();
    }
    if (b.isEmpty()) {
      return a.length();
    }
    // Two rolling rows replace the full matrix: previous holds distances from the first i chars of
    // a to every prefix of b, and current is built from it. The swap reuses both arrays, so after
    // the last pass the answer sits in previous.
    int[] previous = new int[b.length() + 1];
    int[] current = new int[b.length() + 1];
    for (int i = 0; i < previous.length; i++) {
      previous[i] = i;
    }
    for (int i = 0; i < a.length(); i++) {
      current[0] = i + 1;
      for (int j = 0; j < b.length(); j++) {
        int substitutionCost = a.charAt(i) == b.charAt(j) ? 0 : 1;
        current[j + 1] = Math.min(
            Math.min(current[j] + 1, previous[j + 1] + 1),
            previous[j] + substitutionCost);
      }
      int[] swap = previous;
      previous = current;
      current = swap;
    }
    return previous[b.length()];
  }

  private static boolean containsWord(String text, Set<String> words) {
    for (String word : words) {
      // The word must be bounded by a non-letter or by the text edge, so "ich" is not found inside
      // "nicht". A fresh pattern is compiled for each word on each call.
      Pattern pattern = Pattern.compile(
          "(^|[^\\p{L}])" + Pattern.quote(word) + "([^\\p{L}]|$)",
          Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      if (pattern.matcher(text).find()) {
        return true;
      }
    }
    return false;
  }

  private static boolean containsAnyChar(String text, String chars) {
    for (int i = 0; i < text.length(); i++) {
      if (chars.indexOf(text.charAt(i)) >= 0) {
        return true;
      }
    }
    return false;
  }

  private static boolean containsCharInRange(String text, char from, char to) {
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch >= from && ch <= to) {
        return true;
      }
    }
    return false;
  }

}
