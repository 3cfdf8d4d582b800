/*
 * Origin of a chat entry; HudMessage substitutes INCOMING when none is given.
 */
package ru.renvovio.customchat.layout;

public enum MessageSource {
  INCOMING,
  OUTGOING,
  SYSTEM,
  TEST
}
