/*
 * Marks an emote set as the shared global set or as one channel's set.
 */
package ru.renvovio.customchat.layout;

public enum SetType {
    GLOBAL,
    CHANNEL
}
