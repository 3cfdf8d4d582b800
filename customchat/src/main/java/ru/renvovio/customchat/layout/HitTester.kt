/*
 * Sends a mouse click to the topmost active UiHitTarget under the pointer and reports which target
 * took it. Targets are tried one at a time until one consumes the click or traps focus.
 */
package ru.renvovio.customchat.layout

/** Resolves pointer input by priority, then zOrder, then most recent registration, highest first. */
class HitTester {
    fun dispatchMouseClick(mouseX: Double, mouseY: Double, button: Int, targets: Collection<UiHitTarget>): Result? {
        // Targets with a higher layer ordinal go first, then those with a higher zIndex. Remaining
        // ties go to the later element, because the collection index is the last descending key.
        // For example, equal targets at index 0 and index 2 try index 2 first.
        val ordered = targets.withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<UiHitTarget>> { it.value.layer.ordinal }
                    .thenByDescending { it.value.zIndex }
                    .thenByDescending { it.index },
            )

        for ((_, target) in ordered) {
            // Inactive targets, and targets whose clipped hitArea misses the point, are skipped
            // without calling onMouse.
            if (!target.active || !target.hitArea.contains(mouseX, mouseY)) continue

            val consumed = target.onMouse(mouseX, mouseY, button)
            if (consumed) {
                return Result(
                    targetId = target.id,
                    isConsumed = true,
                    blocked = false,
                )
            }

            // A focusTrap target that declines the click still ends the search, so targets ordered
            // below it never receive the click.
            if (target.focusTrap) {
                return Result(
                    targetId = target.id,
                    isConsumed = true,
                    blocked = true,
                )
            }
        }

        // Null means no target under the pointer consumed or trapped the click.
        return null
    }

    data class Result(
        val targetId: String,
        val isConsumed: Boolean,
        val blocked: Boolean,
    )
}
