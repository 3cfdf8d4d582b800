// Stand-in for Brigadier's command tree node: a literal or an argument, its command and its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.ArrayList;
import java.util.List;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> standInType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * Returns the live list, which accepts add; Brigadier returns a map-values view, on which add
     * throws.
     */
    public List<CommandNode<S>> getChildren() {
        return children;
    }
}
