// Stand-in for Brigadier (com.mojang.brigadier), which no registry here serves: only what the parts call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A tree of literals, separated by single spaces, that may end in one greedy argument. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // A second registration under the same name replaces the first node here, whereas
        // Brigadier merges the new node's command and children into the existing one.
        root.children.put(node.name, node);
        return node;
    }

    /** Whether the input's first word is one of this dispatcher's commands. */
    public boolean knows(String input) {
        return root.literal(input.split(" ", 2)[0]) != null;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int position = 0;
        while (position < input.length()) {
            String rest = input.substring(position);
            int space = rest.indexOf(' ');
            CommandNode<S> literal = node.literal(space < 0 ? rest : rest.substring(0, space));
            if (literal != null) {
                node = literal;
                position += space < 0 ? rest.length() : space + 1;
                continue;
            }
            CommandNode<S> argument = node.argument();
            if (argument == null) {
                throw new CommandSyntaxException("Incorrect argument for command at position " + position + ": "
                        + input.substring(0, position) + "<--[HERE]");
            }
            arguments.put(argument.name, argument.type.parse(rest));
            node = argument;
            position = input.length();
        }
        if (node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }

    /** The completions for the last, partly typed word (or greedy argument) of the input. */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int position = 0;
        for (int space; (space = input.indexOf(' ', position)) >= 0; position = space + 1) {
            CommandNode<S> literal = node.literal(input.substring(position, space));
            if (literal == null) {
                break;
            }
            node = literal;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, position);
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (CommandNode<S> child : node.children.values()) {
            if (child.type == null && child.name.startsWith(typed)) {
                builder.suggest(child.name);
            } else if (child.suggestions != null) {
                child.suggestions.getSuggestions(new CommandContext<>(source, Map.of()), builder);
            }
        }
        // Brigadier returns the CompletableFuture itself; this stub joins it and returns the
        // Suggestions.
        return builder.buildFuture().join();
    }
}
