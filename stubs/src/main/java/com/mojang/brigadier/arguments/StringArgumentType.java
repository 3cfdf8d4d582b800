// Stand-in for Brigadier's StringArgumentType: a single word, or the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public int standInLength(String input) {
        if (greedy) return input.isEmpty() ? -1 : input.length();
        // Here a word is anything before a space; Brigadier's word accepts only letters, digits
        // and the characters _ - . +.
        int space = input.indexOf(' ');
        int length = space < 0 ? input.length() : space;
        return length == 0 ? -1 : length;
    }
}
