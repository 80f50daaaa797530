// Stand-in for Brigadier's dispatcher: walks literal and argument nodes word by word to the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Input is split at whitespace, so no argument spans words; Brigadier's greedy and quoted
        // strings can.
        String[] words = input.trim().split("\\s+");
        Map<String, Object> args = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        for (int i = 0; i < words.length; i++) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException argError = null;
            for (ArgumentBuilder<S, ?> c : options) {
                if (c instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(words[i])) {
                    next = c;
                    break;
                }
            }
            if (next == null) {
                for (ArgumentBuilder<S, ?> c : options) {
                    if (c instanceof RequiredArgumentBuilder<?, ?> r) {
                        try {
                            args.put(r.getName(), r.getType().parse(words[i]));
                            next = c;
                            break;
                        } catch (CommandSyntaxException e) {
                            argError = e;
                        }
                    }
                }
            }
            if (next == null) {
                if (argError != null) throw argError;
                throw unknown(words, i);
            }
            node = next;
            options = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw unknown(words, words.length);
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    private static CommandSyntaxException unknown(String[] words, int at) {
        String seen = String.join(" ", java.util.Arrays.copyOf(words, Math.min(words.length, at + 1)));
        return new CommandSyntaxException("Unknown or incomplete command: " + seen + "<--[HERE]");
    }
}
