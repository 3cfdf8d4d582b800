package ru.renvovio.customchat.layout

/** Resolves pointer input by priority, then zOrder, then most recent registration, highest first. */
class HitTester {
    fun hitTest(x: Double, y: Double, button: Int, targets: Collection<UiHitTarget>): Result? {
        // The collection index breaks ties, so targets later in the collection are tried first.
        val ordered = targets.withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<UiHitTarget>> { it.value.priority.ordinal }
                    .thenByDescending { it.value.zOrder }
                    .thenByDescending { it.index },
            )

        for ((_, target) in ordered) {
            if (!target.visible || !target.hitArea.contains(x, y)) continue

            // Handlers run in order until one consumes or blocks, so several targets may see the
            // same event.
            val consumed = target.onMouse(x, y, button)
            if (consumed) {
                return Result(
                    targetId = target.id,
                    consumed = true,
                    blocked = false,
                )
            }

            // A blocking target ends the search even when its handler declined; the result then
            // reports both consumed and blocked.
            if (target.blocksLowerTargets) {
                return Result(
                    targetId = target.id,
                    consumed = true,
                    blocked = true,
                )
            }
        }

        return null
    }

    data class Result(
        val targetId: String,
        val consumed: Boolean,
        val blocked: Boolean,
    )
}
