// Stand-in for Brigadier's CommandDispatcher: registered command trees, and running a command line against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // A second registration of the same literal replaces the earlier tree here, whereas
        // Brigadier merges the new node's children and command into the existing node.
        root.getChildren().removeIf(child -> child.getName().equals(node.getName()));
        root.getChildren().add(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Runs the command line (without "/"); literals are tried before arguments. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = match(root, input, arguments);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> match(CommandNode<S> node, String rest, Map<String, Object> arguments) {
        if (rest.isEmpty()) return node;
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if ((child.standInType() == null) != literals) continue;
                int length = literals ? (rest.equals(child.getName()) || rest.startsWith(child.getName() + " ") ? child.getName().length() : -1)
                    : child.standInType().standInLength(rest);
                if (length < 0) continue;
                if (!literals) arguments.put(child.getName(), rest.substring(0, length));
                CommandNode<S> found = match(child, rest.substring(length).stripLeading(), arguments);
                if (found != null && found.getCommand() != null) return found;
                if (!literals) arguments.remove(child.getName());
            }
        }
        return null;
    }
}
