package ru.renvovio.logstore.core

/** Возникает при попытке использовать закрытое log storage. */
public class LogStoreClosedException(message: String = "Log store is already closed.") : LogStoreException(message)
