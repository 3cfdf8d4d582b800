// Stand-in for YACL's OptionDescription.
package dev.isxander.yacl3.api;

import net.minecraft.class_2561;

public record OptionDescription(class_2561 text) {
    /**
     * Takes one text, while YACL's of takes any number.
     */
    public static OptionDescription of(class_2561 text) {
        return new OptionDescription(text);
    }
}
