package ru.renvovio.customchat.layout;

/**
 * Placement modes for a texture.
 */
public enum TextureMode {
    STRETCH,
    NINE_SLICE,
    FIXED,
    TILE
}
