// Small working replacement for Brigadier's CommandDispatcher: holds the command tree, parses a typed line and runs the matched node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Gives back the node held by the root, which is the earlier node when the name was
        // already registered and the new one was merged into it; Brigadier returns the newly built
        // node.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    // Words are separated by spaces; literal children are tried before argument children, and a node
    // whose requirement the source fails is invisible to it. A leading '/' is ignored.
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        while (true) {
            // Runs of spaces between words are skipped, while Brigadier's reader expects a single
            // space between arguments.
            while (cursor < line.length() && line.charAt(cursor) == ' ') {
                cursor++;
            }
            if (cursor >= line.length()) {
                break;
            }
            int end = line.indexOf(' ', cursor);
            if (end < 0) {
                end = line.length();
            }
            String word = line.substring(cursor, end);
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            for (int pass = 0; pass < 2 && next == null; pass++) {
                for (CommandNode<S> child : node.getChildren()) {
                    boolean argument = child instanceof ArgumentCommandNode;
                    if (argument != (pass == 1) || !child.canUse(source)) {
                        continue;
                    }
                    try {
                        Object value = child.parse(word);
                        if (argument) {
                            arguments.put(child.getName(), value);
                        }
                        next = child;
                        break;
                    } catch (CommandSyntaxException exception) {
                        if (argument && argumentError == null) {
                            argumentError = exception;
                        }
                    }
                }
            }
            if (next == null) {
                if (argumentError != null) {
                    throw new CommandSyntaxException(argumentError.getRawMessage(), line, cursor);
                }
                throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", line, cursor);
            }
            node = next;
            cursor = end;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", line, line.length());
        }
        return node.getCommand().run(new CommandContext<>(source, line, arguments));
    }
}
