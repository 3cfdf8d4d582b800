/*
 * Immutable chat entry for the HUD. The full constructor replaces null text fields with empty
 * strings, so readers need no null checks, while color and messageId may stay null. equals and
 * hashCode cover all eleven fields, creation time included, so two identical texts created a
 * millisecond apart are distinct values.
 */
package ru.renvovio.customchat.layout;

import java.util.Objects;

public final class HudMessage {
  public final String username;
  public final String message;
  public final long createdAtMillis;
  public final String displayName;
  /**
   * Null means no color was supplied; it is kept as null rather than replaced.
   */
  public final Integer color;
  public final String rawBadges;
  public final String channel;
  public final MessageSource source;
  public final boolean localEcho;
  /**
   * Unlike dedupKey, this field is not normalized and may be null.
   */
  public final String messageId;
  public final String dedupKey;

  public HudMessage(String username, String message) {
    // Stamps the current wall-clock time and uses the username as display name, with no color,
    // empty badges and channel, no id, and an incoming source.
    this(username, message, System.currentTimeMillis(), username, null, "", "", MessageSource.INCOMING, false, null, "");
  }

  public HudMessage(
      String username,
      String message,
      long createdAtMillis,
      String displayName,
      Integer color,
      String rawBadges,
      String channel,
      MessageSource source,
      boolean localEcho,
      String messageId,
      String dedupKey) {
    this.username = username == null ? "" : username;
    this.message = message == null ? "" : message;
    this.createdAtMillis = createdAtMillis;
    // Falls back to the already normalized username, so a null username and a null display name
    // both end up as "".
    this.displayName = displayName == null ? this.username : displayName;
    this.color = color;
    this.rawBadges = rawBadges == null ? "" : rawBadges;
    this.channel = channel == null ? "" : channel;
    // A null source becomes INCOMING, the same default the short constructor uses.
    this.source = source == null ? MessageSource.INCOMING : source;
    this.localEcho = localEcho;
    this.messageId = messageId;
    this.dedupKey = dedupKey == null ? "" : dedupKey;
  }

  public String getUsername() { return username; }
  public String getMessage() { return message; }
  public long getCreatedAtMillis() { return createdAtMillis; }
  public String getDisplayName() { return displayName; }
  public Integer getColor() { return color; }
  public String getRawBadges() { return rawBadges; }
  public String getChannel() { return channel; }
  public MessageSource getSource() { return source; }
  public boolean isLocalEcho() { return localEcho; }
  public boolean getLocalEcho() { return localEcho; }
  public String getMessageId() { return messageId; }
  public String getDedupKey() { return dedupKey; }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof HudMessage that)) return false;
    // Primitive fields are compared first and the rest with Objects.equals, which also handles a
    // null color or messageId; source is an enum, so == suffices.
    return createdAtMillis == that.createdAtMillis
        && localEcho == that.localEcho
        && Objects.equals(username, that.username)
        && Objects.equals(message, that.message)
        && Objects.equals(displayName, that.displayName)
        && Objects.equals(color, that.color)
        && Objects.equals(rawBadges, that.rawBadges)
        && Objects.equals(channel, that.channel)
        && source == that.source
        && Objects.equals(messageId, that.messageId)
        && Objects.equals(dedupKey, that.dedupKey);
  }

  @Override
  public int hashCode() {
    return Objects.hash(username, message, createdAtMillis, displayName, color, rawBadges, channel, source, localEcho, messageId, dedupKey);
  }

  @Override
  public String toString() {
    return "TwitchHudMessage(username=" + username + ", message=" + message + ", createdAtMillis=" + createdAtMillis + ", displayName=" + displayName + ", color=" + color + ", rawBadges=" + rawBadges + ", channel=" + channel + ", source=" + source + ", localEcho=" + localEcho + ", messageId=" + messageId + ", dedupKey=" + dedupKey + ")";
  }
}
