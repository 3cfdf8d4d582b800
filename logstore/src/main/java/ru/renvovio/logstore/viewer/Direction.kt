/*
 * Chooses whether the viewer pages toward higher or lower record ids.
 */
package ru.renvovio.logstore.viewer

public enum class Direction {
    FORWARD,
    BACKWARD,
}
