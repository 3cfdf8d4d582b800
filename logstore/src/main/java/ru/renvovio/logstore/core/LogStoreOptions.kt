package ru.renvovio.logstore.core

/**
 * Параметры открытия log storage.
 *
 * @property createIfMissing разрешает создать новое log storage, если его ещё нет.
 * @property verifyOnOpen истина, если структурная проверка выполняется при открытии.
 * @property rebuildIndexIfMissing разрешает пересобрать отсутствующий lost-id индекс.
 * @property rebuildIndexIfCorrupt разрешает пересобрать повреждённый lost-id индекс.
 * @property rebuildIndexIfOutOfSync разрешает пересобрать рассинхронизированный lost-id индекс.
 * @property maxPayloadBytes максимальный размер payload одной записи.
 * @property flushOnAppend принудительно просить устройство сбросить данные на носитель после каждой записи.
 */
public data class LogStoreOptions(
    val createIfMissing: Boolean = true,
    val verifyOnOpen: Boolean = true,
    val rebuildIndexIfMissing: Boolean = true,
    val rebuildIndexIfCorrupt: Boolean = true,
    val rebuildIndexIfOutOfSync: Boolean = true,
    val maxPayloadBytes: Int = 1 * 1024 * 1024,
    val flushOnAppend: Boolean = false,
)
