// Stand-in for Brigadier's ArgumentType: how much of the remaining input an argument takes.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** The length of the argument at the start of input, or -1 when there is none. */
    int standInLength(String input);
}
