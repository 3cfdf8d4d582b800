package ru.renvovio.logstore.core

import java.io.IOException

/** Базовая [IOException] для ошибок append-only lifecycle log storage. */
public sealed class LogStoreException(message: String, cause: Throwable? = null) : IOException(message, cause)
