// Stand-in for Minecraft's DynamicRegistryManager (intermediary class_5455): registry-aware serialization; texts need no registries here.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public interface class_5455 {
    class_5455 field_40585 = new class_5455() {
    };

    /** getOps: the given ops, with these registries. */
    default <T> DynamicOps<T> method_57093(DynamicOps<T> ops) {
        return ops;
    }
}
