package ru.renvovio.logstore.core

/** Файл не поддерживается текущей версией append-only lifecycle log формата. */
public class UnsupportedLogVersionException(message: String, cause: Throwable? = null) :
    LogStoreException(message, cause)
