package ru.renvovio.logstore.json

/**
 * One scalar value of a flat JSON object. Only whole numbers are held, as Long.
 */
internal sealed interface JsonScalar {
    data class StringValue(val value: String) : JsonScalar

    data class NumberValue(val value: Long) : JsonScalar

    data class BooleanValue(val value: Boolean) : JsonScalar

    object NullValue : JsonScalar
}
