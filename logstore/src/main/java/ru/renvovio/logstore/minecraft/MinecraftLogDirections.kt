/*
 * Defines string constants naming log entry directions: incoming, outgoing and local.
 */
package ru.renvovio.logstore.minecraft

object MinecraftLogDirections {
    const val INCOMING = "incoming"
    const val OUTGOING = "outgoing"
    const val LOCAL = "local"
}
