// Stand-in for Minecraft's ResourceManager (intermediary class_3300): assets/<namespace>/<path> from the mods on the class path.
package net.minecraft;

import java.util.Optional;

public interface class_3300 {
    default Optional<class_3298> method_14486(class_2960 id) {
        return Optional.ofNullable(class_3300.class.getClassLoader().getResource("assets/" + id.method_12836() + "/" + id.method_12832()))
            .map(class_3298::new);
    }
}
